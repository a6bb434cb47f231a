/*
 * Marker GroupItem that GroupAdapter shows as the footer row.
 */
package com.allara.teamwork.ui.group;

public class FooterItem extends GroupItem {


    public FooterItem() {
    }
}
