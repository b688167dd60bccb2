// Stand-in for the Facebook SDK's LoginResult.
package com.facebook.login;

import com.facebook.AccessToken;
import com.facebook.AuthenticationToken;

/**
 * Keeps no granted or denied permissions, unlike the SDK's LoginResult.
 */
public class LoginResult {
    private final AccessToken accessToken;
    private final AuthenticationToken authenticationToken;

    public LoginResult(AccessToken accessToken, AuthenticationToken authenticationToken) {
        this.accessToken = accessToken;
        this.authenticationToken = authenticationToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public AuthenticationToken getAuthenticationToken() {
        return authenticationToken;
    }
}
