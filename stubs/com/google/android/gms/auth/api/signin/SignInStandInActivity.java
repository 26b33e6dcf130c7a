/* Stand-in for Google Sign-In's account picker (see GoogleSignIn): the e-mail is typed here. */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SignInStandInActivity extends Activity {

    static final String EXTRA_EMAIL = "email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText email = new EditText(this);
        email.setHint("E-mail of your Google account");
        email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> {
            // Any typed text, even empty text, comes back as RESULT_OK with no account check,
            // unlike Google Sign-In, which returns only a real account.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_EMAIL, email.getText().toString()));
            finish();
        });
        layout.addView(email);
        layout.addView(signIn);
        setContentView(layout);
    }
}
