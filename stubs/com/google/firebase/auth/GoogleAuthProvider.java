/* Stand-in for Firebase Authentication's GoogleAuthProvider (see FirebaseAuth): the Google
 * Sign-In stand-in's id token is the account's e-mail, which the credential carries. */
package com.google.firebase.auth;

public class GoogleAuthProvider {

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
