/*
 * A ListItem2 carrying a VersionedState plus enabled and selected flags, the selected flag
 * implementing Selectable; buildSections reads the state's update time to split recent items from
 * older ones.
 */
package unnamed;

public class MetaItem extends ListItem2 implements Selectable {

    private VersionedState meta;
    private boolean enabled;
    private boolean selected;

    public VersionedState getMeta() {
        return meta;
    }

    public void setMeta(VersionedState meta) {
        this.meta = meta;
    }


    public boolean isEnabled() {
        return enabled;
    }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean getSelected() {
        return selected;
    }
}
