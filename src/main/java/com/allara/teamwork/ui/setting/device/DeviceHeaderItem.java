/*
 * Header row model holding the user, fixed at construction, and a loading flag that callers
 * toggle.
 */
package com.allara.teamwork.ui.setting.device;

import unnamed.User;

/**
 * The top row of the devices list: the signed-in user, the log-out button and, while the list
 * loads, a spinner.
 */
public class DeviceHeaderItem extends DeviceItem {
    private final User user;
    /**
     * Read only when the adapter binds the row, so after setLoading the row has to be rebound
     * before the spinner changes.
     */
    private boolean loading;

    public DeviceHeaderItem(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public boolean getLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
