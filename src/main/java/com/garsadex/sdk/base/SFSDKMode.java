package com.garsadex.sdk.base;

/**
 * How the SDK runs: VPN only, sandbox only, or both.
 */
public enum SFSDKMode {
    MODE_VPN,
    MODE_SUPPORT_MUTABLE,
    MODE_SANDBOX,
    MODE_VPN_SANDBOX,
}
