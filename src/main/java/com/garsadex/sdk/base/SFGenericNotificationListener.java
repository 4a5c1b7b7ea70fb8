/*
 * Callback that receives each SFGenericNotification; its type tells which event happened.
 */
package com.garsadex.sdk.base;

public interface SFGenericNotificationListener {
    void onNotify(SFGenericNotification notification);
}
