package com.allara.teamwork.notification.gcm;

/**
 * The push registration of {@link GcmManager} under the name the application uses (it also
 * imports unnamed.GcmManager, the Play Services check).
 */
public class GcmRegistration extends GcmManager {
}
