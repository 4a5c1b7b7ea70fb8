/*
 * Callback for a request to resend an SMS code, with success flag and details.
 */
package com.garsadex.sdk.base;

public interface SFRegetSmsListener {
    void onRegetSmsCode(boolean isSuccess, SFSmsMessage message);
}
