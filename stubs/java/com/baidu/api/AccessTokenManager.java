// Stand-in for the Baidu OAuth SDK's token store (kept in memory).
package com.baidu.api;

public class AccessTokenManager {
    private String accessToken;
    private long expiresAt;

    void store(String accessToken, long expiresInSeconds) {
        this.accessToken = accessToken;
        this.expiresAt = System.currentTimeMillis() + expiresInSeconds * 1000;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isSessionValid() {
        return accessToken != null && System.currentTimeMillis() < expiresAt;
    }
}
