/*
 * A BLAST-tagged attachment that adds a consumed flag. That flag is separate from the inherited
 * read flag, and both default to false.
 */
package unnamed;

public class BlastAttachment extends Attachment {
    private boolean consumed;

    public BlastAttachment(Message message) {
        super(MessageType.BLAST, message);
    }

    public boolean isConsumed() {
        return consumed;
    }

    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }
}
