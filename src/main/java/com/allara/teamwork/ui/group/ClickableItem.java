/*
 * Marker GroupItem that GroupAdapter shows as a clickable row.
 */
package com.allara.teamwork.ui.group;

public class ClickableItem extends GroupItem {

}
