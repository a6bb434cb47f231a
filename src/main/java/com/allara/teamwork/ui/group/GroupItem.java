/*
 * Common base for GroupAdapter rows, whose layout is chosen by subclass.
 */
package com.allara.teamwork.ui.group;

public abstract class GroupItem {

}
