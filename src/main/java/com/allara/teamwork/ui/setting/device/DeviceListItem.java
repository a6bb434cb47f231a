/*
 * Wraps one Device so that it can sit in the devices list below the header.
 */
package com.allara.teamwork.ui.setting.device;

/**
 * A device row of the devices list.
 */
public class DeviceListItem extends DeviceItem {
    private final Device device;

    public DeviceListItem(Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }
}
