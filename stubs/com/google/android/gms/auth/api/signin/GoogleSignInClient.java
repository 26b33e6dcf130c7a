/* Stand-in for Google Sign-In's GoogleSignInClient (see GoogleSignIn). */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {

    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    /**
     * Opens a local e-mail form, not Google's account picker.
     */
    public Intent getSignInIntent() {
        return new Intent(context, SignInStandInActivity.class);
    }
}
