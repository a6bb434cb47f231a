/*
 * A list item that holds only a content string and has no link to any Message.
 */
package unnamed;

public class TextAttachment extends ListItem {
    private String content;

    public TextAttachment(String content) {
        super();
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
