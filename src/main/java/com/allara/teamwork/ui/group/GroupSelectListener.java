/*
 * Callback the host activity implements to receive the group the user tapped.
 */
package com.allara.teamwork.ui.group;

import unnamed.GroupItem;

public interface GroupSelectListener {
    void onGroupSelected(GroupItem item);
}
