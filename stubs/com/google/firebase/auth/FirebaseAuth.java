/*
 * Stand-in for Firebase Authentication, a sign-in service: anonymous sign-in gives a user whose
 * e-mail is empty; a Google credential gives a user with that account's e-mail. The signed-in
 * user is kept for the life of the process.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        currentUser = new FirebaseUser("");
        return Tasks.<AuthResult>forResult(new AuthResult() {
        });
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.email == null || credential.email.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The credential carries no account"));
        }
        currentUser = new FirebaseUser(credential.email);
        return Tasks.<AuthResult>forResult(new AuthResult() {
        });
    }
}
