/*
 * Shows three live panels about chat requests: a request received on the user's last post, an
 * ongoing chat that began from such a request, and a request the user sent. Each panel is kept
 * current by Firebase Realtime Database listeners. onCreateView binds the views and reads the user
 * id, a hex device id, the root reference and three SharedPreferences files. onStart and onResume
 * then call startListening, which reads stored post and chat ids and attaches listeners; their
 * callbacks switch each panel between its empty and filled layout and wire buttons that open
 * ChatRequestChat or delete a request node. References and listeners are kept in static fields so
 * that stopListening, called on pause and when the view is destroyed, can detach them.
 */
package com.teltano.randc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.teltano.randc.network.NetworkStateUtility;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The callbacks below change views, build toasts through getContext() and start activities through
 * getActivity(), so they are only meant to fire while the fragment is attached. onPause and
 * onDestroyView detach them.
 */
public class ChatRequestsFragment extends Fragment {

    /**
     * Panels come in empty/filled pairs: sent, received and (next line) ongoing. Every branch
     * below sets one member of a pair to VISIBLE and the other to GONE, so exactly one of the two
     * shows once a branch has run.
     */
    private ConstraintLayout NoChatRequestSentLayout, ChatRequestSentLayout, NoChatRequestReceivedLayout, NewChatRequestReceivedLayout;
    private ConstraintLayout NOGCLayout, OGCLayout;
    private TextView CRS_Title, CRS_LastMessage, CRS_Time;
    private TextView NCRR_Message, NCRR_Time;
    private TextView OGC_LastMessage, OGC_Time;
    private Button CRS_Discard, NCRR_StartChat, NCRR_Reject;
    private RelativeLayout CR_INTRODUCTION_LAYOUT;
    /**
     * Three files: the last post id and ongoing chat id, the last sent request's chat id and post
     * id, and the introduction flag. All are opened in onCreateView, and startListening reads them
     * without a null check.
     */
    private SharedPreferences ReceivedChatRequestPrefs, SentRequestPrefs, CRI_Prefs;
    /**
     * Static, so one root reference and one set of ids are shared by every instance of this
     * fragment and outlive a recreated view. The four ids are re-read from preferences at many
     * points below, not passed along.
     */
    private static DatabaseReference Database;
    private static String MyLastPostId, OnGoingRequestedChatId, ChatId, PostId;
    /**
     * Each reference is stored next to the listener added to it, so that stopListening can remove
     * every listener from the exact node it was attached to.
     */
    private static DatabaseReference ReceivedChatRequestRef, SentChatRequestRef, OnGoingChatStatusRef, OnGoingChatMetaRef, SentChatRequestChatIdStatusRef, SentChatRequestMetaRef;
    private static ValueEventListener ReceivedChatRequestListener, SentChatRequestListener;
    private static ValueEventListener OnGoingChatStatusListener, OnGoingChatMetaListener, SentChatRequestChatIdStatusListener, SentChatRequestMetaListener;

    /**
     * MyUserId is passed to the chat screen. MyStrangerId is the hex device id that a sent
     * request's StrangerId is compared against. RetrievedUserId holds what getUserId returns.
     */
    private String MyUserId, MyStrangerId, RetrievedUserId;
    /**
     * DEFAULT marks an empty slot in the last-post file, both for the post id and for the ongoing
     * chat id. Equality with it decides whether the received and ongoing panels watch anything at
     * all.
     */
    private final String PREFS_NAME_LAST_POST = "LAST POST", PREF_POST_ID = "POST ID", PREF_ON_GOING_CHAT_ID = "OnGoingChatId", DEFAULT = "DEFAULT";
    /**
     * Both sent-request defaults are the same string. The sent panel is watched only when neither
     * stored id equals it.
     */
    private final String PREFS_SENT_REQUEST = "SentChatRequest", PSR_CHAT_ID = "ChatId", PSR_POST_ID = "PostId", DefaultLastSentRequestChatId = "Default", DefaultLastSentRequestPostId = "Default";
    /**
     * The introduction layout is shown while the Info key still reads its default.
     */
    private final String PREFS_CRI = "CR_INTRODUCTION", CRI_Info = "Info", CRI_Info_Default = "Default";

    /**
     * The framework recreates fragments through this no-argument constructor, so all setup happens
     * in onCreateView.
     */
    public ChatRequestsFragment() {
        // Required empty public constructor
    }

    /**
     * Queries the content provider at this URI with "android_id" as the selection argument and
     * returns column 1 of the first row as lowercase hex. Returns null when the cursor is null or
     * empty, has fewer than two columns, or holds a value that is not a decimal long. The result
     * becomes MyStrangerId; with null, the StrangerId match in the sent panel never succeeds, so
     * that panel takes its status-watching branch.
     */
    private static String getGsfAndroidId(Context context) {
        Uri URI = Uri.parse("content://com.google.android.gsf.gservices");
        String ID_KEY = "android_id";
        String params[] = {ID_KEY};
        Cursor c = context.getContentResolver().query(URI, null, null, params, null);

        // Column index 1 is read below, hence the check for at least two columns. moveToFirst is
        // false for an empty cursor, so a zero-row result also returns null after the cursor is
        // closed.
        if (c == null || !c.moveToFirst() || c.getColumnCount() < 2) {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            return null;
        }

        try {
            // Parsed as a signed decimal long and rewritten in hex. For example, "255" gives "ff",
            // and "-1" gives "ffffffffffffffff" because toHexString prints the two's-complement
            // bits as unsigned.
            String gsfId = Long.toHexString(Long.parseLong(c.getString(1)));
            if (c != null && !c.isClosed()) {
                c.close();
            }
            return gsfId;
        } catch (NumberFormatException e) {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            return null;
        }
    }

    /**
     * Pixel size of the default display as reported by getSize. Here it stretches the message
     * dialog to the full screen.
     */
    public static int getScreenWidth(Activity context) {
        Point size = new Point();
        context.getWindowManager().getDefaultDisplay().getSize(size);
        int width = size.x;
        return width;
    }

    public static int getScreenHeight(Activity context) {
        Point size = new Point();
        context.getWindowManager().getDefaultDisplay().getSize(size);
        int height = size.y;
        return height;
    }

    /**
     * Returns the id stored under "UserId", or the placeholder "Default" when nothing is saved
     * yet. In that case an instance-id token is requested asynchronously, with its success
     * listener scoped to the activity. The callback sets MyUserId and saves the token, so the
     * value returned from this call stays "Default" and MyUserId is replaced only when the token
     * arrives.
     */
    private String getUserId() {
        final SharedPreferences ID_Prefs = getContext().getSharedPreferences("D3rdS_User_Id", Context.MODE_PRIVATE);
        RetrievedUserId = ID_Prefs.getString("UserId", "Default");
        if (RetrievedUserId.equals("Default")) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(getActivity(), new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            final String newToken = instanceIdResult.getToken();
                            RetrievedUserId = newToken;
                            MyUserId = newToken;
                            // Once saved, later calls find the token in preferences and skip the
                            // request.
                            ID_Prefs.edit().putString("UserId", RetrievedUserId).apply();
                        }
                    });
        }
        return RetrievedUserId;
    }

    /**
     * Rebuilds all three panels from the ids in preferences, and each panel is handled on its own.
     * The received panel needs a last post id, the ongoing panel an ongoing chat id, and the sent
     * panel both a sent chat id and a post id. When an id is missing, that panel shows its empty
     * layout and no reference is touched. Database callbacks arrive on the main thread and keep
     * firing after this method returns, until stopListening detaches them.
     */
    private void startListening() {
        // onStart and onResume both call this, so the listeners of the earlier call come off first.
        stopListening();
        MyLastPostId = ReceivedChatRequestPrefs.getString(PREF_POST_ID, DEFAULT);
        OnGoingRequestedChatId = ReceivedChatRequestPrefs.getString(PREF_ON_GOING_CHAT_ID, DEFAULT);
        ChatId = SentRequestPrefs.getString(PSR_CHAT_ID, DefaultLastSentRequestChatId);
        PostId = SentRequestPrefs.getString(PSR_POST_ID, DefaultLastSentRequestPostId);

        //Received Chat Request
        if (!MyLastPostId.equals(DEFAULT)) {
            MyLastPostId = ReceivedChatRequestPrefs.getString(PREF_POST_ID, DEFAULT);
            OnGoingRequestedChatId = ReceivedChatRequestPrefs.getString(PREF_ON_GOING_CHAT_ID, DEFAULT);
            ChatId = SentRequestPrefs.getString(PSR_CHAT_ID, DefaultLastSentRequestChatId);
            PostId = SentRequestPrefs.getString(PSR_POST_ID, DefaultLastSentRequestPostId);
            // Watches Timeline/GlobalFeed/<last post id>/ChatRequest. Reject deletes this same
            // path.
            ReceivedChatRequestRef = Database.child("Timeline").child("GlobalFeed").child(MyLastPostId).child("ChatRequest");
            ReceivedChatRequestListener =
                    ReceivedChatRequestRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            try {
                                // A child with no data gives getValue() null, so toString throws
                                // and the catch shows the empty layout. The request is shown only
                                // when Message, ChatId and TimeStamp are all present.
                                final String message = dataSnapshot.child("Message").getValue().toString();
                                final String requestChatId = dataSnapshot.child("ChatId").getValue().toString();
                                String time = dataSnapshot.child("TimeStamp").getValue().toString();
                                if (message != null && requestChatId != null && time != null) {
                                    NoChatRequestReceivedLayout.setVisibility(View.GONE);
                                    NewChatRequestReceivedLayout.setVisibility(View.VISIBLE);
                                    NCRR_Message.setText(message);
                                    // TimeStamp is epoch milliseconds, formatted as a 12-hour
                                    // clock in the device's time zone. For example, 3600000 is one
                                    // hour past the epoch and shows as "01:00 AM" on a device set
                                    // to UTC. A non-numeric value throws NumberFormatException,
                                    // which also lands in the catch.
                                    long tm = Long.parseLong(time);
                                    SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
                                    NCRR_Time.setText(df.format(new Date(tm)));

                                    // The click handlers are set again on every data change,
                                    // replacing the earlier ones, so they capture the message and
                                    // chat id of the latest snapshot.
                                    NCRR_Reject.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Only a networkState of 1 lets the delete run.
                                            // Removing the node makes this same listener fire with
                                            // no data, and the catch then switches the panel to
                                            // its empty layout.
                                            if (NetworkStateUtility.networkState == 1) {
                                                Database.child("Timeline").child("GlobalFeed").child(MyLastPostId).child("ChatRequest").removeValue();
                                            } else {
                                                Toast toast = Toast.makeText(getContext(), "No Internet Connection", Toast.LENGTH_SHORT);
                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                toast.show();
                                            }
                                        }
                                    });
                                    NCRR_StartChat.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // A new chat opens only while the static ongoing chat
                                            // id equals DEFAULT; otherwise a toast asks the user
                                            // to end the ongoing chat first.
                                            if (OnGoingRequestedChatId.equals(DEFAULT)) {
                                                if (NetworkStateUtility.networkState == 1) {
                                                    // Opens the chat screen with "IWasWaiting" and the
                                                    // chat id taken from the request itself.
                                                    Intent intent = new Intent(getActivity(), ChatRequestChat.class);
                                                    intent.putExtra("What_You_Were_Doing", "IWasWaiting");
                                                    intent.putExtra("CHAT_ID", requestChatId);
                                                    intent.putExtra("USER_ID", MyUserId);
                                                    startActivity(intent);
                                                } else {
                                                    Toast toast = Toast.makeText(getContext(), "No Internet Connection", Toast.LENGTH_SHORT);
                                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                                    toast.show();
                                                }
                                            } else {
                                                Toast toast = Toast.makeText(getContext(), "For starting a new chat you have to end the ongoing chat.", Toast.LENGTH_SHORT);
                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                toast.show();
                                            }
                                        }
                                    });

                                    // Tapping the filled panel shows the full message in a dialog,
                                    // closed by its back button or by a touch outside.
                                    NewChatRequestReceivedLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            final Dialog ViewMessageDialog = new Dialog(getContext());
                                            ViewMessageDialog.setContentView(R.layout.dialog_view_message);
                                            TextView MyMessage = (TextView) ViewMessageDialog.findViewById(R.id.VMD_MESSAGE);
                                            MyMessage.setText(message);
                                            Button BackButton = (Button) ViewMessageDialog.findViewById(R.id.VMD_BACK_BUTTON);
                                            BackButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    ViewMessageDialog.dismiss();
                                                }
                                            });
                                            // The transparent window background lets the dialog
                                            // layout's own drawable show. setLayout runs after
                                            // show and sizes the window to the full display;
                                            // multiplying by 1.0 keeps the size unchanged, so 1080
                                            // by 1920 stays 1080 by 1920.
                                            ViewMessageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                            ViewMessageDialog.setCanceledOnTouchOutside(true);
                                            ViewMessageDialog.show();
                                            ViewMessageDialog.getWindow().setLayout((int) (getScreenWidth(getActivity()) * 1.0), (int) (getScreenHeight(getActivity()) * 1.0));
                                        }
                                    });

                                } else {
                                    NewChatRequestReceivedLayout.setVisibility(View.GONE);
                                    NoChatRequestReceivedLayout.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                NewChatRequestReceivedLayout.setVisibility(View.GONE);
                                NoChatRequestReceivedLayout.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
        } else {
            // No post id stored, so nothing is watched and the empty received layout is shown.
            NewChatRequestReceivedLayout.setVisibility(View.GONE);
            NoChatRequestReceivedLayout.setVisibility(View.VISIBLE);
        }
        Log.i("OGC--------->", OnGoingRequestedChatId);
        //On Going Chat
        if (!OnGoingRequestedChatId.equals(DEFAULT)) {
            MyLastPostId = ReceivedChatRequestPrefs.getString(PREF_POST_ID, DEFAULT);
            OnGoingRequestedChatId = ReceivedChatRequestPrefs.getString(PREF_ON_GOING_CHAT_ID, DEFAULT);
            ChatId = SentRequestPrefs.getString(PSR_CHAT_ID, DefaultLastSentRequestChatId);
            PostId = SentRequestPrefs.getString(PSR_POST_ID, DefaultLastSentRequestPostId);
            // Two listeners are chained. This one watches Status, and a value of "true" attaches a
            // second listener on the whole MetaData node, which fills the panel. A Status that
            // exists but is not "true" leaves the panel as it was.
            OnGoingChatStatusRef = Database.child("RequestedChats").child(OnGoingRequestedChatId).child("MetaData").child("Status");
            OnGoingChatStatusListener =
                    OnGoingChatStatusRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            try {
                                String ChatStatus = dataSnapshot.getValue().toString();
                                Log.i("OGC--------->Status", ChatStatus);
                                if (ChatStatus != null && ChatStatus.equals("true")) {
                                    // A listener of an earlier change is taken off before the next is added.
                                    if (OnGoingChatMetaListener != null) OnGoingChatMetaRef.removeEventListener(OnGoingChatMetaListener);
                                    // MetaData is the parent of Status, so this listener also
                                    // fires when Status or LastMessage changes under it.
                                    OnGoingChatMetaRef = Database.child("RequestedChats").child(OnGoingRequestedChatId).child("MetaData");
                                    OnGoingChatMetaListener =
                                            OnGoingChatMetaRef.addValueEventListener(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                    try {
                                                        // LastMessage and Created must both exist. A missing
                                                        // one throws, and the empty catch leaves the panel
                                                        // in whatever state it had.
                                                        String LastMessage = dataSnapshot.child("LastMessage").getValue().toString();
                                                        String time = dataSnapshot.child("Created").getValue().toString();
                                                        Log.i("OGC--------->", LastMessage + " " + time);
                                                        if (LastMessage != null && time != null) {
                                                            OGCLayout.setVisibility(View.VISIBLE);
                                                            NOGCLayout.setVisibility(View.GONE);
                                                            Log.i("OGC--------->", "SetVisible");
                                                            OGC_LastMessage.setText(LastMessage);
                                                            // Created is epoch milliseconds, formatted in the
                                                            // same way as a request's TimeStamp.
                                                            long tm = Long.parseLong(time);
                                                            SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
                                                            OGC_Time.setText(df.format(new Date(tm)));
                                                            OGCLayout.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                    // The click does nothing once the static ongoing
                                                                    // chat id equals DEFAULT. Otherwise it opens the
                                                                    // chat as the waiting side with that id.
                                                                    if (!OnGoingRequestedChatId.equals(DEFAULT))
                                                                        if (NetworkStateUtility.networkState == 1) {
                                                                            Intent intent = new Intent(getActivity(), ChatRequestChat.class);
                                                                            intent.putExtra("What_You_Were_Doing", "IWasWaiting");
                                                                            intent.putExtra("CHAT_ID", OnGoingRequestedChatId);
                                                                            intent.putExtra("USER_ID", MyUserId);
                                                                            startActivity(intent);
                                                                        } else {
                                                                            Toast toast = Toast.makeText(getContext(), "No Internet Connection", Toast.LENGTH_SHORT);
                                                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                                                            toast.show();
                                                                        }
                                                                }
                                                            });
                                                        } else {
                                                            Log.i("OGC--------->", "1 Else");
                                                            OGCLayout.setVisibility(View.GONE);
                                                            NOGCLayout.setVisibility(View.VISIBLE);
                                                            ReceivedChatRequestPrefs.edit().putString(PREF_ON_GOING_CHAT_ID, DEFAULT).apply();
                                                        }
                                                    } catch (Exception e) {

                                                    }
                                                }

                                                @Override
                                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                                }
                                            });
                                } else if (ChatStatus == null) {
                                    Log.i("OGC--------->", "2 Else");
                                    OGCLayout.setVisibility(View.GONE);
                                    NOGCLayout.setVisibility(View.VISIBLE);
                                    ReceivedChatRequestPrefs.edit().putString(PREF_ON_GOING_CHAT_ID, DEFAULT).apply();
                                }
                            } catch (Exception e) {
                                // A missing Status gives getValue() null and ends here. The stored
                                // ongoing chat id is reset to DEFAULT, so the next startListening
                                // shows the empty layout without attaching anything. The static
                                // field keeps the old id until the next preference read.
                                Log.i("OGC--------->", "3 Catch");
                                OGCLayout.setVisibility(View.GONE);
                                NOGCLayout.setVisibility(View.VISIBLE);
                                ReceivedChatRequestPrefs.edit().putString(PREF_ON_GOING_CHAT_ID, DEFAULT).apply();
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
        } else {
            // No ongoing chat id, so the empty layout is shown and nothing is watched.
            OGCLayout.setVisibility(View.GONE);
            NOGCLayout.setVisibility(View.VISIBLE);
            Log.i("OGC--------->", "4 Else");
        }

        //Sent Chat Request
        if (!ChatId.equals(DefaultLastSentRequestChatId) && !PostId.equals(DefaultLastSentRequestPostId)) {
            MyLastPostId = ReceivedChatRequestPrefs.getString(PREF_POST_ID, DEFAULT);
            OnGoingRequestedChatId = ReceivedChatRequestPrefs.getString(PREF_ON_GOING_CHAT_ID, DEFAULT);
            ChatId = SentRequestPrefs.getString(PSR_CHAT_ID, DefaultLastSentRequestChatId);
            PostId = SentRequestPrefs.getString(PSR_POST_ID, DefaultLastSentRequestPostId);
            // Watches the ChatRequest node under the post the request was sent to. This is the
            // same node that Discard deletes.
            SentChatRequestRef = Database.child("Timeline").child("GlobalFeed").child(PostId).child("ChatRequest");
            Log.i("CRF", "SCR-postId:" + PostId);
            Log.i("CRF", "SCR-chatId:" + ChatId);
            SentChatRequestListener =
                    SentChatRequestRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            try {
                                // All four children are read up front. Any missing one throws and
                                // sends control to the outer catch, which goes on to watch the
                                // chat's Status instead.
                                final String SentRequestStrangerId = dataSnapshot.child("StrangerId").getValue().toString();
                                final String SentRequestStatus = dataSnapshot.child("Status").getValue().toString();
                                final String SentRequestMessage = dataSnapshot.child("Message").getValue().toString();
                                final String SentRequestTime = dataSnapshot.child("TimeStamp").getValue().toString();

                                Log.i("CRF", "SCR-strangerId:" + SentRequestStrangerId);
                                Log.i("CRF", "SCR-status:" + SentRequestStatus);
                                Log.i("CRF", "SCR-message:" + SentRequestMessage);
                                Log.i("CRF", "SCR-time:" + SentRequestTime);
                                if (SentRequestStrangerId != null && SentRequestStatus != null && SentRequestMessage != null && SentRequestTime != null) {
                                    Log.i("CRF", "SCR_All_Not_Null");
                                    // The request counts as pending only when it carries this
                                    // device's id and Status is exactly "false". A null
                                    // MyStrangerId, another device's id, or any other Status goes
                                    // to the else branch, which watches the chat's MetaData.
                                    if (SentRequestStrangerId.equals(MyStrangerId) && SentRequestStatus.equals("false")) {
                                        Log.i("CRF", "SCR_MystrangerId & status Ok");
                                        NoChatRequestSentLayout.setVisibility(View.GONE);
                                        ChatRequestSentLayout.setVisibility(View.VISIBLE);
                                        CRS_Title.setText("Message");
                                        CRS_LastMessage.setText(SentRequestMessage);
                                        long tm = 0;
                                        tm = Long.parseLong(SentRequestTime);
                                        SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
                                        CRS_Time.setText(df.format(new Date(tm)));
                                        // Discard is visible only in the pending state; the
                                        // "Continue chat" state hides it.
                                        CRS_Discard.setVisibility(View.VISIBLE);
                                        CRS_Discard.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                if (NetworkStateUtility.networkState == 1) {
                                                    try {
                                                        // Deletes the request node, then resets both sent
                                                        // ids, so the next startListening shows the empty
                                                        // sent layout without attaching anything.
                                                        Database.child("Timeline").child("GlobalFeed").child(PostId).child("ChatRequest").removeValue();
                                                        SentRequestPrefs.edit().putString(PSR_POST_ID, DefaultLastSentRequestPostId).apply();
                                                        SentRequestPrefs.edit().putString(PSR_CHAT_ID, DefaultLastSentRequestChatId).apply();
                                                        ChatRequestSentLayout.setVisibility(View.GONE);
                                                        NoChatRequestSentLayout.setVisibility(View.VISIBLE);
                                                    } catch (Exception e) {

                                                    }
                                                } else {
                                                    Toast toast = Toast.makeText(getContext(), "No Internet Connection", Toast.LENGTH_SHORT);
                                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                                    toast.show();
                                                }
                                            }
                                        });
                                        // The pending state uses cr_bg_5 and the continuing state
                                        // uses cr_bg_4, so the background tells the two apart.
                                        ChatRequestSentLayout.setBackgroundResource(R.drawable.cr_bg_5);
                                        ChatRequestSentLayout.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                final Dialog ViewMessageDialog = new Dialog(getContext());
                                                ViewMessageDialog.setContentView(R.layout.dialog_view_message);
                                                TextView MyMessage = (TextView) ViewMessageDialog.findViewById(R.id.VMD_MESSAGE);
                                                MyMessage.setText(SentRequestMessage);
                                                Button BackButton = (Button) ViewMessageDialog.findViewById(R.id.VMD_BACK_BUTTON);
                                                BackButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        ViewMessageDialog.dismiss();
                                                    }
                                                });
                                                ViewMessageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                                ViewMessageDialog.setCanceledOnTouchOutside(true);
                                                ViewMessageDialog.show();
                                                ViewMessageDialog.getWindow().setLayout((int) (getScreenWidth(getActivity()) * 1.0), (int) (getScreenHeight(getActivity()) * 1.0));
                                            }
                                        });
                                    } else {
                                        Log.i("CRF", "SCR_Else 1");
                                        // Without a networkState of 1 nothing is attached, and the
                                        // panel keeps its current layout.
                                        if (NetworkStateUtility.networkState == 1) {
                                            MyLastPostId = ReceivedChatRequestPrefs.getString(PREF_POST_ID, DEFAULT);
                                            OnGoingRequestedChatId = ReceivedChatRequestPrefs.getString(PREF_ON_GOING_CHAT_ID, DEFAULT);
                                            ChatId = SentRequestPrefs.getString(PSR_CHAT_ID, DefaultLastSentRequestChatId);
                                            PostId = SentRequestPrefs.getString(PSR_POST_ID, DefaultLastSentRequestPostId);
                                            // A listener of an earlier change is taken off before the next is added.
                                            if (SentChatRequestChatIdStatusListener != null) SentChatRequestChatIdStatusRef.removeEventListener(SentChatRequestChatIdStatusListener);
                                            // Watches RequestedChats/<sent chat
                                            // id>/MetaData/Status. Only a value of "true" attaches
                                            // the MetaData listener; any other value leaves the
                                            // panel untouched.
                                            SentChatRequestChatIdStatusRef = Database.child("RequestedChats").child(ChatId).child("MetaData").child("Status");
                                            SentChatRequestChatIdStatusListener =
                                                    SentChatRequestChatIdStatusRef.addValueEventListener(new ValueEventListener() {
                                                        @Override
                                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                            try {
                                                                Log.i("CRF", "SCR_Meta_Ref_try_1_outside");
                                                                // A missing Status throws here. The catch then
                                                                // resets both sent ids and shows the empty layout,
                                                                // so the next startListening skips this panel.
                                                                String status = dataSnapshot.getValue().toString();
                                                                if (status.equals("true")) {
                                                                    Log.i("CRF", "SCR_Meta_Status_True 1");
                                                                    // A listener of an earlier change is taken off before the next is added.
                                                                    if (SentChatRequestMetaListener != null) SentChatRequestMetaRef.removeEventListener(SentChatRequestMetaListener);
                                                                    SentChatRequestMetaRef = Database.child("RequestedChats").child(ChatId).child("MetaData");
                                                                    SentChatRequestMetaListener =
                                                                            SentChatRequestMetaRef.addValueEventListener(new ValueEventListener() {
                                                                                @Override
                                                                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                                                    try {
                                                                                        Log.i("CRF", "SCR_Meta_Ref_try_1");
                                                                                        // getValue(String.class) returns null for a missing
                                                                                        // LastMessage without failing, and the text view is
                                                                                        // then set to null. A missing or non-numeric Created
                                                                                        // throws and resets the sent ids.
                                                                                        String LastMessage = dataSnapshot.child("LastMessage").getValue(String.class);
                                                                                        String time = dataSnapshot.child("Created").getValue().toString();
                                                                                        NoChatRequestSentLayout.setVisibility(View.GONE);
                                                                                        ChatRequestSentLayout.setVisibility(View.VISIBLE);
                                                                                        CRS_Title.setText("Continue chat");
                                                                                        CRS_LastMessage.setText(LastMessage);
                                                                                        CRS_Discard.setVisibility(View.GONE);
                                                                                        long tm = 0;
                                                                                        tm = Long.parseLong(time);
                                                                                        SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
                                                                                        CRS_Time.setText(df.format(new Date(tm)));
                                                                                        ChatRequestSentLayout.setBackgroundResource(R.drawable.cr_bg_4);
                                                                                        ChatRequestSentLayout.setOnClickListener(new View.OnClickListener() {
                                                                                            @Override
                                                                                            public void onClick(View view) {
                                                                                                if (NetworkStateUtility.networkState == 1) {
                                                                                                    Intent intent = new Intent(getActivity(), ChatRequestChat.class);
                                                                                                    // This panel opens the chat with "IWasSearching",
                                                                                                    // while the received and ongoing panels pass
                                                                                                    // "IWasWaiting".
                                                                                                    intent.putExtra("What_You_Were_Doing", "IWasSearching");
                                                                                                    intent.putExtra("CHAT_ID", ChatId);
                                                                                                    intent.putExtra("USER_ID", MyUserId);
                                                                                                    startActivity(intent);
                                                                                                } else {
                                                                                                    Toast toast = Toast.makeText(getContext(), "No Internet Connection", Toast.LENGTH_SHORT);
                                                                                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                                                                                    toast.show();
                                                                                                }
                                                                                            }
                                                                                        });
                                                                                    } catch (Exception e) {
                                                                                        Log.i("CRF", "SCR_Meta_Ref_catch_1");
                                                                                        SentRequestPrefs.edit().putString(PSR_POST_ID, DefaultLastSentRequestPostId).apply();
                                                                                        SentRequestPrefs.edit().putString(PSR_CHAT_ID, DefaultLastSentRequestChatId).apply();
                                                                                        ChatRequestSentLayout.setVisibility(View.GONE);
                                                                                        NoChatRequestSentLayout.setVisibility(View.VISIBLE);
                                                                                    }
                                                                                }

                                                                                @Override
                                                                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                                                                }
                                                                            });
                                                                }
                                                            } catch (Exception e) {
                                                                Log.i("CRF", "SCR_Meta_Ref_catch_1_outside");
                                                                SentRequestPrefs.edit().putString(PSR_POST_ID, DefaultLastSentRequestPostId).apply();
                                                                SentRequestPrefs.edit().putString(PSR_CHAT_ID, DefaultLastSentRequestChatId).apply();
                                                                ChatRequestSentLayout.setVisibility(View.GONE);
                                                                NoChatRequestSentLayout.setVisibility(View.VISIBLE);
                                                            }
                                                        }

                                                        @Override
                                                        public void onCancelled(@NonNull DatabaseError databaseError) {

                                                        }
                                                    });
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Reached when the ChatRequest node lacks any of the four fields
                                // or is gone entirely, for example after it was deleted. The same
                                // Status-then-MetaData chain as in the branch above is attached,
                                // with the same resets when a field is missing.
                                if (NetworkStateUtility.networkState == 1) {
                                    MyLastPostId = ReceivedChatRequestPrefs.getString(PREF_POST_ID, DEFAULT);
                                    OnGoingRequestedChatId = ReceivedChatRequestPrefs.getString(PREF_ON_GOING_CHAT_ID, DEFAULT);
                                    ChatId = SentRequestPrefs.getString(PSR_CHAT_ID, DefaultLastSentRequestChatId);
                                    PostId = SentRequestPrefs.getString(PSR_POST_ID, DefaultLastSentRequestPostId);
                                    // A listener of an earlier change is taken off before the next is added.
                                    if (SentChatRequestChatIdStatusListener != null) SentChatRequestChatIdStatusRef.removeEventListener(SentChatRequestChatIdStatusListener);
                                    SentChatRequestChatIdStatusRef = Database.child("RequestedChats").child(ChatId).child("MetaData").child("Status");
                                    SentChatRequestChatIdStatusListener =
                                            SentChatRequestChatIdStatusRef.addValueEventListener(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                    try {
                                                        Log.i("CRF", "SCR_Meta_Ref_try_2_outside");
                                                        String status = dataSnapshot.getValue().toString();
                                                        if (status.equals("true")) {
                                                            Log.i("CRF", "SCR_Meta_Ref_try_2_outside_status_true");
                                                            // A listener of an earlier change is taken off before the next is added.
                                                            if (SentChatRequestMetaListener != null) SentChatRequestMetaRef.removeEventListener(SentChatRequestMetaListener);
                                                            // As in the branch above, the earlier MetaData
                                                            // listener is detached first, so a Status that
                                                            // toggles to "true" again does not stack a second
                                                            // listener on the node.
                                                            SentChatRequestMetaRef = Database.child("RequestedChats").child(ChatId).child("MetaData");
                                                            SentChatRequestMetaListener =
                                                                    SentChatRequestMetaRef.addValueEventListener(new ValueEventListener() {
                                                                        @Override
                                                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                                            try {
                                                                                Log.i("CRF", "SCR_Meta_Ref_try_2_inside");
                                                                                String LastMessage = dataSnapshot.child("LastMessage").getValue(String.class);
                                                                                String time = dataSnapshot.child("Created").getValue().toString();
                                                                                NoChatRequestSentLayout.setVisibility(View.GONE);
                                                                                ChatRequestSentLayout.setVisibility(View.VISIBLE);
                                                                                CRS_Title.setText("Continue chat");
                                                                                CRS_LastMessage.setText(LastMessage);
                                                                                CRS_Discard.setVisibility(View.GONE);
                                                                                long tm = 0;
                                                                                tm = Long.parseLong(time);
                                                                                SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
                                                                                CRS_Time.setText(df.format(new Date(tm)));
                                                                                ChatRequestSentLayout.setBackgroundResource(R.drawable.cr_bg_4);
                                                                                // Tapping opens the chat with the static ChatId as
                                                                                // it stands at click time, which the re-reads above
                                                                                // keep in step with preferences.
                                                                                ChatRequestSentLayout.setOnClickListener(new View.OnClickListener() {
                                                                                    @Override
                                                                                    public void onClick(View view) {
                                                                                        if (NetworkStateUtility.networkState == 1) {
                                                                                            Intent intent = new Intent(getActivity(), ChatRequestChat.class);
                                                                                            intent.putExtra("What_You_Were_Doing", "IWasSearching");
                                                                                            intent.putExtra("CHAT_ID", ChatId);
                                                                                            intent.putExtra("USER_ID", MyUserId);
                                                                                            startActivity(intent);
                                                                                        } else {
                                                                                            Toast toast = Toast.makeText(getContext(), "No Internet Connection", Toast.LENGTH_SHORT);
                                                                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                                                                            toast.show();
                                                                                        }
                                                                                    }
                                                                                });
                                                                            } catch (Exception e) {
                                                                                Log.i("CRF", "SCR_Meta_Ref_catch_2_inside");
                                                                                SentRequestPrefs.edit().putString(PSR_POST_ID, DefaultLastSentRequestPostId).apply();
                                                                                SentRequestPrefs.edit().putString(PSR_CHAT_ID, DefaultLastSentRequestChatId).apply();
                                                                                ChatRequestSentLayout.setVisibility(View.GONE);
                                                                                NoChatRequestSentLayout.setVisibility(View.VISIBLE);
                                                                            }
                                                                        }

                                                                        @Override
                                                                        public void onCancelled(@NonNull DatabaseError databaseError) {

                                                                        }
                                                                    });
                                                        }
                                                    } catch (Exception e) {
                                                        Log.i("CRF", "SCR_Meta_Ref_catch_2_outside");
                                                        SentRequestPrefs.edit().putString(PSR_POST_ID, DefaultLastSentRequestPostId).apply();
                                                        SentRequestPrefs.edit().putString(PSR_CHAT_ID, DefaultLastSentRequestChatId).apply();
                                                        ChatRequestSentLayout.setVisibility(View.GONE);
                                                        NoChatRequestSentLayout.setVisibility(View.VISIBLE);
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                                }
                                            });
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                        }
                    });
        } else {
            // Either sent id is still its default, so the empty sent layout is shown.
            ChatRequestSentLayout.setVisibility(View.GONE);
            NoChatRequestSentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each listener is removed from the reference it was added on, even when the stored ids have
     * since been reset to their defaults.
     */
    private void stopListening() {
        // Each removal has its own try, so a failure on one reference does not skip the rest. The
        // outer try covers the last removal and the preference reads, which would throw if this
        // ran before onCreateView opened the files.
        try {
            MyLastPostId = ReceivedChatRequestPrefs.getString(PREF_POST_ID, DEFAULT);
            OnGoingRequestedChatId = ReceivedChatRequestPrefs.getString(PREF_ON_GOING_CHAT_ID, DEFAULT);
            ChatId = SentRequestPrefs.getString(PSR_CHAT_ID, DefaultLastSentRequestChatId);
            PostId = SentRequestPrefs.getString(PSR_POST_ID, DefaultLastSentRequestPostId);
            try {
                if (SentChatRequestRef != null && SentChatRequestListener != null)
                    SentChatRequestRef.removeEventListener(SentChatRequestListener);
            } catch (Exception e) {

            }
            try {
                if (SentChatRequestChatIdStatusRef != null && SentChatRequestChatIdStatusListener != null)
                    SentChatRequestChatIdStatusRef.removeEventListener(SentChatRequestChatIdStatusListener);
            } catch (Exception e) {

            }
            try {
                if (SentChatRequestMetaRef != null && SentChatRequestMetaListener != null)
                    SentChatRequestMetaRef.removeEventListener(SentChatRequestMetaListener);
            } catch (Exception e) {

            }

            try {
                if (ReceivedChatRequestRef != null && ReceivedChatRequestListener != null)
                    ReceivedChatRequestRef.removeEventListener(ReceivedChatRequestListener);
            } catch (Exception e) {

            }
            try {
                if (OnGoingChatStatusRef != null && OnGoingChatStatusListener != null)
                    OnGoingChatStatusRef.removeEventListener(OnGoingChatStatusListener);
            } catch (Exception e) {

            }
            if (OnGoingChatMetaRef != null && OnGoingChatMetaListener != null)
                OnGoingChatMetaRef.removeEventListener(OnGoingChatMetaListener);
        } catch (Exception e) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View chatRequestFragmentView = inflater.inflate(R.layout.fragment_chat_requests, container, false);
        // Every field that a callback touches is bound here. startListening runs only after this
        // returns, because onStart follows onCreateView.
        NoChatRequestSentLayout = (ConstraintLayout) chatRequestFragmentView.findViewById(R.id.CR_NO_CHAT_REQUEST_SENT_LAYOUT);
        ChatRequestSentLayout = (ConstraintLayout) chatRequestFragmentView.findViewById(R.id.CR_CHAT_REQUEST_SENT_LAYOUT);
        NoChatRequestReceivedLayout = (ConstraintLayout) chatRequestFragmentView.findViewById(R.id.CR_NO_CHAT_REQUEST_RECEIVED_LAYOUT);
        NewChatRequestReceivedLayout = (ConstraintLayout) chatRequestFragmentView.findViewById(R.id.CR_NEW_CHAT_REQUEST_RECEIVED_LAYOUT);
        NOGCLayout = (ConstraintLayout) chatRequestFragmentView.findViewById(R.id.CR_NOGC_LAYOUT);
        OGCLayout = (ConstraintLayout) chatRequestFragmentView.findViewById(R.id.CR_OGC_LAYOUT);
        CRS_Title = (TextView) chatRequestFragmentView.findViewById(R.id.CRS_TITLE);
        CRS_LastMessage = (TextView) chatRequestFragmentView.findViewById(R.id.CRS_LAST_MESSAGE);
        CRS_Time = (TextView) chatRequestFragmentView.findViewById(R.id.CRS_TIME);
        NCRR_Message = (TextView) chatRequestFragmentView.findViewById(R.id.CR_NCRR_MESSAGE);
        NCRR_Time = (TextView) chatRequestFragmentView.findViewById(R.id.CR_NCRR_TIME);
        OGC_LastMessage = (TextView) chatRequestFragmentView.findViewById(R.id.CR_OGC_LAST_MESSAGE);
        OGC_Time = (TextView) chatRequestFragmentView.findViewById(R.id.CR_OGC_TIME);
        CRS_Discard = (Button) chatRequestFragmentView.findViewById(R.id.CRS_DISCARD_BUTTON);
        NCRR_StartChat = (Button) chatRequestFragmentView.findViewById(R.id.CR_NCRR_START_CHAT_BUTTON);
        NCRR_Reject = (Button) chatRequestFragmentView.findViewById(R.id.CR_NCRR_REJECT_BUTTON);
        CR_INTRODUCTION_LAYOUT = (RelativeLayout) chatRequestFragmentView.findViewById(R.id.CR_INTRODUCTION_LAYOUT);
        ImageButton CR_I_F_Button = (ImageButton) chatRequestFragmentView.findViewById(R.id.CR_I_F_BUTTON);
        // getUserId may return "Default" and fill MyUserId later from its callback.
        MyUserId = getUserId();
        MyStrangerId = getGsfAndroidId(getContext());
        // The root reference is stored in a static field, so every path built in startListening
        // and in the click handlers starts from it.
        Database = FirebaseDatabase.getInstance().getReference();
        SentRequestPrefs = getContext().getSharedPreferences(PREFS_SENT_REQUEST, Context.MODE_PRIVATE);
        ReceivedChatRequestPrefs = getContext().getSharedPreferences(PREFS_NAME_LAST_POST, Context.MODE_PRIVATE);
        CRI_Prefs = getContext().getSharedPreferences(PREFS_CRI, Context.MODE_PRIVATE);

        // The introduction shows on every creation until its button stores "Done"; any stored
        // value other than "Default" hides it.
        if (CRI_Prefs.getString(CRI_Info, CRI_Info_Default).equals(CRI_Info_Default)) {
            CR_INTRODUCTION_LAYOUT.setVisibility(View.VISIBLE);
            CR_I_F_Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CR_INTRODUCTION_LAYOUT.setVisibility(View.GONE);
                    CRI_Prefs.edit().putString(CRI_Info, "Done").apply();
                }
            });
        } else {
            CR_INTRODUCTION_LAYOUT.setVisibility(View.GONE);
        }
        return chatRequestFragmentView;
    }

    @Override
    public void onDestroyView() {
        // onPause has normally run already, so this repeats the removals on references that were
        // already detached.
        super.onDestroyView();
        stopListening();
    }

    @Override
    public void onPause() {
        // Detaches every listener while the fragment is not in the foreground, so callbacks stop
        // touching views until onResume attaches them again.
        super.onPause();
        stopListening();
    }

    @Override
    public void onResume() {
        // After a pause that did not stop the fragment, only this call reattaches the listeners.
        super.onResume();
        startListening();
    }

    @Override
    public void onStart() {
        // On first display this runs just before onResume. Both calls rebuild the panels from
        // preferences, and the second replaces the listeners of the first.
        super.onStart();
        startListening();
    }
}
