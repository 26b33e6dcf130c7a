/*
 * Keeps the in-memory feed lists in ArrayListLiveFeed in step with two static queues of post keys.
 * synchronizeChanges reads each queued changed key's node under Timeline/GlobalFeed once from
 * Firebase and rewrites that row's counts and flags. synchronizeRemoval deletes the row of each
 * queued removed key from every parallel list. Both write only while LiveFeedMadeUtility.canModify
 * is true, and call notifyDataSetChanged on the adapter after each row. A key leaves its queue
 * only once handled, so a later call retries what is left.
 */
package com.teltano.randc;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.teltano.randc.utilities.LiveFeedMadeUtility;

import java.util.ArrayList;

public class KeepLiveFeedSynchronized {

    /**
     * GSF_ID is reset on each synchronizeChanges call and read later by every callback that call
     * starts. Y is the child value that marks a like or report by this device.
     */
    private static String GSF_ID, Y = "Y";


    /**
     * Queries the gservices content provider with "android_id" as the selection argument and takes
     * column 1 of the first row. Returns null when there is no cursor, no row, fewer than two
     * columns, or a value that is not a number. The cursor is closed on each of those paths and on
     * success.
     */
    private static String getGsfAndroidId(Context context) {

        Uri URI = Uri.parse("content://com.google.android.gsf.gservices");
        String ID_KEY = "android_id";
        String params[] = {ID_KEY};
        Cursor c = context.getContentResolver().query(URI, null, null, params, null);

        if (c == null) {
            return null;
        }

        if (!c.moveToFirst() || c.getColumnCount() < 2)
        {
            if (!(c.isClosed()))
            {
                c.close();
            }
            return null;
        }
        try {

            // The value is read as a decimal long and returned in hex, so "255" gives "ff". A null
            // column also throws NumberFormatException, which the catch turns into null.
            String gsfID = Long.toHexString(Long.parseLong(c.getString(1)));
            if (!(c.isClosed()))
            {
                c.close();
            }
            return gsfID;

        } catch (NumberFormatException e)
        {
            if (!(c.isClosed()))
            {
                c.close();
            }
            return null;
        }
    }

    /**
     * Queue of post keys whose likes, reports and chat-request state must be refetched.
     */
    public static ArrayList<String> ChangedKeyList = new ArrayList<>();

    public static void synchronizeChanges (final LiveFeedAdapter mAdapter,Context context) {

        Log.i("SPECIAL","Method Synchronize Changes Called : Total items - " + ChangedKeyList.size());
        // If no ID is found, every row refreshed in this pass gets "false" for liked and reported.
        GSF_ID = getGsfAndroidId(context);

        // Iterates over a copy, since the catch removes keys from ChangedKeyList during this loop.
        for (final String Key : new ArrayList<>(ChangedKeyList)) {

            // Each queued key is fetched. It is removed from the queue in the callback after its
            // row is written, or at once if starting the fetch throws.
            // A key that is not in KeyList is skipped and stays queued.
            if (ArrayListLiveFeed.KeyList.indexOf(Key) > -1) {

                try {

                    FirebaseDatabase.getInstance().getReference()
                            .child("Timeline").child("GlobalFeed").child(Key)
                            .addListenerForSingleValueEvent(new ValueEventListener() {

                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                    // The row is looked up now, since removals may have moved it.
                                    // While canModify is false, or once the row is gone, the
                                    // result is dropped and the key stays queued.
                                    int index = ArrayListLiveFeed.KeyList.indexOf(Key);
                                    if (LiveFeedMadeUtility.canModify && index > -1) {
                                        String likes = String.valueOf
                                                (dataSnapshot.child("Likes").getChildrenCount());

                                        String reports = String.valueOf
                                                (dataSnapshot.child("Reports").getChildrenCount());

                                        // Only the number of ChatRequest children matters: 0 gives
                                        // "false", and any other count, such as 3, gives "true".
                                        long Request = dataSnapshot.child("ChatRequest").getChildrenCount();

                                        // A row counts as liked by this device only when the child
                                        // under its ID is the string "Y". Any other value, no
                                        // child, or no ID gives "false".
                                        if (GSF_ID != null && Y.equals(dataSnapshot.child("Likes").child(GSF_ID).
                                                getValue(String.class))) {

                                            ArrayListLiveFeed.LikedList.set(index,"true");

                                        }else {

                                            ArrayListLiveFeed.LikedList.set(index,"false");
                                        }

                                        if (GSF_ID != null && Y.equals(dataSnapshot.child("Reports").child(GSF_ID).
                                                getValue(String.class))) {

                                            ArrayListLiveFeed.ReportedList.set(index,"true");

                                        } else {

                                            ArrayListLiveFeed.ReportedList.set(index,"false");
                                        }

                                        if (Request == 0) {

                                            ArrayListLiveFeed.ChatRequestList.set(index,"false");
                                        }
                                        else {

                                            ArrayListLiveFeed.ChatRequestList.set(index,"true");

                                        }

                                        ArrayListLiveFeed.LikesList.set(index,likes);
                                        ArrayListLiveFeed.ReportsList.set(index,reports);
                                        mAdapter.notifyDataSetChanged();
                                        // The key is dequeued only after all five lists are
                                        // written for this row.
                                        ChangedKeyList.remove(Key);

                                        Log.i("SPECIAL", "Method Synchronize Changes Successfully Ran");
                                    }
                                    else {
                                        Log.i("SPECIAL", "Method Synchronize Changes Interrupted");
                                    }
                                }

                                // Nothing is done on a cancelled read, so its key stays queued for
                                // the next call.
                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                }
                catch (Exception IGNORED){

                    ChangedKeyList.remove(Key);
                }
            }
        }
    }


    /**
     * Queue of post keys whose rows must be deleted from the feed lists.
     */
    public static ArrayList<String> RemovedKeyList = new ArrayList<>();

    public static void synchronizeRemoval (LiveFeedAdapter mAdapter) {

        Log.i("SPECIAL","Method Synchronize Removal Called : Total items - " + RemovedKeyList.size());

        // Iterates over a copy, because handled keys are removed from RemovedKeyList inside the
        // loop.
        for (String Key : new ArrayList<>(RemovedKeyList)) {

            int index = -1;

            try {
                index = ArrayListLiveFeed.KeyList.indexOf(Key);
            }
            catch (Exception IGNORED){ }

            // A key with no row is skipped and stays queued.
            if (index > -1 ) {

                if (LiveFeedMadeUtility.canModify) {

                    // The same index is removed from all eleven lists so they stay aligned.
                    // Removing it from only some lists would shift every later row out of step
                    // with the others.
                    ArrayListLiveFeed.KeyList.remove(index);
                    ArrayListLiveFeed.StoryList.remove(index);
                    ArrayListLiveFeed.TimeStampList.remove(index);
                    ArrayListLiveFeed.PenNameList.remove(index);
                    ArrayListLiveFeed.MakerList.remove(index);
                    ArrayListLiveFeed.LikesList.remove(index);
                    ArrayListLiveFeed.ReportsList.remove(index);
                    ArrayListLiveFeed.LikedList.remove(index);
                    ArrayListLiveFeed.ReportedList.remove(index);
                    ArrayListLiveFeed.ChatRequestList.remove(index);
                    ArrayListLiveFeed.GifUrlList.remove(index);
                    mAdapter.notifyDataSetChanged();
                    RemovedKeyList.remove(Key);

                    Log.i("SPECIAL","Method Synchronize Removal Successfully Ran");
                }
                else {
                    Log.i("SPECIAL", "Method Synchronize Removal Interrupted");
                    // Stops the whole pass rather than skipping one key, so this key and all keys
                    // after it stay queued for the next call.
                    break;
                }
            }
        }
    }
}
