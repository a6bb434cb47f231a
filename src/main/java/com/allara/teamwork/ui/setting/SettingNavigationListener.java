/*
 * Callback through which SettingFragment reports the int id of the chosen settings page.
 */
package com.allara.teamwork.ui.setting;

public interface SettingNavigationListener {
    void onSettingSelected(int i);
}
