// Stand-in for the Facebook SDK's AuthenticationTokenClaims: e-mail and birthday as the login screen gave them.
package com.facebook;

public class AuthenticationTokenClaims {
    private final String email;
    private final String userBirthday;

    public AuthenticationTokenClaims(String email, String userBirthday) {
        this.email = email;
        this.userBirthday = userBirthday;
    }

    public String getEmail() {
        return email;
    }

    public String getUserBirthday() {
        return userBirthday;
    }
}
