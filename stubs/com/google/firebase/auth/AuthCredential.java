/* Stand-in for Firebase Authentication's AuthCredential (see FirebaseAuth). */
package com.google.firebase.auth;

public class AuthCredential {

    final String email;

    AuthCredential(String email) {
        this.email = email;
    }
}
