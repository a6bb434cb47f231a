/*
 * Plain data for one device, filled either by its constructor or by Gson from its private fields.
 * Several getters expose the same field under two names. isCurrentDevice compares the stored
 * device id with the id this phone reports.
 */
package com.allara.teamwork.ui.setting.device;

import unnamed.DeviceInfo;
import unnamed.SecureFileCrypto;

/**
 * One device signed in to the account (api/device/list). Travels as Gson JSON to the detail screen.
 */
public class Device {
    private int id;
    private String name;
    private String deviceModel;
    private String udId;
    private long createDate;
    /**
     * Epoch milliseconds: the adapter passes this value straight to new Date to build the
     * last-activity text.
     */
    private long lastActivity;
    private String clientType;
    /**
     * clientType is kept as text, and clientTypeInt is the number that getDeviceClientType
     * returns.
     */
    private int clientTypeInt;
    private String os;
    private String version;
    private String appVersion;
    private String lang;
    private boolean online;
    private boolean authorized;
    private boolean block;
    private boolean wiped;

    public Device(int id, String name, String deviceModel, String udId, long createDate, long lastActivity,
                  String clientType, int clientTypeInt, String os, String version, String appVersion, String lang,
                  boolean online, boolean authorized, boolean block, boolean wiped) {
        this.id = id;
        this.name = name;
        this.deviceModel = deviceModel;
        this.udId = udId;
        this.createDate = createDate;
        this.lastActivity = lastActivity;
        this.clientType = clientType;
        this.clientTypeInt = clientTypeInt;
        this.os = os;
        this.version = version;
        this.appVersion = appVersion;
        this.lang = lang;
        this.online = online;
        this.authorized = authorized;
        this.block = block;
        this.wiped = wiped;
    }

    public String getDeviceName() {
        return name;
    }

    /**
     * getUdId and getDeviceUuid both return udId, so either name reads the same value.
     */
    public String getUdId() {
        return udId;
    }

    public String getDeviceUuid() {
        return udId;
    }

    public int getDeviceClientType() {
        return clientTypeInt;
    }

    public long getSinceTime() {
        return createDate;
    }

    /**
     * getLastActivityTime and getLastActiveTime both return lastActivity.
     */
    public long getLastActivityTime() {
        return lastActivity;
    }

    public long getLastActiveTime() {
        return lastActivity;
    }

    public boolean isConnected() {
        return online;
    }

    /**
     * Reports the authorized flag under the name isDefault.
     */
    public boolean isDefault() {
        return authorized;
    }

    public boolean isBlocked() {
        return block;
    }

    /**
     * This phone: its device id is the one the list reports.
     */
    public boolean isCurrentDevice() {
        // A null udId never counts as the current device. Otherwise the match is an exact string
        // comparison with the id that DeviceInfo gives for SecureFileCrypto.context.
        return udId != null && udId.equals(DeviceInfo.getDeviceUuid(SecureFileCrypto.context));
    }
}
