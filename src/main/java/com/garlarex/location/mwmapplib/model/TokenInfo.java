/*
 * Pairs a token string with a validity flag and an optional refresh token. The constructor sets
 * token and valid, and refreshToken stays null until setRefreshToken is called.
 */
package com.garlarex.location.mwmapplib.model;

public class TokenInfo {

    private String  token;
    private boolean valid;
    private String  refreshToken;

    public TokenInfo(String token, boolean valid) {
        this.token = token;
        this.valid = valid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public boolean isValid() {
        return valid;
    }

    public String getRefreshToken() {
        return refreshToken;
    }


}
