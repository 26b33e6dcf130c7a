/*
 * Shows a scrolling feed of stories held in a set of static parallel lists in ArrayListLiveFeed,
 * filled and kept current from the Timeline/GlobalFeed node of a Firebase Realtime Database.
 * onCreateView builds the view and calls setAdapter. The first listener appends each newer story
 * among the last ten to the end of every list. The second listener watches the whole feed and
 * updates like, report and chat-request state, or drops a story, when the database changes.
 * Scrolling to the oldest end fires onLoadMore, which adds a placeholder row at index 0, queries
 * the ten stories keyed before the oldest one shown and inserts them at the front. While a page
 * loads, LiveFeedMadeUtility.canModify is false and changed or removed keys are queued in
 * KeepLiveFeedSynchronized, which is asked to apply them when the load ends; counters and flags in
 * LiveFeedMadeUtility are static and carry over between instances.
 */
package com.teltano.randc;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.teltano.randc.Interfaces.ILoadMoreStories;
import com.teltano.randc.network.NetworkStateUtility;
import com.teltano.randc.utilities.LiveFeedMadeUtility;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 */
public class LiveFeedFragment extends Fragment {

    private FloatingActionButton FButton;
    private RecyclerView RecyclerView;
    private ProgressBar ProgressBar;
    /**
     * Adapter over the static lists; every database callback that edits those lists notifies it
     * afterwards.
     */
    private LiveFeedAdapter liveFeedAdapter;
    private DatabaseReference Database;
    /**
     * Static so a later instance of the fragment can detach the listeners an earlier instance
     * attached before it attaches its own.
     */
    private static ChildEventListener newestStoriesListener, feedChangesListener;
    /**
     * Set to reverse layout with stack from end, so index 0 sits at the bottom and the last index,
     * the newest story, at the top.
     */
    private LinearLayoutManager linearLayoutManager;
    /**
     * Hex device id from getGsfAndroidId, or null when it could not be read; a null id makes every
     * story count as neither liked nor reported by this device.
     */
    private String GSF_ID;
    /**
     * Value stored under Likes/<id> or Reports/<id> that marks a like or report by this device.
     */
    private String Y = "Y";
    /**
     * Key of the oldest real story when a page is requested; the page query ends at this key, and
     * the loop skips it because its row is already held.
     */
    private String Mark;

    public LiveFeedFragment() {
        // Required empty public constructor
    }

    /**
     * Reads the "android_id" entry from a content provider and returns it as lower-case hex, or
     * null. The cursor needs a first row and at least two columns, with column 1 holding the value
     * as a decimal long: "255" gives "ff", and "-1" gives "ffffffffffffffff". A null cursor, an
     * empty result, too few columns, or a value that is not a decimal long all yield null. A null
     * value counts here too, since Long.parseLong rejects it with NumberFormatException. Every
     * path that got a cursor closes it before returning.
     */
    private static String getGsfAndroidId(Context context) {
        String GSF_ID_URI = "content://com.google.android.gsf.gservices";
        String ID_KEY = "android_id";

        Uri URI = Uri.parse(GSF_ID_URI);
        Cursor cursor = context.getContentResolver().query(URI, null, null,
                new String[]{ID_KEY}, null);

        if (cursor == null || !cursor.moveToFirst() || cursor.getColumnCount() < 2) {
            if(cursor!=null) {
                if (!cursor.isClosed())
                    cursor.close();
            }
            return null;
        }

        String gSF_Android_id;
        if(cursor!=null) {
            try {
                gSF_Android_id = Long.toHexString(Long.parseLong(cursor.getString(1)));
                if (!cursor.isClosed())
                    cursor.close();
                return gSF_Android_id;
            }catch (NumberFormatException e){
                if (!cursor.isClosed())
                    cursor.close();
                return null;
            }
        }else{
            return null;
        }
    }

    /**
     * Attaches the two child listeners on Timeline/GlobalFeed and keeps them in the static fields
     * so they can be removed later. It needs Database, GSF_ID, liveFeedAdapter and ProgressBar set
     * first, which onCreateView does before calling it. Data arrives later on the callbacks, not
     * before this method returns.
     */
    private void setAdapter(){

        // Covers only the ten children with the greatest keys. Firebase reports each of them
        // through onChildAdded on attach, then any child that later enters that window, such as a
        // newly written story.
        newestStoriesListener = Database.child("Timeline").child("GlobalFeed").limitToLast(10).addChildEventListener(new ChildEventListener() {

            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                // A missing TimeStamp makes getValue() return null and toString() throw, so the
                // default "0" stays; a story parsed as 0 passes the check below only when
                // previous_time_stamp is negative.
                String time_string = "0";
                try{
                    time_string = dataSnapshot.child("TimeStamp").getValue().toString();
                }catch (Exception e){}
                long time_stamp = Long.parseLong(time_string);
                    // previous_time_stamp only rises in this method, so stories must arrive in
                    // increasing TimeStamp order to be taken. For example, with 1000 held, a story
                    // stamped 900 is skipped.
                    if(time_stamp > LiveFeedMadeUtility.previous_time_stamp){
                        String PenName = dataSnapshot.child("PenName").getValue(String.class);

                        // Children without PenName are skipped, and the threshold and counter
                        // below stay unchanged.
                        if(PenName!=null) {
                            // The key links this row to the second listener's lookups and to
                            // paging, which both find rows by key rather than by position.
                            String Key = dataSnapshot.getKey();
                            String Story = dataSnapshot.child("Story").getValue(String.class);
                            String Maker = dataSnapshot.child("Maker").getValue(String.class);
                            long num_chat_requests = dataSnapshot.child("ChatRequest").getChildrenCount();
                            String Likes = String.valueOf(dataSnapshot.child("Likes").getChildrenCount());
                            String Reports = String.valueOf(dataSnapshot.child("Reports").getChildrenCount());

                            // "Default" is kept when GIF-URL is absent, since getValue() is then
                            // null and toString() throws.
                            String GIF_URL = "Default";
                            try{
                                GIF_URL = dataSnapshot.child("GIF-URL").getValue().toString();
                            }catch(Exception e){

                            }

                            // A story counts as liked only when Likes holds this device's id with
                            // the value "Y". Any other value, no entry, or a device without an id
                            // counts as not liked. Reports work the same way.
                            if (GSF_ID != null && Y.equals(dataSnapshot.child("Likes").child(GSF_ID).getValue(String.class))) {
                                ArrayListLiveFeed.LikedList.add("true");
                            } else {
                                ArrayListLiveFeed.LikedList.add("false");
                            }
                            if (GSF_ID != null && Y.equals(dataSnapshot.child("Reports").child(GSF_ID).getValue(String.class))) {
                                ArrayListLiveFeed.ReportedList.add("true");
                            } else {
                                ArrayListLiveFeed.ReportedList.add("false");
                            }

                            // Only whether any chat request exists is kept, as "true" or "false",
                            // not the count itself.
                            if (num_chat_requests == 0) {
                                ArrayListLiveFeed.ChatRequestList.add("false");
                            } else {
                                ArrayListLiveFeed.ChatRequestList.add("true");
                            }


                            // The eleven lists are parallel: index i of each describes the same
                            // story, so every add, set or remove in this file touches all of them
                            // at the same index. Appending puts the newest story at the last
                            // index, which the reversed layout shows at the top.
                            ArrayListLiveFeed.KeyList.add(Key);
                            Log.i("LFF",Key);
                            Log.i("LFF",String.valueOf(ArrayListLiveFeed.KeyList.size()));
                            for(String s1 : ArrayListLiveFeed.KeyList){
                                Log.i("LFF",String.valueOf(ArrayListLiveFeed.KeyList.size()) + "  " + s1);
                            }
                            ArrayListLiveFeed.StoryList.add(Story);
                            ArrayListLiveFeed.TimeStampList.add(time_string);
                            ArrayListLiveFeed.PenNameList.add(PenName);
                            ArrayListLiveFeed.MakerList.add(Maker);
                            ArrayListLiveFeed.LikesList.add(Likes);
                            ArrayListLiveFeed.ReportsList.add(Reports);
                            ArrayListLiveFeed.GifUrlList.add(GIF_URL);

                            // The progress bar shown on the first creation is hidden once the
                            // first accepted story arrives.
                            liveFeedAdapter.notifyDataSetChanged();
                            ProgressBar.setVisibility(View.GONE);

                            // Updated only after a story is stored, so skipped children never move
                            // the threshold.
                            LiveFeedMadeUtility.previous_time_stamp = time_stamp;
                            // Counts stories appended by this listener; the second listener
                            // ignores changes and removals until this reaches ten.
                            LiveFeedMadeUtility.tep_listener_loop_count = LiveFeedMadeUtility.tep_listener_loop_count + 1;
                        }
                    }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                // Changes inside the ten-story window are only counted here; the second listener,
                // which watches the whole feed, applies them.
                LiveFeedMadeUtility.FCC = LiveFeedMadeUtility.FCC + 1;
                Log.i("LFF","FCC " +LiveFeedMadeUtility.FCC);

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                // Removals are likewise only counted here and applied by the second listener.
                LiveFeedMadeUtility.FCR = LiveFeedMadeUtility.FCR + 1;
                Log.i("LFF","FCR " +LiveFeedMadeUtility.FCR);

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // Watches every child of the feed, not just the last ten, so stories inserted by paging
        // also get updates. On attach, its onChildAdded fires for each existing child, and those
        // calls are only counted.
        feedChangesListener = Database.child("Timeline").child("GlobalFeed").addChildEventListener(new ChildEventListener() {


            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                LiveFeedMadeUtility.SecondCalled = LiveFeedMadeUtility.SecondCalled + 1;
                Log.i("LFF","Second Called " +LiveFeedMadeUtility.SecondCalled);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                // Until the first listener has appended ten stories, changes are ignored. The
                // counter is static and is not reset in this file, so after that point this check
                // always passes.
                if(LiveFeedMadeUtility.tep_listener_loop_count < 10){
                    return;
                }

                // A story without PenName was never put in the lists, so there is nothing to
                // update.
                if (dataSnapshot.child("PenName").getValue(String.class) == null) {
                    return;
                }

                String Key = dataSnapshot.getKey();



                int position = -1;
                try {
                    // -1 means the changed story is not held, for example an older story not yet
                    // paged in, and the change is dropped.
                    position = ArrayListLiveFeed.KeyList.indexOf(Key);
                }catch (Exception e){}

                if(position > -1){

                    // While a page is loading, rows are being inserted at the front and positions
                    // shift, so the change is not applied by index. Instead the key is queued once
                    // in ChangedKeyList; a key already queued is not added again.
                    if(LiveFeedMadeUtility.canModify){

                        // Only the counts and this device's flags are refreshed; Story, PenName,
                        // Maker, TimeStamp and GIF-URL keep the values read when the story was
                        // added.
                        String Likes = String.valueOf(dataSnapshot.child("Likes").getChildrenCount());
                        String Reports = String.valueOf(dataSnapshot.child("Reports").getChildrenCount());
                        long chatRequests = dataSnapshot.child("ChatRequest").getChildrenCount();

                        if (GSF_ID != null && Y.equals(dataSnapshot.child("Likes").child(GSF_ID).getValue(String.class))) {
                            ArrayListLiveFeed.LikedList.set(position,"true");
                        } else {
                            ArrayListLiveFeed.LikedList.set(position,"false");
                        }

                        if (GSF_ID != null && Y.equals(dataSnapshot.child("Reports").child(GSF_ID).getValue(String.class))) {
                            ArrayListLiveFeed.ReportedList.set(position,"true");

                        } else {
                            ArrayListLiveFeed.ReportedList.set(position,"false");
                        }

                        if (chatRequests == 0) {
                            ArrayListLiveFeed.ChatRequestList.set(position,"false");
                        } else {
                            ArrayListLiveFeed.ChatRequestList.set(position,"true");
                        }

                        ArrayListLiveFeed.LikesList.set(position,Likes);
                        ArrayListLiveFeed.ReportsList.set(position,Reports);

                        liveFeedAdapter.notifyDataSetChanged();


                    }else{

                        int Index = KeepLiveFeedSynchronized.ChangedKeyList.indexOf(Key);

                        if(Index > -1){
                            Log.i("SPECIAL","Changed : already exists");
                        }else{
                            Log.i("SPECIAL","Changed : new key added" + Key);
                            KeepLiveFeedSynchronized.ChangedKeyList.add(Key);
                        }

                    }

                }

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                // Same ten-story gate as onChildChanged: removals are ignored until ten stories
                // have been appended.
                if(LiveFeedMadeUtility.tep_listener_loop_count < 10){
                    return;
                }

                String Key = dataSnapshot.getKey();

                int Index = -1;

                try{

                    Index = ArrayListLiveFeed.KeyList.indexOf(Key);

                }catch(Exception e){}

                // -1 means the removed story is not held, and nothing is done.
                if(Index > -1){

                    if(LiveFeedMadeUtility.canModify){

                        // Removes the same index from every parallel list to keep them aligned;
                        // removing from only some would shift later rows out of step with the
                        // others.
                        ArrayListLiveFeed.KeyList.remove(Index);
                        ArrayListLiveFeed.StoryList.remove(Index);
                        ArrayListLiveFeed.TimeStampList.remove(Index);
                        ArrayListLiveFeed.PenNameList.remove(Index);
                        ArrayListLiveFeed.MakerList.remove(Index);
                        ArrayListLiveFeed.LikesList.remove(Index);
                        ArrayListLiveFeed.ReportsList.remove(Index);
                        ArrayListLiveFeed.LikedList.remove(Index);
                        ArrayListLiveFeed.ReportedList.remove(Index);
                        ArrayListLiveFeed.ChatRequestList.remove(Index);
                        ArrayListLiveFeed.GifUrlList.remove(Index);

                        liveFeedAdapter.notifyDataSetChanged();

                    }else{

                        // During a page load the key is queued once in RemovedKeyList instead, for
                        // synchronizeRemoval to handle after the load ends.
                        int returned_index = KeepLiveFeedSynchronized.RemovedKeyList.indexOf(Key);

                        if(returned_index > -1){

                            Log.i("SPECIAL","Removed : already exists" + Key);

                        }else{

                            Log.i("SPECIAL","Removed : new key added " + Key);
                            KeepLiveFeedSynchronized.RemovedKeyList.add(Key);


                        }

                    }

                }

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

         View Layout = inflater.inflate(R.layout.fragment_live_feed, container, false);

         // Root reference; setAdapter and the page query build their paths from it.
         Database = FirebaseDatabase.getInstance().getReference();
         // Read before setAdapter runs, because the listeners compare the Likes and Reports
         // entries against this id.
         GSF_ID = getGsfAndroidId(getContext());

         // made is not decremented in this file, so every creation after the first takes the else
         // branch below.
         LiveFeedMadeUtility.made = LiveFeedMadeUtility.made + 1;

         FButton = (FloatingActionButton) Layout.findViewById(R.id.FEED_FLOATING_BUTTON);
         RecyclerView = (RecyclerView) Layout.findViewById(R.id.FEED_RECYCLER_VIEW);
         ProgressBar = (ProgressBar) Layout.findViewById(R.id.FEED_PROGRESS_BAR);

         FButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 // The write screen opens only when NetworkStateUtility.networkState equals 1; any
                 // other value shows a centered toast instead.
                 if(NetworkStateUtility.networkState == 1){

                     Intent tap_new_intent = new Intent(getActivity(), WriteStory.class);

                     startActivity(tap_new_intent);



                 }else{
                     Toast message = Toast.makeText(getActivity(),"No Internet Connection",Toast.LENGTH_SHORT);
                     message.setGravity(Gravity.CENTER,0,0);
                     message.show();
                 }
             }
         });


         linearLayoutManager = new LinearLayoutManager(getActivity());

         // With reverse layout, position 0 is drawn at the bottom and the last position at the
         // top, so the newest story is on top and older pages inserted at index 0 appear below.
         linearLayoutManager.setReverseLayout(true);
         linearLayoutManager.setStackFromEnd(true);

         RecyclerView.setHasFixedSize(true);
         RecyclerView.setLayoutManager(linearLayoutManager);

         try{
             liveFeedAdapter = new LiveFeedAdapter(getContext(),getActivity(),RecyclerView);
             RecyclerView.setAdapter(liveFeedAdapter);
             // made is static and counts fragment creations. Later creations reuse the static
             // lists already filled, so they skip the progress bar, and take over the listeners:
             // those of the earlier view are removed and this view's are attached, so that they
             // tell the adapter on screen. Stories already held are not appended again, as they
             // are not newer than previous_time_stamp.
             if(LiveFeedMadeUtility.made == 1){
                 ProgressBar.setVisibility(View.VISIBLE);
                 setAdapter();
             }else{
                 ProgressBar.setVisibility(View.GONE);
                 Database.child("Timeline").child("GlobalFeed").limitToLast(10).removeEventListener(newestStoriesListener);
                 Database.child("Timeline").child("GlobalFeed").removeEventListener(feedChangesListener);
                 setAdapter();
             }
         }catch (Exception e){

         }

         // The callback handed to the adapter through setLoadMoreStories. It acts only while
         // KeyList holds at most 50 entries and the end has not been reached; with full pages of
         // ten the feed grows 10, 20, 30, 40, 50, 60 and then stops loading. Every branch that
         // starts a load ends by setting canModify back to true and passing any queued keys to
         // KeepLiveFeedSynchronized.
         liveFeedAdapter.setLoadMoreStories(new ILoadMoreStories() {
             @Override
             public void onLoadMore() {

                 if(ArrayListLiveFeed.KeyList.size() <= 50 && LiveFeedMadeUtility.flag_reached_end == false){

                     // From here until a branch below resets it, the database listeners queue
                     // changes and removals rather than applying them by position.
                     LiveFeedMadeUtility.canModify = false;

                     if(NetworkStateUtility.networkState == 1){



                         // A row of nulls at index 0, the bottom, stands for the loading row. It
                         // is added to all eleven lists so they stay aligned, and every outcome
                         // below removes it again.
                         ArrayListLiveFeed.KeyList.add(0,null);
                         ArrayListLiveFeed.StoryList.add(0,null);
                         ArrayListLiveFeed.TimeStampList.add(0,null);
                         ArrayListLiveFeed.PenNameList.add(0,null);
                         ArrayListLiveFeed.MakerList.add(0,null);
                         ArrayListLiveFeed.LikesList.add(0,null);
                         ArrayListLiveFeed.ReportsList.add(0,null);
                         ArrayListLiveFeed.LikedList.add(0,null);
                         ArrayListLiveFeed.ReportedList.add(0,null);
                         ArrayListLiveFeed.ChatRequestList.add(0,null);
                         ArrayListLiveFeed.GifUrlList.add(0,null);

                         // Only the inserted row is announced, so the adapter can show it without
                         // rebinding the other rows.
                         liveFeedAdapter.notifyItemInserted(0);

                         // The query is made 1500 ms later, and the network state is checked again
                         // at that point because it may have changed during the wait.
                         final Handler handler = new Handler();
                         handler.postDelayed(new Runnable() {
                             @Override
                             public void run() {

                                 if(NetworkStateUtility.networkState == 1){

                                     try{

                                         DatabaseReference databaseReference = Database.child("Timeline").child("GlobalFeed");

                                         // Index 0 is the placeholder, so index 1 is the oldest
                                         // real story. If KeyList holds only the placeholder,
                                         // get(1) throws and the catch below rolls back.
                                         Mark = ArrayListLiveFeed.KeyList.get(1);

                                         Log.i("NEED",Mark);

                                         // Keys up to and including Mark, limited to the last
                                         // eleven: Mark plus up to ten older stories, delivered in
                                         // ascending key order.
                                         Query query = databaseReference.orderByKey().endAt(Mark).limitToLast(11);

                                         query.addListenerForSingleValueEvent(new ValueEventListener() {
                                             @Override
                                             public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                                 // The placeholder is removed before inserting, so
                                                 // the first story goes to index 0 with no stale row
                                                 // in front of it.
                                                 ArrayListLiveFeed.KeyList.remove(0);
                                                 ArrayListLiveFeed.StoryList.remove(0);
                                                 ArrayListLiveFeed.TimeStampList.remove(0);
                                                 ArrayListLiveFeed.PenNameList.remove(0);
                                                 ArrayListLiveFeed.MakerList.remove(0);
                                                 ArrayListLiveFeed.LikesList.remove(0);
                                                 ArrayListLiveFeed.ReportsList.remove(0);
                                                 ArrayListLiveFeed.LikedList.remove(0);
                                                 ArrayListLiveFeed.ReportedList.remove(0);
                                                 ArrayListLiveFeed.ChatRequestList.remove(0);
                                                 ArrayListLiveFeed.GifUrlList.remove(0);

                                                 liveFeedAdapter.notifyItemRemoved(0);

                                                 // Q starts at 1, so the first story goes to index Q
                                                 // - 1 = 0. Q advances for each story put in, not for
                                                 // skipped children. With 11 children and Mark last,
                                                 // the ten older stories land at indices 0..9 in
                                                 // ascending key order, and Mark's existing row ends
                                                 // up at index 10.
                                                 int Q = 1;

                                                 for(DataSnapshot DS : dataSnapshot.getChildren()){

                                                     String Key = DS.getKey();

                                                     // Mark's own child is not inserted again, because
                                                     // its row is already held.
                                                     if(!Mark.equals(Key)){


                                                         String PenName = DS.child("PenName").getValue(String.class);

                                                         // Children without PenName are skipped and do not
                                                         // advance Q.
                                                         if(PenName!=null){

                                                             // Here a missing TimeStamp is stored as an empty
                                                             // string, not as "0".
                                                             String TimeStamp = "";
                                                             String Story = DS.child("Story").getValue(String.class);


                                                             try{
                                                                 TimeStamp = DS.child("TimeStamp").getValue().toString();
                                                             }catch (Exception e){}


                                                             String Maker = DS.child("Maker").getValue(String.class);

                                                             String GIF_URL = "Default";
                                                             try{
                                                                 GIF_URL = DS.child("GIF-URL").getValue().toString();
                                                             }catch(Exception e){}

                                                             long num_chat_requests = DS.child("ChatRequest").getChildrenCount();

                                                             String Likes = String.valueOf(DS.child("Likes").getChildrenCount());
                                                             String Reports = String.valueOf(DS.child("Reports").getChildrenCount());

                                                             if (GSF_ID != null && Y.equals(DS.child("Likes").child(GSF_ID).getValue(String.class))) {
                                                                 ArrayListLiveFeed.LikedList.add(Q - 1,"true");
                                                             } else {
                                                                 ArrayListLiveFeed.LikedList.add(Q - 1,"false");
                                                             }
                                                             if (GSF_ID != null && Y.equals(DS.child("Reports").child(GSF_ID).getValue(String.class))) {
                                                                 ArrayListLiveFeed.ReportedList.add(Q - 1,"true");
                                                             } else {
                                                                 ArrayListLiveFeed.ReportedList.add(Q - 1,"false");
                                                             }

                                                             if (num_chat_requests == 0) {
                                                                 ArrayListLiveFeed.ChatRequestList.add(Q - 1,"false");
                                                             } else {
                                                                 ArrayListLiveFeed.ChatRequestList.add(Q - 1,"true");
                                                             }


                                                             ArrayListLiveFeed.StoryList.add(Q-1,Story);
                                                             ArrayListLiveFeed.TimeStampList.add(Q-1,TimeStamp);
                                                             ArrayListLiveFeed.PenNameList.add(Q-1,PenName);
                                                             ArrayListLiveFeed.MakerList.add(Q-1,Maker);
                                                             ArrayListLiveFeed.LikesList.add(Q-1,Likes);
                                                             ArrayListLiveFeed.ReportsList.add(Q-1,Reports);
                                                             ArrayListLiveFeed.KeyList.add(Q-1,Key);
                                                             ArrayListLiveFeed.GifUrlList.add(Q-1,GIF_URL);

                                                             Q++;
                                                         }

                                                     }else{

                                                         // Mark is the last child, so when it is reached,
                                                         // index 0 still holds Mark only if no older story
                                                         // was inserted, and the end of the feed is taken as
                                                         // reached. For example, a query returning Mark alone
                                                         // leaves Q at 1 and sets the flag; so does one whose
                                                         // older children all lack PenName.
                                                         if(ArrayListLiveFeed.KeyList.get(0).equals(Key)){
                                                             LiveFeedMadeUtility.flag_reached_end = true;
                                                         }

                                                     }

                                                 }

                                                 liveFeedAdapter.notifyDataSetChanged();

                                                 // After a full page of ten, position 9 is the newest
                                                 // inserted story, next to Mark's row at 10, so the
                                                 // view stays near where the user was; at the end it
                                                 // moves to position 0, the oldest story.
                                                 if(LiveFeedMadeUtility.flag_reached_end == false){
                                                     linearLayoutManager.scrollToPositionWithOffset(9,0);
                                                 }else{
                                                     linearLayoutManager.scrollToPositionWithOffset(0,0);
                                                 }

                                                 // setLoaded ends the adapter's loading state.
                                                 // canModify is turned back on before the queued keys
                                                 // are passed on, so listener events after this point
                                                 // apply directly.
                                                 liveFeedAdapter.setLoaded();

                                                 LiveFeedMadeUtility.canModify = true;

                                                 // Queued work is passed on only when there is any,
                                                 // and exceptions from it are swallowed, so the load
                                                 // still counts as finished.
                                                 if(KeepLiveFeedSynchronized.ChangedKeyList.size() > 0){

                                                     try{
                                                         KeepLiveFeedSynchronized.synchronizeChanges(liveFeedAdapter,getContext());
                                                     }catch (Exception e){}

                                                 }

                                                 if(KeepLiveFeedSynchronized.RemovedKeyList.size() > 0){

                                                     try{
                                                         KeepLiveFeedSynchronized.synchronizeRemoval(liveFeedAdapter);
                                                     }catch (Exception e){}

                                                 }

                                             }

                                             @Override
                                             public void onCancelled(@NonNull DatabaseError databaseError) {

                                                 // On a cancelled query the placeholder is removed,
                                                 // nothing is inserted and the end flag is untouched,
                                                 // so a later scroll can try again.
                                                 ArrayListLiveFeed.KeyList.remove(0);
                                                 ArrayListLiveFeed.StoryList.remove(0);
                                                 ArrayListLiveFeed.TimeStampList.remove(0);
                                                 ArrayListLiveFeed.PenNameList.remove(0);
                                                 ArrayListLiveFeed.MakerList.remove(0);
                                                 ArrayListLiveFeed.LikesList.remove(0);
                                                 ArrayListLiveFeed.ReportsList.remove(0);
                                                 ArrayListLiveFeed.LikedList.remove(0);
                                                 ArrayListLiveFeed.ReportedList.remove(0);
                                                 ArrayListLiveFeed.ChatRequestList.remove(0);
                                                 ArrayListLiveFeed.GifUrlList.remove(0);

                                                 liveFeedAdapter.notifyItemRemoved(0);

                                                 liveFeedAdapter.setLoaded();

                                                 LiveFeedMadeUtility.canModify = true;

                                                 if(KeepLiveFeedSynchronized.ChangedKeyList.size() > 0){
                                                     try{
                                                         KeepLiveFeedSynchronized.synchronizeChanges(liveFeedAdapter,getContext());
                                                     }catch (Exception e){}
                                                 }

                                                 if(KeepLiveFeedSynchronized.RemovedKeyList.size() > 0){
                                                     try{
                                                         KeepLiveFeedSynchronized.synchronizeRemoval(liveFeedAdapter);
                                                     }catch (Exception e){}
                                                 }

                                             }
                                         });
                                     }
                                     catch (Exception e){
                                         // Reached when building the query throws, for example at
                                         // KeyList.get(1) when no real story is held; the rollback
                                         // matches the cancelled case.
                                         ArrayListLiveFeed.KeyList.remove(0);
                                         ArrayListLiveFeed.StoryList.remove(0);
                                         ArrayListLiveFeed.TimeStampList.remove(0);
                                         ArrayListLiveFeed.PenNameList.remove(0);
                                         ArrayListLiveFeed.MakerList.remove(0);
                                         ArrayListLiveFeed.LikesList.remove(0);
                                         ArrayListLiveFeed.ReportsList.remove(0);
                                         ArrayListLiveFeed.LikedList.remove(0);
                                         ArrayListLiveFeed.ReportedList.remove(0);
                                         ArrayListLiveFeed.ChatRequestList.remove(0);
                                         ArrayListLiveFeed.GifUrlList.remove(0);

                                         liveFeedAdapter.notifyItemRemoved(0);

                                         liveFeedAdapter.setLoaded();

                                         LiveFeedMadeUtility.canModify = true;

                                         if(KeepLiveFeedSynchronized.ChangedKeyList.size() > 0){
                                             try{
                                                 KeepLiveFeedSynchronized.synchronizeChanges(liveFeedAdapter,getContext());
                                             }catch (Exception e2){}
                                         }

                                         if(KeepLiveFeedSynchronized.RemovedKeyList.size() > 0){
                                             try{
                                                 KeepLiveFeedSynchronized.synchronizeRemoval(liveFeedAdapter);
                                             }catch (Exception e2){}
                                         }

                                     }

                                 }else{



                                     // The network was lost during the 1500 ms wait: the same
                                     // rollback runs and no query is sent.
                                     ArrayListLiveFeed.KeyList.remove(0);
                                     ArrayListLiveFeed.StoryList.remove(0);
                                     ArrayListLiveFeed.TimeStampList.remove(0);
                                     ArrayListLiveFeed.PenNameList.remove(0);
                                     ArrayListLiveFeed.MakerList.remove(0);
                                     ArrayListLiveFeed.LikesList.remove(0);
                                     ArrayListLiveFeed.ReportsList.remove(0);
                                     ArrayListLiveFeed.LikedList.remove(0);
                                     ArrayListLiveFeed.ReportedList.remove(0);
                                     ArrayListLiveFeed.ChatRequestList.remove(0);
                                     ArrayListLiveFeed.GifUrlList.remove(0);

                                     liveFeedAdapter.notifyItemRemoved(0);

                                     liveFeedAdapter.setLoaded();

                                     LiveFeedMadeUtility.canModify = true;

                                     if(KeepLiveFeedSynchronized.ChangedKeyList.size() > 0){
                                         try{
                                             KeepLiveFeedSynchronized.synchronizeChanges(liveFeedAdapter,getContext());
                                         }catch (Exception e){}
                                     }

                                     if(KeepLiveFeedSynchronized.RemovedKeyList.size() > 0){
                                         try{
                                             KeepLiveFeedSynchronized.synchronizeRemoval(liveFeedAdapter);
                                         }catch (Exception e){}
                                     }


                                 }


                             }
                         }, 1500);



                     }else{

                         // Offline at the start: no placeholder was added, so only canModify is
                         // reset and the queued keys are passed on before the toast.
                         LiveFeedMadeUtility.canModify = true;

                         if(KeepLiveFeedSynchronized.ChangedKeyList.size() > 0){

                             try{
                                 KeepLiveFeedSynchronized.synchronizeChanges(liveFeedAdapter,getContext());
                             }catch (Exception e){}

                         }

                         if(KeepLiveFeedSynchronized.RemovedKeyList.size() > 0){

                             try{
                                 KeepLiveFeedSynchronized.synchronizeRemoval(liveFeedAdapter);
                             }catch (Exception e){}

                         }

                         Toast Message = Toast.makeText(getActivity(),"No internet connection " + "unable to load more stories.", Toast.LENGTH_SHORT);
                         Message.setGravity(Gravity.CENTER,0,0);
                         Message.show();

                     }

                 }

             }
         });



         return Layout;
    }

}
