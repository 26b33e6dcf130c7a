/*
 * Lets a user write a story with a pen name and an optional GIF, then posts it to the Firebase
 * Realtime Database under Timeline/GlobalFeed. onCreate wires the views, banner ad, network
 * receiver and Google sign-in. It shows the post form only when deviceIsCorrupted passes or an
 * email is already stored in UserInfo; otherwise firebaseAuthWithGoogle must reveal it after a
 * Google sign-in. checkBan reads SuspendedUsers for the id from getIdForBanning and swaps the post
 * button for a ban or warning notice. postStory writes the story and, once the write succeeds,
 * deletes the previous post whose key is kept in SharedPreferences.
 */
package com.teltano.randc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.teltano.randc.giphy.Giphy;
import com.teltano.randc.network.CheckInternetAsyncTask;
import com.teltano.randc.network.NetworkStateReceiver;
import com.teltano.randc.network.NetworkStateUtility;
import com.teltano.randc.utilities.ButtonClickUtility;
import com.teltano.randc.utilities.UserInfo;
import com.scottyab.rootbeer.RootBeer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the network listener so that connectivity changes update
 * NetworkStateUtility.networkState, the shared static flag that the sign-in and post click
 * handlers check before doing any network work.
 */
public class WriteStory extends AppCompatActivity implements NetworkStateReceiver.NetworkStateReceiverListener {

    private static final String TAG="Splash Screen";
    /**
     * Root reference of the Realtime Database; every read and write in this activity goes through
     * child paths of it, so onCreate must assign it before checkBan or postStory run.
     */
    private DatabaseReference Database;
    /**
     * MAKER starts as "User" and is reset by findMaker. GSF_ID is set once in onCreate and only
     * gates checkBan. Date and Time hold the formatted unban moment shown in the ban notice.
     */
    private String GetStory, GetPenName, StoryId, MAKER = "User", Date, Time, GSF_ID;
    private EditText Story, PenName;
    private Button Post,Sign_In_With_Google;
    private ImageView Back,InsertGif, GifPreview;
    /**
     * Request code that onActivityResult matches for the Google sign-in intent, kept distinct from
     * the 10012 code handled there for a GIF result.
     */
    private static final int RC_SIGN_IN = 2;
    private IronSourceBannerLayout banner;
    //banned notification and layout
    private LinearLayout BannedNotification;
    private CardView ButtonLayout;
    private RelativeLayout Create_Post_Layout,C_W_G_L;
    private ProgressBar ProgressBar, CWG_Progress_Bar;
    private TextView UnBanTime, BanInfo, BanReason;
    private GoogleSignInClient mGoogleSignInClient;
    private FirebaseAuth Auth;
    private NetworkStateReceiver networkStateReceiver;
    private SharedPreferences prefs1; //shared preference for keeping track on last post id
    private ImageButton Close_Continue_With_Google_Layout;

    /**
     * DEFAULT_1 is the fallback returned when no post id is stored, which lets postStory tell a
     * first post apart from a later one.
     */
    private final String
            //this shared preference and constants are to help keep a track of user last post.
            PREFS_NAME_LAST_POST = "LAST POST", PREF_POST_ID = "POST ID", DEFAULT_1 = "DEFAULT";
    /**
     * Stays "Default" unless a GIF result arrives, and is written as the GIF-URL field either way.
     */
    private String GifUrl = "Default";

    /**
     * Does nothing when GSF_ID is null. Otherwise it reads the SuspendedUsers node for this user
     * once and sets which of ButtonLayout and BannedNotification is visible from its Ban value:
     * "true" bans, "warn" warns, anything else clears the notice.
     */
    private void checkBan() {
        if (GSF_ID != null) {
            try {
        // The node key is the modified email when one is stored, else the GSF id, which matches
        // the Id field that postStory writes with each story.
        Database.child("SuspendedUsers").child(getIdForBanning()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String HardwareSerialNumber = UserDeviceInfo.getHardwareSerialNumber(WriteStory.this);
                String getDataBan = dataSnapshot.child("Ban").getValue(String.class);
                if ("true".equals(getDataBan)) {
                    // Created is read as any stored type and turned into text, because it is
                    // parsed below as epoch milliseconds.
                    String created = dataSnapshot.child("Created").getValue().toString();
                    String FetchTerm = dataSnapshot.child("Term").getValue(String.class);
                    // ban length in hours
                    long ToBeChanged = 0;
                    // A null term maps to an empty string so the string switch does not throw. Any
                    // unknown term, including a missing one or "Permanent", takes the default of 1
                    // hour.
                    switch (FetchTerm == null ? "" : FetchTerm) {
                        case "1Hour":
                            ToBeChanged = 1;
                            break;
                        case "6Hours":
                            ToBeChanged = 6;
                            break;
                        case "24Hours":
                            ToBeChanged = 24;
                            break;
                        case "3Days":
                            ToBeChanged = 72;
                            break;
                        case "7Days":
                            ToBeChanged = 168;
                            break;
                        case "1Month":
                            ToBeChanged = 720;
                            break;
                        default:
                            ToBeChanged = 1;
                            break;
                    }
                    // A permanent ban skips the computed hours entirely and leaves the unban time
                    // and reason texts unchanged.
                    if ("Permanent".equals(FetchTerm)) {
                        ButtonLayout.setVisibility(View.GONE);
                        BannedNotification.setVisibility(View.VISIBLE);
                        BanInfo.setText("You are permanently banned from creating posts. You can contact the developer for any support.");
                    } else {
                        // Adds the term in milliseconds to the creation time; for example, Created
                        // 1000000000000 with "6Hours" gives 1000000000000 + 6*60*60*1000 =
                        // 1000021600000.
                        long NewTime = Long.parseLong(created) + (ToBeChanged * 60 * 60 * 1000);

                        // Both formatters use the device's default locale and time zone, so the
                        // shown unban time is local to the viewer.
                        SimpleDateFormat fmtDate = new SimpleDateFormat("d MMMM yyyy");
                        SimpleDateFormat fmtTime = new SimpleDateFormat("hh:mm a");
                        Date = fmtDate.format(new Date(NewTime));
                        Time = fmtTime.format(new Date(NewTime));
                        ButtonLayout.setVisibility(View.GONE);
                        BannedNotification.setVisibility(View.VISIBLE);
                        BanInfo.setText("You are banned from creating stories for " + FetchTerm + ". If you will create any offensive or sexual post or use inappropriate words then your post will be removed from the live feed and you will be banned.");
                        UnBanTime.setText("You will be unbanned on " + Date + " at " + Time);
                        BanReason.setText("");
                    }
                } else {
                    // A warning shows the notice but keeps ButtonLayout visible, so the user can
                    // still post.
                    if ("warn".equals(getDataBan)) {
                        BannedNotification.setVisibility(View.VISIBLE);
                        BanInfo.setText("The stories you are creating seems inappropriate, If you will be found creating any offensive or sexual posts or using inappropriate words you will be banned from the app.");
                        UnBanTime.setText("");
                        BanReason.setText("");
                        ButtonLayout.setVisibility(View.VISIBLE);
                    } else {
                        // Covers a missing node or any other Ban value, restoring the normal
                        // posting state.
                        ButtonLayout.setVisibility(View.VISIBLE);
                        BannedNotification.setVisibility(View.GONE);
                    }
                }
            }
        });
            }catch (Exception ignored){}
        }
    }

    /**
     * Returns true when any of the four device identifiers equals the "Error~404" marker, or when
     * RootBeer reports root; onCreate then hides the post form unless an email is already stored.
     */
    private boolean deviceIsCorrupted() {
        //a device without device ids or ip addresses counts as corrupted
        String gsfAndroidId = UserDeviceInfo.getGsfAndroidId(WriteStory.this);
        String hardwareSerialNumber = UserDeviceInfo.getHardwareSerialNumber(WriteStory.this);
        String IPAddressIpv4 = UserDeviceInfo.getIPAddressIpv4(true);
        String IPAddressIpv6 = UserDeviceInfo.getIPAddressIpv6(false);

        if (gsfAndroidId.equals("Error~404") || hardwareSerialNumber.equals("Error~404") || IPAddressIpv4.equals("Error~404") || IPAddressIpv6.equals("Error~404")) return true;
        //device corruption check for a rooted device
        RootBeer rootBeer = new RootBeer(WriteStory.this);
            // Uses the RootBeer check variant that leaves out the BusyBox test.
            if (rootBeer.isRootedWithoutBusyBoxCheck()) {
                return true;
            }
        return false;
    }

    /**
     * MAKER becomes the R.string.p1 text only when UserInfo.Post equals it exactly; every other
     * value, including an empty one, gives "User".
     */
    private void findMaker() {
        MAKER = UserInfo.Post.equals(getResources().getString(R.string.p1)) ? getResources().getString(R.string.p1) : "User";
    }

    /**
     * Exchanges the Google ID token for a Firebase credential and signs in. On success it stores
     * the user's email in UserInfo.Email and swaps the sign-in layout for the post form; on
     * failure it only shows a toast.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Log.d(TAG, "firebaseAuthWithGoogle:" + acct.getId());

        // Passes null for the access token; the ID token is present because onCreate builds the
        // sign-in options with requestIdToken.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        Auth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            CWG_Progress_Bar.setVisibility(View.INVISIBLE);
                            // Sign in success, update UI with the signed-in user's information
                            Log.d(TAG, "signInWithCredential:success");
                            FirebaseUser user = Auth.getCurrentUser();
                            if (user != null) {
                                try {
                                    String GetEmail = user.getEmail();
                                    // A null email throws here and is swallowed by the empty
                                    // catch, so the sign-in layout stays on screen.
                                    if (!GetEmail.isEmpty()) {
                                        String EmailModified = GetEmail.replace(
                                                //it replaces any . with @
                                                '.', '@');
                                        UserInfo.Email = EmailModified;
                                        C_W_G_L.setVisibility(View.GONE);
                                        Create_Post_Layout.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception ignored) {

                                }
                            }
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            Toast.makeText(WriteStory.this, "Authentication Failed", Toast.LENGTH_SHORT).show();
                        }
                        // Runs on both branches, so the progress bar is hidden whether sign-in
                        // succeeded or failed.
                        CWG_Progress_Bar.setVisibility(View.INVISIBLE);
                    }
                });
    }

    /**
     * Queries the Google services content provider with "android_id" as the selection argument,
     * reads column 1 of the first row, and returns it as hex. It closes the cursor on every path
     * that has one.
     */
    private static String getGsfAndroidId(Context context) {
        final Uri URI = Uri.parse("content://com.google.android.gsf.gservices");
        final String ID_KEY = "android_id";
        String params[] = {ID_KEY};
        Cursor c = context.getContentResolver().query(URI, null, null, params, null);

        if (c == null) {
            return null;
        } else if (!c.moveToFirst() || c.getColumnCount() < 2) {
            if (!c.isClosed()) {
                c.close();
            }
            return null;
        }
        try {
            // Converts decimal text to hex, for example "255" gives "ff"; a negative value gives
            // its two's complement form, and null or non-numeric text goes to the catch below.
            String out = Long.toHexString(Long.parseLong(c.getString(1)));
            if (!c.isClosed()) {
                c.close();
            }
            return out;
        } catch (NumberFormatException e) {
            if (!c.isClosed()) {
                c.close();
            }
            return null;
        }
    }

    /**
     * Prefers the modified email and falls back to the GSF id from UserDeviceInfo while the email
     * still equals "default".
     */
    private String getIdForBanning() {
        if(!UserInfo.Email.equals("default")) return UserInfo.Email;
        else {
            return UserDeviceInfo.getGsfAndroidId(WriteStory.this);
        }
    }

    /**
     * Returns the display height in pixels from Display.getSize; getScreenWidth below is the same
     * but returns the width.
     */
    public static int getScreenHeight(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size.y;
    }

    public static int getScreenWidth(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }

    //POST STORY METHOD
    private void postStory() {
        // push() creates a new unique, time-ordered key under GlobalFeed without writing anything;
        // the story is written under it below.
        StoryId = Database.child("Timeline").child("GlobalFeed").push().getKey();
        Map<String, Object> HashMap = new HashMap<>();
        // The same id that checkBan looks up under SuspendedUsers is stored with the story.
        HashMap.put("Id", getIdForBanning()); //id is email or gsf id
        HashMap.put("IpInfo", UserDeviceInfo.getIpAddressInfo());
        HashMap.put("HardwareSerial", UserDeviceInfo.getHardwareSerialNumber(WriteStory.this));
        HashMap.put("Device", UserDeviceInfo.getDeviceManufacturer());
        HashMap.put("Story", GetStory);
        // A server-side placeholder, so the stored time comes from the database server, not the
        // device clock.
        HashMap.put("TimeStamp", ServerValue.TIMESTAMP);
        HashMap.put("PenName", GetPenName);
        HashMap.put("Maker", MAKER);
        HashMap.put("GIF-URL",GifUrl);

        // updateChildren writes only these fields under the new key; the completion listener runs
        // once the server confirms or rejects the write.
        Database.child("Timeline").child("GlobalFeed").child(StoryId).updateChildren(HashMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {

                // A story that was not written keeps the last post as it is.
                if (databaseError != null) {
                    Toast ErrorMessage = Toast.makeText(WriteStory.this, "An unexpected error occurred", Toast.LENGTH_SHORT);
                    ErrorMessage.setGravity(Gravity.CENTER, 0, 0);
                    ErrorMessage.show();
                    return;
                }
                Toast ResponsMessage = Toast.makeText(WriteStory.this, "Story Posted", Toast.LENGTH_SHORT);
                ResponsMessage.setGravity(Gravity.CENTER, 0, 0);
                ResponsMessage.show();
                /*SharedPref block for keeping a track of users last post it is used to remove the post in case user posts multiple times.*/
                String LastPostId = prefs1.getString(PREF_POST_ID, DEFAULT_1);
                if (!LastPostId.equals(DEFAULT_1)) {
                    Database.child("Timeline").child("GlobalFeed").child(LastPostId).removeValue();
                }
                //Here we store the recent post id into a shared preference.
                prefs1.edit().putString(PREF_POST_ID, StoryId).apply();
            }
        });
    }

    /**
     * Shows the progress bar and opens the Google account picker; the result comes back to
     * onActivityResult under RC_SIGN_IN.
     */
    private void signIn() {
        CWG_Progress_Bar.setVisibility(View.VISIBLE);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The sign-in result is unpacked here, and a successful account is handed to
        // firebaseAuthWithGoogle.
        if (requestCode == RC_SIGN_IN) {
            super.onActivityResult(requestCode, resultCode, data);
            CWG_Progress_Bar.setVisibility(View.INVISIBLE);
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when the user cancels or sign-in fails, which is
                // only logged.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                try {
                    firebaseAuthWithGoogle(account);
                } catch (Exception ignored) {
                }
            } catch (ApiException e) {
                // Google Sign In failed
                Log.w(TAG, "Google sign in failed", e);
            }
        }
        // Request code 10012 carries a chosen GIF's URI in data; only RESULT_OK is handled, and a
        // null URI is swallowed by the catch, leaving GifUrl unchanged.
        if(requestCode == 10012){
            if(resultCode == Activity.RESULT_OK){
                Uri result = data.getData();
                try{
                    GifUrl = result.toString();
                }catch (Exception ignored){}

                ProgressBar.setVisibility(View.VISIBLE);
                GifPreview.setVisibility(View.VISIBLE);
                // Loads the URI as an animated GIF into GifPreview, caching the original data on
                // disk and center-cropping it.
                Glide
                        .with(WriteStory.this)
                        .asGif()
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).centerCrop())
                        .load(GifUrl)
                        .listener(new RequestListener<GifDrawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                                // Returning false lets Glide apply its default failure handling;
                                // the progress bar stays visible.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                                // Hides the spinner once the GIF is ready; returning false lets
                                // Glide still set the drawable into GifPreview.
                                ProgressBar.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .into(GifPreview);
            }

        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // finish runs after the default back handling to make sure this screen is closed.
        super.onBackPressed();
        finish();
    }

    /**
     * Order matters here: the views and Database must exist before findMaker and checkBan run, and
     * GSF_ID must be read before checkBan checks it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_story);
        // Initializes IronSource for banners before a banner is created and added as the first
        // child of the Ad_WS container.
        IronSource.init(this, "YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.BANNER);
        final FrameLayout adContainer = findViewById(R.id.Ad_WS);
        banner = IronSource.createBanner(this, ISBannerSize.BANNER);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        adContainer.addView(banner, 0, layoutParams);
        //add the listener to the banner
            banner.setBannerListener(new BannerListener() {
                @Override
                public void onBannerAdLoaded() {

                }

                @Override
                public void onBannerAdLoadFailed(IronSourceError error) {
                    // View changes must run on the UI thread, so the failure callback posts the
                    // removal of the empty ad container there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adContainer.removeAllViews();
                        }
                    });
                }

                @Override
                public void onBannerAdClicked() {

                }

                @Override
                public void onBannerAdScreenPresented() {

                }

                @Override
                public void onBannerAdScreenDismissed() {

                }

                @Override
                public void onBannerAdLeftApplication() {

                }
            });
        //loads banner
        IronSource.loadBanner(banner,"SearchAd");
        // API 23 and up gets dark status bar icons; API 21 and 22 gets a Dark_Purple status bar
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.Dark_Purple));
        }
        //we are keeping track of clicks for post button so that
        //users does not click it multiple times.
        ButtonClickUtility.WS_Post_Button = 0;
        //init network state receiver then register it.
        networkStateReceiver = new NetworkStateReceiver(this);
        networkStateReceiver.addListener(this);
        this.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The database root reference, then the SharedPreferences file that holds the last post
        // id, in private mode (0).
        Database = FirebaseDatabase.getInstance().getReference();
        //keeps the id of the last post
        prefs1 = getSharedPreferences(PREFS_NAME_LAST_POST, 0);

        Back = (ImageView) findViewById(R.id.WS_BACK_BUTTON);
        Story = (EditText) findViewById(R.id.WS_STORY);
        PenName = (EditText) findViewById(R.id.WS_PEN_NAME);
        Post = (Button) findViewById(R.id.WS_POST);
        ButtonLayout = (CardView) findViewById(R.id.WS_Card);
        BannedNotification = (LinearLayout) findViewById(R.id.WS_BANNED_NOTIFICATION);
        UnBanTime = (TextView) findViewById(R.id.WS_UNBAN_TIME);
        BanInfo = (TextView) findViewById(R.id.WS_BAN_INFO);
        BanReason = (TextView) findViewById(R.id.WS_BAN_REASON);
        // Uses the local static lookup, not UserDeviceInfo; a null result here disables checkBan
        // entirely.
        GSF_ID = WriteStory.getGsfAndroidId(this);
        InsertGif = (ImageView) findViewById(R.id.WS_INSERT_GIF);
        GifPreview = (ImageView) findViewById(R.id.WS_GIF_PREVIEW);
        ProgressBar = (ProgressBar) findViewById(R.id.WS_PROGRESS_BAR);
        Create_Post_Layout = (RelativeLayout) findViewById(R.id.WS_CREATE_POST_LAYOUT);
        C_W_G_L = (RelativeLayout) findViewById(R.id.WS_SIGN_IN_TO_CONTINUE_LAYOUT);
        Sign_In_With_Google = (Button)findViewById(R.id.WS_SIGN_IN_WITH_GOOGLE);
        Close_Continue_With_Google_Layout = (ImageButton)findViewById(R.id.WS_CLOSE_CONTINUE_WITH_GOOGLE);
        CWG_Progress_Bar = (ProgressBar)findViewById(R.id.WS_CWG_PROGRESS_BAR);

        // The form starts hidden. The check below shows it when the device passes
        // deviceIsCorrupted or an email is already stored; otherwise only firebaseAuthWithGoogle
        // can reveal it.
        Create_Post_Layout.setVisibility(View.GONE);
        Auth = FirebaseAuth.getInstance();
        //check if device is corrupted
        if (!deviceIsCorrupted() || !UserInfo.Email.equals("default")) {
            //device is okay or user is signed in, show the create post layout
            C_W_G_L.setVisibility(View.GONE);
            Create_Post_Layout.setVisibility(View.VISIBLE);
        }
        // Requests an ID token for the web client id, which firebaseAuthWithGoogle needs, plus the
        // user's email.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        CWG_Progress_Bar.setVisibility(View.GONE);

        Close_Continue_With_Google_Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        Sign_In_With_Google.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a networkState of exactly 1 counts as online; any other value shows the
                // toast instead of starting sign-in.
                if(NetworkStateUtility.networkState == 1){
                    signIn();
                }else{
                    Toast.makeText(WriteStory.this, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // findMaker sets MAKER before any post can be made; checkBan answers asynchronously and
        // adjusts the layouts when data arrives.
        findMaker();
        checkBan();

        // Trims both fields and checks, in order, that the story is not empty, the pen name is not
        // empty, networkState is 1 and the click counter is 0; each failed check shows its own
        // toast.
        Post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //GET STORY AND PEN NAME FROM EDIT TEXT FIELDS
                //REMOVE ALL EMPTY SPACES AND ADD THEM TO A VARIABLE
                GetStory = Story.getText().toString().trim();
                GetPenName = PenName.getText().toString().trim();
                //CHECK IF POST STORY FIELD IS EMPTY
                //CHECK IF PEN NAME FIELD IS EMPTY
                if (!GetStory.equals("")) {
                    if (!GetPenName.equals("")) {
                        //CHECK INTERNET CONNECTIVITY
                        //POST STORY IF ALL FIELDS ARE FILLED
                        if (NetworkStateUtility.networkState == 1) {
                            //this is a counter var used to help a user not to click post multiple times
                            if (ButtonClickUtility.WS_Post_Button == 0) {
                                // The counter stays at 1 for the rest of this screen, so repeated
                                // taps before finish do nothing; it returns to 0 only in onCreate.
                                ButtonClickUtility.WS_Post_Button++;
                                postStory();
                                // The activity closes as soon as the write is queued, so its
                                // outcome is reported only by postStory's completion listener.
                                finish();
                            }
                        } else {
                            Toast ResponsMessage = Toast.makeText(WriteStory.this, "No Internet Connection", Toast.LENGTH_SHORT);
                            ResponsMessage.setGravity(Gravity.CENTER, 0, 0);
                            ResponsMessage.show();
                        }
                    } else {
                        //PEN NAME FIELD IS EMPTY
                        Toast ResponsMessage = Toast.makeText(WriteStory.this, "Enter pen name", Toast.LENGTH_SHORT);
                        ResponsMessage.setGravity(Gravity.CENTER, 0, 0);
                        ResponsMessage.show();
                    }
                } else {
                    //POST STORY FIELD IS EMPTY
                    Toast ResponsMessage = Toast.makeText(WriteStory.this, "write a story", Toast.LENGTH_SHORT);
                    ResponsMessage.setGravity(Gravity.CENTER, 0, 0);
                    ResponsMessage.show();
                }
            }
        });

        InsertGif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the GIF picker with a 5 MB limit (5 * 1024 * 1024 = 5242880 bytes); a
                // chosen GIF arrives in onActivityResult.
                new Giphy.Builder(WriteStory.this, "YOUR_GIPHY_API_KEY")
                        .maxFileSize(5 * 1024 * 1024) // limit to 5mb gifs
                        .start();
            }
        });
    }

    @Override
    public void onDestroy() {
        // The banner is destroyed before the activity is torn down.
        IronSource.destroyBanner(banner);
        super.onDestroy();
        // onPause has usually unregistered the receiver already, and unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, which the empty catch
        // absorbs.
        try {
            networkStateReceiver.removeListener(this);
            this.unregisterReceiver(networkStateReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onNetworkAvailable() {
        // Connectivity alone does not set the flag here; checking is handed to
        // CheckInternetAsyncTask with the application context.
        CheckInternetAsyncTask checkInternetAsyncTask = new CheckInternetAsyncTask(getApplicationContext());
        checkInternetAsyncTask.execute();
    }

    @Override
    public void onNetworkUnavailable() {
        // Marks the device offline at once, so sign-in and posting are refused until the flag is
        // set back to 1.
        NetworkStateUtility.networkState = 0;
    }

    @Override
    public void onPause(){
        super.onPause();
        // IronSource is told about pause and resume so the ad SDK follows the activity lifecycle;
        // the receiver is unregistered here and registered again in onResume.
        IronSource.onPause(this);
        try {
            networkStateReceiver.removeListener(this);
            this.unregisterReceiver(networkStateReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IronSource.onResume(this);
        networkStateReceiver.addListener(this);
        // Registering again on each resume restores the connectivity updates that onPause removed.
        this.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
