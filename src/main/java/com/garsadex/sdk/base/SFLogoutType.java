package com.garsadex.sdk.base;

/**
 * Why a session ended.
 */
public enum SFLogoutType {
    // the app asked for it
    LOGOUT_TYPE_USER,
}
