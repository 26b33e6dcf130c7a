/* Stand-in for Google Sign-In's GoogleSignInAccount (see GoogleSignIn): the id token is the
 * account's e-mail, which the Firebase Auth stand-in reads back. */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getId() {
        return email;
    }

    public String getIdToken() {
        return email;
    }
}
