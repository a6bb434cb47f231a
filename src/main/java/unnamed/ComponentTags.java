/*
 * Groups string constants naming app components such as the application, service, notification
 * caches, SSO handler and app flow, so each tag's text is defined in one place.
 */
package unnamed;

public class ComponentTags {

    public static final String applicationTag = "TeamworkApplication";

    public static final String serviceTag = "TeamworkService";

    public static final String gcmManagerTag = "GCMManager";

    public static final String notificationTag = "Notification";

    public static final String notificationAvatarCacheTag = "NotificationAvatarCache";

    public static final String avatarColorCacheTag = "AvatarColorCache";

    public static final String adHocReceiverServiceTag = "AdHocReceiverService";

    public static final String ssoHandlerTag = "SSOHandler";

    public static final String appFlowTag = "AppFlow";

}
