package com.garsadex.sdk.base;

/**
 * Answers of a sign-in step: success, failure, or the next step the gateway asks for.
 */
public interface SFAuthResultListener {
    void onAuthSuccess(SFBaseMessage message);

    void onAuthFailed(SFBaseMessage message);

    void onAuthProgress(SFAuthType nextAuthType, SFBaseMessage message);
}
