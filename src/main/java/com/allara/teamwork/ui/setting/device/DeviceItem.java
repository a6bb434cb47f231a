package com.allara.teamwork.ui.setting.device;

/**
 * A row of the devices list.
 */
public class DeviceItem {
}
