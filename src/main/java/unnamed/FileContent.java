/*
 * Only hands the payload bytes to the MessageContent constructor.
 */
package unnamed;

/**
 * Meta type 8, a file announcement the receive side hands to the chat handler rather than
 * storing it as a chat row; it carries no fields beyond the common meta.
 */
public class FileContent extends MessageContent {

    public FileContent(byte[] payload) {
        super(payload);
    }
}
