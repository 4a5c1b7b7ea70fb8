package com.garsadex.sdk.base;

/**
 * An event the SDK tells the app about.
 */
public class SFGenericNotification {
    public enum SFNotificationType {
        SFNotificaitonTypeTicketAuthSuccess,
        SFNotificaitonTypeConnectedToProxy,
    }

    public final SFNotificationType mNotificationType;

    public SFGenericNotification(SFNotificationType notificationType) {
        mNotificationType = notificationType;
    }
}
