/*
 * Runs one random chat between this user and a stranger over Firebase Realtime Database, with
 * Firebase Storage holding sent images and voice notes and IronSource supplying a banner and an
 * interstitial. onCreate reads the chat id, both user ids and this side's role from the intent,
 * then wires the UI. Text, cropped images and held-button voice notes are written under
 * Chats/<chat id>/Messages with a push key, and setAdapter turns each child added there into one
 * row of five parallel lists. Own sends are first parked in ChatWithStrangerHelper's static lists
 * under that key, so the row is filled from local values. Presence, typing and third-party join
 * requests go through Chats/<chat id>/MetaData and RequestingDetails. Either side ends the chat by
 * writing Close to the other's Detection node, and onDestroy then deletes the chat, its media and
 * its detection data.
 */
package com.teltano.randc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.teltano.randc.network.CheckInternetAsyncTask;
import com.teltano.randc.network.NetworkStateReceiver;
import com.teltano.randc.network.NetworkStateUtility;
import com.teltano.randc.utilities.ChatWithStrangerHelper;
import com.teltano.randc.utilities.HoldButtonUtility;
import com.teltano.randc.utilities.InterstitialAdLoaderTerm;
import com.teltano.randc.utilities.VoiceMessageUtility;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.theartofdev.edmodo.cropper.CropImage;

import id.zelory.compressor.Compressor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements NetworkStateReceiverListener so the receiver registered in onCreate and onResume can
 * report connectivity changes through onNetworkAvailable and onNetworkUnavailable.
 */
public class ChatWithStranger extends AppCompatActivity implements NetworkStateReceiver.NetworkStateReceiverListener {

    /**
     * Allow and reject buttons of the intruder dialog; both are wired once in callDialog.
     */
    private Button Request_ALLOWED;
    private Button Request_REJECTED;

    /**
     * Built once by callDialog and shown again by getRequestingDetails for each request it reads.
     */
    private Dialog dialogIntruder;

    private TextView Request_MESSAGE;

    /**
     * True until this user allows one requester; after that getRequestingDetails ignores all
     * further details.
     */
    private boolean NeverAllowedBefore;

    /**
     * Counts refusals, both from the reject button and automatic ones; once it reaches 3 the next
     * request is refused without a dialog.
     */
    private int rejectRequestCount;

    /**
     * Set back to true whenever the text becomes empty or blank while online, so Typing is written
     * again for the next stretch of text.
     */
    private boolean canSetTyping;//helps me set typing only once

    /**
     * Cleared while a pending entry is appended to the helper lists and set back to true right
     * after, in each of the three send paths.
     */
    private boolean Inject=true;

    /**
     * The compressed bitmap of the cropped image and the JPEG bytes made from it, which are what
     * gets uploaded.
     */
    private Bitmap Image_Bitmap;

    private byte[] Image_Byte;

    private ArrayList<String> MetaList;

    private Button VoicePlayStop;

    private Button VoiceSend,VoiceCancel;

    /**
     * Request code for the gallery chooser, matched in onActivityResult.
     */
    private static final int ChooseFromGallery=1;

    /**
     * Written by afterTextChanged and read by the click and touch listeners of the same button.
     */
    private int SM_CHOICE=0;//0 for microphone ; 1 for send

    private Chronometer Chronometer;

    /**
     * Length of the last recording in ms as measured by the chronometer; used to put the display
     * back after playback.
     */
    private long recordingLength;

    private TextView ReleaseToStop;

    /**
     * mp2 plays before a recording starts and mp3 when it stops; all three are released in
     * onDestroy.
     */
    private MediaPlayer mp1,mp2,mp3;

    /**
     * Path of the one temp recording file; each recording overwrites it, and playback and the
     * voice upload read it.
     */
    private static String mFileName = null;

    /**
     * A new recorder is made for each recording and nulled by stopRecording; the player is
     * likewise replaced on each playback.
     */
    private MediaRecorder mRecorder=null;
    private MediaPlayer mPlayer=null;

    private LinearLayout ButtonsLayout;

    /**
     * Wall-clock times in ms; their difference becomes AudioLength.
     */
    private long recordingStartTime,recordingStopTime;

    /**
     * Recording length in ms as a decimal string, sent as the Extra of an Audio message.
     */
    private String AudioLength;

    /**
     * 0 when the last image compressed, 1 when compression threw; reset to 0 for each cropped
     * image.
     */
    private int CompressedWithoutError=0;

    /**
     * Stays 0 until the first text send completes; the one-time MetaData writes happen only while
     * it is 0.
     */
    private int ForASingleTimeDo=0;

    private IronSourceBannerLayout banner;

    private Button Confirm;

    private Button Cancel;

    /**
     * dialog2 is the back-press confirmation and dialog3 the dialog that sends the user to app
     * settings.
     */
    private Dialog dialog2,dialog3;

    /**
     * Keys the stranger's node under Detection, where Close is written to end the chat on the
     * other side.
     */
    private String StrangerId;

    /**
     * Download URL of the last image upload; DownloadUrl2 below holds the one of the last voice
     * upload.
     */
    private String DownloadUrl;

    private String DownloadUrl2;

    /**
     * Root of Firebase Storage; media files go under Chats/<chat id>/<push key> plus extension.
     */
    private StorageReference Storage;

    /**
     * Push keys of the last image, text and voice message; each names the Messages child, the
     * pending helper entry and, for media, the Storage file.
     */
    private String I_M_ID;

    private String MyUserId;

    private String T_M_ID;

    private String A_M_ID;

    /**
     * The stranger's role string, used to read their status under MetaData.
     */
    private String Opposite;

    private ConstraintLayout VoiceMessageStats;

    private Dialog dialog;

    private ScrollView Scroll;

    private Button Mp_C;

    private Button Mp_NN;

    private Button Pr_S;

    private Button Pr_NN;

    /**
     * True from pressing Play until Stop, completion, Cancel, Send, onPause or onDestroy.
     */
    private boolean AudioIsPlaying;

    /**
     * Root of the Realtime Database.
     */
    private DatabaseReference Database;

    /**
     * The Messages listener attached by setAdapter and removed in removeAllValueEventListeners.
     */
    private ChildEventListener childEventListener;

    private ImageButton SendImage;

    private ChatWithStrangerAdapter chatWithStrangerAdapter;

    /**
     * valueEventListener watches this user's Detection value, vel1 the stranger's status, vel2
     * ThirdParticipant and vel3 RequestingDetails.
     */
    private ValueEventListener valueEventListener,vel1,vel2,vel3;

    private EditText Message;

    /**
     * This side's role from the intent, IWasSearching or IWasWaiting; it names this side's status
     * child under MetaData and is sent as Meta with each message.
     */
    private String Stats;

    private String TEXT_MESSAGE;

    private OutputStream outputStream;

    private ImageButton SendOrMicrophone;

    private ImageView Close;

    /**
     * Key of this chat under Chats, Detection, Media and in Storage.
     */
    private String ChatIdentity;

    private TextView OnlineAndTypingStats;

    private NetworkStateReceiver networkStateReceiver;

    private RecyclerView RecyclerView;

    /**
     * FromList, MessageList, TimeStampList, TypeList and ExtraList are parallel: index i in each
     * belongs to row i, so each add touches all five.
     */
    private ArrayList<String> FromList;

    private ArrayList<String> MessageList;

    private ArrayList<String> TimeStampList;

    private ArrayList<String> TypeList;

    private ArrayList<String> ExtraList;

    /**
     * Preference file and key holding the id of the chat in progress; onDestroy sets it to
     * Default.
     */
    final String lastChatPrefsName = "LastChat";

    final String lastChatIdKey = "LastChatId";

    SharedPreferences lastChatPrefs;

    /**
     * Preference file and key recording a microphone permission denial; 0 means none recorded yet.
     */
    final String audioPrefsName = "Audio";

    final String permissionCountKey = "Count";

    final int zeroValue = 0;

    SharedPreferences audioPrefs;

    /**
     * Shown by onDestroy; changed to Chat Ended when this user ends the chat.
     */
    private String ExitToast = "Stranger Disconnected";

    /**
     * Set true by handlerAd after the ad timeout; onDestroy shows the interstitial only then.
     */
    private boolean ShowInterstitial;

    private long halfHour=1800;

    private Handler handlerAd;

    //Details of a third party asking to join the chat
    String intruderUserId, intruderGsfId, requestMessage;

    /**
     * handler holds the automatic stop posted by doRecordingStuff, which doStoppingStuff cancels.
     */
    private Handler handler, handler2;

    @Override
    public void onNetworkAvailable() {

        // Does not set networkState here; a CheckInternetAsyncTask is started instead, while
        // onNetworkUnavailable sets 0 at once. Typing status and intruder answers are written only
        // while networkState is 1.
        new CheckInternetAsyncTask(getApplicationContext()).execute();

    }

    @Override
    public void onNetworkUnavailable() {

        NetworkStateUtility.networkState = 0;
    }

    @Override
    public void onPause() {

        // Pausing tears down what must not run while the screen is hidden: the connectivity
        // receiver, an active recording and playback.
        super.onPause();

        IronSource.onPause(this);

        // onResume registers the receiver again; the try absorbs the exception unregisterReceiver
        // throws for a receiver that is not registered.
        try {

            networkStateReceiver.removeListener(this);
            this.unregisterReceiver(networkStateReceiver);
        } catch (Exception e) {

        }

        // A recording in progress is finished as if the button were released, so the file is
        // closed and the Send and Cancel buttons appear.
        if (VoiceMessageUtility.recording == 1) {

            doStoppingStuff();
        }

        // Stops playback and shows the recorded length again, as the Stop button does.
        if (AudioIsPlaying) {

            VoicePlayStop.setText("Play");
            AudioIsPlaying = false;
            Chronometer.stop();
            Chronometer.setBase(SystemClock.elapsedRealtime() - recordingLength);
            stopPlaying();
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        IronSource.onResume(this);

        // Re-registers the receiver taken off in onPause.
        networkStateReceiver.addListener(this);
        this.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }




    @Override
    public void onBackPressed() {

        // Back does not leave directly; it shows a full-screen confirm dialog, and only Confirm
        // ends the chat, the same way the close button does.
        dialog2 = new Dialog(ChatWithStranger.this);
        dialog2.setContentView(R.layout.confirm_end_stranger_chat);

        Cancel = (Button) dialog2.findViewById(R.id.EC_CANCEL);
        Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog2.dismiss();
            }
        });

        Confirm = (Button) dialog2.findViewById(R.id.EC_CONFIRM);
        Confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ExitToast is changed first so onDestroy reports that this side ended the chat;
                // Close is written to the stranger's node, which the stranger's own screen listens
                // on.
                ExitToast = "Chat Ended";
                Database.child("Detection").child("Chats").child(ChatIdentity).child(StrangerId).child("Value").setValue("Close");
                finish();
                dialog2.dismiss();
            }
        });

        dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog2.setCanceledOnTouchOutside(false);
        dialog2.show();
        // The window size is set after show(), to the full width and height of the default
        // display.
        dialog2.getWindow().setLayout((int) (getScreenWidth(ChatWithStranger.this) * 1.0),
                (int) (getScreenHeight(ChatWithStranger.this) * 1.0));
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the whole chat in one pass; the order matters where noted, above all that the
        // intent extras and Opposite are set before the listeners use them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_with_stranger);

        // The helper lists are static, so pending entries from an earlier chat are cleared before
        // any send adds to them.
        ChatWithStrangerHelper.KeyList.clear();
        ChatWithStrangerHelper.MessageList.clear();
        ChatWithStrangerHelper.TimestampList.clear();
        ChatWithStrangerHelper.TypeList.clear();
        ChatWithStrangerHelper.ExtraList.clear();

        IronSource.init(this, "YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.BANNER);

        final FrameLayout adContainer = (FrameLayout) findViewById(R.id.Ad_CWS);

        banner = IronSource.createBanner(this, ISBannerSize.BANNER);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // The banner goes in at index 0 of the Ad_CWS frame; on a load failure it is removed so no
        // empty banner view stays there.
        adContainer.addView(banner, 0, layoutParams);

        banner.setBannerListener(new BannerListener() {
            @Override
            public void onBannerAdLoaded() {
                // Called after an ad has been successfully loaded
            }

            @Override
            public void onBannerAdLoadFailed(IronSourceError error) {
                // Called after a banner has attempted to load an ad but failed.
                ChatWithStranger.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Removal is posted through runOnUiThread so the view change is made on
                        // the UI thread whatever thread reports the failure.
                        adContainer.removeAllViews();
                    }
                });
            }

            @Override
            public void onBannerAdClicked() {
                // Called after a banner has been clicked.
            }

            @Override
            public void onBannerAdScreenPresented() {
                // Called when a banner is about to present a full screen content.
            }

            @Override
            public void onBannerAdScreenDismissed() {
                // Called after a full screen content has been dismissed
            }

            @Override
            public void onBannerAdLeftApplication() {
                // Called when a user would be taken out of the application context.
            }
        });

        IronSource.loadBanner(banner);

        // Third-party request state starts fresh for each chat: nobody allowed, no refusals, and
        // the first keystroke may write Typing.
        NeverAllowedBefore = true;

        rejectRequestCount = 0;

        canSetTyping = true;

        // The interstitial is loaded now but shown only from onDestroy, and only once
        // ShowInterstitial has been set by the timer below.
        IronSource.init(this, "YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.INTERSTITIAL);

        IronSource.setInterstitialListener(new InterstitialListener() {
            /**
             * Invoked when the interstitial ad was loaded successfully.
             */
            @Override
            public void onInterstitialAdReady() {
            }

            /**
             * Invoked when the interstitial ad has failed to load.
             * @param error - An object which represents the reason of the failure.
             */
            @Override
            public void onInterstitialAdLoadFailed(IronSourceError error) {
            }

            /**
             * Invoked when the Interstitial Ad Unit has opened. This is the Interstitial Ad Unit equivalent of the Activity's onResume().
             */
            @Override
            public void onInterstitialAdOpened() {
            }

            /**
             * Invoked when the ad has succeeded in showing.
             */
            @Override
            public void onInterstitialAdShowSucceeded() {
            }

            /**
             * Invoked when the ad has failed to show.
             * @param error - An object that represents the reason of the failure.
             */
            @Override
            public void onInterstitialAdShowFailed(IronSourceError error) {
            }

            /**
             * onInterstitialAdClicked() is triggered when end user clicked on the interstitial ad.
             */
            @Override
            public void onInterstitialAdClicked() {
            }

            /**
             * Invoked when the interstitial ad closed and the user goes back to the application screen.
             */
            @Override
            public void onInterstitialAdClosed() {
            }
        });

        IronSource.loadInterstitial();

        handlerAd = new Handler();

        // TimeOut is in seconds and multiplied to ms; with a TimeOut of 60 the flag turns true
        // 60000 ms after the screen opens, so shorter chats end without an interstitial. onDestroy
        // removes the pending runnable.
        handlerAd.postDelayed(new Runnable() {
            @Override
            public void run() {

                ShowInterstitial = true;

            }
        }, InterstitialAdLoaderTerm.TimeOut * 1000);

        // Dark status bar icons on API 23 and later, a BubblyRed bar on 21 and 22, nothing on
        // older versions.
        if (Build.VERSION.SDK_INT >= 23) {
            ChatWithStranger.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else if (Build.VERSION.SDK_INT >= 21) {
            Window window = ChatWithStranger.this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ChatWithStranger.this.getResources().getColor(R.color.BubblyRed));
        }

        networkStateReceiver = new NetworkStateReceiver(ChatWithStranger.this);
        networkStateReceiver.addListener(ChatWithStranger.this);

        ChatWithStranger.this.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Hold is a static flag: 1 while the microphone button is held, 0 once released; it starts
        // at 0 here.
        HoldButtonUtility.Hold = 0;

        Intent intent = getIntent();

        // ChatIdentity, MyUserId, StrangerId and Stats are read from the intent; Stats must not be
        // null, since equals is called on it below.
        ChatIdentity = intent.getStringExtra("CHAT_ID");

        MyUserId = intent.getStringExtra("USER_ID");

        StrangerId = intent.getStringExtra("STRANGER_ID");

        Stats = intent.getStringExtra("What_You_Were_Doing");

        /**
         * Message Sounds
         */
        mp1 = MediaPlayer.create(ChatWithStranger.this, R.raw.send_message);

        // mp2 and mp3 are the tones around a recording, started from the touch listener and from
        // the two stop paths.
        mp2 = MediaPlayer.create(ChatWithStranger.this, R.raw.voice_note_start);

        mp3 = MediaPlayer.create(ChatWithStranger.this, R.raw.voice_note_stop);

        /**
         * Online/Typing
         */
        OnlineAndTypingStats = (TextView) findViewById(R.id.CWS_ONLINE_TYPING);
        /**
         * Button that ends chat
         */
        Close = (ImageView) findViewById(R.id.CWS_CLOSE_BUTTON);

        SendImage = (ImageButton) findViewById(R.id.CWS_SEND_IMAGE);
        /**
         * Button for send or microphone
         */
        SendOrMicrophone = (ImageButton) findViewById(R.id.CWS_SEND_OR_MICROPHONE);
        /**
         * EditText
         */
        Message = (EditText) findViewById(R.id.CWS_EDIT_TEXT);
        /**
         * ScrollView
         */
        Scroll = (ScrollView) findViewById(R.id.Message_Scroll_In_Edit_Text);
        /**
         * Voice message layout
         */
        VoiceMessageStats = (ConstraintLayout) findViewById(R.id.CWS_VOICE_MESSAGE_STATS);
        /**
         * Chronometer
         */
        Chronometer = (Chronometer) findViewById(R.id.CWS_Chronometer);
        /**
         * TextView
         */
        ReleaseToStop = (TextView) findViewById(R.id.CWS_RELEASE_TO_STOP);
        /**
         * Layout with buttons
         */
        ButtonsLayout = (LinearLayout) findViewById(R.id.CWS_BUTTONS_LAYOUT);
        /**
         * Send, Cancel, Play/Stop buttons
         */

        VoiceSend = (Button) findViewById(R.id.CWS_VM_SEND);

        VoiceCancel = (Button) findViewById(R.id.CWS_VM_CANCEL);

        VoicePlayStop = (Button) findViewById(R.id.CWS_VM_PLAY_STOP);

        VoicePlayStop.setText("Play");

        //Initializing lists
        FromList = new ArrayList<String>();
        // Empty lists that setAdapter fills; the adapter gets these same instances.
        MessageList = new ArrayList<String>();
        TimeStampList = new ArrayList<String>();
        TypeList = new ArrayList<String>();
        ExtraList = new ArrayList<String>();
        MetaList = new ArrayList<String>();

        //Audio
        audioPrefs = getSharedPreferences(audioPrefsName, Context.MODE_PRIVATE);

        // The recording file lives in the external cache and is overwritten by each new recording,
        // so a note not yet sent is replaced by the next one.
        mFileName = getExternalCacheDir().getAbsolutePath();
        mFileName += "/tempVoiceMessage.3gp";

        /**
         *Listen when audio completes playing
         */
        mPlayer = new MediaPlayer();
        // This first player is only a placeholder; startPlaying releases it and makes a new one
        // before any playback.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            public void onCompletion(MediaPlayer mp) {

                VoicePlayStop.setText("Play");
                AudioIsPlaying = false;
                Chronometer.stop();
                Chronometer.setBase(SystemClock.elapsedRealtime() - recordingLength);//setting chronometer back to the time it had before playing
            }
        });
        Database = FirebaseDatabase.getInstance().getReference();
        Storage = FirebaseStorage.getInstance().getReference();//Reference where we store media files

        //Saving ChatId in preferences
        lastChatPrefs = getSharedPreferences(lastChatPrefsName, Context.MODE_PRIVATE);
        // The saved chat id stays set while the screen lives and is replaced by Default in
        // onDestroy.
        lastChatPrefs.edit().putString(lastChatIdKey, ChatIdentity).apply();

        RecyclerView = (RecyclerView) findViewById(R.id.CWS_RECYCLER_VIEW);
        RecyclerView.setHasFixedSize(true);
        RecyclerView.setLayoutManager(new LinearLayoutManager(ChatWithStranger.this));
        try {
            chatWithStrangerAdapter = new ChatWithStrangerAdapter(ChatWithStranger.this, FromList, MessageList,
                    TimeStampList, TypeList, ExtraList, MetaList, MyUserId);
            RecyclerView.setAdapter(chatWithStrangerAdapter);
            // setAdapter attaches the Messages listener only after the adapter exists, since
            // onChildAdded calls notifyDataSetChanged on it.
            setAdapter();
        } catch (Exception e) {

        }

        // When the list's bottom edge moves up, for example when the keyboard takes space, it
        // scrolls to the last item 7 ms later so the newest message stays visible; the try absorbs
        // any failure, such as one on an empty list.
        RecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom < oldBottom) {
                    RecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                RecyclerView.smoothScrollToPosition(RecyclerView.getAdapter().getItemCount() - 1);
                            } catch (Exception e) {

                            }
                        }
                    }, 7);
                }
            }
        });

        Message.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }


            // Three cases pick the button and the status written under MetaData/<Stats>: empty
            // text shows the microphone and writes Online; text with a non-space character shows
            // send and writes Typing once; whitespace-only text is treated like empty, so it
            // cannot be sent. Typing hi writes Typing on h only, and clearing the box writes
            // Online and re-arms canSetTyping.
            @Override
            public void afterTextChanged(Editable s) {

                if (s.toString().isEmpty()) {

                    SendOrMicrophone.setImageResource(R.drawable.ic_microphone);
                    SM_CHOICE = 0;
                    // Offline, the method returns before the write and before canSetTyping is
                    // reset, so the flag keeps its last value until a change happens online.
                    if (NetworkStateUtility.networkState != 1) {

                        return;
                    }
                    Database.child("Chats").
                            child(ChatIdentity).child("MetaData").
                            child(Stats).setValue("Online");

                    /**
                     * Can set typing
                     */
                    canSetTyping = true;

                } else if (s.toString().trim().length() != 0) {

                    SendOrMicrophone.setImageResource(R.drawable.ic_send);
                    SM_CHOICE = 1;

                    if (NetworkStateUtility.networkState != 1) {
                        return;

                    } else {
                        // Limits the Typing write to the first keystroke of a stretch instead of
                        // one write per character.
                        if (canSetTyping) {
                            Database.child("Chats").
                                    child(ChatIdentity).child("MetaData").
                                    child(Stats).setValue("Typing");

                            canSetTyping = false;
                        }
                    }

                } else {

                    SendOrMicrophone.setImageResource(R.drawable.ic_microphone);
                    SM_CHOICE = 0;

                    if (NetworkStateUtility.networkState != 1) {

                        return;
                    }
                    Database.child("Chats").
                            child(ChatIdentity).child("MetaData").
                            child(Stats).setValue("Online");

                    /**
                     * Can set typing
                     */
                    canSetTyping = true;
                }
            }
        });
        //The stranger's status is stored under the opposite role
        if (Stats.equals("IWasSearching")) {

            // Only the waiting side listens for third-party requests; any other Stats value leaves
            // Opposite null.
            Opposite = "IWasWaiting";
        } else if (Stats.equals("IWasWaiting")) {

            Opposite = "IWasSearching";

            listenToIntrudersRequest();
        }
        // Firebase callbacks arrive on the main thread after onCreate returns, so the intruder
        // dialog that callDialog builds here exists before getRequestingDetails can show it.
        listenIfStrangerIsTyping();

        callDialog();


        SendOrMicrophone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Click sends only in send mode; in microphone mode the touch listener handles the
                // button.
                if (SM_CHOICE == 1) {

                    TEXT_MESSAGE = Message.getText().toString().trim();

                    // push() makes a unique, time-ordered key on the device without a server round
                    // trip; the same key names the Messages child and the pending helper entry.
                    DatabaseReference dbRef = Database.child("Chats").child(ChatIdentity).child("Messages").push();
                    T_M_ID = dbRef.getKey();

                    // The message is parked under its key before the write, so when onChildAdded
                    // sees this key it builds the row from the text and local timestamp kept here.
                    if (Inject) {
                        Inject = false;

                        //This is meta code
                        ChatWithStrangerHelper.KeyList.add(T_M_ID);
                        ChatWithStrangerHelper.MessageList.add(TEXT_MESSAGE);
                        ChatWithStrangerHelper.TimestampList.add(String.valueOf(System.currentTimeMillis()));
                        ChatWithStrangerHelper.TypeList.add("Text");
                        ChatWithStrangerHelper.ExtraList.add("Default");

                        Inject = true;
                    }

                    /**
                     * Map
                     */
                    Map<String, Object> M = new HashMap<>();

                    // TimeStamp uses ServerValue.TIMESTAMP so the server stores its own time in
                    // ms; Meta carries the sender's role.
                    M.put("From", MyUserId);
                    M.put("Message", TEXT_MESSAGE);
                    M.put("TimeStamp", ServerValue.TIMESTAMP);
                    M.put("Type", "Text");
                    M.put("Extra", "Default");
                    M.put("Meta", Stats);

                    //Set edit text to empty
                    Message.setText("");

                    // Clearing the box just above also fires afterTextChanged, which shows the
                    // microphone and writes Online.
                    Database.child("Chats").child(ChatIdentity).
                            child("Messages").child(T_M_ID).
                            updateChildren(M, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {

                                    // Only the first completed send of this screen writes Online,
                                    // Safe false and ThirdParticipant Default; the completion runs
                                    // whether or not the write had an error.
                                    if (ForASingleTimeDo == 0) {

                                        Database.child("Chats").
                                                child(ChatIdentity).child("MetaData").
                                                child(Stats).setValue("Online");

                                        Database.child("Chats").
                                                child(ChatIdentity).child("MetaData").
                                                child("Safe").setValue("false");

                                        Database.child("Chats").
                                                child(ChatIdentity).child("MetaData").
                                                child("ThirdParticipant").setValue("Default");

                                        ForASingleTimeDo += 1;
                                    }

                                    // Every send refreshes Created with the server time.
                                    Database.child("Chats").child(ChatIdentity).
                                            child("MetaData").child("Created").setValue(ServerValue.TIMESTAMP);
                                }
                            });
                }
            }
        });

        /**
         * On touch listener for microphone
         */
        SendOrMicrophone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // In microphone mode, pressing starts a voice note and releasing stops it; in send
                // mode this returns false so the click listener runs.
                if (SM_CHOICE == 0) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            // Without the permission: Count 0 means no denial recorded, and a
                            // rationale flag means the system may still ask, so the
                            // explain-and-request dialog appears; otherwise the denial is taken as
                            // final and the settings dialog appears.
                            if (ContextCompat.checkSelfPermission(ChatWithStranger.this, Manifest.permission.RECORD_AUDIO)
                                    != PackageManager.PERMISSION_GRANTED) {

                                int Count = audioPrefs.getInt(permissionCountKey, zeroValue);

                                if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) ||
                                        Count == 0) {

                                    showMicPermissionDialog();//permission not granted for first time
                                } else {

                                    showPermissionRequiredDialog();
                                }
                                // Returning false ends the gesture here without a recording.
                                return false;

                            } else {

                                //Continue running your code
                                HoldButtonUtility.Hold = 1;
                                mp2.start();
                                // Recording starts only after the start tone has finished. Hold is
                                // set to 1 when the button goes down. When the 10 ms timer after
                                // the tone finishes, recording starts only if Hold is still 1, and
                                // ACTION_UP sets it back to 0.
                                mp2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {

                                        new CountDownTimer(10, 10) {
                                            @Override
                                            public void onTick(long millisUntilFinished) {

                                            }

                                            @Override
                                            public void onFinish() {

                                                if (HoldButtonUtility.Hold == 1) {

                                                    doRecordingStuff();
                                                }

                                            }
                                        }.start();
                                    }
                                });

                            }
                        } else {

                            // Before API 23 the permission is granted at install, so recording
                            // proceeds with no runtime check.
                            HoldButtonUtility.Hold = 1;
                            mp2.start();
                            mp2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {

                                    new CountDownTimer(10, 10) {
                                        @Override
                                        public void onTick(long millisUntilFinished) {

                                        }

                                        @Override
                                        public void onFinish() {

                                            if (HoldButtonUtility.Hold == 1) {

                                                doRecordingStuff();
                                            }

                                        }
                                    }.start();
                                }
                            });
                        }
                        // Returning true after ACTION_DOWN keeps the rest of the gesture,
                        // ACTION_UP included, coming to this listener.
                        return true;
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {

                        // Clearing Hold stops a tone still playing from starting a recording;
                        // doStoppingStuff acts only if recording has already begun.
                        HoldButtonUtility.Hold = 0;
                        doStoppingStuff();

                    }
                }
                return false;
            }

        });


        /**
         * Play or stop audio
         */
        VoicePlayStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button text is the state: Play starts playback with the chronometer counting
                // from zero, Stop ends it and shows the recorded length again.
                if (VoicePlayStop.getText().equals("Play")) {//play

                    //button text
                    VoicePlayStop.setText("Stop");
                    AudioIsPlaying = true;
                    Chronometer.setBase(SystemClock.elapsedRealtime());
                    Chronometer.start();

                    startPlaying();//audio service

                } else if (VoicePlayStop.getText().equals("Stop")) {//stop

                    //button text
                    VoicePlayStop.setText("Play");
                    AudioIsPlaying = false;
                    Chronometer.stop();
                    // With a 12 s recording, the base becomes now minus 12000 ms, so the
                    // chronometer reads 00:12 again.
                    Chronometer.setBase(SystemClock.elapsedRealtime() - recordingLength);//setting chronometer back to the time it had before playing
                    stopPlaying();//audio service
                }
            }
        });

        /**
         * Cancel sending audio
         */
        VoiceCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel stops playback and brings back the text input; the file stays in the
                // cache until the next recording overwrites it.
                if (AudioIsPlaying) {

                    VoicePlayStop.setText("Play");
                    AudioIsPlaying = false;
                    Chronometer.stop();
                    Chronometer.setBase(SystemClock.elapsedRealtime() - recordingLength);//setting chronometer back to the time it had before playing
                    stopPlaying();//audio service
                }


                VoiceMessageStats.setVisibility(ConstraintLayout.GONE);
                Scroll.setVisibility(ScrollView.VISIBLE);

                SendImage.setVisibility(ImageButton.VISIBLE);

                // The microphone button was disabled when recording stopped; Cancel and Send are
                // the only places that enable it again.
                SendOrMicrophone.setEnabled(true);
            }
        });

        /**
         * Send audio
         */
        VoiceSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Send restores the input row first, then uploads the file to Storage as
                // Chats/<chat id>/<key>.3gp, gets its download URL and writes an Audio message
                // whose Message is that URL and whose Extra is AudioLength.
                if (AudioIsPlaying) {

                    VoicePlayStop.setText("Play");
                    AudioIsPlaying = false;
                    Chronometer.stop();
                    Chronometer.setBase(SystemClock.elapsedRealtime() - recordingLength);//setting chronometer back to the time it had before playing
                    stopPlaying();//audio service
                }

                VoiceMessageStats.setVisibility(ConstraintLayout.GONE);
                Scroll.setVisibility(ScrollView.VISIBLE);

                SendImage.setVisibility(ImageButton.VISIBLE);

                SendOrMicrophone.setEnabled(true);

                // The key is taken before the upload so the Storage name and the message key
                // match, which lets onDestroy find the file from the key.
                DatabaseReference dbR = Database.child("Chats").child(ChatIdentity).child("Messages").push();
                A_M_ID = dbR.getKey();

                Storage.child("Chats").child(ChatIdentity).
                        child(A_M_ID + ".3gp").
                        putFile(Uri.fromFile(new File(mFileName))).
                        addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {

                                if (task.isSuccessful()) {

                                    Storage.child("Chats").child(ChatIdentity).
                                            child(A_M_ID + ".3gp").
                                            getDownloadUrl().
                                            addOnSuccessListener(new OnSuccessListener<Uri>() {
                                                @Override
                                                public void onSuccess(Uri uri) {

                                                    DownloadUrl2 = uri.toString();

                                                    if (Inject) {
                                                        Inject = false;

                                                        //This is meta code
                                                        ChatWithStrangerHelper.KeyList.add(A_M_ID);//Top index
                                                        ChatWithStrangerHelper.MessageList.add(DownloadUrl2);
                                                        ChatWithStrangerHelper.TimestampList.add(String.valueOf(System.currentTimeMillis()));
                                                        ChatWithStrangerHelper.TypeList.add("Audio");
                                                        ChatWithStrangerHelper.ExtraList.add(AudioLength);

                                                        Inject = true;
                                                    }

                                                    /**
                                                     * Map
                                                     */
                                                    Map<String, Object> M = new HashMap<>();

                                                    M.put("From", MyUserId);
                                                    M.put("Message", DownloadUrl2);
                                                    M.put("TimeStamp", ServerValue.TIMESTAMP);
                                                    M.put("Type", "Audio");
                                                    M.put("Extra", AudioLength);
                                                    M.put("Meta", Stats);

                                                    Database.child("Chats").child(ChatIdentity).
                                                            child("Messages").child(A_M_ID).
                                                            updateChildren(M, new DatabaseReference.CompletionListener() {
                                                                @Override
                                                                public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {

                                                                    // After a successful write the key and extension go
                                                                    // under Media/Chats/<chat id>/Data, for example K1
                                                                    // with .3gp, so onDestroy can delete K1.3gp from
                                                                    // Storage.
                                                                    if (databaseError == null) {

                                                                        //storing data of media uploaded so it can be deleted in onDestroy()

                                                                        Database.child("Media").child("Chats").
                                                                                child(ChatIdentity).child("MetaData").child("Created").setValue(ServerValue.TIMESTAMP);

                                                                        Database.child("Media").child("Chats").
                                                                                child(ChatIdentity).child("Data").child(A_M_ID).setValue(".3gp");


                                                                        Toast sendVoiceToast = Toast.makeText(ChatWithStranger.this, "Voice message sent", Toast.LENGTH_SHORT);
                                                                        sendVoiceToast.setGravity(Gravity.CENTER, 0, 0);
                                                                        sendVoiceToast.show();
                                                                    }
                                                                }
                                                            });
                                                }
                                            });
                                } else {

                                    // On upload failure no message is written and no pending entry
                                    // is added.
                                    Toast sendImageToast = Toast.makeText(ChatWithStranger.this, "An unexpected error occurred", Toast.LENGTH_SHORT);
                                    sendImageToast.setGravity(Gravity.CENTER, 0, 0);
                                    sendImageToast.show();
                                }
                            }
                        });
            }
        });

        /**
         * On click listener for our close button
         */
        Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ends the chat at once, the same way as Confirm in the back dialog.
                ExitToast = "Chat Ended";
                Database.child("Detection").child("Chats").child(ChatIdentity).child(StrangerId).child("Value").setValue("Close");
                finish();
            }
        });

        /**
         * Send Image button
         */
        SendImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Picks any image type with ACTION_GET_CONTENT; the result returns to
                // onActivityResult under ChooseFromGallery.
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select an image"), ChooseFromGallery);

            }
        });

        /**
         * Listen for our Single Detection
         */
        valueEventListener = Database.child("Detection").child("Chats").child(ChatIdentity).
                child(MyUserId).child("Value").
                addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        // Listens on this user's own Detection value: when the stranger writes
                        // Close there, this screen finishes; a missing or other value is ignored.
                        String Decision = dataSnapshot.getValue(String.class);

                        if (Decision != null) {

                            if (Decision.equals("Close")) {

                                finish();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });


    }//MAIN

    /**
     * Builds the intruder dialog once and wires its buttons. Both buttons dismiss the dialog even
     * offline, but write their answer only while networkState is 1.
     */
    private void callDialog() {

        dialogIntruder = new Dialog(ChatWithStranger.this);
        dialogIntruder.setContentView(R.layout.dialog_asking_to_participate_in_conversation);

        Request_MESSAGE = (TextView) dialogIntruder.findViewById(R.id.R_MESSAGE);

        Request_REJECTED = (Button) dialogIntruder.findViewById(R.id.R_REJECT);
        Request_REJECTED.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (NetworkStateUtility.networkState == 1) {

                    // Refusing resets ThirdParticipant to Default, marks the requester N under
                    // Intruders and deletes the request so its details are not read again.
                    Database.child("Chats").child(ChatIdentity).child("MetaData").
                            child("ThirdParticipant").setValue("Default");

                    //Adding intruders UserId to List of ignored people
                    Database.child("Chats").child(ChatIdentity).child("Intruders").
                            child(intruderUserId).setValue("N");

                    Database.child("Chats").child(ChatIdentity).child("RequestingDetails").removeValue();

                    // At three refusals, getRequestingDetails refuses the next request by itself.
                    rejectRequestCount += 1;
                }
                dialogIntruder.dismiss();
            }
        });

        Request_ALLOWED = (Button) dialogIntruder.findViewById(R.id.R_ALLOW);
        Request_ALLOWED.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (NetworkStateUtility.networkState == 1) {

                    // Once false, getRequestingDetails ignores every later set of details.
                    NeverAllowedBefore = false;

                    // ThirdParticipant takes the requester's GsfId in place of a status word.
                    Database.child("Chats").child(ChatIdentity).
                            child("MetaData").child("ThirdParticipant").
                            setValue(intruderGsfId);

                    //Removing requesting details so as they cannot be read again
                    Database.child("Chats").child(ChatIdentity).child("RequestingDetails").removeValue();

                    //Stopping the listener
                    Database.child("Chats").child(ChatIdentity).
                            child("MetaData").child("ThirdParticipant").removeEventListener(vel2);
                    Database.child("Chats").child(ChatIdentity).
                            child("RequestingDetails").removeEventListener(vel3);
                }
                dialogIntruder.dismiss();
            }
        });

        dialogIntruder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogIntruder.setCanceledOnTouchOutside(false);
    }

    /**
     * Switches the input row to the recording view, starts the chronometer and the recorder, and
     * posts an automatic stop after 301 * 1000 = 301000 ms. Releasing the button first runs
     * doStoppingStuff, which cancels that stop; both paths leave the same state.
     */
    private void doRecordingStuff() {

        Scroll.setVisibility(ScrollView.INVISIBLE);
        SendImage.setVisibility(ImageButton.GONE);
        VoiceMessageStats.setVisibility(ConstraintLayout.VISIBLE);

        ButtonsLayout.setVisibility(LinearLayout.GONE);
        ReleaseToStop.setVisibility(TextView.VISIBLE);

        //starting the chrono
        Chronometer.setBase(SystemClock.elapsedRealtime());
        // recording is a static flag read by onPause and doStoppingStuff to tell whether a
        // recording runs.
        VoiceMessageUtility.recording = 1;
        Chronometer.start();
        // Wall-clock start in ms; a stop 4500 ms later makes AudioLength the string 4500.
        recordingStartTime = System.currentTimeMillis();

        SendOrMicrophone.setBackgroundResource(R.drawable.circular_bg_red);

        startRecording();

        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // The automatic stop repeats doStoppingStuff's steps, so Send and Cancel appear
                // even while the button is still held; the later release then finds recording at 0
                // and does nothing.
                VoiceMessageUtility.recording = 0;

                SendOrMicrophone.setEnabled(false);
                Chronometer.stop();

                SendOrMicrophone.setBackgroundColor(Color.TRANSPARENT);

                stopRecording();
                mp3.start();

                recordingStopTime = System.currentTimeMillis();
                //Recording length
                recordingLength = SystemClock.elapsedRealtime() - Chronometer.getBase();

                AudioLength = String.valueOf(recordingStopTime - recordingStartTime);

                ReleaseToStop.setVisibility(TextView.GONE);
                ButtonsLayout.setVisibility(LinearLayout.VISIBLE);
            }
        }, 301 * 1000);

    }

    /**
     * Does nothing unless a recording runs, so a release after the automatic stop, or before the
     * tone has finished, has no effect.
     */
    private void doStoppingStuff() {

        if (VoiceMessageUtility.recording == 1) { //voice message recording

            handler.removeCallbacksAndMessages(null);//cancelling the runnable

            VoiceMessageUtility.recording = 0;

            // The microphone button stays disabled until Cancel or Send, so no new recording can
            // overwrite the file before the user deals with it.
            SendOrMicrophone.setEnabled(false);
            Chronometer.stop();
            recordingStopTime = System.currentTimeMillis();

            SendOrMicrophone.setBackgroundColor(Color.TRANSPARENT);

            stopRecording();
            mp3.start();

            //Recording length
            recordingLength = SystemClock.elapsedRealtime() - Chronometer.getBase();

            // recordingLength, from the chronometer, drives the display; AudioLength, from
            // wall-clock times, is what gets sent.
            AudioLength = String.valueOf(recordingStopTime - recordingStartTime);

            ReleaseToStop.setVisibility(TextView.GONE);
            ButtonsLayout.setVisibility(LinearLayout.VISIBLE);
        }
    }

    /**
     * Reads who asks to join and shows the dialog or refuses automatically. Details count only
     * when Message, UserId and GsfId are all present and nobody was allowed yet, so the empty
     * snapshot that follows each removeValue on RequestingDetails is ignored.
     */
    private void getRequestingDetails() {

        // Each Requested calls this again, so the listener of an earlier request is taken off.
        if (vel3 != null) {
            Database.child("Chats").child(ChatIdentity).
                    child("RequestingDetails").removeEventListener(vel3);
        }
        vel3 = Database.child("Chats").child(ChatIdentity).
                child("RequestingDetails").
                addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        String intruderMessage = dataSnapshot.child("Message").getValue(String.class);
                        String intruderUID = dataSnapshot.child("UserId").getValue(String.class);
                        String intruderGId = dataSnapshot.child("GsfId").getValue(String.class);

                        if (intruderMessage != null && intruderUID != null &&
                                intruderGId != null && NeverAllowedBefore) {

                            // Below 3 the user decides through the dialog; after three refusals
                            // the count is 3 and the next request takes the else branch without a
                            // dialog.
                            if (rejectRequestCount < 3) {

                                requestMessage = intruderMessage;
                                intruderUserId = intruderUID;
                                intruderGsfId = intruderGId;

                                Request_MESSAGE.setText(requestMessage);//Show message
                                dialogIntruder.show();
                                //Changing dialog width and height after it has been showned
                                dialogIntruder.getWindow().setLayout((int) (getScreenWidth(ChatWithStranger.this) * 1.0),
                                        (int) (getScreenHeight(ChatWithStranger.this) * 1.0));

                            } else {

                                //Stop listener
                                Database.child("Chats").child(ChatIdentity).
                                        child("MetaData").child("ThirdParticipant").removeEventListener(vel2);
                                Database.child("Chats").child(ChatIdentity).
                                        child("RequestingDetails").removeEventListener(vel3);


                                // ListeningStopped marks that this side answers no more requests;
                                // with both listeners removed above, no later request reaches it.
                                // The requester is also marked N under Intruders, as a manual
                                // refusal does.
                                Database.child("Chats").child(ChatIdentity).
                                        child("MetaData").child("ThirdParticipant").setValue("ListeningStopped");

                                //Adding intruders UserId to List of ignored people
                                Database.child("Chats").child(ChatIdentity).child("Intruders").
                                        child(intruderUID).setValue("N");

                                Database.child("Chats").child(ChatIdentity).child("RequestingDetails").removeValue();

                                rejectRequestCount += 1;
                            }
                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Opens this app's system details page, where the user can grant the microphone permission
     * that the runtime prompt will no longer ask for.
     */
    private void openAppSettings() {

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Both sizes come from the default display and stretch each dialog to full screen after
     * show().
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

    /**
     * Mirrors the stranger's status under MetaData/<Opposite> into the header: Online and Typing
     * change the text, and a missing or other value leaves it as it was.
     */
    private void listenIfStrangerIsTyping() {

        /*We are checking if there has been a change in our stranger`s value*/
        vel1 = Database.child("Chats").child(ChatIdentity).child("MetaData").child(Opposite).
                addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        try {
                            String Status = dataSnapshot.getValue(String.class);
                            if (Status != null) {

                                if (Status.equals("Online")) {
                                    OnlineAndTypingStats.setText("Online");
                                } else if (Status.equals("Typing")) {
                                    OnlineAndTypingStats.setText("typing...");
                                }
                            }
                        } catch (Exception e) {

                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    private void listenToIntrudersRequest() {

        vel2 = Database.child("Chats").child(ChatIdentity).
                child("MetaData").child("ThirdParticipant").
                addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        try {
                            String thirdParty = dataSnapshot.getValue(String.class);
                            Log.i("------------------>", "listen to intruders");
                            if (thirdParty != null) {

                                // Only Requested starts a read of RequestingDetails; Default and
                                // every other value, such as a GsfId written on allow, are
                                // ignored.
                                if (thirdParty.equals("Default")) {

                                    return;//Fresh start
                                } else if (thirdParty.equals("Requested")) {

                                    Log.i("---------------------->", "listen to intruders============Requested");

                                    //Get details about the person requesting to participate
                                    getRequestingDetails();

                                }
                            }
                        } catch (Exception e) {

                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Removes the typing, Messages, ThirdParticipant and RequestingDetails listeners, each in its
     * own try so a failure in one does not skip the rest; the Detection listener is removed at the
     * end of onDestroy.
     */
    private void removeAllValueEventListeners() {

        //Removing Valueeventlisteners
        try {

            Database.child("Chats").child(ChatIdentity).
                    child("MetaData").child(Opposite).removeEventListener(vel1);

        } catch (Exception e) {

        }

        try {

            Database.child("Chats").child(ChatIdentity).child("Messages").
                    removeEventListener(childEventListener);

        } catch (Exception e) {

        }

        try {

            Database.child("Chats").child(ChatIdentity).
                    child("MetaData").child("ThirdParticipant").removeEventListener(vel2);

        } catch (Exception e) {

        }

        try {
            Database.child("Chats").child(ChatIdentity).
                    child("RequestingDetails").removeEventListener(vel3);
        } catch (Exception e) {

        }

    }


    /**
     * Writes the bitmap as a full-quality JPEG named <image_name>.jpg into RandomChat/Sent-Images
     * under external storage.
     */
    private void saveImage(Bitmap finalBitmap, String image_name) {

        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        File myDir = new File(root + "/RandomChat/Sent-Images/");
        // mkdir makes only the last directory of the path and leaves an existing one alone.
        myDir.mkdir();

        String fname = image_name + ".jpg";
        File file = new File(myDir, fname);

        try {

            outputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

        try {
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes the bitmap as PNG into the app's private C-Sent-Images directory; PNG is lossless, so
     * the quality value 100 has no effect.
     */
    private String saveToInternalStorage(Bitmap bitmapImage, String image_name) {
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        // path to /data/data/<package>/app_C-Sent-Images
        File directory = cw.getDir("C-Sent-Images", Context.MODE_PRIVATE);
        File mypath = new File(directory, image_name + ".png");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to
            // the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Returns the directory path, not the file's; the file inside it is <image_name>.png.
        return directory.getAbsolutePath();
    }


    //**************SETTING ADAPTER WHEN TEXT MESSAGE OR IMAGE IS SENT*****************//

    private void setAdapter() {

        // Attaches the only Messages listener; onChildAdded runs once for each stored message,
        // then for each new one in key order, and appends one row to all five display lists.
        childEventListener = Database.child("Chats").child(ChatIdentity).
                child("Messages").addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                        int Position = -1;

                        String K = dataSnapshot.getKey();

                        //This will return -1 if the item searched for doesnt exist
                        try {
                            // A key found in the helper lists is one this device sent. For
                            // example, text pushed as K1 sits at helper index 0; its snapshot
                            // arrives, indexOf gives 0, the row gets MyUserId, the typed text,
                            // type Text and extra Default, and index 0 is removed from all five
                            // helper lists so they stay aligned.
                            Position = ChatWithStrangerHelper.KeyList.indexOf(K);
                        } catch (Exception e) {

                        }

                        if (Position > -1) {//K is found

                            // This is meta code
                            FromList.add(MyUserId);
                            MessageList.add(ChatWithStrangerHelper.MessageList.get(Position));
                            TimeStampList.add(ChatWithStrangerHelper.TimestampList.get(Position));
                            TypeList.add(ChatWithStrangerHelper.TypeList.get(Position));
                            ExtraList.add(ChatWithStrangerHelper.ExtraList.get(Position));

                            ChatWithStrangerHelper.KeyList.remove(Position);
                            ChatWithStrangerHelper.MessageList.remove(Position);
                            ChatWithStrangerHelper.TimestampList.remove(Position);
                            ChatWithStrangerHelper.TypeList.remove(Position);
                            ChatWithStrangerHelper.ExtraList.remove(Position);

                        } else {//K is not found

                            // Any other key is read from the snapshot; the server stores TimeStamp
                            // as a number of ms, kept here as its decimal string.
                            String TheMessage = dataSnapshot.child("Message").getValue(String.class);

                            String From = dataSnapshot.child("From").getValue(String.class);

                            String Timestamp = dataSnapshot.child("TimeStamp").getValue().toString();

                            String Type = dataSnapshot.child("Type").getValue(String.class);

                            // Only Audio rows keep the stored Extra, the duration in ms; every
                            // other type gets Default.
                            if ("Audio".equals(Type)) {

                                String Extra = dataSnapshot.child("Extra").getValue(String.class);
                                ExtraList.add(Extra);
                            } else {

                                ExtraList.add("Default");
                            }

                            FromList.add(From);
                            MessageList.add(TheMessage);
                            TimeStampList.add(Timestamp);
                            TypeList.add(Type);
                        }
                        // The whole list is refreshed and scrolled to the newest row after each
                        // addition.
                        chatWithStrangerAdapter.notifyDataSetChanged();
                        RecyclerView.scrollToPosition(MessageList.size() - 1);
                    }

                    @Override
                    public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                    }

                    @Override
                    public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                    }

                    @Override
                    public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    //Initial dialog that shows when `Record voice message` button is pressed
    private void showMicPermissionDialog() {

        // One button only dismisses; the other asks for RECORD_AUDIO through Dexter and dismisses.
        // Granting does nothing more, so the user presses the microphone again to record.
        dialog = new Dialog(ChatWithStranger.this);
        dialog.setContentView(R.layout.dialog_asking_for_audio_permission);

        //Initializing
        Mp_NN = (Button) dialog.findViewById(R.id.MP_NN);
        Mp_NN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        Mp_C = (Button) dialog.findViewById(R.id.MP_C);
        Mp_C.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Dexter.withActivity(ChatWithStranger.this)
                        .withPermission(Manifest.permission.RECORD_AUDIO)
                        .withListener(new PermissionListener() {
                            @Override
                            public void onPermissionGranted(PermissionGrantedResponse response) {
                            }

                            @Override
                            public void onPermissionDenied(PermissionDeniedResponse response) {

                                // A denial stores 1 under Audio/Count, so the next press without
                                // permission goes to the settings dialog unless the system still
                                // shows a rationale.
                                audioPrefs.edit().putInt(permissionCountKey, 1).apply();


                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(PermissionRequest permission,
                                                                           PermissionToken token) {
                                // Lets Dexter go on to the system prompt instead of stopping at
                                // the rationale.
                                token.continuePermissionRequest();
                            }
                        }).check();
                dialog.dismiss();

            }
        });


        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.getWindow().setLayout((int) (getScreenWidth(ChatWithStranger.this) * 1.0),
                (int) (getScreenHeight(ChatWithStranger.this) * 1.0));
    }

    //Dialog that shows when user clicks to avoid giving app permission
    private void showPermissionRequiredDialog() {

        // Shown when the permission was denied and the system will not ask again; one button
        // dismisses, the other opens app settings.
        dialog3 = new Dialog(ChatWithStranger.this);
        dialog3.setContentView(R.layout.dialog_for_permanently_denied_permission);

        //Initializing
        Pr_NN = (Button) dialog3.findViewById(R.id.PR_NN);
        Pr_NN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog3.dismiss();
            }
        });

        Pr_S = (Button) dialog3.findViewById(R.id.PR_S);
        Pr_S.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppSettings();
                dialog3.dismiss();
            }
        });

        dialog3.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog3.setCanceledOnTouchOutside(false);
        dialog3.show();
        dialog3.getWindow().setLayout((int) (getScreenWidth(ChatWithStranger.this) * 1.0),
                (int) (getScreenHeight(ChatWithStranger.this) * 1.0));
    }

    /**
     * Replaces the player with a new one for each playback; the one left from onCreate or an
     * earlier play is released first.
     */
    private void startPlaying() {

        // The player of an earlier playback, or the one made in onCreate, is let go first.
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = new MediaPlayer();

        try {
            // prepare runs synchronously before start; any failure in these calls is swallowed.
            mPlayer.setDataSource(mFileName);
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception e) {
        }

        //Listen when audio completes playing
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                VoicePlayStop.setText("Play");
                AudioIsPlaying = false;
                Chronometer.stop();
                Chronometer.setBase(SystemClock.elapsedRealtime() - recordingLength);//setting chronometer back to the time it had before playing
            }
        });
    }


    /**
     * Records from the microphone into mFileName as 3GP with AMR-NB; if prepare throws, the
     * recorder is left unstarted and stopRecording deals with it later.
     */
    private void startRecording() {

        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            mRecorder.prepare();
        } catch (IOException e) {
            return;
        }
        mRecorder.start();

    }


    /**
     * Releases and nulls the player, so onDestroy's null check skips a second release.
     */
    private void stopPlaying() {

        mPlayer.release();
        mPlayer = null;
    }

    /**
     * The recorder is released and nulled whether or not stop succeeded, and startRecording always
     * makes a new one.
     */
    private void stopRecording() {

        // stop throws when nothing was recorded yet, or when the recorder never started.
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
        }
        mRecorder.release();
        mRecorder = null;
    }

    /**
     * Returns the picked image's size in bytes, or 0 when it cannot be read; onActivityResult
     * treats 0 as an error.
     */
    public long giveImageSize(Uri imageUri) {

        String uriString = imageUri.toString();

        String scheme = imageUri.getScheme();

        // Content URIs use what the opened stream reports as available; file URIs use File.length;
        // other schemes return 0.
        if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {

            InputStream fileInputStream = null;

            try {

                fileInputStream = getApplicationContext().getContentResolver().openInputStream(imageUri);
                long size = fileInputStream.available();
                fileInputStream.close();
                return size;
            } catch (Exception exception) {

                exception.printStackTrace();

                return 0;
            }

        } else if (scheme.equals(ContentResolver.SCHEME_FILE)) {

            try {

                File file = new File(new URI(uriString));

                return file.length();
            } catch (Exception exception) {

                exception.printStackTrace();

                return 0;
            }
        }

        return 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == ChooseFromGallery && resultCode == RESULT_OK) {


            // First result: the gallery pick, whose size is checked before the cropper opens; the
            // cropper's own result is handled in the next block.
            Uri imageUri = data.getData();

            long sizeOfImage = giveImageSize(imageUri);

            //If image size is greater than zero but less than 7MB
            if (sizeOfImage > 0 && sizeOfImage <= 7000000) {

                CropImage.activity(imageUri).
                        start(ChatWithStranger.this);

            } else {

                Toast toast;

                // Examples: 7000000 bytes passes; 7000001 gets Image is too large; 0 from a failed
                // size read gets the general error.
                if (sizeOfImage > 7000000) {

                    toast = Toast.makeText(ChatWithStranger.this, "Image is too large", Toast.LENGTH_SHORT);
                } else {

                    toast = Toast.makeText(ChatWithStranger.this, "An unexpected error occurred", Toast.LENGTH_SHORT);
                }
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }

        // getActivityResult reads the crop outcome from data; on success it carries the URI of the
        // cropped file.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();

                //A failure of an earlier image must not block this one
                CompressedWithoutError = 0;

                /***
                 * Image compression code.
                 */
                try {

                    // Compressor shrinks the cropped file to at most 125 px wide at quality 20,
                    // then the bitmap is encoded again as JPEG at quality 25 into the bytes that
                    // are uploaded.
                    File imageFile = new File(resultUri.getPath());

                    //Create Bitmap
                    Image_Bitmap = new Compressor(ChatWithStranger.this)
                            .setMaxWidth(125)
                            .setMaxHeight(0)
                            .setQuality(20)
                            .compressToBitmap(imageFile);

                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                    Image_Bitmap.compress(Bitmap.CompressFormat.JPEG, 25, byteArrayOutputStream);
                    Image_Byte = byteArrayOutputStream.toByteArray();
                } catch (Exception e) {

                    CompressedWithoutError = 1;

                    Toast sendImageToast = Toast.makeText(ChatWithStranger.this, "An error occurred", Toast.LENGTH_SHORT);
                    sendImageToast.setGravity(Gravity.CENTER, 0, 0);
                    sendImageToast.show();

                }

                if (CompressedWithoutError == 0) {

                    // As with voice notes, the key names both the Storage file <key>.jpg and the
                    // Messages child, and the pending helper entry is added only once the download
                    // URL is known.
                    DatabaseReference dbRef = Database.child("Chats").child(ChatIdentity).
                            child("Messages").push();

                    I_M_ID = dbRef.getKey();

                    Storage.child("Chats").child(ChatIdentity).
                            child(I_M_ID + ".jpg").
                            putBytes(Image_Byte).
                            addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {

                                    if (task.isSuccessful()) {

                                        Storage.child("Chats").child(ChatIdentity).
                                                child(I_M_ID + ".jpg").
                                                getDownloadUrl().
                                                addOnSuccessListener(new OnSuccessListener<Uri>() {
                                                    @Override
                                                    public void onSuccess(Uri uri) {

                                                        DownloadUrl = uri.toString();

                                                        if (Inject) {
                                                            Inject = false;

                                                            /*This is meta code*/
                                                            ChatWithStrangerHelper.KeyList.add(I_M_ID);//Top index
                                                            ChatWithStrangerHelper.MessageList.add(DownloadUrl);
                                                            ChatWithStrangerHelper.TimestampList.add(String.valueOf(System.currentTimeMillis()));
                                                            ChatWithStrangerHelper.TypeList.add("Image");
                                                            ChatWithStrangerHelper.ExtraList.add("Default");

                                                            Inject = true;
                                                        }

                                                        /**
                                                         * Map
                                                         */
                                                        Map<String, Object> M = new HashMap<>();

                                                        M.put("From", MyUserId);
                                                        M.put("Message", DownloadUrl);
                                                        M.put("TimeStamp", ServerValue.TIMESTAMP);
                                                        M.put("Type", "Image");
                                                        M.put("Extra", "Default");
                                                        M.put("Meta", Stats);

                                                        Database.child("Chats").child(ChatIdentity).
                                                                child("Messages").child(I_M_ID).
                                                                updateChildren(M, new DatabaseReference.CompletionListener() {
                                                                    @Override
                                                                    public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {

                                                                        // A successful write records the key with .jpg under
                                                                        // Media so onDestroy can delete the file; a failed
                                                                        // write leaves no Media entry and shows no toast.
                                                                        if (databaseError == null) {

                                                                            //storing data of media uploaded so it can be deleted in onDestroy()

                                                                            Database.child("Media").child("Chats").
                                                                                    child(ChatIdentity).child("MetaData").child("Created").setValue(ServerValue.TIMESTAMP);

                                                                            Database.child("Media").child("Chats").
                                                                                    child(ChatIdentity).child("Data").child(I_M_ID).setValue(".jpg");

                                                                            Toast sendImageToast = Toast.makeText(ChatWithStranger.this, "Image Sent", Toast.LENGTH_SHORT);
                                                                            sendImageToast.setGravity(Gravity.CENTER, 0, 0);
                                                                            sendImageToast.show();
                                                                        }
                                                                    }
                                                                });

                                                    }
                                                });
                                    } else {

                                        Toast sendImageToast = Toast.makeText(ChatWithStranger.this, "An unexpected error occurred", Toast.LENGTH_SHORT);
                                        sendImageToast.setGravity(Gravity.CENTER, 0, 0);
                                        sendImageToast.show();
                                    }

                                }
                            });

                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // The error object is read but only a general toast is shown.
                result.getError();
                Toast sendImageToast = Toast.makeText(ChatWithStranger.this, "An unexpected error occurred", Toast.LENGTH_SHORT);
                sendImageToast.setGravity(Gravity.CENTER, 0, 0);
                sendImageToast.show();
            }

        }

    }

    /**
     * Ends the chat for both sides: shows the interstitial when it is ready and its timer has run,
     * releases ads, listeners, players and the receiver, then removes the chat's data.
     */
    @Override
    protected void onDestroy() {
        IronSource.destroyBanner(banner);
        super.onDestroy();
        try {
            if (IronSource.isInterstitialReady() && ShowInterstitial) {
                IronSource.showInterstitial();
            }
        } catch (Exception e) {

        }
        try {
            handlerAd.removeCallbacksAndMessages(null);
        } catch (Exception e) {

        }
        //Removing valueeventlisteners
        try {

            removeAllValueEventListeners();

        } catch (Exception e) {

        }

        // Playback is stopped as in onPause; mPlayer is then released only while still set.
        if (AudioIsPlaying) {

            VoicePlayStop.setText("Play");
            AudioIsPlaying = false;
            Chronometer.stop();
            Chronometer.setBase(SystemClock.elapsedRealtime() - recordingLength);
            stopPlaying();
        }

        if (mPlayer != null) {
            mPlayer.release();
        }
        mp1.release();
        mp2.release();
        mp3.release();

        try {
            networkStateReceiver.removeListener(this);
            this.unregisterReceiver(networkStateReceiver);
        } catch (Exception e) {

        }

        // LastChatId goes back to Default so the saved id no longer points at this chat.
        lastChatPrefs.edit().putString(lastChatIdKey, "Default").apply();

        // Removing Chats/<chat id> deletes messages, MetaData and request data at once; the
        // stranger's listeners then see missing values.
        Database.child("Chats").child(ChatIdentity).removeValue();

        final StorageReference storageRef = Storage.child("Chats").child(ChatIdentity);

        // Each child under Data is a push key with its extension, read once for cleanup.
        Database.child("Media").child("Chats").child(ChatIdentity).child("Data").
                addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        for (DataSnapshot childDataSnapshot : dataSnapshot.getChildren()) {

                            String Unique = childDataSnapshot.getKey();

                            String Format = childDataSnapshot.getValue(String.class);

                            // Key K1 with .jpg deletes K1.jpg from Storage; the deletes are
                            // started here and their results ignored.
                            storageRef.child(Unique + Format).delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {

                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception exception) {

                                }
                            });

                        }
                        // The Media node is removed once every delete has been started, without
                        // waiting for them; a cancelled read instead shows a toast and leaves the
                        // files.
                        Database.child("Media").child("Chats").child(ChatIdentity).removeValue();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                        Toast toast = Toast.makeText(ChatWithStranger.this, "An unexpected error occurred", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });

        // Removing this node fires this side's own Detection listener with a null value, which
        // onDataChange ignores; the listener is taken off right after.
        Database.child("Detection").child("Chats").child(ChatIdentity).removeValue();

        Database.child("Detection").child("Chats").child(ChatIdentity).child(MyUserId).child("Value").
                removeEventListener(valueEventListener);

        // ExitToast reads Stranger Disconnected unless this user ended the chat with the close
        // button or the back dialog.
        Toast toast = Toast.makeText(ChatWithStranger.this, ExitToast, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

    }
}
