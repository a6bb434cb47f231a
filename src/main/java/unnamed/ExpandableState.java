/*
 * Per-message state for expandable rows: the expanded flag that AttachmentHandler toggles and the
 * option buttons it records after a bot option tap, on top of the MessageFlags flags.
 */
package unnamed;

import java.util.ArrayList;

public class ExpandableState extends MessageFlags {
    private boolean expanded;
    /**
     * Null until set; applyOptionButton stores a one-element list holding the tapped option.
     */
    private ArrayList<BlastMetaData.BotOption> buttons;

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public ArrayList<BlastMetaData.BotOption> getButtons() {
        return buttons;
    }

    public void setButtons(ArrayList<BlastMetaData.BotOption> buttons) {
        this.buttons = buttons;
    }
}
