/*
 * Holds authentication settings as two lists, server entries and domain strings, and tells whether
 * they are usable. isValid accepts the config when either list is non-null and non-empty, and logs
 * and returns false otherwise, so a default-constructed instance stays invalid until a list is
 * filled.
 */
package com.garsadex.sdk.base;

import com.garsadex.sdk.utils.SFLogN;

import java.util.ArrayList;
import java.util.List;

public class AuthConfig {

    private static final String TAG = "AuthConfig";
    /// 认证服务器信息列表
    private List<AuthServerInfo> authServerInfoList;

    /// 域名列表
    private List<String> domains;

    public boolean isValid() {
        if (domains != null && !domains.isEmpty()) {
            return true;
        }

        if (authServerInfoList != null && !authServerInfoList.isEmpty()) {
            return true;
        }

        SFLogN.info(TAG, "authconfig is invalid");
        return false;
    }

    public AuthConfig() {
        authServerInfoList = new ArrayList<AuthServerInfo>();
        domains = new ArrayList<String>();
    }

    /**
     * Stores the caller's lists by reference; null is accepted and counts as empty in isValid.
     */
    public AuthConfig(List<AuthServerInfo> authServerInfoList, List<String> domains) {
        this.authServerInfoList = authServerInfoList;
        this.domains = domains;
    }

    public List<AuthServerInfo> getAuthServerInfoList() {
        return authServerInfoList;
    }

    public List<String> getDomains() {
        return domains;
    }

    public void setAuthServerInfoList(List<AuthServerInfo> authServerInfoList) {
        this.authServerInfoList = authServerInfoList;
    }

    public void setDomains(List<String> domains) {
        this.domains = domains;
    }
}
