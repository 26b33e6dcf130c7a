/*
 * Shows the launch screen, decides on a background thread whether this launch must stop for a
 * sign-in choice, and then opens Home. The splash thread calls checkFirstRun, which compares a
 * stored version code with the current one and checks device identifiers and root status. When
 * sign-in is needed, startAuthentication posts the sign-in cards to the UI thread and blocks on a
 * CountDownLatch. Google sign-in (signIn, onActivityResult, firebaseAuthWithGoogle) or anonymous
 * Firebase sign-in (updateUI) releases that latch on success, and onDestroy releases it as well. A
 * NetworkStateReceiver registered here updates a shared network state and shows or hides a
 * no-connection message once sign-in has been requested.
 */
package com.teltano.randc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.ironsource.mediationsdk.IronSource;
import com.teltano.randc.network.CheckInternetAsyncTask;
import com.teltano.randc.network.NetworkStateReceiver;
import com.teltano.randc.network.NetworkStateUtility;
import com.teltano.randc.utilities.AppInfo;
import com.teltano.randc.utilities.GeneralHelper;
import com.scottyab.rootbeer.RootBeer;

import java.util.concurrent.CountDownLatch;

public class SplashScreen extends AppCompatActivity implements NetworkStateReceiver.NetworkStateReceiverListener {
    private FirebaseAuth Auth;
    private DatabaseReference Database;
    private NetworkStateReceiver networkStateReceiver;

    /**
     * Starts invisible; the network callbacks change it only after InBetweenTheFirstRun is set.
     */
    private LinearLayout NoInternetConnectionMessage;
    private ProgressBar ProgressBar;

    /**
     * Set by checkFirstRun from deviceIsCorrupted. When true, the anonymous button only shows an
     * error toast, so only Google sign-in can complete authentication from the cards.
     */
    private boolean useOnlyGoogle = false;

    private String Terms_And_Conditions_Link = "https://docs.example/terms-and-conditions";

    private Typeface AppNameFont;
    private TextView AppName;

    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code passed to startActivityForResult in signIn and matched in onActivityResult to
     * pick out the Google result.
     */
    private static final int RC_SIGN_IN = 2;

    private Button ContinueWithGoogle, ContinueAnonymously;
    private TextView T_And_C;

    private CardView Card_Google, Card_Anonymous;

    /**
     * Set when the getGsfAndroidId value is missing. A successful Google sign-in then stores the
     * account e-mail under UserId in place of the generated id.
     */
    private boolean UseRealUserId = false;

    /**
     * Set only for a corrupted device whose current user is anonymous. It makes a launch with an
     * unchanged version code still stop for sign-in.
     */
    private boolean GoForAuthentication = false;

    /**
     * Keeps a second sign-in from starting while one is running. It is cleared in onActivityResult
     * and when updateUI sees a signed-in user, so a cancelled or failed attempt can be retried.
     */
    private boolean signInOptionChosen = false;

    /**
     * Written on the splash thread just before the sign-in cards are requested, and read by the
     * network callbacks on the UI thread. It is never cleared, so the message keeps reacting for
     * the life of this screen.
     */
    private boolean InBetweenTheFirstRun;

    /**
     * A new latch with count 1 is made on each startAuthentication call. It stays null until then,
     * which is why every countDown outside onDestroy sits in a try block with an empty catch.
     */
    private CountDownLatch Done;

    private static final String TAG = "Splash Screen";

    /**
     * Multiplier for the pause in Splash. With 1, the screen stays 1500 ms after checkFirstRun
     * returns.
     */
    private int SLEEP_TIMER = 1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        AppNameFont = Typeface.createFromAsset(getAssets(), "fonts/Aquatico-Regular.otf");
        AppName = findViewById(R.id.SS_APP_LOGO);
        AppName.setTypeface(AppNameFont);

        // get database reference
        Database = FirebaseDatabase.getInstance().getReference();
        // get FirebaseAuth instance
        Auth = FirebaseAuth.getInstance();

        // The receiver is registered here and again in onResume, and unregistered in onPause and
        // onDestroy.
        networkStateReceiver = new NetworkStateReceiver(this);
        networkStateReceiver.addListener(this);
        this.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // NoInternet Message Dialog
        NoInternetConnectionMessage = findViewById(R.id.SS_NO_INTERNET_CONNECTION);
        NoInternetConnectionMessage.setVisibility(View.INVISIBLE);

        // progress bar
        ProgressBar = findViewById(R.id.SS_PROGRESS_BAR);
        ProgressBar.setVisibility(View.INVISIBLE);

        // buttons
        ContinueWithGoogle = findViewById(R.id.SS_SIGN_IN_WITH_GOOGLE);
        ContinueAnonymously = findViewById(R.id.SS_SIGN_IN_ANONYMOUSLY);

        // google
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        // The ID token requested in these options is what firebaseAuthWithGoogle exchanges for a
        // Firebase credential.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        // card
        Card_Google = findViewById(R.id.SS_CARD_1);
        Card_Anonymous = findViewById(R.id.SS_CARD_2);

        // Both cards stay hidden unless startAuthentication shows them, so a launch that needs no
        // sign-in shows only the logo.
        Card_Google.setVisibility(View.GONE);
        Card_Anonymous.setVisibility(View.GONE);

        // terms and conditions
        T_And_C = findViewById(R.id.SS_TERMS_AND_CONDITIONS);
        T_And_C.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any failure to open the link, such as no app that handles the view intent, is
                // swallowed and the tap does nothing.
                try {
                    Intent browsers = new Intent(Intent.ACTION_VIEW, Uri.parse(Terms_And_Conditions_Link));
                    startActivity(browsers);
                } catch (Exception e) {
                }
            }
        });

        // The version check, the possible sign-in wait and the pause run off the UI thread,
        // because startAuthentication blocks its caller until the latch opens.
        new Splash().start();
    }

    private class Splash extends Thread {
        @Override
        public void run() {
            // May block here for as long as the user takes to finish sign-in. The fixed pause only
            // starts after that.
            checkFirstRun();
            try {
                sleep(1500 * SLEEP_TIMER);
            } catch (InterruptedException e) {
                // An interrupt only cuts the pause short; the thread still goes on to open Home.
                e.printStackTrace();
            }

            // A screen that was closed while it waited opens nothing.
            if (isDestroyed()) {
                return;
            }
            Intent intent = new Intent(SplashScreen.this, Home.class);
            startActivity(intent);
            // finish removes the splash from the back stack, so Back from Home does not return
            // here.
            finish();
        }
    }

    // Google

    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        // Signs in to Firebase with the Google ID token. Because the listener is bound to this
        // activity, it runs on the UI thread and is dropped once the activity stops.
        Log.d(TAG, "firebaseAuthWithGoogle:" + acct.getId());
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        Auth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, release the waiting splash thread
                            ProgressBar.setVisibility(View.INVISIBLE);
                            try {
                                // Releases startAuthentication's wait. If Done is still null, the
                                // resulting exception is absorbed by the empty catch.
                                Done.countDown();
                            } catch (Exception e){
                            }
                            Log.d(TAG, "signInWithCredential:success");
                            FirebaseUser user = Auth.getCurrentUser();
                            // With UseRealUserId, the e-mail overwrites the id that
                            // generateNewUserId stored under the same preferences key. If there is
                            // no current user, nothing is written.
                            if(UseRealUserId)
                            {
                                // use the Google account e-mail as user id
                                SharedPreferences pref = getSharedPreferences("D3rdS_User_Id", 0);
                                String userId;
                                if(user != null)
                                {
                                    userId = user.getEmail();
                                    // save Id
                                    pref.edit().putString("UserId", userId).apply();
                                }
                            }
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            // On failure the latch is not released, so the splash thread keeps
                            // waiting and the cards stay up for another tap.
                            Toast.makeText(SplashScreen.this, "Authentication Failed", Toast.LENGTH_SHORT).show();
                        }

                        ProgressBar.setVisibility(View.INVISIBLE);
                    }
                });
    }

    private void generateNewUserId(){
        // Stores "R~" followed by the getGsfAndroidId value under UserId, replacing any earlier
        // value. For example, if that value is "Error~404", the stored id is "R~Error~404", which
        // a later Google sign-in replaces because UseRealUserId is then set.
        SharedPreferences pref = getSharedPreferences("D3rdS_User_Id", 0);
        // generate new Id
        String userId = "R~" + UserDeviceInfo.getGsfAndroidId(this);
        // save Id
        pref.edit().putString("UserId", userId).apply();
    }

    /**
     * Returns "anonymous" for a user with no or an empty e-mail, the e-mail otherwise, and "User is
     * NULL" when no one is signed in. Only "anonymous" triggers re-authentication.
     */
    private String getAuthProvider(){
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            String email = user.getEmail();
            if(email == null || email.isEmpty()) {
                return "anonymous";
            }
            return email;
        }
        return "User is NULL";
    }

    /**
     * Runs on the splash thread. A stored code of -1 means no code has been saved yet, which marks
     * the first run. AppInfo gives the current code. Any other stored value skips authentication
     * and is simply overwritten with the current code.
     */
    private void checkFirstRun() {
        // get stored version_code
        String PREFS_NAME = "MyPrefsFile";
        SharedPreferences p = getSharedPreferences(PREFS_NAME, 0);
        // Example: stored 4 and current 5 matches neither branch, so no sign-in happens and 5 is
        // saved. Stored 5 and current 5 returns at once unless GoForAuthentication is set.
        int savedVersionCode = p.getInt("version_code", -1);

        // on a corrupted device only Google sign in is offered,
        // and an anonymous user has to authenticate again
        if(deviceIsCorrupted()) {
            useOnlyGoogle = true;
            // GeneralHelper.authProvider is shared static state. It is refreshed here only on a
            // corrupted device.
            GeneralHelper.authProvider = getAuthProvider();
            if(GeneralHelper.authProvider.equals("anonymous")) GoForAuthentication = true;
        }
        else {
            useOnlyGoogle = false;
        }

        if(savedVersionCode == AppInfo.getCurrentVersion()) {
            // When no re-authentication is needed, the method returns without rewriting the stored
            // code, since it already equals the current one.
            if (!GoForAuthentication) {
                return;
            }
            InBetweenTheFirstRun = true;
            startAuthentication();
        }
        // first run: generate a user id and let the user choose how to continue
        else if(savedVersionCode == -1) {
            // Example: on a fresh install, -1 is read and the current code is, say, 5. A user id
            // is generated, the thread waits for sign-in, and then 5 is saved, so the next launch
            // takes the equality branch.
            InBetweenTheFirstRun = true;
            generateNewUserId();
            startAuthentication();
        }
        //save current version code
        p.edit().putInt("version_code", AppInfo.getCurrentVersion()).apply();
    }

    private boolean deviceIsCorrupted() {
        // Each identifier from UserDeviceInfo is compared against the "Error~404" marker. Any one
        // of them matching counts as corrupted.
        String gsfAndroidId = UserDeviceInfo.getGsfAndroidId(this);
        String hardwareSerialNumber = UserDeviceInfo.getHardwareSerialNumber(this);
        String ipAddressIpv4 = UserDeviceInfo.getIPAddressIpv4(true);
        String ipAddressIpv6 = UserDeviceInfo.getIPAddressIpv6(false);

        // any missing identifier marks the device as corrupted
        if(gsfAndroidId.equals("Error~404") || hardwareSerialNumber.equals("Error~404")
                || ipAddressIpv4.equals("Error~404") || ipAddressIpv6.equals("Error~404")) {
            // without a GSF id the Google account e-mail is used as user id
            if(gsfAndroidId.equals("Error~404")) {
                UseRealUserId = true;
            }
            // Returning here means the root check runs only when all four identifiers are present.
            return true;
        }

        // Pass in the context to get RootBeerNative loaded
        RootBeer rootBeer = new RootBeer(this);
        // a rooted phone (without the busybox checks) is treated as a corrupted device
        return rootBeer.isRootedWithoutBusyBoxCheck();
    }

    /**
     * Returns the default display width in pixels as reported by Display.getSize. It is used to
     * stretch the terms dialog over the whole screen.
     */
    public static int getScreenWidth(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }

    /**
     * Height counterpart of getScreenWidth, used the same way.
     */
    public static int getScreenHeight(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size.y;
    }

    private void signIn() {
        // Shows progress and launches the Google account picker. The outcome arrives in
        // onActivityResult under RC_SIGN_IN.
        ProgressBar.setVisibility(View.VISIBLE);

        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Progress and signInOptionChosen are reset before the result is checked, so a cancelled
        // or failed picker leaves the buttons able to start a new attempt.
        ProgressBar.setVisibility(View.INVISIBLE);
        signInOptionChosen = false;

        // result of the Google sign in intent
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = task.getResult(ApiException.class);
                try {
                    // Any exception while starting the Firebase exchange is swallowed, leaving the
                    // cards up.
                    firebaseAuthWithGoogle(account);
                } catch (Exception e) {
                }
            } catch (ApiException e) {
                // Google Sign In failed
                Log.w(TAG, "Google sign in failed", e);
            }
        }
    }

    // shows the sign in options and blocks the calling thread until authentication is done
    public void startAuthentication() {
        // One countDown from any success path, or from onDestroy, is enough to release the waiting
        // thread.
        Done = new CountDownLatch(1);

        // View changes have to be posted to the UI thread, because this method runs on the splash
        // thread and then blocks it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Card_Google.setVisibility(View.VISIBLE);
                Card_Anonymous.setVisibility(View.VISIBLE);

                // Listeners are picked once per call: a corrupted device gets Google-only
                // handling, and every other device gets both options.
                if(useOnlyGoogle)
                {
                    ContinueWithGoogle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The MessageShown preference, stored as the strings "true" or
                            // "false", decides whether the terms dialog comes first. It is set
                            // once the terms are accepted and is never cleared in this code.
                            SharedPreferences prefs = getSharedPreferences("TukTuk",MODE_PRIVATE);
                            String shown = prefs.getString("MessageShown","false");
                            if(shown.equals("false")) {
                                final Dialog dialog = new Dialog(SplashScreen.this);
                                dialog.setContentView(R.layout.dialog_accept_terms);

                                Button cancel = dialog.findViewById(R.id.DAT_CANCEL);
                                Button accept = dialog.findViewById(R.id.DAT_ACCEPT);
                                TextView link = dialog.findViewById(R.id.DAT_LINK);

                                accept.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Recording acceptance first means later taps skip the
                                        // dialog and go straight to sign-in.
                                        prefs.edit().putString("MessageShown","true").apply();
                                        dialog.dismiss();
                                        if(!signInOptionChosen)
                                        {
                                            signInOptionChosen = true;
                                            signIn();
                                        }
                                    }
                                });

                                cancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Cancel only closes the dialog; nothing is recorded, and
                                        // the user can tap again.
                                        dialog.dismiss();
                                    }
                                });

                                link.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        try {
                                            Intent browsers = new Intent(Intent.ACTION_VIEW, Uri.parse(Terms_And_Conditions_Link));
                                            startActivity(browsers);
                                        } catch (Exception e) {
                                        }
                                    }
                                });

                                // Replaces the default dialog window background with a transparent
                                // one.
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                // Touching outside does not close the dialog, but Back does, with
                                // the same effect as Cancel.
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.setCancelable(true);
                                dialog.show();

                                // Sized after show() to the full display width and height; the
                                // factor 1.0 keeps 100% of each.
                                dialog.getWindow().setLayout((int) (getScreenWidth(SplashScreen.this) * 1.0), (int) (getScreenHeight(SplashScreen.this) * 1.0));
                            }
                            else {
                                if(!signInOptionChosen) {
                                    signInOptionChosen = true;
                                    signIn();
                                }
                            }
                        }
                    });

                    // In Google-only mode this button never signs in. After the terms it only
                    // shows an error toast, and only when no Google sign-in is under way.
                    ContinueAnonymously.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final SharedPreferences prefs = getSharedPreferences("TukTuk",MODE_PRIVATE);
                            String shown = prefs.getString("MessageShown","false");
                            if(shown.equals("false")) {
                                final Dialog dialog = new Dialog(SplashScreen.this);
                                dialog.setContentView(R.layout.dialog_accept_terms);

                                Button cancel = dialog.findViewById(R.id.DAT_CANCEL);
                                Button accept = dialog.findViewById(R.id.DAT_ACCEPT);
                                TextView link = dialog.findViewById(R.id.DAT_LINK);

                                accept.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        prefs.edit().putString("MessageShown","true").apply();
                                        dialog.dismiss();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(!signInOptionChosen) {
                                                    Toast.makeText(getBaseContext(), "Sorry an error occurred try Google sign in.", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    }
                                });

                                cancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                    }
                                });

                                link.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        try {
                                            Intent browsers = new Intent(Intent.ACTION_VIEW, Uri.parse(Terms_And_Conditions_Link));
                                            startActivity(browsers);
                                        } catch (Exception e) {
                                        }
                                    }
                                });

                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.setCancelable(true);
                                dialog.show();

                                dialog.getWindow().setLayout((int) (getScreenWidth(SplashScreen.this) * 1.0), (int) (getScreenHeight(SplashScreen.this) * 1.0));
                            }
                            else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(!signInOptionChosen) {
                                            Toast.makeText(getBaseContext(), "Sorry an error occurred try Google sign in.", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
                else {
                    // Regular mode uses the same Google flow as the Google-only branch.
                    ContinueWithGoogle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SharedPreferences prefs = getSharedPreferences("TukTuk",MODE_PRIVATE);
                            String shown = prefs.getString("MessageShown","false");
                            if(shown.equals("false")) {
                                final Dialog dialog = new Dialog(SplashScreen.this);
                                dialog.setContentView(R.layout.dialog_accept_terms);

                                Button cancel = dialog.findViewById(R.id.DAT_CANCEL);
                                Button accept = dialog.findViewById(R.id.DAT_ACCEPT);
                                TextView link = dialog.findViewById(R.id.DAT_LINK);

                                accept.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        prefs.edit().putString("MessageShown","true").apply();
                                        dialog.dismiss();
                                        if(!signInOptionChosen) {
                                            signInOptionChosen = true;
                                            signIn();
                                        }
                                    }
                                });

                                cancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                    }
                                });

                                link.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        try {
                                            Intent browsers = new Intent(Intent.ACTION_VIEW, Uri.parse(Terms_And_Conditions_Link));
                                            startActivity(browsers);
                                        } catch (Exception e) {
                                        }
                                    }
                                });

                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.setCancelable(true);
                                dialog.show();

                                dialog.getWindow().setLayout((int) (getScreenWidth(SplashScreen.this) * 1.0), (int) (getScreenHeight(SplashScreen.this) * 1.0));
                            }
                            else {
                                if(!signInOptionChosen) {
                                    signInOptionChosen = true;
                                    signIn();
                                }
                            }
                        }
                    });

                    // In regular mode, once the terms are accepted, updateUI either keeps the
                    // current Firebase user or signs in anonymously.
                    ContinueAnonymously.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SharedPreferences prefs = getSharedPreferences("TukTuk",MODE_PRIVATE);
                            String shown = prefs.getString("MessageShown","false");
                            if(shown.equals("false")) {
                                final Dialog dialog = new Dialog(SplashScreen.this);
                                dialog.setContentView(R.layout.dialog_accept_terms);

                                Button cancel = dialog.findViewById(R.id.DAT_CANCEL);
                                Button accept = dialog.findViewById(R.id.DAT_ACCEPT);
                                TextView link = dialog.findViewById(R.id.DAT_LINK);

                                accept.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        prefs.edit().putString("MessageShown","true").apply();
                                        dialog.dismiss();
                                        if(!signInOptionChosen) {
                                            signInOptionChosen = true;
                                            ProgressBar.setVisibility(View.VISIBLE);
                                            FirebaseUser user = Auth.getCurrentUser();
                                            // If a Firebase user already exists, updateUI keeps it
                                            // and releases the wait; otherwise it starts anonymous
                                            // sign-in.
                                            updateUI(user);
                                        }
                                    }
                                });

                                cancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                    }
                                });

                                link.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        try {
                                            Intent browsers = new Intent(Intent.ACTION_VIEW, Uri.parse(Terms_And_Conditions_Link));
                                            startActivity(browsers);
                                        } catch (Exception e) {
                                        }
                                    }
                                });

                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.setCancelable(true);
                                dialog.show();

                                dialog.getWindow().setLayout((int) (getScreenWidth(SplashScreen.this) * 1.0), (int) (getScreenHeight(SplashScreen.this) * 1.0));
                            }
                            else {
                                if(!signInOptionChosen)
                                {
                                    signInOptionChosen = true;
                                    // Same path as the accept button above, for users who have
                                    // already accepted the terms.
                                    ProgressBar.setVisibility(View.VISIBLE);
                                    FirebaseUser user = Auth.getCurrentUser();
                                    updateUI(user);
                                }
                            }
                        }
                    });
                }
            }
        });

        try {
            // Blocks the splash thread until a countDown. An interrupt only logs, and
            // checkFirstRun then carries on as if authentication had finished.
            Done.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void updateUI(FirebaseUser currentUser) {
        // A null user starts anonymous sign-in. On success the listener calls updateUI again with
        // the new user, so the non-null branch resets signInOptionChosen. On failure it calls
        // updateUI(null), so attempts repeat until one succeeds.
        if (currentUser == null) {
            Auth.signInAnonymously()
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // Sign in success, release the waiting splash thread
                                try {
                                    // After this first countDown, the one in the recursive call's
                                    // non-null branch has no further effect, since the count
                                    // cannot drop below zero.
                                    Done.countDown();
                                } catch (Exception e){
                                }
                                FirebaseUser user = Auth.getCurrentUser();
                                updateUI(user);

                            } else {
                                // If sign in fails, try again
                                updateUI(null);
                            }
                        }
                    });
            return;
        }
        // FirebaseUser user is not null.
        else {
            try {
                // An existing user, for example from an earlier anonymous session, is kept as is,
                // and the wait is released at once.
                Done.countDown();
            } catch (Exception e){
            }
            signInOptionChosen = false;
            return;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Lets a splash thread that still waits for a sign-in choice end.
        if (Done != null) {
            Done.countDown();
        }

        try
        {
            // unregisterReceiver throws when onPause has already unregistered the receiver; the
            // catch ignores that.
            networkStateReceiver.removeListener(this);
            this.unregisterReceiver(networkStateReceiver);
        }
        catch (Exception e)
        {
            return;
        }
    }

    @Override
    public void onNetworkAvailable() {
        // The actual connectivity test is left to CheckInternetAsyncTask. Here the message is only
        // hidden, and only after InBetweenTheFirstRun is set.
        new CheckInternetAsyncTask(getApplicationContext()).execute();
        if(InBetweenTheFirstRun) {
            NoInternetConnectionMessage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNetworkUnavailable() {
        // Sets the shared state to 0 right away, which StrangerChatFragment treats as no
        // connection.
        NetworkStateUtility.networkState = 0;
        if(InBetweenTheFirstRun) {
            NoInternetConnectionMessage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Passes the pause to the IronSource SDK before removing the network receiver.
        IronSource.onPause(this);
        try
        {
            networkStateReceiver.removeListener(this);
            this.unregisterReceiver(networkStateReceiver);
        }
        catch (Exception e)
        {
            return;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        IronSource.onResume(this);

        // Adds the listener and registers again the receiver that onPause removed.
        networkStateReceiver.addListener(this);
        this.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
