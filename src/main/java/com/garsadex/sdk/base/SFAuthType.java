package com.garsadex.sdk.base;

/**
 * Sign-in steps that follow the password.
 */
public enum SFAuthType {
    AUTH_TYPE_SMS,
}
