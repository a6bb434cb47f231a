package com.allara.teamwork.ui.group;

/**
 * Does not extend GroupItem and holds no state.
 */
public class GroupPlaceholder {
}
