/*
 * Marks a header entry in a group list and adds no state of its own.
 */
package com.allara.teamwork.ui.group;

public class GroupHeaderItem extends GroupItem {
}
