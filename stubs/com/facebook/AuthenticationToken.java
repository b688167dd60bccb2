// Stand-in for the Facebook SDK's AuthenticationToken (the signed-in user's claims).
package com.facebook;

public class AuthenticationToken {
    private final AuthenticationTokenClaims claims;

    public AuthenticationToken(AuthenticationTokenClaims claims) {
        this.claims = claims;
    }

    public AuthenticationTokenClaims getClaims() {
        return claims;
    }
}
