/*
 * Wraps a CustomField as a list row with two display flags, visible and editable, both false until
 * set; FieldListAdapter reads them to decide whether to show the type icon and the edit indicator.
 */
package unnamed;

public class FieldEntry extends ListEntry {

    private CustomField field;
    private boolean visible;
    private boolean editable;

    public FieldEntry(CustomField field) {
        this.field = field;
    }

    public CustomField getField() {
        return field;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}
