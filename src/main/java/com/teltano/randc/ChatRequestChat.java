/*
 * Runs one requested chat for either side. onCreate reads CHAT_ID, USER_ID and the role from the
 * intent and binds six parallel lists to the adapter. When the author opens a chat not yet stored
 * as ongoing, one multi-path update marks both the chat and the story's request as started. Two
 * listeners then follow the chat: each new Messages child appends one entry to every list, and a
 * Status that leaves "true" after having been seen closes the screen. Send writes the message and
 * the MetaData in one update. End chat removes the chat, and the story's request too if it still
 * points here. onDestroy detaches both listeners.
 */
package com.teltano.randc;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.teltano.randc.network.NetworkStateUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The chat between a story's author (What_You_Were_Doing "IWasWaiting") and the user who sent a
 * chat request to it ("IWasSearching"). Messages live under RequestedChats/CHAT_ID/Messages, and
 * its MetaData (Status, LastMessage, Created) is what the Requests tab of both sides shows. Ending
 * the chat removes it and the request, so both panels go back to empty.
 */
public class ChatRequestChat extends AppCompatActivity {

    /**
     * Database is the root; ChatReference is RequestedChats/CHAT_ID, built once in onCreate and
     * used again to detach the listeners.
     */
    private DatabaseReference Database, ChatReference;
    /**
     * Stats is the role passed as What_You_Were_Doing; it picks the preferences read by
     * requestedPostId and is written as each sent message's Meta.
     */
    private String ChatIdentity, MyUserId, Stats;
    private EditText Message;
    private ImageButton Send;
    private Button EndChat;
    private RecyclerView RecyclerView;
    private ChatRequestChatAdapter chatRequestChatAdapter;
    private ChildEventListener childEventListener;
    private ValueEventListener statusListener;
    /**
     * Set once Status has been read as "true". Until then a missing Status closes nothing, so a
     * requester who opens the chat before the author starts it stays on the screen.
     */
    private boolean Started;
    /**
     * Parallel lists: index i of each describes the same message, in arrival order. The adapter
     * holds these same list objects, so appending and then notifying is enough to update it.
     */
    private ArrayList<String> FromList, MessageList, TimeStampList, TypeList, ExtraList, MetaList;

    /**
     * LAST POST holds the author's last post id and the ongoing chat id; SentChatRequest holds the
     * post the requester wrote to. DEFAULT and Default are the values returned while a key is
     * unset.
     */
    private final String PREFS_NAME_LAST_POST = "LAST POST", PREF_POST_ID = "POST ID", PREF_ON_GOING_CHAT_ID = "OnGoingChatId", DEFAULT = "DEFAULT";
    private final String PREFS_SENT_REQUEST = "SentChatRequest", PSR_POST_ID = "PostId", DefaultLastSentRequestPostId = "Default";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_request_chat);

        // CHAT_ID must be present, since it becomes a database path and is compared with equals
        // further on.
        ChatIdentity = getIntent().getStringExtra("CHAT_ID");
        MyUserId = getIntent().getStringExtra("USER_ID");
        Stats = getIntent().getStringExtra("What_You_Were_Doing");

        Database = FirebaseDatabase.getInstance().getReference();
        ChatReference = Database.child("RequestedChats").child(ChatIdentity);

        Message = findViewById(R.id.CRC_EDIT_TEXT);
        Send = findViewById(R.id.CRC_SEND);
        EndChat = findViewById(R.id.CRC_END_CHAT);
        RecyclerView = findViewById(R.id.CRC_RECYCLER_VIEW);

        FromList = new ArrayList<>();
        MessageList = new ArrayList<>();
        TimeStampList = new ArrayList<>();
        TypeList = new ArrayList<>();
        ExtraList = new ArrayList<>();
        MetaList = new ArrayList<>();

        RecyclerView.setLayoutManager(new LinearLayoutManager(this));
        chatRequestChatAdapter = new ChatRequestChatAdapter(this, FromList, MessageList, TimeStampList, TypeList, ExtraList, MetaList, MyUserId);
        RecyclerView.setAdapter(chatRequestChatAdapter);

        // The author taking the request starts the chat: its Status tells both Requests tabs.
        // Reopening the ongoing chat starts nothing again.
        if ("IWasWaiting".equals(Stats) && !ChatIdentity.equals(getSharedPreferences(PREFS_NAME_LAST_POST, Context.MODE_PRIVATE).getString(PREF_ON_GOING_CHAT_ID, DEFAULT))) {
            // One updateChildren call writes both paths together. The story path uses
            // requestedPostId(), so an author with no stored post id writes under the key DEFAULT.
            Map<String, Object> start = new HashMap<>();
            start.put("RequestedChats/" + ChatIdentity + "/MetaData/Status", "true");
            start.put("RequestedChats/" + ChatIdentity + "/MetaData/Created", ServerValue.TIMESTAMP);
            start.put("Timeline/GlobalFeed/" + requestedPostId() + "/ChatRequest/Status", "true");
            Database.updateChildren(start);
            // Storing the id makes the check above skip this start write when the author reopens
            // the same chat.
            getSharedPreferences(PREFS_NAME_LAST_POST, Context.MODE_PRIVATE).edit().putString(PREF_ON_GOING_CHAT_ID, ChatIdentity).apply();
        }

        childEventListener = ChatReference.child("Messages").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                // Each field is read on its own, and a missing one adds null, so all six lists
                // keep the same length.
                FromList.add(dataSnapshot.child("From").getValue(String.class));
                MessageList.add(dataSnapshot.child("Message").getValue(String.class));
                // The server timestamp comes back as a number, so it is stored as its string form;
                // a missing TimeStamp becomes "null".
                TimeStampList.add(String.valueOf(dataSnapshot.child("TimeStamp").getValue()));
                TypeList.add(dataSnapshot.child("Type").getValue(String.class));
                ExtraList.add(dataSnapshot.child("Extra").getValue(String.class));
                MetaList.add(dataSnapshot.child("Meta").getValue(String.class));
                chatRequestChatAdapter.notifyDataSetChanged();
                // size() - 1 is always a valid position here, because an entry was just added.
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

        // Once started, a Status that disappears means the other side ended the chat.
        statusListener = ChatReference.child("MetaData").child("Status").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The listener fires at once with the current value. Once the author's write
                // arrives, Started becomes true; removing the chat from either side then turns
                // Status to null and closes the screen.
                if ("true".equals(dataSnapshot.getValue(String.class))) {
                    Started = true;
                } else if (Started) {
                    Toast toast = Toast.makeText(ChatRequestChat.this, "Chat Ended", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    finish();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });

        Send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed, so a message of only spaces sends nothing.
                String text = Message.getText().toString().trim();
                if (text.isEmpty()) {
                    return;
                }
                // networkState is 1 only after CheckInternetAsyncTask has reached the internet, so
                // sending is refused until a check has answered.
                if (NetworkStateUtility.networkState != 1) {
                    Toast toast = Toast.makeText(ChatRequestChat.this, "No Internet Connection", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                Map<String, Object> M = new HashMap<>();
                M.put("From", MyUserId);
                M.put("Message", text);
                M.put("TimeStamp", ServerValue.TIMESTAMP);
                M.put("Type", "Text");
                M.put("Extra", "Default");
                M.put("Meta", Stats);
                // The field is cleared at once, but the message reaches the list only when
                // onChildAdded reports it back from the database.
                Message.setText("");

                Map<String, Object> update = new HashMap<>();
                // push().getKey() makes a new time-ordered key on the device. The message and both
                // MetaData fields are written in one update, relative to ChatReference.
                update.put("Messages/" + ChatReference.child("Messages").push().getKey(), M);
                update.put("MetaData/LastMessage", text);
                update.put("MetaData/Created", ServerValue.TIMESTAMP);
                ChatReference.updateChildren(update);
            }
        });

        EndChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkStateUtility.networkState != 1) {
                    Toast toast = Toast.makeText(ChatRequestChat.this, "No Internet Connection", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                // Only this chat's request goes: a newer story's request is another user's.
                final DatabaseReference request = Database.child("Timeline").child("GlobalFeed").child(requestedPostId()).child("ChatRequest");
                // This read answers only after this click handler has removed the chat and called
                // finish; the callback keeps its own reference, so the request can still be
                // removed then.
                request.child("ChatId").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (ChatIdentity.equals(dataSnapshot.getValue(String.class))) {
                            request.removeValue();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
                ChatReference.removeValue();
                finish();
            }
        });
    }

    /** The story the request was made to: the author's last post, or the one the requester wrote to. */
    private String requestedPostId() {
        if ("IWasWaiting".equals(Stats)) {
            return getSharedPreferences(PREFS_NAME_LAST_POST, Context.MODE_PRIVATE).getString(PREF_POST_ID, DEFAULT);
        }
        return getSharedPreferences(PREFS_SENT_REQUEST, Context.MODE_PRIVATE).getString(PSR_POST_ID, DefaultLastSentRequestPostId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removed on the same paths they were added on, so neither callback keeps updating lists
        // or calling finish for a destroyed activity.
        ChatReference.child("Messages").removeEventListener(childEventListener);
        ChatReference.child("MetaData").child("Status").removeEventListener(statusListener);
    }
}
