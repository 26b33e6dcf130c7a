/*
 * Lets a user watch a two-person chat in the Firebase Realtime Database from outside, ask to join
 * it, and once admitted send text, image and voice messages into it. onCreate clears the static
 * IntruderHelper lists and starts the ThirdParticipant, Intruders and Detection listeners. It also
 * attaches a child listener that feeds the last ten messages to IntruderAdapter. The
 * ThirdParticipant value decides which layout is shown, and only a value equal to this device's
 * GSF id unlocks messaging. Each sent message is first put into the IntruderHelper lists under its
 * push key and then written, so the child listener can match the key and label it as sent from
 * here. Pausing ends recording and playback, and destroying removes listeners, this user's
 * Intruders entry, the players and the receiver.
 */
package com.teltano.randc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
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
import com.teltano.randc.utilities.HoldButtonUtility;
import com.teltano.randc.utilities.InterstitialAdLoaderTerm;
import com.teltano.randc.utilities.IntruderHelper;
import com.teltano.randc.utilities.PreventImageAndSoundLeak;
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
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Screen for a single chat, named by the CHAT_ID and MY_ID intent extras. It also receives
 * connectivity changes through NetworkStateReceiver and reads NetworkStateUtility.networkState
 * before every request or text send.
 */
public class Intruder extends AppCompatActivity implements NetworkStateReceiver.NetworkStateReceiverListener {

    /**
     * Root of the Realtime Database. Every path used here starts under Chats, Media or Detection,
     * followed by the chat id.
     */
    private DatabaseReference Database;
    /**
     * Root of Firebase Storage. Images and voice notes are stored at Chats/<chat id>/<message
     * key>, with a .jpg or .3gp suffix.
     */
    private StorageReference Storage;

    SharedPreferences preferences;
    /**
     * Chat id from the CHAT_ID extra. Every database and storage path on this screen is built from
     * it.
     */
    private String ChatIdentity;
    /**
     * User id from the MY_ID extra. It is the key under Intruders, goes into RequestingDetails,
     * and is stored as Extra on text messages.
     */
    private String MyUserId;
    /**
     * Download URLs of the last uploaded image and voice note. Each one becomes the Message of its
     * database entry and of its IntruderHelper entry.
     */
    private String DownloadUrl;
    private String DownloadUrl2;

    /**
     * Push keys of the pending image and voice messages. One key names the stored file, the
     * message node and the Media entry, so all three line up.
     */
    private String I_M_ID;
    private String A_M_ID;

    /**
     * True only while ThirdParticipant reads Default. Both the request button's dialog and its
     * send button check it.
     */
    private boolean CanRequest = false;
    /**
     * Set once a request has been sent. A later Default value then leaves the request button
     * hidden rather than showing it again.
     */
    private boolean HaveRequestedBefore = false;
    private TextView Request;
    private Button SendRequest;
    private Button CancelRequest;
    private Dialog dialog;
    private Dialog dialog2;
    private Dialog dialog3;
    private Dialog dialogMessage;

    private Button Mp_NN;
    private Button Mp_C;

    private Button Pr_NN;
    private Button Pr_S;

    private Button Confirm;
    private Button Cancel;

    private ImageButton SendOrMicrophone;
    /**
     * 0 when the message box is blank, so the button records voice. 1 when the box holds text, so
     * the button sends it. The text watcher keeps it in step with the box.
     */
    private int SM_CHOICE = 0;
    private ImageButton SendImage;
    private TextView LC_Info;
    private EditText Message;
    private EditText ENTER_MESSAGE;
    /**
     * Six parallel lists handed to IntruderAdapter. setAdapter appends one entry to each per
     * message, so index i in all six always describes the same message.
     */
    private ArrayList<String> FromList;
    private ArrayList<String> MessageList;
    private ArrayList<String> TimeStampList;
    private ArrayList<String> TypeList;
    private ArrayList<String> ExtraList;
    private ArrayList<String> MetaList;
    private RecyclerView RecyclerView;

    private String TEXT_MESSAGE;
    private String T_M_ID;
    private String GSF_ID;

    /**
     * Preferences file and key that remember whether the microphone permission was ever denied.
     * Count stays at initialIndex (0) until the first denial writes 1.
     */
    final String audioPrefsName = "Audio";
    final String countKey = "Count";
    final int initialIndex = 0;

    /**
     * Lets the live-chat sheet be shown only after the first message arrives, not again for later
     * ones.
     */
    private boolean SheetNotDisplayed = true;
    private ConstraintLayout InfoLayout;
    private ConstraintLayout MessagingLayout;
    private ConstraintLayout LiveChatFoundSheetLayout;

    private RelativeLayout BlurChatLayout;

    private Handler handler;
    private Handler handlerAd;
    private Handler handler2;
    private ImageView Close;
    private IntruderAdapter intruderAdapter;
    private Button VoicePlayStop;

    private boolean AudioIsPlaying = false;
    private MediaPlayer mp1;

    private MediaPlayer mPlayer = null;
    /**
     * Path of the single voice-note file in the external cache directory. Each recording
     * overwrites it, and both playback and upload read it. Being static, it is shared across
     * instances of this screen.
     */
    private static String mFileName;

    private ScrollView Scroll;
    private ConstraintLayout VoiceMessageStats;
    private MediaPlayer mp2;
    private MediaPlayer mp3;
    private Chronometer Chronometer;
    private Button VoiceCancel;
    private Button VoiceSend;
    private TextView ReleaseToStop;
    private LinearLayout ButtonsLayout;
    private MediaRecorder mRecorder;
    /**
     * Wall-clock start and stop of the recording in milliseconds. Their difference becomes
     * AudioLength, which is sent as Extra.
     */
    private long recordingStartTime;
    private long recordingStopTime;
    /**
     * Chronometer time of the recording. After playback or stop it is used to set the chronometer
     * back so it shows the note's full length.
     */
    private long recordingLength;
    private String AudioLength;
    private long halfHour = 1800L;
    /**
     * True while the request dialog is open, so onDestroy knows it has to dismiss it.
     */
    private boolean DialogOnScreen = false;
    /**
     * Listener handles kept so onDestroy and removeAllEventListeners can detach each one from the
     * path it was added on.
     */
    private ChildEventListener childEventListener;
    private ValueEventListener valueEventListener;
    private ValueEventListener thirdParticipantListener;
    private ValueEventListener intruderListener;

    private IronSourceBannerLayout banner;

    private NetworkStateReceiver networkStateReceiver;
    /**
     * The first completed text send raises this counter and marks this user as Y under Intruders.
     * Later sends skip that write.
     */
    private int ForASingleTimeDo = 0;

    /**
     * Request code of the image chooser, matched in onActivityResult to tell a gallery pick apart
     * from a crop result.
     */
    private static final int ChooseFromGallery = 1;
    private byte [] Image_Byte;
    private Bitmap Image_Bitmap;
    /**
     * 0 when the last cropped image was compressed into Image_Byte, 1 when compression threw. The
     * upload runs only on 0.
     */
    private int CompressedWithoutError = 0;

    /**
     * Guard around each append to the IntruderHelper lists. It is cleared while the six lists are
     * extended and set back straight after.
     */
    private boolean Inject = true;
    /**
     * Becomes true only after InterstitialAdLoaderTerm.TimeOut seconds. onDestroy shows the
     * interstitial only when it is true.
     */
    private boolean ShowInterstitial = false;

    /**
     * Switches the input bar into recording mode and starts the recorder. It is reached only after
     * the start sound has finished while the button is still held. VoiceMessageUtility.recording =
     * 1 is the flag that doStoppingStuff and onPause check before stopping.
     */
    private void doRecordingStuff(){
        Scroll.setVisibility(View.INVISIBLE);
        SendImage.setVisibility(View.GONE);
        VoiceMessageStats.setVisibility(View.VISIBLE);
        ButtonsLayout.setVisibility(View.GONE);
        ReleaseToStop.setVisibility(View.VISIBLE);
        // Restarts the chronometer from zero so it counts the length of this recording.
        Chronometer.setBase(SystemClock.elapsedRealtime());
        VoiceMessageUtility.recording = 1;
        Chronometer.start();
        recordingStartTime = System.currentTimeMillis();
        SendOrMicrophone.setBackgroundResource(R.drawable.circular_bg_red);
        startRecording();
        //deal with the 5 minutes to automatically stop
        handler = new Handler();
        // The delay is 301000 ms, that is 301 seconds, so a held button stops one second past five
        // minutes. This runnable repeats doStoppingStuff's steps, and doStoppingStuff cancels it
        // when the user lets go first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                VoiceMessageUtility.recording = 0;
                // The button stays disabled until the note is sent or cancelled, so no second
                // recording can start over the unsent file.
                SendOrMicrophone.setEnabled(false);
                Chronometer.stop();
                SendOrMicrophone.setBackgroundColor(Color.TRANSPARENT);
                stopRecording();
                mp3.start();
                recordingStopTime = System.currentTimeMillis();
                // recordingLength comes from the chronometer clock, while AudioLength comes from
                // wall-clock times. For example, a start at 1000 and a stop at 13500 give
                // AudioLength "12500".
                recordingLength = SystemClock.elapsedRealtime() - Chronometer.getBase();
                AudioLength = String.valueOf(recordingStopTime - recordingStartTime);
                ReleaseToStop.setVisibility(View.GONE);
                ButtonsLayout.setVisibility(View.VISIBLE);
            }
        },301000);
    }
    /**
     * Ends a recording when the button is released or the screen pauses. The recording == 1 check
     * turns it into a no-op when the button was released before the start sound ended, because
     * recording never began then.
     */
    private void doStoppingStuff(){
        if(VoiceMessageUtility.recording == 1) {
            // Cancels the five-minute auto-stop first, so that runnable cannot stop and release
            // the recorder a second time.
            handler.removeCallbacksAndMessages(null);
            VoiceMessageUtility.recording = 0;
            SendOrMicrophone.setEnabled(false);
            Chronometer.stop();
            recordingStopTime = System.currentTimeMillis();
            SendOrMicrophone.setBackgroundColor(Color.TRANSPARENT);
            stopRecording();
            // The stop sound plays as soon as the recorder is released. The send, cancel and play
            // buttons then appear.
            mp3.start();
            recordingLength = SystemClock.elapsedRealtime() - Chronometer.getBase();
            AudioLength = String.valueOf(recordingStopTime - recordingStartTime);
            ReleaseToStop.setVisibility(View.GONE);
            ButtonsLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Reads the android_id row from the Google Services Framework content provider and returns it
     * as lowercase hex, read from column 1. It returns null when there is no cursor, no row, fewer
     * than two columns, or a value that is not a decimal long. For example, a stored "255" comes
     * back as "ff". The result is GSF_ID, which is compared against ThirdParticipant.
     */
    private static String getGsfAndroidId(Context context) {
        Uri GSF_URI = Uri.parse("content://com.google.android.gsf.gservices");
        String string = "android_id";

        String params[] = {string};
        Cursor c = context.getContentResolver().query(GSF_URI, null, null, params, null);
        // Each of these three conditions means there is no id. The cursor is closed before
        // returning null so it is not leaked.
        if (c == null || !c.moveToFirst() || c.getColumnCount() < 2) {
            if(c != null){
                if(!c.isClosed()){
                    c.close();
                }
            }
            return null;
        }
        try {
            // Long.parseLong throws NumberFormatException on a non-numeric value, and the catch
            // below turns that into null.
            String androidId = c == null ? null : Long.toHexString(Long.parseLong(c.getString(1)));
            if(c != null){
                if(!c.isClosed()) {
                    c.close();
                }
            }
            return androidId;
        } catch (NumberFormatException e) {
            if(c != null){
                if(!c.isClosed()) {
                    c.close();
                }
            }
            // return null if can't parse
            return null;
        }
    }
    /**
     * Size of the default display in pixels, as given by getSize. The dialogs below use it to
     * stretch over the whole screen.
     */
    public static int getScreenWidth(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }
    public static int getScreenHeight(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size.y;
    }
    /**
     * Watches Chats/<chat>/Intruders/<my id>. Only the value N changes the info text, to the
     * declined message; every other value, and a missing one, is ignored. The listener is detached
     * in removeAllEventListeners, and onDestroy removes the node.
     */
    private void listenIfRequestIsDeclined(){
        intruderListener = Database.child("Chats").child(ChatIdentity).child("Intruders").child(MyUserId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                try {
                    String TheData = dataSnapshot.getValue(String.class);
                    if (TheData != null) {
                        if(TheData.equals("N")){
                            LC_Info.setText("Your request has been declined : (");
                        }
                    }
                } catch (Exception ignored) {}
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {}
        });
    }
    /**
     * Decides which layout is shown from MetaData/ThirdParticipant. Default lets this user
     * request, and Requested means a request is pending. A value equal to GSF_ID admits this
     * device to messaging, and any other value means someone else holds the place. A null value
     * leaves the screen unchanged.
     */
    private void listenToThirdParticipantData(){
        thirdParticipantListener = Database.child("Chats").child(ChatIdentity).child("MetaData").child("ThirdParticipant").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                try {
                    String TheData = dataSnapshot.getValue(String.class);
                    if (TheData != null) {
                        if(TheData.equals("Default")){
                            CanRequest = true;
                            // Once a request has been sent from this screen, the button stays
                            // hidden even if the value goes back to Default.
                            if(!HaveRequestedBefore){
                                Request.setVisibility(View.VISIBLE);
                            }
                            InfoLayout.setVisibility(View.VISIBLE);
                            MessagingLayout.setVisibility(View.GONE);
                            BlurChatLayout.setVisibility(View.VISIBLE);
                        }else if(TheData.equals("Requested")){
                            CanRequest = false;
                            Request.setVisibility(View.GONE);
                            InfoLayout.setVisibility(View.VISIBLE);
                            MessagingLayout.setVisibility(View.GONE);
                            BlurChatLayout.setVisibility(View.VISIBLE);
                        }else if(TheData.equals(GSF_ID)){
                            CanRequest = false;
                            Request.setVisibility(View.GONE);
                            InfoLayout.setVisibility(View.GONE);
                            MessagingLayout.setVisibility(View.VISIBLE);
                            BlurChatLayout.setVisibility(View.GONE);
                            // Sets a shared static flag saying this screen may now show images and
                            // play sound. onCreate resets it to false.
                            PreventImageAndSoundLeak.canSee = true;
                        }else{
                            CanRequest = false;
                            Request.setVisibility(View.GONE);
                            // Any other value, for example another device's id, locks this user
                            // out and blurs the chat.
                            LC_Info.setText("Sorry you can't join this conversation Now");
                            InfoLayout.setVisibility(View.VISIBLE);
                            MessagingLayout.setVisibility(View.GONE);
                            BlurChatLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception ignored) {}
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {}
        });
    }
    /**
     * Opens this app's detail page in system settings, where the user can grant the microphone
     * permission again after denying it for good.
     */
    private void openAppSettings(){
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }
    /**
     * Detaches the Detection, ThirdParticipant and Intruders listeners from the same paths they
     * were added on. Each removal has its own try, so one failure does not skip the others.
     */
    private void removeAllEventListeners(){
        try {
            Database.child("Detection").child("Chats").child(ChatIdentity).removeEventListener(valueEventListener);
        } catch (Exception ignored) {}
        try {
            Database.child("Chats").child(ChatIdentity).child("MetaData").child("ThirdParticipant").removeEventListener(thirdParticipantListener);
        } catch (Exception ignored) {}
        try {
            Database.child("Chats").child(ChatIdentity).child("Intruders").child(MyUserId).removeEventListener(intruderListener);
        } catch (Exception ignored) {}
    }
    /**
     * Listens to the last ten children of Messages and fills the six adapter lists. A message
     * whose key this screen put into IntruderHelper is copied from there with From set to
     * Participant. It is then removed from all six helper lists at the same index. Any other
     * message is read from the snapshot with From set to Something.
     */
    private void setAdapter(){
        childEventListener = Database.child("Chats").child(ChatIdentity).child("Messages").limitToLast(10).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                String TheKey = dataSnapshot.getKey();
                int ThePosition = -1;
                try {
                    // indexOf returns -1 when the key was not sent from this screen, which sends
                    // the message down the snapshot branch.
                    ThePosition = IntruderHelper.KeyList.indexOf(TheKey);
                } catch (Exception ignored) {}
                if (ThePosition > -1){

                    FromList.add("Participant");
                    MessageList.add(IntruderHelper.MessageList.get(ThePosition));
                    TimeStampList.add(IntruderHelper.TimestampList.get(ThePosition));
                    TypeList.add(IntruderHelper.TypeList.get(ThePosition));
                    ExtraList.add(IntruderHelper.ExtraList.get(ThePosition));
                    MetaList.add(IntruderHelper.MetaList.get(ThePosition));

                    // All six removals use the same index, which keeps the helper lists aligned
                    // for the next lookup.
                    IntruderHelper.KeyList.remove(ThePosition);
                    IntruderHelper.MessageList.remove(ThePosition);
                    IntruderHelper.TimestampList.remove(ThePosition);
                    IntruderHelper.TypeList.remove(ThePosition);
                    IntruderHelper.ExtraList.remove(ThePosition);
                    IntruderHelper.MetaList.remove(ThePosition);

                }else {
                    String TheMessage = dataSnapshot.child("Message").getValue(String.class);
                    // TimeStamp is stored as a server timestamp number, so it is turned into text
                    // with toString rather than read as a String.
                    String TheTimeStamp = dataSnapshot.child("TimeStamp").getValue().toString();
                    String TheType = dataSnapshot.child("Type").getValue(String.class);
                    String TheMeta = dataSnapshot.child("Meta").getValue(String.class);
                    // Only Audio and Text entries carry an Extra worth reading, the duration or
                    // the sender id. All other types get Default.
                    if (("Audio").equals(TheType) || ("Text").equals(TheType)){
                        String TheEx = dataSnapshot.child("Extra").getValue(String.class);
                        ExtraList.add(TheEx);
                    }else {
                        ExtraList.add("Default");
                    }
                    FromList.add("Something");
                    MessageList.add(TheMessage);
                    TimeStampList.add(TheTimeStamp);
                    TypeList.add(TheType);
                    MetaList.add(TheMeta);
                }
                // Refreshes the whole list, then jumps to the newest item at index size - 1. For
                // example, with ten messages that is position 9.
                intruderAdapter.notifyDataSetChanged();
                RecyclerView.scrollToPosition(MessageList.size()-1);
                // The sheet appears 800 ms after the first message arrives. The try covers the
                // case where the screen has gone by the time the runnable runs.
                if(SheetNotDisplayed) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                LiveChatFoundSheetLayout.setVisibility(View.VISIBLE);
                                SheetNotDisplayed = false;
                            } catch (Exception ignored) {}
                        }
                    }, 800);
                }
            }
            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {}
            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {}
            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {}
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {}
        });
    }
    /**
     * Explains why the microphone is needed before asking for it. Not now just closes the dialog.
     * Continue asks through Dexter, and a denial stores 1 under Count, so the next press without
     * the permission can lead to the settings dialog instead.
     */
    private void showMicPermissionDialog(){
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_asking_for_audio_permission);
        Mp_NN = (Button) dialog.findViewById(R.id.MP_NN);
        Mp_NN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Mp_C = (Button) dialog.findViewById(R.id.MP_C);
        Mp_C.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dexter.withActivity(Intruder.this).withPermission(Manifest.permission.RECORD_AUDIO).withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {}
                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
                        // This is the only place Count is written. Its value of 1 is what the
                        // touch listener compares with initialIndex.
                        preferences.edit().putInt(countKey, 1).apply();
                    }
                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {
                        // Lets the system prompt appear even when Android would show a rationale,
                        // because this dialog has already explained the need.
                        permissionToken.continuePermissionRequest();
                    }
                }).check();
                dialog.dismiss();
            }
        });

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The dialog window is sized to the full display width and height. The factor 1.0 leaves
        // both sizes unchanged.
        dialog.getWindow().setLayout((int) (getScreenWidth(this) * 1.0), (int) (getScreenHeight(this) * 1.0));
    }
    /**
     * Shown once the permission has been denied and the system no longer offers a rationale. The
     * settings button opens the app details page; the other button only closes the dialog.
     */
    private void showPermissionRequiredDialog(){
        dialog3 = new Dialog(this);
        dialog3.setContentView(R.layout.dialog_for_permanently_denied_permission);
        Pr_NN = (Button) dialog3.findViewById(R.id.PR_NN);
        Pr_NN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog3.dismiss();
            }
        });
        Pr_S = (Button) dialog3.findViewById(R.id.PR_S);
        Pr_S.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAppSettings();
                dialog3.dismiss();
            }
        });

        dialog3.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog3.setCanceledOnTouchOutside(false);
        dialog3.show();
        dialog3.getWindow().setLayout((int) (getScreenWidth(this) * 1.0), (int) (getScreenHeight(this) * 1.0));
    }
    /**
     * Collects a join message. If the device is online and CanRequest still holds, it writes
     * ThirdParticipant = Requested and writes RequestingDetails with the message, user id and GSF
     * id. The Requested value comes back through listenToThirdParticipantData, which hides the
     * request button. A blank message keeps the dialog open; every other outcome closes it.
     */
    private void showRequestMessageDialog(){
        DialogOnScreen = true;
        dialogMessage = new Dialog(this);
        dialogMessage.setContentView(R.layout.dailog_enter_request_message);

        ENTER_MESSAGE = (EditText) dialogMessage.findViewById(R.id.E_MESSAGE);

        SendRequest = (Button) dialogMessage.findViewById(R.id.E_SEND_REQUEST);
        SendRequest.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if(NetworkStateUtility.networkState == 1){
                    // Checked again here because ThirdParticipant may have changed while the
                    // dialog was open.
                    if(CanRequest){
                        String RequestMessage = ENTER_MESSAGE.getText().toString().trim();
                        // The text is trimmed first, so a message of spaces counts as blank and
                        // the early return keeps the dialog on screen.
                        if(RequestMessage.equals("")){
                            Toast.makeText(Intruder.this, "Enter a message", Toast.LENGTH_SHORT).show();
                            return;
                        }else {
                            Request.setVisibility(View.GONE);
                            // ThirdParticipant and RequestingDetails are two separate writes, not
                            // a single update.
                            Database.child("Chats").child(ChatIdentity).child("MetaData").child("ThirdParticipant").setValue("Requested");
                            DatabaseReference dbRef = Database.child("Chats").child(ChatIdentity).child("RequestingDetails");
                            Map<String, String> adj = new HashMap<>();
                            adj.put("Message", RequestMessage);
                            adj.put("UserId", MyUserId);
                            adj.put("GsfId", GSF_ID);
                            dbRef.setValue(adj);
                            HaveRequestedBefore = true;
                            LC_Info.setText("Your request has been sent");
                        }
                    }else{
                        Toast.makeText(Intruder.this, "Sorry you can't send a request :(", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(Intruder.this, "No Internet Connection", Toast.LENGTH_SHORT).show();
                }
                // Both the sent path and the refused paths close the dialog and clear
                // DialogOnScreen, so onDestroy does not try to dismiss it again.
                dialogMessage.dismiss();
                DialogOnScreen = false;
            }
        });

        CancelRequest = (Button) dialogMessage.findViewById(R.id.E_CANCEL_REQUEST);
        CancelRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int networkState = NetworkStateUtility.networkState;
                dialogMessage.dismiss();
                DialogOnScreen = false;
            }
        });

        dialogMessage.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogMessage.setCanceledOnTouchOutside(false);
        dialogMessage.show();
        dialogMessage.getWindow().setLayout((int) (getScreenWidth(this) * 1.0), (int) (getScreenHeight(this) * 1.0));

    }

    /**
     * Plays the recorded file at mFileName. A failure in setDataSource, prepare or start is
     * swallowed, and the completion listener is still attached. On completion the button returns
     * to Play and the chronometer shows the full length; for example, a recordingLength of 12000
     * shows 00:12.
     */
    private void startPlaying() {
        // The player of an earlier playback, or the one made in onCreate, is let go first.
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mFileName);
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception ignored) {}
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                VoicePlayStop.setText("Play");
                AudioIsPlaying = false;
                Chronometer.stop();
                Chronometer.setBase(SystemClock.elapsedRealtime() - recordingLength);
            }
        });
    }

    /**
     * Records the microphone into mFileName as 3GP with AMR-NB, overwriting the previous note. If
     * prepare throws, start is skipped; stopRecording later swallows the failed stop.
     */
    private void startRecording() {
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mFileName);
        // MediaRecorder needs the audio encoder to be set after the output format, so the order of
        // these calls matters.
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try {
            mRecorder.prepare();
        } catch (IOException ignored) {
            return;
        }
        mRecorder.start();
    }

    /**
     * Releases the player and sets it to null. startPlaying makes a new player the next time, and
     * onDestroy checks for null before releasing.
     */
    private void stopPlaying() {
        mPlayer.release();
        mPlayer = null;
    }

    private void stopRecording() {
        // stop throws when nothing was recorded yet, or when the recorder never started.
        try {
            mRecorder.stop();
        } catch (RuntimeException ignored) {}
        // release runs even when stop failed, which frees the recorder and microphone for the next
        // recording.
        mRecorder.release();
        mRecorder = null;
    }

    /**
     * Returns the byte size of a picked image, or 0 for an unknown scheme or any read error. The
     * caller treats 0 as a failure. For content URIs the size is the stream's available() count;
     * for file URIs it is the file's length.
     */
    public long giveImageSize(Uri uri) {
        long fileSize = 0;
        String mUri = uri.toString();
        String mScheme = uri.getScheme();
        if (mScheme.equals("content")) {
            try {
                InputStream fileInputStream = getApplicationContext().getContentResolver().openInputStream(uri);
                // available() gives the number of bytes readable without blocking. For a whole
                // local image this serves as its size.
                fileSize = fileInputStream.available();
                fileInputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
            return fileSize;
        } else if (mScheme.equals("file")) {
            File sourceFile = null;
            try {
                sourceFile = new File(new URI(mUri));
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
            long fileSizeInBytes = sourceFile.length();
            return fileSizeInBytes;
        }else {
            return 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Gallery result. An image from 1 to 7,000,000 bytes goes to the cropper. For example,
        // 7,200,000 bytes gets "Image is too large", and a size of 0 gets the general error.
        if (requestCode == ChooseFromGallery && resultCode == RESULT_OK) {
            Uri imageUri = data.getData();
            long ImageSize = giveImageSize(imageUri);
            if (ImageSize > 0 && ImageSize <= 7000000L) {
                CropImage.activity(imageUri).start(this);
            }else {
                Toast toast;
                if (ImageSize > 7000000L) {
                    toast = Toast.makeText(Intruder.this, "Image is too large", Toast.LENGTH_SHORT);
                }else {
                    toast = Toast.makeText(Intruder.this, "An unexpected error occurred", Toast.LENGTH_SHORT);
                }
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
        // Crop result. Only a successful crop is compressed and uploaded; a cropper error shows
        // the general error.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult TheResult = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = TheResult.getUri();
                // A failure of an earlier image must not block this one.
                CompressedWithoutError = 0;
                // Compressor scales the image to at most 250 px wide at quality 25. The bitmap is
                // then JPEG-encoded again at 25 into Image_Byte, which is the byte array that gets
                // uploaded.
                try {
                    File MyImage = new File(resultUri.getPath());
                    Image_Bitmap = new Compressor(this)
                            .setMaxWidth(250)
                            .setMaxHeight(0)
                            .setQuality(25)
                            .compressToBitmap(MyImage);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    Image_Bitmap.compress(Bitmap.CompressFormat.JPEG, 25, stream);
                    Image_Byte = stream.toByteArray();
                } catch (Exception e) {
                    CompressedWithoutError = 1;
                    Toast toast = Toast.makeText(this, "An error occurred", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                if(CompressedWithoutError == 0) {
                    // push only reserves a new key without writing anything. The upload, the
                    // message node and the Media entry all use this key.
                    I_M_ID = Database.child("Chats").child(ChatIdentity).child("Messages").push().getKey();
                    Storage.child("Chats").child(ChatIdentity).child(I_M_ID + ".jpg").putBytes(Image_Byte).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                            if (task.isSuccessful()) {
                                // The download URL is asked for only after a successful upload. A
                                // failure of this request shows no message.
                                Storage.child("Chats").child(ChatIdentity).child(I_M_ID+".jpg").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                    @Override
                                    public void onSuccess(Uri uri) {
                                        DownloadUrl = uri.toString();
                                        // The helper entry is added before the database write,
                                        // because the Realtime Database raises onChildAdded for a
                                        // local write straight away, and setAdapter has to find
                                        // the key at that moment.
                                        if(Inject) {
                                            Inject = false;
                                            IntruderHelper.KeyList.add(I_M_ID);
                                            IntruderHelper.MessageList.add(DownloadUrl);
                                            // The list shows device time for messages sent from
                                            // this screen, while the stored node gets server time
                                            // through ServerValue.TIMESTAMP.
                                            IntruderHelper.TimestampList.add(String.valueOf(System.currentTimeMillis()));
                                            IntruderHelper.TypeList.add("Image");
                                            IntruderHelper.ExtraList.add("Default");
                                            IntruderHelper.MetaList.add("X");
                                            Inject = true;
                                        }

                                        Map<String, Object> TheUpdateMap = new HashMap<>();
                                        TheUpdateMap.put("From", "Participant");
                                        TheUpdateMap.put("Message", DownloadUrl);
                                        TheUpdateMap.put("TimeStamp", ServerValue.TIMESTAMP);
                                        TheUpdateMap.put("Type", "Image");
                                        TheUpdateMap.put("Extra", "Default");
                                        TheUpdateMap.put("Meta", "X");

                                        // The Media records and the "Image Sent" toast are written
                                        // and shown only when the message write succeeded.
                                        Database.child("Chats").child(ChatIdentity).child("Messages").child(I_M_ID).updateChildren(TheUpdateMap, new DatabaseReference.CompletionListener() {
                                            @Override
                                            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                                if (databaseError == null) {
                                                    Database.child("Media").child("Chats").child(ChatIdentity).child("MetaData").child("Created").setValue(ServerValue.TIMESTAMP);
                                                    Database.child("Media").child("Chats").child(ChatIdentity).child("Data").child(I_M_ID).setValue(".jpg");
                                                    Toast toast = Toast.makeText(Intruder.this, "Image Sent", Toast.LENGTH_SHORT);
                                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                                    toast.show();
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                Toast toast = Toast.makeText(Intruder.this, "An unexpected error occurred", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }
                    });
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = TheResult.getError();
                Toast toast = Toast.makeText(this, "An unexpected error occurred", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }


    /**
     * Back opens a confirmation dialog instead of leaving. Only Confirm finishes the screen;
     * Cancel just closes the dialog.
     */
    @Override
    public void onBackPressed() {
        dialog2 = new Dialog(this);
        dialog2.setContentView(R.layout.dialog_confirm_exit_random_chat);
        Cancel = (Button) dialog2.findViewById(R.id.REC_CANCEL);
        Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog2.dismiss();
            }
        });
        Confirm = (Button) dialog2.findViewById(R.id.REC_CONFIRM);
        Confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                dialog2.dismiss();
            }
        });

        dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog2.setCanceledOnTouchOutside(false);
        dialog2.show();
        dialog2.getWindow().setLayout((int) (getScreenWidth(this) * 1.0), (int) (getScreenHeight(this) * 1.0));

    }

    /**
     * Order matters here. The views and lists must exist before setAdapter and the database
     * listeners are attached, because their callbacks write to them straight away.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intruder);

        // The IntruderHelper lists are static, so they may still hold entries from an earlier
        // screen. Clearing them stops stale keys from matching new messages.
        IntruderHelper.KeyList.clear();
        IntruderHelper.MessageList.clear();
        IntruderHelper.TimestampList.clear();
        IntruderHelper.ExtraList.clear();
        IntruderHelper.TypeList.clear();
        IntruderHelper.MetaList.clear();

        // Images and sound stay hidden until ThirdParticipant names this device.
        PreventImageAndSoundLeak.canSee = false;

        BlurChatLayout = (RelativeLayout) findViewById(R.id.I_BLUR_BACKGROUND);
        LiveChatFoundSheetLayout = (ConstraintLayout) findViewById(R.id.I_LIVE_CHAT_FOUND_SCREEN_SHEET);

        IronSource.init(this, "YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.BANNER);
        final FrameLayout adContainer = (FrameLayout) findViewById(R.id.Ad_I);
        banner = IronSource.createBanner(this, ISBannerSize.BANNER);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT
                , FrameLayout.LayoutParams.WRAP_CONTENT);
        adContainer.addView(banner, 0, layoutParams);

        // If the banner fails to load, it is taken out of its container on the UI thread, so no
        // empty space is left.
        banner.setBannerListener(new BannerListener() {
            @Override
            public void onBannerAdLoaded() {
            }

            @Override
            public void onBannerAdLoadFailed(IronSourceError error) {
                Intruder.this.runOnUiThread(new Runnable() {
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

        IronSource.loadBanner(banner);

        IronSource.init(this, "YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.INTERSTITIAL);

        IronSource.setInterstitialListener(new InterstitialListener() {
            @Override
            public void onInterstitialAdReady() {

            }

            @Override
            public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {

            }

            @Override
            public void onInterstitialAdOpened() {

            }

            @Override
            public void onInterstitialAdClosed() {

            }

            @Override
            public void onInterstitialAdShowSucceeded() {

            }

            @Override
            public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {

            }

            @Override
            public void onInterstitialAdClicked() {

            }
        });

        IronSource.loadInterstitial();

        // Once InterstitialAdLoaderTerm.TimeOut seconds have passed (multiplied by 1000 to get
        // milliseconds, so a TimeOut of 30 means 30000), leaving the screen may show the
        // interstitial. onDestroy clears this handler.
        handlerAd = new Handler();
        handlerAd.postDelayed(new Runnable() {
            @Override
            public void run() {
                ShowInterstitial = true;
            }
        },InterstitialAdLoaderTerm.TimeOut*1000);

        // API 23 and above get dark status bar icons. API 21 and 22 get a BubblyRed status bar
        // instead. Older versions keep the default.
        if (Build.VERSION.SDK_INT >= 23) {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }else if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.BubblyRed));
        }
        // Connectivity changes arrive in onNetworkAvailable and onNetworkUnavailable. onPause and
        // onResume unregister and register this receiver.
        networkStateReceiver = new NetworkStateReceiver(this);
        networkStateReceiver.addListener(this);
        this.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent intent = getIntent();
        ChatIdentity = intent.getStringExtra("CHAT_ID");
        MyUserId = intent.getStringExtra("MY_ID");
        mp1 = MediaPlayer.create(Intruder.this, R.raw.send_message);
        // The GSF id is read once. It may be null, in which case the ThirdParticipant match can
        // never admit this device.
        GSF_ID = getGsfAndroidId(this);

        mp1.release();
        mp1 = MediaPlayer.create(this, R.raw.send_message);
        mp2 = MediaPlayer.create(this, R.raw.voice_note_start);
        mp3 = MediaPlayer.create(this, R.raw.voice_note_stop);
        Scroll = (ScrollView) findViewById(R.id.I_Message_Scroll_In_Edit_Text);
        VoiceMessageStats = (ConstraintLayout) findViewById(R.id.I_VOICE_MESSAGE_STATS);
        Chronometer = (Chronometer) findViewById(R.id.I_Chronometer);
        ReleaseToStop = (TextView) findViewById(R.id.I_RELEASE_TO_STOP);
        ButtonsLayout = (LinearLayout) findViewById(R.id.I_BUTTONS_LAYOUT);
        VoiceSend = (Button) findViewById(R.id.I_VM_SEND);
        VoiceCancel = (Button) findViewById(R.id.I_VM_CANCEL);
        VoicePlayStop = (Button) findViewById(R.id.I_VM_PLAY_STOP);
        VoicePlayStop.setText("Play");
        Close = (ImageView) findViewById(R.id.I_CLOSE_BUTTON);
        SendOrMicrophone = (ImageButton) findViewById(R.id.I_SEND_OR_MICROPHONE);
        SendImage = (ImageButton) findViewById(R.id.I_SEND_IMAGE);
        Message = (EditText) findViewById(R.id.I_EDIT_TEXT);
        InfoLayout = (ConstraintLayout) findViewById(R.id.I_LIVE_CHAT_INFO_LAYOUT);
        MessagingLayout = (ConstraintLayout) findViewById(R.id.I_MESSAGING_FIELD_LAYOUT);
        preferences = getSharedPreferences(audioPrefsName, Context.MODE_PRIVATE);
        // The voice note always uses this one file name inside the app's external cache directory.
        mFileName = getExternalCacheDir().getAbsolutePath();
        mFileName += "/d3rdsVoiceMessage.3gp";
        // A player exists from the start, with the same completion handling as startPlaying.
        // startPlaying releases it before making its own.
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                VoicePlayStop.setText("Play");
                AudioIsPlaying = false;
                Chronometer.stop();
                Chronometer.setBase(SystemClock.elapsedRealtime() - recordingLength);
            }
        });
        Storage = FirebaseStorage.getInstance().getReference();
        Request = (TextView) findViewById(R.id.I_REQUEST);
        LC_Info = (TextView) findViewById(R.id.I_LC_INFO);

        // Starting state before ThirdParticipant has been read: messaging is hidden, the chat is
        // blurred, and the info text is shown.
        MessagingLayout.setVisibility(View.GONE);
        BlurChatLayout.setVisibility(View.VISIBLE);
        InfoLayout.setVisibility(View.VISIBLE);
        LC_Info.setText("By pressing the request button above you can request to participate in the conversation");

        FromList = new ArrayList<>();
        MessageList = new ArrayList<>();
        TimeStampList = new ArrayList<>();
        TypeList = new ArrayList<>();
        ExtraList = new ArrayList<>();
        MetaList = new ArrayList<>();

        Database = FirebaseDatabase.getInstance().getReference();
        RecyclerView = (RecyclerView) findViewById(R.id.I_RECYCLER_VIEW);
        RecyclerView.setHasFixedSize(true);
        RecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter gets the same list objects that setAdapter appends to, so new entries appear
        // after notifyDataSetChanged.
        try {
            intruderAdapter = new IntruderAdapter(
                    this,
                    FromList,
                    MessageList,
                    TimeStampList,
                    TypeList,
                    ExtraList,
                    MetaList,
                    MyUserId
            );
            RecyclerView.setAdapter(intruderAdapter);
            setAdapter();
        }catch (Exception ignored) {}

        Request.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request dialog opens only while networkState is 1; otherwise a toast is
                // shown.
                if(NetworkStateUtility.networkState == 1) {
                    showRequestMessageDialog();
                }else{
                    Toast.makeText(Intruder.this, "No Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //listen if others have said something that shows this role is a request that can join conversation
        listenToThirdParticipantData();

        //listen if your request has been declined
        listenIfRequestIsDeclined();

        //scroll if keyboard appears
        RecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A smaller bottom means the list shrank, as when the keyboard opens. After 7 ms
                // it scrolls to the last item so the newest message stays in view.
                if(bottom < oldBottom){
                    RecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                RecyclerView.smoothScrollToPosition(RecyclerView.getAdapter().getItemCount() - 1);
                            }catch (Exception ignored) {}
                        }
                    },7);
                }
            }
        });

        //adding watcher to message box
        Message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Text made only of whitespace counts as empty, so the button stays a microphone.
                if(editable.toString().isEmpty() || editable.toString().trim().length() == 0){
                    SendOrMicrophone.setImageResource(R.drawable.ic_microphone);
                    SM_CHOICE = 0;
                }else{
                    SendOrMicrophone.setImageResource(R.drawable.ic_send);
                    SM_CHOICE = 1;
                }
            }
        });

        //checking for clicks
        SendOrMicrophone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks only act in send mode. In microphone mode the touch listener handles the
                // button.
                if(SM_CHOICE == 1){

                    TEXT_MESSAGE = Message.getText().toString().trim();
                    if(TEXT_MESSAGE.equals("")){
                        //nothing
                    }else{
                        // A send while offline does nothing, and the text stays in the box.
                        if(NetworkStateUtility.networkState == 1){
                            DatabaseReference dbRef = Database.child("Chats").child(ChatIdentity).child("Messages").push();
                            T_M_ID = dbRef.getKey();
                            // As with images, the helper entry is added before the write, so
                            // onChildAdded finds the key and labels the message as Participant.
                            // Extra holds the sender's user id.
                            if(Inject) {
                                Inject = false;
                                IntruderHelper.KeyList.add(T_M_ID);
                                IntruderHelper.MessageList.add(TEXT_MESSAGE);
                                IntruderHelper.TimestampList.add(String.valueOf(System.currentTimeMillis()));
                                IntruderHelper.TypeList.add("Text");
                                IntruderHelper.ExtraList.add(MyUserId);
                                IntruderHelper.MetaList.add("X");
                                Inject = true;
                            }

                            Map<String, Object> TheUpdateMap = new HashMap<>();
                            TheUpdateMap.put("From", "Participant");
                            TheUpdateMap.put("Message", TEXT_MESSAGE);
                            TheUpdateMap.put("TimeStamp", ServerValue.TIMESTAMP);
                            TheUpdateMap.put("Type", "Text");
                            TheUpdateMap.put("Extra", MyUserId);
                            TheUpdateMap.put("Meta", "X");
                            // Clearing the box makes the text watcher switch the button back to
                            // the microphone.
                            Message.setText("");

                            Database.child("Chats").child(ChatIdentity).child("Messages").child(T_M_ID).updateChildren(TheUpdateMap, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                    // This completion runs whether or not the write failed. The
                                    // first completion marks this user as Y under Intruders;
                                    // onDestroy later removes that node.
                                    if(ForASingleTimeDo == 0){
                                        Database.child("Chats").child(ChatIdentity).child("Intruders").child(MyUserId).setValue("Y");
                                        ForASingleTimeDo++;
                                    }
                                    Database.child("Chats").child(ChatIdentity).child("MetaData").child("Created").setValue(ServerValue.TIMESTAMP);
                                }
                            });

                        }
                    }
                }
            }
        });

        // Hold-to-record in microphone mode. ACTION_DOWN returns true when recording is armed, so
        // the view keeps receiving the gesture up to ACTION_UP. Every other path returns false,
        // which leaves send mode to the click listener.
        SendOrMicrophone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(SM_CHOICE == 0) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int CheckPermission = ContextCompat.checkSelfPermission(Intruder.this, Manifest.permission.RECORD_AUDIO);
                            if (CheckPermission == PackageManager.PERMISSION_GRANTED) {
                                // The shared Hold flag is what the 10 ms timer checks, so a
                                // release during the start sound cancels the recording.
                                HoldButtonUtility.Hold = 1;
                                mp2.start();
                                // Recording starts only after the start sound finishes. Hold is
                                // set to 1 on the press. The 10 ms timer then checks it is still
                                // 1 before recording. ACTION_UP sets Hold to 0.
                                mp2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mediaPlayer) {
                                        new CountDownTimer(10, 10) {
                                            @Override
                                            public void onTick(long l) {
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
                                return true;
                            } else {
                                // Count 0 means the permission was never denied, so the explaining
                                // dialog is shown. After a denial, when the system offers no
                                // rationale, the settings dialog is shown instead.
                                int PositionToCheck = preferences.getInt(countKey, initialIndex);
                                if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) || PositionToCheck == initialIndex) {
                                    showMicPermissionDialog();
                                } else {
                                    showPermissionRequiredDialog();
                                }
                            }
                        } else {
                            // Below Android 6.0 the permission is granted at install time, so
                            // recording is armed directly without a check.
                            HoldButtonUtility.Hold = 1;
                            mp2.start();
                            mp2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    new CountDownTimer(10, 10) {
                                        @Override
                                        public void onTick(long l) {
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
                            return true;
                        }
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        // Releasing clears Hold so a pending start timer does nothing.
                        // doStoppingStuff only acts if recording had begun.
                        HoldButtonUtility.Hold = 0;
                        doStoppingStuff();
                    }
                }
                return false;
            }
        });

        // The button's text holds the state. Play starts playback with the chronometer counting
        // from zero; Stop halts it and shows the full length again.
        VoicePlayStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(VoicePlayStop.getText().equals("Play")){
                    VoicePlayStop.setText("Stop");
                    AudioIsPlaying = true;
                    Chronometer.setBase(SystemClock.elapsedRealtime());
                    Chronometer.start();
                    startPlaying();
                }else if(VoicePlayStop.getText().equals("Stop")){
                    VoicePlayStop.setText("Play");
                    AudioIsPlaying = false;
                    Chronometer.stop();
                    Chronometer.setBase(SystemClock.elapsedRealtime() - recordingLength);
                    stopPlaying();
                }
            }
        });

        // Removes the note from the screen and ends any playback. The file is kept and is
        // overwritten by the next recording.
        VoiceCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(AudioIsPlaying) {
                    VoicePlayStop.setText("Play");
                    AudioIsPlaying = false;
                    Chronometer.stop();
                    Chronometer.setBase(SystemClock.elapsedRealtime() - recordingLength);
                    stopPlaying();
                }
                VoiceMessageStats.setVisibility(View.GONE);
                Scroll.setVisibility(View.VISIBLE);
                SendImage.setVisibility(View.VISIBLE);
                SendOrMicrophone.setEnabled(true);
            }
        });

        // Uploads the voice note as <key>.3gp. Then, as with images, it adds the helper entry,
        // writes the message with AudioLength as Extra, and adds a Media entry. The input bar
        // resets at once, before the upload finishes.
        VoiceSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(AudioIsPlaying) {
                    VoicePlayStop.setText("Play");
                    AudioIsPlaying = false;
                    Chronometer.stop();
                    Chronometer.setBase(SystemClock.elapsedRealtime() - recordingLength);
                    stopPlaying();
                }
                VoiceMessageStats.setVisibility(View.GONE);
                Scroll.setVisibility(View.VISIBLE);
                SendImage.setVisibility(View.VISIBLE);
                SendOrMicrophone.setEnabled(true);

                DatabaseReference dbRef = Database.child("Chats").child(ChatIdentity).child("Messages").push();
                A_M_ID = dbRef.getKey();
                // The upload reads the file at mFileName, so a new recording made before this
                // finishes would change what is sent.
                Storage.child("Chats").child(ChatIdentity).child(A_M_ID + ".3gp").putFile(Uri.fromFile(new File(mFileName))).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onComplete(@NonNull final Task<UploadTask.TaskSnapshot> task) {
                        if (task.isSuccessful()) {
                            Storage.child("Chats").child(ChatIdentity).child(A_M_ID+".3gp").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri uri) {
                                    DownloadUrl2 = uri.toString();
                                    if(Inject) {
                                        Inject = false;
                                        IntruderHelper.KeyList.add(A_M_ID);
                                        IntruderHelper.MessageList.add(DownloadUrl2);
                                        IntruderHelper.TimestampList.add(String.valueOf(System.currentTimeMillis()));
                                        IntruderHelper.TypeList.add("Audio");
                                        IntruderHelper.ExtraList.add(AudioLength);
                                        IntruderHelper.MetaList.add("X");
                                        Inject = true;
                                    }

                                    Map<String, Object> TheUpdateMap2 = new HashMap<>();
                                    TheUpdateMap2.put("From", "Participant");
                                    TheUpdateMap2.put("Message", DownloadUrl2);
                                    TheUpdateMap2.put("TimeStamp", ServerValue.TIMESTAMP);
                                    TheUpdateMap2.put("Type", "Audio");
                                    TheUpdateMap2.put("Extra", AudioLength);
                                    TheUpdateMap2.put("Meta", "X");

                                    Database.child("Chats").child(ChatIdentity).child("Messages").child(A_M_ID).updateChildren(TheUpdateMap2, new DatabaseReference.CompletionListener() {
                                        @Override
                                        public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                            // The Media records and the toast follow only a
                                            // successful message write.
                                            if (databaseError == null) {
                                                Database.child("Media").child("Chats").child(ChatIdentity).child("MetaData").child("Created").setValue(ServerValue.TIMESTAMP);
                                                Database.child("Media").child("Chats").child(ChatIdentity).child("Data").child(A_M_ID).setValue(".3gp");
                                                Toast toast = Toast.makeText(Intruder.this, "Voice message sent", Toast.LENGTH_SHORT);
                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                toast.show();
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            Toast toast = Toast.makeText(Intruder.this, "An unexpected error occurred", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                });
            }
        });

        Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close icon finishes straight away, without the confirmation that back asks
                // for.
                finish();
            }
        });

        // Opens a chooser for any image type. The picked image comes back to onActivityResult
        // under ChooseFromGallery.
        SendImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent imageIntent = new Intent();
                imageIntent.setType("image/*");
                imageIntent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(imageIntent, "Select an image"), ChooseFromGallery);
            }
        });

        // Any child under Detection/Chats/<chat> whose Value is Close ends this screen.
        valueEventListener = Database.child("Detection").child("Chats").child(ChatIdentity).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot postSnapShot : dataSnapshot.getChildren()) {
                    String TheValue = postSnapShot.child("Value").getValue(String.class);
                    if (TheValue != null) {
                        if(TheValue.equals("Close")) {
                            finish();
                        }
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {}
        });

    }

    /**
     * Tears down in this order: the banner, a possible interstitial, the ad timer, all database
     * listeners, an open request dialog, this user's Intruders entry, the media players and the
     * network receiver.
     */
    @Override
    protected void onDestroy() {
        IronSource.destroyBanner(banner);
        super.onDestroy();
        try {
            // The interstitial is shown only when ShowInterstitial is true and the ad network
            // reports one ready.
            if(IronSource.isInterstitialReady() && ShowInterstitial) {
                IronSource.showInterstitial();
            }
        }catch (Exception ignored){}
        try {
            handlerAd.removeCallbacksAndMessages(null);
        }catch (Exception ignored){}
        try {
            Database.child("Chats").child(ChatIdentity).child("Messages").removeEventListener(childEventListener);
        }catch (Exception ignored){}
        if(DialogOnScreen){
            try {
                // Dismissing an open dialog before the screen goes avoids leaking its window.
                dialogMessage.dismiss();
                DialogOnScreen = false;
            }catch (Exception ignored){}
        }
        try {
            removeAllEventListeners();
        }catch (Exception ignored){}
        // Removes the Y or N this user held under Intruders.
        Database.child("Chats").child(ChatIdentity).child("Intruders").child(MyUserId).removeValue();
        if (mPlayer != null) {
            mPlayer.release();
        }
        mp1.release();
        mp2.release();
        mp3.release();
        try {
            networkStateReceiver.removeListener(this);
            this.unregisterReceiver(networkStateReceiver);
        }catch (Exception ignored){}
        Database.child("Detection").child("Chats").child(ChatIdentity).removeEventListener(valueEventListener);
    }

    @Override
    public void onNetworkAvailable() {
        // Having a network does not mean the internet works, so the check is handed to
        // CheckInternetAsyncTask. Only loss of network sets networkState to 0 directly here.
        new CheckInternetAsyncTask(getApplicationContext()).execute();
    }

    @Override
    public void onNetworkUnavailable() {
        NetworkStateUtility.networkState = 0;
    }

    @Override
    public void onPause() {
        // Stops listening for connectivity changes, ends any recording so the recorder is
        // released, and stops playback. onResume registers the receiver again.
        super.onPause();
        IronSource.onPause(this);
        try {
            networkStateReceiver.removeListener(this);
            this.unregisterReceiver(networkStateReceiver);
        }catch (Exception ignored){}
        if(VoiceMessageUtility.recording == 1) {
            doStoppingStuff();
        }
        if(AudioIsPlaying) {
            VoicePlayStop.setText("Play");
            AudioIsPlaying = false;
            Chronometer.stop();
            Chronometer.setBase(SystemClock.elapsedRealtime() - recordingLength);
            stopPlaying();
        }
    }

    @Override
    public void onResume() {
        // Registers the connectivity receiver again after onPause unregistered it, and resumes the
        // ad SDK.
        super.onResume();
        IronSource.onResume(this);
        networkStateReceiver.addListener(this);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(networkStateReceiver, filter);
    }

}
