/*
 * Makes a single read of all of Chats and filters it in the callback, picking uniformly at random
 * among the matching chats and starting Intruder with CHAT_ID and MY_ID. The screen finishes once
 * the answer has been handled, whether a chat was found or not, so it only ever waits. The back
 * and stop buttons finish it sooner, and the callback then does nothing.
 */
package com.teltano.randc;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Random;

/**
 * Looks for a live stranger chat that a third person may join and opens Intruder on it. A chat is
 * live when its MetaData holds Safe "false", ThirdParticipant "Default" (a free slot) and a
 * Created within the last LIVE_FOR ms, and this user is not among its Intruders.
 */
public class LookingForRandomChat extends AppCompatActivity {

    /**
     * Ten minutes in milliseconds, 600 000.
     */
    private static final long LIVE_FOR = 10 * 60 * 1000;

    private ImageButton BackButton;
    private Button StopLooking;
    private String MyUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_looking_for_random_chat);

        // An id that was never stored reads as "Default", and the Intruders check then looks for a
        // child of that name.
        MyUserId = getSharedPreferences("D3rdS_User_Id", MODE_PRIVATE).getString("UserId", "Default");

        BackButton = findViewById(R.id.LFRC_Back_Btn);
        StopLooking = findViewById(R.id.LFRC_Stop_Looking);
        View.OnClickListener leave = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        BackButton.setOnClickListener(leave);
        StopLooking.setOnClickListener(leave);

        // Downloads every chat under Chats each time, so the cost of this read grows with the
        // number of chats.
        FirebaseDatabase.getInstance().getReference().child("Chats").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Left with back or stop before the answer came.
                if (isFinishing()) {
                    return;
                }
                ArrayList<String> liveChats = new ArrayList<>();
                long now = System.currentTimeMillis();
                for (DataSnapshot chat : dataSnapshot.getChildren()) {
                    DataSnapshot metaData = chat.child("MetaData");
                    Object created = metaData.child("Created").getValue();
                    try {
                        // Created is parsed from its string form, so a number or a numeric string
                        // both work. With now - created at 300 000 the chat qualifies; at 700 000
                        // it does not. A non-numeric Created throws, and the catch skips only that
                        // chat.
                        if ("false".equals(metaData.child("Safe").getValue(String.class))
                                && "Default".equals(metaData.child("ThirdParticipant").getValue(String.class))
                                && created != null && now - Long.parseLong(created.toString()) < LIVE_FOR
                                && chat.child("Intruders").child(MyUserId).getValue() == null) {
                            liveChats.add(chat.getKey());
                        }
                    } catch (Exception ignored) {
                    }
                }
                if (liveChats.isEmpty()) {
                    Toast toast = Toast.makeText(LookingForRandomChat.this, "No live chat found, try again later", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    Intent intent = new Intent(LookingForRandomChat.this, Intruder.class);
                    // nextInt(size) returns 0 to size - 1, and size is at least 1 in this branch.
                    intent.putExtra("CHAT_ID", liveChats.get(new Random().nextInt(liveChats.size())));
                    intent.putExtra("MY_ID", MyUserId);
                    startActivity(intent);
                }
                // Finishing after starting Intruder means Back from Intruder does not come back to
                // this waiting screen.
                finish();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A refused or failed read closes the screen without a message.
                finish();
            }
        });
    }
}
