/* Stand-in for Firebase Authentication's AuthResult (see FirebaseAuth): the app only waits for it. */
package com.google.firebase.auth;

public interface AuthResult {
}
