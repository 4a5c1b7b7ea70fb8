/*
 * Runs three SSO requests through the data provider held by SSOInfoManager and records the outcome
 * for the caller. Verifying a code stores the returned ssoToken in SSOConfig. Polling status and
 * uploading UI info with an image both send that stored token. Each request first resets errorCode
 * to 0, and on failure sets errorCode and errorMessage. The caller reads these through the getters
 * after the call returns. The status poll returns a result code, and may also update maxLength.
 */
package com.garsadex.sdk.sso;

import android.text.TextUtils;

import com.garsadex.sdk.sso.Garsadex_l.Garsadex_f;
import com.garsadex.sdk.sso.Garsadex_o.Garsadex_a;
import com.garsadex.sdk.sso.constants.SsoConsts;
import com.garsadex.sdk.utils.SFLogN;

import org.json.JSONException;
import org.json.JSONObject;

public class SSOClient {
    private String host = "";
    private String verifyCode = "";
    /**
     * Starts at 300 and changes only when a status-2 poll reply arrives, which can raise it but
     * never lower it below 300.
     */
    private int maxLength = 300;

    private String errorMessage = "";
    /**
     * Set by failed requests: 1 when the call or the server reply fails, 2 when the server rejects
     * the verify code, and 3 when a reply cannot be used.
     */
    private int errorCode = 0;

    public SSOClient(String host, String verifyCode) {
        this.host = host;
        this.verifyCode = verifyCode;
    }

    /**
     * Any state without a case, such as the 7 passed from parseIdleResponse, keeps the J0 default
     * message.
     */
    private String errorMessageFor(int errorState) {
        String msg = Garsadex_f.Garsadex_c.J0;
        switch (errorState) {
            case 3:
                msg = Garsadex_f.Garsadex_c.I0;
                break;
            case 2:
                msg = Garsadex_f.Garsadex_c.H0;
                break;
            case 1:
                msg = Garsadex_f.Garsadex_c.G0;
                break;
            case 0:
                msg = Garsadex_f.Garsadex_c.F0;
                break;
            case 8:
                msg = Garsadex_f.Garsadex_c.K0;
                break;
        }

        return msg;
    }

    public boolean sendVerifyCodeRequest() {
        String response = "";
        errorCode = 0;

        response = SSOInfoManager.getInstance().getDataProvider().ssoForVerifyCode(verifyCode);
        // An empty reply or a JSON failure falls through to the shared tail below, which sets
        // errorCode 3 and the message for 100001.
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jsonObj = new JSONObject(response);
                int code = jsonObj.getInt("code");
                if (code == 0) {
                    JSONObject data = jsonObj.getJSONObject("data");
                    SSOConfig.putString(SSOConfig.KEY_SSO_TOKEN, data.getString("ssoToken"));

                    return true;
                } else {
                    errorCode = 2;
                    SFLogN.error2("SSOClient", "1. sendVerifyCodeRequest error", response);

                    // The server's own code is mapped to the message, so the text follows what the
                    // server reported.
                    setErrorMessage(SsoConsts.Garsadex_a.Garsadex_a(code));
                    return false;
                }
            } catch (JSONException e) {
                SFLogN.error2("SSOClient", "ssoSyncVerifyCodeForRecording JSONException error", response, e);
            }
        }
        SFLogN.error2("SSOClient", "2. sendVerifyCodeRequest error", response);
        errorCode = 3;
        setErrorMessage(SsoConsts.Garsadex_a.Garsadex_a(100001));
        return false;
    }

    public int sendIdleRequest() {
        String idleRequestResp = "";
        errorCode = 0;

        try {
            idleRequestResp = SSOInfoManager.getInstance().getDataProvider().ssoQueryStatus(SSOConfig.getString(SSOConfig.KEY_SSO_TOKEN));
            SFLogN.info("SSOClient", "sendIdleRequest response:" + idleRequestResp);
        } catch (Exception ex) {
            SFLogN.error2("SSOClient", "sendIdleRequest error", idleRequestResp, ex);
            errorCode = 1;
            setErrorMessage(formatError(Garsadex_f.Garsadex_c.E0, errorMessageFor(8)));
            // 4352 is the failure result, the same one parseIdleResponse returns, so callers test
            // one value.
            return 4352;
        }

        // 解析响应包内容
        if (TextUtils.isEmpty(idleRequestResp)) {
            errorCode = 1;
            setErrorMessage(formatError(Garsadex_f.Garsadex_c.E0, errorMessageFor(8)));

            return 4352;
        }

        return parseIdleResponse(idleRequestResp);
    }

    private String formatError(String prefix, String suffix) {
        return String.format("%s,%s", prefix, suffix);
    }

    public boolean sendUIInfoRequest(JSONObject uiInfo, byte[] img) {
        errorCode = 0;
        String response = "";
        try {
            // A null uiInfo or img throws here and is caught below as a request failure.
            SFLogN.info("SSOClient", "sendUIInfoRequest uiinfo:" + uiInfo.toString()
                    + "  img.length: " + img.length);
            response = SSOInfoManager.getInstance().getDataProvider()
                    .ssoUploadSsoInfo(SSOConfig.getString(SSOConfig.KEY_SSO_TOKEN),
                            uiInfo.toString(), "data:image/png;base64," + Garsadex_a.Garsadex_a(img));
        } catch (Exception ex) {
            SFLogN.error2("SSOClient", "sendUIInfoRequest error", "", ex);
            errorCode = 1;
            setErrorMessage(formatError(Garsadex_f.Garsadex_c.E0, errorMessageFor(8)));

            return false;
        }

        // A non-zero code and an unparsable reply both end in errorCode 1 with the same message.
        try {
            JSONObject jsonObj = new JSONObject(response);
            int code = jsonObj.getInt("code");
            if (code == 0) {
                return true;
            }
        } catch (JSONException e) {
            SFLogN.error2("SSOClient", "sendUIInfoRequest JSONException error", response, e);
        }
        SFLogN.error2("SSOClient", "server response error", "response: " + response);

        errorCode = 1;
        setErrorMessage(formatError(Garsadex_f.Garsadex_c.E0, errorMessageFor(8)));
        return false;
    }


    /**
     * 将服务端返回的 status 映射为结果码，出错时返回 4352
     */
    private int parseIdleResponse(String resp) {
        try {
            JSONObject jsonObj = new JSONObject(resp);
            int code = jsonObj.getInt("code");
            if (code == 0) {
                JSONObject data = jsonObj.getJSONObject("data");
                // optInt yields 0 when status is absent. Statuses 0, 1, 3 and any other unmatched
                // value return 4097. Status 4 returns 4099, and statuses 5 or 6 return 4100.
                int status = data.optInt("status");
                if (status == 2) {
                    // getInt throws if maxLength is missing; the throw lands in the catch below
                    // and returns 4352 with errorCode 3. Example: maxLength 120 is raised to 300,
                    // and the call returns 4098.
                    maxLength = data.getInt("maxLength");
                    if (maxLength < 300) {
                        maxLength = 300;
                    }

                    return 4098;
                }

                if (status == 4) {
                    return 4099;
                }

                if (status == 5
                        || status == 6) {

                    return 4100;
                }

                return 4097;
            } else {
                SFLogN.error("SSOClient", "server error:" + resp);
                errorCode = 1;
                setErrorMessage(Garsadex_f.Garsadex_c.A0);

                return 4352;
            }
        } catch (Exception e) {
            SFLogN.error("SSOClient", "parse idle response fail", e);

            errorCode = 3;
            // errorMessageFor(7) matches no case, so the suffix is the J0 default.
            setErrorMessage(String.format("%s,%s", Garsadex_f.Garsadex_c.E0, errorMessageFor(7)));

            return 4352;
        }
    }

    private void setErrorMessage(String errMsg) {
        errorMessage = errMsg;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
