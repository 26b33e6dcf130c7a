/*
 * Runs the main screen, where a bottom navigation bar swaps four fragments into one frame while
 * onCreate and onStart set up Firebase and an IronSource banner. onCreate registers a connectivity
 * receiver and resolves a per-install user id. It also shows a terms dialog until the user
 * accepts, reads remote metadata that can open an update screen and set shared static values, and
 * shows an optional announcement. The static NetworkStateUtility.networkState is set to 0 when
 * connectivity drops and a CheckInternetAsyncTask is started when it returns; the metadata read
 * and every cleanup step run only while it equals 1. onStart builds a fresh banner and, when
 * online, removes this user's matchmaking entries and the last chat with its stored media, and
 * onStop destroys the banner.
 */
package com.teltano.randc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.teltano.randc.network.CheckInternetAsyncTask;
import com.teltano.randc.network.NetworkStateReceiver;
import com.teltano.randc.network.NetworkStateUtility;
import com.teltano.randc.utilities.BottomNavigationViewHelper;
import com.teltano.randc.utilities.InterstitialAdLoaderTerm;
import com.teltano.randc.utilities.LatestUpdateUtility;
import com.teltano.randc.utilities.RandomStringUtility;
import com.teltano.randc.utilities.StrangerFinder;
import com.teltano.randc.utilities.UserInfo;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import java.util.concurrent.CountDownLatch;

import static android.net.ConnectivityManager.CONNECTIVITY_ACTION;

public class Home extends AppCompatActivity implements NetworkStateReceiver.NetworkStateReceiverListener {

    /**
     * Created in onCreate; its item listener decides which of the four fragment fields is shown in
     * the frame.
     */
    private BottomNavigationView bottomNavigation;
    private FrameLayout frameLayout;
    /**
     * The four fragments are built once in onCreate and reused, so switching tabs replaces the
     * frame's content with the same instances each time.
     */
    private StrangerChatFragment strangerChatFragment;
    private TheThirdStrangerFragment theThirdStrangerFragment;
    private LiveFeedFragment liveFeedFragment;
    private DatabaseReference Database;

    private ImageButton Share;

    private int currentVersionCode;

    private String Serial;
    private String GSF_ID;

    /**
     * Filled in onCreate by getMyUserId and used as the child key under Strangers/Searching and
     * Strangers/Waiting in onStart.
     */
    private String MyUserId;
    private String RetrievedUserId;

    private StorageReference Storage;

    /**
     * Parsed from the remote LatestVersion string and compared with the locally stored version
     * code to decide whether to open the update screen.
     */
    private int LatestVersion;

    private ChatRequestsFragment chatRequestsFragment;

    private CountDownLatch Done2;

    /**
     * Rebuilt on every onStart and handed to IronSource.destroyBanner in onStop, so it always
     * refers to the banner of the current visible period.
     */
    private IronSourceBannerLayout banner;

    private Typeface Thinfont;

    private String Content, Display, Type, Address;
    private RelativeLayout AnnouncementLayout;
    private TextView D3rdSContent;
    private ExpandableTextView expandableTextView;
    private SharedPreferences prefs1;

    private final String PREFS_NAME_1 = "HomePrefsStore";
    private final String PREF_SPECIAL = "Special";
    private final String DEFAULT = "false";

    private String Terms_And_Conditions_Link = "https://terms.example/random-chat";

    /**
     * Registered in onCreate and onResume and unregistered in onPause and onDestroy, so
     * connectivity callbacks reach this activity mostly while it is in the foreground.
     */
    private NetworkStateReceiver networkStateReceiver;

    /**
     * Returns null when the cursor is null, has no first row or has fewer than two columns, or
     * when column 1 is not a decimal long. Otherwise it returns that number in hex, so "255"
     * becomes "ff". The cursor is closed on each path that reads it.
     */
    private static String getGsfAndroidId(Context context) {
        String GSF_ID = null;
        Uri GSF_URI = Uri.parse("content://com.google.android.gsf.gservices");
        String ID_KEY = "android_id";
        String[] params = {ID_KEY};
        Cursor c = context.getContentResolver().query(GSF_URI, null, null, params, null);
        if (c != null ) {
            if (!c.moveToFirst() || c.getColumnCount() < 2) { // this should provide GSF ID
                if (!c.isClosed()) {
                    c.close();
                }
                return null;
            }
        }
        if (c != null) {
            try {
                String id = c.getString(1);
                // Long.parseLong throws NumberFormatException for a null or non-numeric value, and
                // the catch below turns that into a null result.
                GSF_ID = Long.toHexString(Long.parseLong(id));
                if (!c.isClosed()) {
                    c.close();
                }
            } catch (NumberFormatException e) {
                if (!c.isClosed()) {
                    c.close();
                }
                return null;
            }
        }
        return GSF_ID;
    }

    /**
     * getSize fills the Point with the default display's size in pixels; the width comes from x
     * and the height from y.
     */
    public static int getScreenWidth(Activity c){
        Point size = new Point();
        c.getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }
    public static int getScreenHeight(Activity c){
        Point size = new Point();
        c.getWindowManager().getDefaultDisplay().getSize(size);
        return size.y;
    }
    /**
     * Reads the cached id from the "D3rdS_User_Id" preferences. When none is stored, it requests a
     * Firebase instance id token, and the listener writes the token to both the field and the
     * preferences. Because that request finishes later, this call returns "Default" on a run with
     * no stored id, and the token is returned only on later calls.
     */
    private String getMyUserId(){

        final SharedPreferences prefs = getSharedPreferences("D3rdS_User_Id", Context.MODE_PRIVATE);
        RetrievedUserId = prefs.getString("UserId", "Default");
        if (RetrievedUserId.equals("Default")) {
            // Passing the activity scopes the listener to it, so the callback is dropped if the
            // activity stops before the token arrives.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(Home.this, new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    String newToken = instanceIdResult.getToken();
                    RetrievedUserId = newToken;
                    prefs.edit().putString("UserId", newToken).apply();
                }
            });
        }
        return RetrievedUserId;
    }
    /**
     * replace removes whatever fragment is in Home_Frame_Layout before adding the new one, so only
     * one tab is ever shown. commit schedules the change rather than running it at once.
     */
    private void setFragment(Fragment fragment)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.Home_Frame_Layout,fragment);
        transaction.commit();
    }

    /**
     * Left empty, so the back button does nothing on this screen.
     */
    @Override
    public void onBackPressed() {}

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_home);


        // On API 23 and up the light status bar flag makes the status bar icons dark. On API 21
        // and 22 the bar is tinted instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // light status bar on Marshmallow and newer versions
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.BubblyRed));
        }

        // Instantiate Shared Prefs
        prefs1 = getSharedPreferences(PREFS_NAME_1, Context.MODE_PRIVATE);

        // Store network state to static var
        networkStateReceiver = new NetworkStateReceiver(this);
        networkStateReceiver.addListener(this);
        this.registerReceiver(networkStateReceiver, new IntentFilter(CONNECTIVITY_ACTION));

        // Get User Id
        MyUserId = getMyUserId();

        Database = FirebaseDatabase.getInstance().getReference();

         Storage = FirebaseStorage.getInstance().getReference();

        Thinfont = Typeface.createFromAsset(getAssets(),  "fonts/SFProText-Light.ttf");

        bottomNavigation = findViewById(R.id.Home_BOTTOM_NAVIGATION);

        frameLayout = findViewById(R.id.Home_Frame_Layout);

        strangerChatFragment = new StrangerChatFragment();
        theThirdStrangerFragment = new TheThirdStrangerFragment();
        liveFeedFragment = new LiveFeedFragment();
        chatRequestsFragment = new ChatRequestsFragment();

        // Called before the listener is attached and before any tab is chosen, so the bar's layout
        // is fixed from the start.
        BottomNavigationViewHelper.disableShiftMode((BottomNavigationView) findViewById(R.id.Home_BOTTOM_NAVIGATION));

        // Shows the strangers tab first, matching the navigation item that is selected by default.
        setFragment(strangerChatFragment);

        bottomNavigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {

                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                        switch (item.getItemId()) {

                            case R.id.NAV_STRANGERS:

                                setFragment(strangerChatFragment);
                                return true;

                            case R.id.NAV_LIVE_CHATS:

                                setFragment(theThirdStrangerFragment);
                                return true;

                            case R.id.NAV_REQUESTS:

                                setFragment(chatRequestsFragment);
                                return true;

                            case R.id.NAV_STORIES:

                                setFragment(liveFeedFragment);
                                return true;

                            default:
                                // Returning false tells the navigation view not to mark an unknown
                                // item as selected.
                                return false;
                        }

                    }

                });

        // Any exception from reading the signed-in user is discarded so that the rest of onCreate
        // still runs.
        try {
            setUserInfo();
        } catch (Exception ignored) {
        }

        final SharedPreferences prefs = getSharedPreferences("TukTuk", Context.MODE_PRIVATE);

        String Message = prefs.getString("MessageShown", "false");

        // The stored string stays "false" until Agree writes "true", so the dialog reappears on
        // every launch until the terms are accepted.
        if (Message.equals("false")) {

            final Dialog dialog = new Dialog(Home.this);
            dialog.setContentView(R.layout.dialog_accept_terms);
            Button Agree = dialog.findViewById(R.id.DAT_ACCEPT);
            Button Cancel = dialog.findViewById(R.id.DAT_CANCEL);
            TextView tv = dialog.findViewById(R.id.DAT_LINK);

            Agree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    prefs.edit().putString("MessageShown", "true").apply();
                    dialog.dismiss();
                }
            });

            Cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Declining closes the activity, and the toast is still shown after finish
                    // because it is tied to the application window rather than to this screen.
                    finish();
                    Toast toast = Toast.makeText(Home.this, "Accept the terms to Continue", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });

            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {

                        // Exceptions such as no installed app able to open the link are caught, so
                        // a tap never crashes the dialog.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Terms_And_Conditions_Link)); startActivity(intent);

                    } catch (Exception ignored) {
                    }
                }
            });

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // With both cancel options off, the dialog can only be left through Agree or Cancel.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
            // The window size is set after show because the dialog's window gets its layout when
            // shown. Multiplying by 1.0 keeps the full screen size, for example 1080 by 1920
            // pixels.
            dialog.getWindow().setLayout((int) ((getScreenWidth(this) * 1.0)), (int) ((getScreenHeight(this) * 1.0)));
        }

        // Get shared and set
        SharedPreferences prefs2 = this.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        // Defaults to -1 when nothing is stored, so any non-negative remote LatestVersion opens
        // the update screen.
        currentVersionCode = prefs2.getInt("version_code", -1);

        if (NetworkStateUtility.networkState == 1) {

            DatabaseReference MetaData = Database.child("Apps").child("RandomChat").child("MetaData");
            MetaData.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    try {

                        // Remote values are stored as strings and parsed here. If LatestVersion or
                        // StrangerFinder is missing or not numeric, the outer catch skips the
                        // rest, including the update check.
                        String latest = dataSnapshot.child("LatestVersion").getValue(String.class);
                        LatestVersion = Integer.parseInt(latest);

                        // Get Loop runs
                        String loopRunsSearcher = dataSnapshot.child("StrangerFinder").getValue(String.class);
                        // Writes to a static field, so the new round count applies to every later
                        // StrangerFinder search in the process.
                        StrangerFinder.loopRound = Integer.parseInt(loopRunsSearcher);

                        // retrieve timeoutAd
                        try {
                            String TimeoutAd = dataSnapshot.child("TimeoutAd").getValue(String.class);
                            InterstitialAdLoaderTerm.TimeOut = Integer.parseInt(TimeoutAd);
                        } catch (Exception e) {
                        }

                        // For example, a stored version 12 and a remote "13" give 12 < 13. The
                        // flag is then set and NewUpdateAvailable is started on top of this
                        // screen.
                        if (currentVersionCode < LatestVersion) {

                            LatestUpdateUtility.NewUpdateAvailable = true;

                            Intent intent = new Intent(Home.this, NewUpdateAvailable.class);
                            startActivity(intent);

                        }

                    } catch (Exception ignored) {

                    }

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });

        }

        Share = (ImageButton) findViewById(R.id.HOME_SHARE);
        Share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    String sAux = "Random Chat";
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, sAux);
                    sAux = "\n" + "One to one random chat with strangers !" + "\n\n";
                    sAux = sAux + "https://play.google.com/store/apps/details?id=com.teltano.randc \n\n";
                    sendIntent.putExtra(Intent.EXTRA_TEXT, sAux);
                    startActivity(Intent.createChooser(sendIntent, "Share Random Chat"));
                } catch(Exception ignored) {
                }
            }
        });

        expandableTextView = (ExpandableTextView) findViewById(R.id.expand_text_view);

        AnnouncementLayout = findViewById(R.id.D3rdS_ANNOUNCEMENT);
        D3rdSContent = findViewById(R.id.expandable_text);

        // Hidden by default, so the banner only appears once the remote Display value is read as
        // exactly "true".
        AnnouncementLayout.setVisibility(View.GONE);

        DatabaseReference Ann = Database.child("Apps").child("RandomChat").child("Announcement");
        Ann.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                Content = dataSnapshot.child("Content").getValue(String.class);
                Display = dataSnapshot.child("Display").getValue(String.class);
                Type = dataSnapshot.child("Type").getValue(String.class);
                Address = dataSnapshot.child("Url").getValue(String.class);

                // Comparing from the literal side means a missing Display value, read as null,
                // just leaves the layout hidden.
                if ("true".equals(Display)) {
                    AnnouncementLayout.setVisibility(View.VISIBLE);
                    D3rdSContent.setTypeface(Thinfont);
                    expandableTextView.setText(Content);
                }

                // The listener is attached whether or not the announcement is shown, and a tap
                // opens Url only when Type equals "Link".
                D3rdSContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if ("Link".equals(Type)) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Address)); startActivity(intent);
                            } catch (Exception ignored) {
                            }
                        }

                    }
                });

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // CleanUp gets the GSF id, which may be null when the query finds nothing.
        if (NetworkStateUtility.networkState == 1) {
            CleanUp.doCleaning(getGsfAndroidId(this));
            TukTukRobot.fireUpRobot(this);
        }

    }

    private void setUserInfo() {

        try {

            FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

            if (currentUser != null) {
                String email = currentUser.getEmail();

                if (!email.isEmpty()) {

                    email = email.replace('.', '@');

                    UserInfo.Email = email;

                    UserInfo.getUserDetail(this, email);
                }
            }

        } catch (Exception ignored) {

        }

    }

    /**
     * From API 17 the start and end margins follow layout direction, so right-to-left languages
     * mirror them. Older versions only have fixed left and right margins.
     */
    private void setMargin(ViewGroup.MarginLayoutParams params, int leftMargin, int rightMargin) {
        if (Build.VERSION.SDK_INT >= 17) {
            params.setMarginStart(leftMargin);
            params.setMarginEnd(rightMargin);
        } else {
            params.leftMargin = leftMargin;
            params.rightMargin = rightMargin;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // as after onPause has already removed it, and the catch absorbs that.
        try {
            networkStateReceiver.removeListener(this);
            this.unregisterReceiver(networkStateReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onNetworkAvailable() {
        // Uses the application context so the task does not hold this activity.
        new CheckInternetAsyncTask(getApplicationContext()).execute();
    }

    @Override
    public void onNetworkUnavailable() {
        // Every check for networkState == 1 in this class then skips its network work until the
        // state is set back.
        NetworkStateUtility.networkState = 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        // IronSource needs these calls to match the activity's pause and resume.
        IronSource.onPause(this);
        // Unregistering here and registering again in onResume limits connectivity callbacks to
        // while the screen is in the foreground.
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
        this.registerReceiver(networkStateReceiver, new IntentFilter(CONNECTIVITY_ACTION));
    }

    @Override
    public void onStop() {
        // Destroying here pairs with createBanner in onStart, so each visible period gets its own
        // banner.
        IronSource.destroyBanner(banner);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The IronSource SDK is initialized for the banner unit before the banner is created and
        // loaded below.
        IronSource.init(this, "YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.BANNER);

        final FrameLayout adLayout = (FrameLayout) findViewById(R.id.Ad_HOME);

        // Ironsource banner
        banner = IronSource.createBanner(this, ISBannerSize.BANNER);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Index 0 places the banner first among the children of the ad frame.
        adLayout.addView(banner, 0 , layoutParams);

        // set the banner listener
        banner.setBannerListener(new BannerListener() {
            @Override
            public void onBannerAdLoaded() {
                // called after a banner ad has been loaded
            }

            @Override
            public void onBannerAdLoadFailed(IronSourceError error) {
                // called after a banner has attempted to load an ad but failed.
                Home.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // remove the banner from its parent
                        adLayout.removeAllViews();
                    }
                });

            }

            @Override
            public void onBannerAdClicked() {
                // called after a banner has been clicked.
            }

            @Override
            public void onBannerAdScreenPresented() {
                // called when a banner is about to present a full screen content.
            }

            @Override
            public void onBannerAdScreenDismissed() {
                // called after a full screen content has been dismissed
            }

            @Override
            public void onBannerAdLeftApplication() {
                // called when a user would be taken out of the application context.
            }
        });

        // Load ironsource banner
        IronSource.loadBanner(banner);

        // A new five-character value is generated on every start and stored in a static field for
        // other classes to read.
        RandomStringUtility.RANDOM = RandomStringUtility.randomString(5);

        if (NetworkStateUtility.networkState == 1) {

            // Removes any Searching or Waiting entry left under this user id so a returning user
            // is not matched from an older session.
            Database.child("Strangers").child("Searching").child(MyUserId).removeValue();
            Database.child("Strangers").child("Waiting").child(MyUserId).removeValue();

            SharedPreferences prefs = getSharedPreferences("LastChat", Context.MODE_PRIVATE);
            final String lastChatId = prefs.getString("LastChatId", "Default");
            // "Default" means no previous chat id was stored. Otherwise the chat node is removed
            // at once, and its media is looked up before the media node is removed.
            if (!lastChatId.equals("Default")) {
                Database.child("Chats").child(lastChatId).removeValue();
                final StorageReference deleteMultiple = Storage.child("Chats").child(lastChatId);
                Database.child("Media").child("Chats").child(lastChatId).child("Data").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // Each child's key plus its string value gives the file name under
                        // Chats/<lastChatId> in Storage. For example, key "img1" and value "a.jpg"
                        // delete "img1a.jpg".
                        for (DataSnapshot child: dataSnapshot.getChildren()) {
                            String parentK = child.getKey();
                            String fileNameK = child.getValue(String.class);
                            deleteMultiple.child(parentK + fileNameK).delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception exception) {
                                }
                            });
                        }
                        // Runs right after the delete requests are sent, not after they finish.
                        // The file list has already been read, so removing the node does not
                        // affect them.
                        Database.child("Media").child("Chats").child(lastChatId).removeValue();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // Shown when the media list could not be read. In that case no files or
                        // media entries are deleted.
                        Toast toast = Toast.makeText(Home.this, "An unexpected error occurred", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
            }

        }

    }
}
