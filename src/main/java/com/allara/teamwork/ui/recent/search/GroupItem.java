/*
 * Adapts an unnamed.GroupItem into a titled search entry that the adapter draws as a group row,
 * passing the title along with the group's name for highlighting. Keyword filtering is left
 * entirely to the wrapped item.
 */
package com.allara.teamwork.ui.recent.search;

import unnamed.Group;

/**
 * getContact returns the entry's Group. Keyword matching and keyword changes go to the wrapped
 * unnamed.GroupItem.
 */
public class GroupItem extends SearchItem {
    /**
     * Fully qualified because this class has the same simple name, GroupItem.
     */
    private unnamed.GroupItem item;

    public GroupItem(String title, unnamed.GroupItem item) {
        super(title);

        this.item = item;
    }

    public Group getContact() {
        return item.getGroup();
    }

    public unnamed.GroupItem getItem() {
        return item;
    }

    @Override
    public boolean matches(String keyword) {
        return item.matches(keyword);
    }

    @Override
    public void addKeyword(String keyword) {
        item.addKeyword(keyword);
    }

    @Override
    public void removeKeyword(String keyword) {
        item.removeKeyword(keyword);
    }
}
