/*
 * Holds one member, as a CustomField, for a group member list, together with six flags. The flags
 * cover selection, admin status and whether remove, message and view apply to the member. Every
 * flag starts false and changes only through its setter; nothing here links the flags to each
 * other or to the member.
 */
package com.allara.teamwork.ui.group;

import unnamed.CustomField;

public class GroupMemberItem extends GroupItem {

    private CustomField member;
    private boolean selected;
    private boolean admin;
    private boolean removable;
    private boolean canMessage;
    private boolean canView;

    public GroupMemberItem(CustomField member) {
        this.member = member;
    }

    public CustomField getMember() {
        return member;
    }

    public void setMember(CustomField member) {
        this.member = member;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isRemovable() {
        return removable;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    public boolean isCanMessage() {
        return canMessage;
    }

    public void setCanMessage(boolean canMessage) {
        this.canMessage = canMessage;
    }

    public boolean isCanView() {
        return canView;
    }

    public void setCanView(boolean canView) {
        this.canView = canView;
    }
}
