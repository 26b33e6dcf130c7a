/*
 * Lets any device running a supported app version post a stored bot message to the global timeline
 * once per configured period, coordinated through the Firebase Realtime Database. fireUpRobot
 * reads TukTuk/Robot/MetaData and compares the app version with SupportedVersion. It then writes a
 * server timestamp under Garbage/Robot for this device's GSF id and reads it back. It reads
 * LastPost and Period and, if the period has elapsed, stores the new LastPost and calls
 * createPost. It then deletes its Garbage entry. createPost reads FetchData to choose which
 * Data/Post/pN entry to copy into Timeline/GlobalFeed. Every read is a single-value event, and
 * each failure or exception is swallowed silently.
 */
package com.teltano.randc;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.teltano.randc.utilities.AppInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class TukTukRobot {


    /**
     * Overwritten from MetaData/SupportedVersion on each fireUpRobot call before it is compared.
     */
    private static int leastSupportedVersion=0 ;
    /**
     * Read once, when the class is initialised.
     */
    private static int currentVersion = AppInfo.getCurrentVersion();

    /**
     * lastPost and period hold the values from the most recent MetaData read. They are static, so
     * overlapping fireUpRobot calls share them.
     */
    private static long lastPost;
    private static int period;

    /**
     * Reads MetaData again rather than taking the values fireUpRobot already read, then chains a
     * second read of the chosen post. Only that inner read ends in a timeline write.
     */
    private static void createPost(final Context context){
        final DatabaseReference rootRef= FirebaseDatabase.getInstance().getReference();
        rootRef.child("TukTuk").child("Robot").child("MetaData").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                try {
                    // A missing FetchData makes getValue() return null. The resulting exception
                    // lands in the outer catch, so nothing is posted.
                    int maxPost=Integer.parseInt(dataSnapshot.child("FetchData").getValue().toString());
                    String choice="";
                    DatabaseReference ref;
                    ValueEventListener valueEventListener;

                    // A FetchData of zero always selects the single post p0.
                    if (maxPost==0){
                        //one post only
                        choice="p0";
                        ref=rootRef.child("TukTuk").child("Robot").child("Data").child("Post").child(choice);

                        valueEventListener=new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                try {
                                    String content=dataSnapshot.child("Content").getValue(String.class);
                                    // push().getKey() only generates a unique, time-ordered key on
                                    // the client. Nothing is written until updateChildren below.
                                    String postKey=rootRef.child("Timeline").child("GlobalFeed").push().getKey();
                                    //Timeline
                                    Map<String, Object> data2 = new HashMap<>();
                                    data2.put("Id", "TukTuk~Bot");
                                    data2.put("IpInfo","TukTuk~Bot");
                                    data2.put("HardwareSerial", "TukTuk~Bot");
                                    data2.put("Device", "TukTuk~Bot");
                                    data2.put("Story", content);
                                    // The server replaces this placeholder with its own clock time
                                    // when the entry is stored.
                                    data2.put("TimeStamp", ServerValue.TIMESTAMP);
                                    data2.put("PenName", "TukTuk");
                                    // Needs a live Context, because the string resource is
                                    // resolved when the post is built, after two asynchronous
                                    // reads.
                                    data2.put("Maker", context.getResources().getString(R.string.p2));
                                    rootRef.child("Timeline").child("GlobalFeed").child(postKey).updateChildren(data2, new DatabaseReference.CompletionListener() {
                                        @Override
                                        public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {

                                        }
                                    });

                                }catch (Exception e){

                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }


                        };
                    }else if(maxPost<=2){
                        // A FetchData of 1 or 2, or any negative value, ends here without reading
                        // or posting anything.
                        return;
                    }else{
                        //more than 2 post exist
                        int randomSelectPost=new Random().nextInt(maxPost)+1;

                        choice="p"+randomSelectPost;
                        ref=rootRef.child("TukTuk").child("Robot").child("Data").child("Post").child(choice);
                        valueEventListener=new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                try {
                                    String content=dataSnapshot.child("Content").getValue(String.class);
                                    String postKey=rootRef.child("Timeline").child("GlobalFeed").push().getKey();

                                    //Timeline
                                    Map<String, Object> data2 = new HashMap<>();
                                    data2.put("Id", "TukTuk~Bot");
                                    data2.put("IpInfo","TukTuk~Bot" );
                                    data2.put("HardwareSerial", "TukTuk~Bot");
                                    data2.put("Device", "TukTuk~Bot");
                                    data2.put("Story", content);
                                    data2.put("TimeStamp", ServerValue.TIMESTAMP);
                                    data2.put("PenName", "TukTuk");
                                    data2.put("Maker", context.getResources().getString(R.string.p2));
                                    rootRef.child("Timeline").child("GlobalFeed").child(postKey).updateChildren(data2, new DatabaseReference.CompletionListener() {
                                        @Override
                                        public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {

                                        }
                                    });

                                }catch (Exception e){

                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }


                        };

                    }
                    // Both branches that reach this line have assigned ref and valueEventListener,
                    // so one single read of the chosen post starts the write.
                    ref.addListenerForSingleValueEvent(valueEventListener);
                }catch (Exception e){

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    /**
     * Starts the asynchronous chain and returns at once. Any post happens later on Firebase
     * callback threads.
     */
    public static void fireUpRobot(final Context context){
        final DatabaseReference rootRef= FirebaseDatabase.getInstance().getReference();
        rootRef.child("TukTuk").child("Robot").child("MetaData").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                try {
                    // For example, with currentVersion 12, a SupportedVersion of 10 proceeds and
                    // 15 stops here. A missing or non-numeric value throws into the catch, and
                    // nothing happens.
                    leastSupportedVersion=Integer.parseInt(dataSnapshot.child("SupportedVersion").getValue().toString());
                    if (currentVersion>=leastSupportedVersion){
                        //proceed to upload this to a specific garbage section
                        rootRef.child("Garbage").child("Robot").child(UserDeviceInfo.getGsfAndroidId(context)).setValue(ServerValue.TIMESTAMP)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {

                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // A failed write ends the chain. The per-device Garbage entry is
                                // not read or removed in that case.
                                if (task.isSuccessful()){
                                    //value successfully uploaded
                                    //fetch it and compare vs
                                    // 1.Period 2.Last_Post
                                   rootRef.child("Garbage").child("Robot").child(UserDeviceInfo.getGsfAndroidId(context)).addListenerForSingleValueEvent(new ValueEventListener() {
                                       @Override
                                       public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                           try {
                                               // This is the resolved server time in milliseconds,
                                               // which is compared with LastPost below.
                                               final long timeStamp=Long.parseLong(dataSnapshot.getValue().toString());
                                               //check last post and period
                                               rootRef.child("TukTuk").child("Robot").child("MetaData").addListenerForSingleValueEvent(new ValueEventListener() {
                                                   @Override
                                                   public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                       try {
                                                           lastPost=Long.parseLong(dataSnapshot.child("LastPost").getValue().toString());
                                                           period=Integer.parseInt(dataSnapshot.child("Period").getValue().toString());
                                                           //check timestamp to be greater than last post time plus period post
                                                           //convert to milli sec
                                                           long periodMillis=period*60*1000;
                                                           // For example, with lastPost 1,000,000 and period
                                                           // 30, a timeStamp of 2,800,000 posts, and 2,799,999
                                                           // does not.
                                                           if (timeStamp>=(periodMillis+lastPost)){

                                                              //create a post and upload immediately and set the last post as update to time
                                                               try {
                                                                   // LastPost is set to this device's server timestamp
                                                                   // before createPost runs. The write is not awaited,
                                                                   // so createPost's own MetaData read may or may not
                                                                   // see the new value.
                                                                   rootRef.child("TukTuk").child("Robot").child("MetaData").child("LastPost").setValue(timeStamp);

                                                                   //create the post here
                                                                   //post it to timeline

                                                                  createPost(context);

                                                               }catch (Exception e){

                                                               }


                                                           }
                                                           //remove the value to deal
                                                           //with other devices

                                                           try {
                                                               // Runs whether or not a post was made. It also runs
                                                               // if the LastPost update threw, but not if parsing
                                                               // LastPost or Period failed.
                                                               rootRef.child("Garbage").child("Robot").child(UserDeviceInfo.getGsfAndroidId(context)).removeValue();
                                                           }catch (Exception e){

                                                           }

                                                       }catch (Exception e){

                                                       }
                                                   }

                                                   @Override
                                                   public void onCancelled(@NonNull DatabaseError databaseError) {

                                                   }
                                               });


                                           }catch (Exception e){

                                           }

                                       }

                                       @Override
                                       public void onCancelled(@NonNull DatabaseError databaseError) {

                                       }
                                   });
                                }
                            }
                        });

                    }

                }catch (Exception e){

                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }
}
