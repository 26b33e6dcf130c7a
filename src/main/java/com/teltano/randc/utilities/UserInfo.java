package com.teltano.randc.utilities;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * The signed-in Google user: Email ('.' replaced by '@'), "default" until an account is known, and
 * Post, the type of the user's posts from the user's record Users/&lt;Email&gt;. A moderator's Post
 * equals R.string.p1.
 */
public class UserInfo {

    public static String Email = "default";
    public static String Post = "User";

    public static void getUserDetail(Context context, String email) {
        FirebaseDatabase.getInstance().getReference().child("Users").child(email)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        String post = dataSnapshot.child("Post").getValue(String.class);
                        if (post != null) {
                            Post = post;
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
    }
}
