/*
 * Callback for an ended session, given its SFLogoutType reason and message.
 */
package com.garsadex.sdk.base;

public interface SFLogoutListener {
    void onLogout(SFLogoutType logoutType, SFBaseMessage message);
}
