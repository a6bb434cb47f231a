/*
 * Contract for items whose selected flag can be read and set.
 */
package unnamed;

/**
 * Interface that signals that the object can be selected or unselected.
 */
public interface Selectable {
    void setSelected(boolean selected);

    boolean getSelected();
}
