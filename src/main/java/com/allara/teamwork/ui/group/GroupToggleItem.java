/*
 * Holds one on/off flag for a group list entry, set at construction and changeable through its
 * setter.
 */
package com.allara.teamwork.ui.group;

public class GroupToggleItem extends GroupItem {

    private boolean enabled;

    public GroupToggleItem(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
