/*
 * Pairs this device's user with another user through the Firebase Realtime Database "Strangers"
 * tree, then opens ChatWithStranger with a chat id, both user ids and the role this side played.
 * onCreate sets up the banner ad, status bar, connectivity receiver, stop buttons and a 60 second
 * timeout, then starts LookForStranger, which picks the role "Wait" or "Search". A waiter writes
 * its own node under Waiting and listens until a searcher fills in FindMe and StrangerId. A
 * searcher runs a polling thread that keeps reading Waiting, picks one entry at random, and claims
 * it through fillIn if that entry is free and recent. Status, the Count launch guard, Check and
 * the shared ContinueInnerThread.Continue flag tie these threads together, and removeAllReferences
 * deletes this user's queue node on a match, on the timeout and on destroy.
 */
package com.teltano.randc;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.teltano.randc.network.CheckInternetAsyncTask;
import com.teltano.randc.network.NetworkStateReceiver;
import com.teltano.randc.network.NetworkStateUtility;
import com.teltano.randc.utilities.ContinueInnerThread;
import com.teltano.randc.utilities.RandomStringUtility;
import com.teltano.randc.utilities.StrangerFinder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

public class LookingForAStranger extends AppCompatActivity implements NetworkStateReceiver.NetworkStateReceiverListener {

    private ImageButton BackButton;
    /**
     * Count guards the chat launch: it is checked at 0 and incremented before startActivity, so a
     * second matching callback opens no second chat. AlgorithmToFollow chooses between the
     * queue-size strategy (0) and a plain random bound; PickRandomChoice is the 1-based position
     * of the waiter to try, and Counter walks the children to reach it.
     */
    private int RandomChoice, Counter, PickRandomChoice, LoopCount, Count = 0, AlgorithmToFollow;
    /**
     * Status goes from "NotAssigned" to "Wait" or "Search" and decides which queue node
     * removeAllReferences deletes. Check goes from "Continue" to "Stop" once a searcher has
     * claimed a waiter, which ends the polling loop.
     */
    private String MyUserId, PickedID, currentDateandTime, Check = "Continue", RetrievedUserId, CHAT_IDENTITY, Status;
    private Random Random, AnotherRandom, PickRandom;
    private Button StopWaiting;
    private Handler handler;
    private Thread thread;
    private DatabaseReference Database;
    private ProgressBar ProgressBar;
    /**
     * Done blocks the worker until the queue sizes are read, and Second_Latch blocks the polling
     * thread until each read of Waiting returns.
     */
    private CountDownLatch Done, Second_Latch;
    private ValueEventListener waitingValueEventListener;
    /**
     * Time holds the server timestamp of this user's Searching node and stays 0 until it is read
     * back; WaitingCount and SearchingCount are the queue sizes read once at the start.
     */
    private long SearchingCount, WaitingCount, Time = 0;
    private NetworkStateReceiver networkStateReceiver;
    private boolean TheStrangerWaitingIsAlive = false;
    private IronSourceBannerLayout banner;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_looking_for_astranger);

        // The SDK is started for banners before the banner is created and loaded below.
        IronSource.init(LookingForAStranger.this, "YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.BANNER);

        final FrameLayout adContainer = findViewById(R.id.Ad_LFAS);
        banner = IronSource.createBanner(this, ISBannerSize.BANNER);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Index 0 puts the banner first in the container, filling the width at its own height.
        adContainer.addView(banner, 0, params);

        banner.setBannerListener(new BannerListener() {
            @Override
            public void onBannerAdLoaded() {

            }

            @Override
            public void onBannerAdLoadFailed(IronSourceError ironSourceError) {
                // The failure callback may run off the main thread, so the empty container is
                // cleared on the UI thread and takes no space.
                runOnUiThread(new Runnable() {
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

        // Loads the banner for the "SearchAd" placement; the listener above only reacts to a
        // failed load.
        IronSource.loadBanner(banner, "SearchAd");

        // From API 23 the status bar uses dark icons on a light bar; on API 21 and 22 the bar is
        // coloured BubblyRed, since dark icons are not available there.
        if (Build.VERSION.SDK_INT >= 23) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.BubblyRed));
        }

        // Listens for connectivity broadcasts; onPause and onResume remove and re-add it while the
        // screen is hidden.
        networkStateReceiver = new NetworkStateReceiver(this);
        networkStateReceiver.addListener(this);
        this.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        BackButton = findViewById(R.id.LFAS_Back_Btn);
        StopWaiting = findViewById(R.id.Stop_Waiting);

        ProgressBar = findViewById(R.id.LFAS_ProgressBar);
        Database = FirebaseDatabase.getInstance().getReference();

        // A value of 0 selects the strategy that compares queue sizes; any other value is later
        // used as the exclusive bound for the random pick in the polling loop.
        AlgorithmToFollow = StrangerFinder.loopRound;

        MyUserId = getMyUserId();

        BackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The try covers the case where no search thread has been started, so the back
                // button also works while this user is waiting.
                try {
                    if (thread.isAlive()) {
                        thread.interrupt();
                    }
                } catch (Exception ignored) {

                }

                // Clearing the shared flag stops the polling loop even if the interrupt arrives
                // while it is waiting on its latch.
                ContinueInnerThread.Continue = false;
                finish();
            }
        });

        Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/SFProText-Light.ttf");
        StopWaiting.setTypeface(custom_font);

        StopWaiting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (thread.isAlive()) {
                        thread.interrupt();
                    }
                } catch (Exception ignored) {

                }

                ContinueInnerThread.Continue = false;
                finish();
            }
        });

        // After 60 seconds without a match, the search is stopped, this user's queue node is
        // deleted and the screen closes; onDestroy removes this callback so it cannot fire after
        // an earlier exit.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (thread.isAlive()) {
                        thread.interrupt();
                    }
                } catch (Exception ignored) {

                }

                ContinueInnerThread.Continue = false;
                Toast toast = Toast.makeText(LookingForAStranger.this, "Search Again", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
                toast.show();
                removeAllReferences();
                finish();
            }
        }, 60000);

        // "NotAssigned" makes removeAllReferences do nothing until a role has been chosen.
        Status = "NotAssigned";
        LookForStranger lookForStranger = new LookForStranger();
        lookForStranger.start();

    }

    private class LookForStranger extends Thread {
        @Override
        public void run() {
            WaitingCount = 0;
            SearchingCount = 0;

            LoopCount = 0;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });

            // Strategy 0 first counts the Searching and Waiting queues so that the new user joins
            // the side that has fewer members.
            if (AlgorithmToFollow == 0) {
                Done = new CountDownLatch(1);
                Database.child("Strangers").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        // Only the children "Searching" and "Waiting" are counted; a missing queue
                        // leaves its count at 0.
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            LoopCount++;
                            try {
                                String key = snapshot.getKey();
                                if (key.equals("Searching")) {
                                    SearchingCount = snapshot.getChildrenCount();
                                }
                                if (key.equals("Waiting")) {
                                    WaitingCount = snapshot.getChildrenCount();
                                }
                            } catch (Exception ignored) {

                            }
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });

                        // Releases the Done.await below so the worker can choose a role once both
                        // counts are set.
                        Done.countDown();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError firebaseError) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(LookingForAStranger.this, "Please try again later", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        });

                        // On a cancelled read both counts stay 0, so the worker still gets past
                        // its await, takes "Wait", and the completion handler later deletes the
                        // node because the screen is finishing.
                        Done.countDown();
                        finish();
                    }
                });

                try {
                    // Blocks only this worker thread; the database callbacks that count the latch
                    // down are delivered on the main thread.
                    Done.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Example: 3 searching and 1 waiting gives "Wait"; 0 and 0 gives "Wait"; 2 and 2
                // gives a coin toss; 1 searching and 4 waiting gives "Search".
                if (SearchingCount >= WaitingCount) {
                    if (SearchingCount > WaitingCount || (SearchingCount == WaitingCount && WaitingCount == 0)) {
                        Status = "Wait";
                    } else {
                        Random = new Random();
                        // nextInt(10) + 1 gives 1 to 10, and the five odd values choose "Wait", so
                        // each role has an even chance.
                        RandomChoice = Random.nextInt(10) + 1;
                        if (RandomChoice % 2 != 0) {
                            Status = "Wait";
                        } else {
                            Status = "Search";
                        }
                    }
                } else {
                    Status = "Search";
                }

            } else {
                // Any strategy other than 0 skips the queue counts and uses the same even coin
                // toss.
                Random = new Random();
                RandomChoice = Random.nextInt(10) + 1;
                if (RandomChoice % 2 != 0) {
                    Status = "Wait";
                } else {
                    Status = "Search";
                }
            }

            if (Status.equals("Wait")) {
                // The node key is this user's id; "Default" in both fields marks the waiter as
                // unclaimed, and the server timestamp lets searchers tell how long it has been
                // waiting.
                DatabaseReference db = Database.child("Strangers").child("Waiting").child(MyUserId);
                Map<String, Object> update = new HashMap<>();
                update.put("FindMe", "Default");
                update.put("StrangerId", "Default");
                update.put("Created", ServerValue.TIMESTAMP);
                // Nothing listens until the write has succeeded, so a failed write leaves this
                // user neither queued nor listening, and only the timeout or a button then closes
                // the screen.
                db.setValue(update).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // Listening starts only after the node exists, so the first event already
                        // carries the "Default" values. A screen that closed meanwhile had nothing
                        // to remove then, so the node is removed here.
                        if (task.isSuccessful() && isFinishing()) {
                            db.removeValue();
                        } else if (task.isSuccessful()) {
                            //Start Listening to Changes
                            waitingValueEventListener = Database.child("Strangers").child("Waiting").child(MyUserId).addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    try {
                                        // getValue returns null for a missing field, and the
                                        // equals calls then throw into the ignored catch, so a
                                        // node that has been deleted does not start a chat.
                                        String ChatID = dataSnapshot.child("FindMe").getValue(String.class);

                                        String StrangerId = dataSnapshot.child("StrangerId").getValue(String.class);

                                        // The waiter is matched only once a searcher has replaced
                                        // both "Default" values; the Status check keeps a stale
                                        // callback from acting after the role has changed.
                                        if (!ChatID.equals("Default") && !StrangerId.equals("Default") && Status.equals("Wait")) {
                                            ProgressBar.setVisibility(View.GONE);

                                            // The listener and the node are removed before the
                                            // chat opens, so no further change to this node
                                            // reaches this screen and no other searcher can pick
                                            // it.
                                            removeAllReferences();

                                            if (Count == 0) {

                                                Count++;

                                                Intent intent = new Intent(LookingForAStranger.this, ChatWithStranger.class);
                                                intent.putExtra("CHAT_ID", ChatID);
                                                intent.putExtra("USER_ID", MyUserId);
                                                intent.putExtra("STRANGER_ID", StrangerId);
                                                // "IWasWaiting" tells ChatWithStranger that this
                                                // side was picked by a searcher and did not create
                                                // the chat id.
                                                intent.putExtra("What_You_Were_Doing", "IWasWaiting");
                                                startActivity(intent);
                                                finish();
                                            }
                                        }
                                    } catch (Exception ignored) {

                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError firebaseError) {

                                }
                            });
                            // End Listening to Changes
                        }
                    }
                });
            } else if (Status.equals("Search")) {
                // A searcher announces itself under Searching; this node only adds to the queue
                // counts that other users read in strategy 0.
                DatabaseReference db = Database.child("Strangers").child("Searching").child(MyUserId);
                Map<String, Object> update = new HashMap<>();
                update.put("Finding", "Default");
                update.put("Created", ServerValue.TIMESTAMP);
                db.setValue(update).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // A screen that closed meanwhile neither searches nor stays in the queue.
                        if (task.isSuccessful() && isFinishing()) {
                            db.removeValue();
                        } else if (task.isSuccessful()) {
                            // Reads back the server-set Created value so the searcher's start time
                            // is on the same clock as the waiters' timestamps. Time stays 0 until
                            // this read returns, and no waiter counts as alive before that.
                            Database.child("Strangers").child("Searching").child(MyUserId).child("Created").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    try {
                                        // The server returns the timestamp only after the write,
                                        // and a value that cannot be parsed leaves Time at 0, so
                                        // no waiter can pass the freshness check.
                                        Time = Long.parseLong(dataSnapshot.getValue().toString());
                                    } catch (Exception ignored) {

                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError firebaseError) {

                                }
                            });

                            PickRandom = new Random();
                            // Set before the thread starts, so the first loop check passes; the
                            // stop buttons, the timeout and onDestroy set it to false.
                            ContinueInnerThread.Continue = true;
                            thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    do {
                                        // Example: WaitingCount 4 gives nextInt(4) + 1, a position
                                        // from 1 to 4; WaitingCount 0 would make nextInt(0) throw,
                                        // so a bound of 1 is used and position 1 is always tried.
                                        if (AlgorithmToFollow == 0) {
                                            if (WaitingCount == 0) {
                                                PickRandomChoice = PickRandom.nextInt((int) WaitingCount + 1) + 1;
                                            } else {
                                                PickRandomChoice = PickRandom.nextInt((int) WaitingCount) + 1;
                                            }
                                        } else {
                                            // The pick lies between 1 and AlgorithmToFollow, so
                                            // the pass can only match a waiter at one of those
                                            // positions.
                                            PickRandomChoice = PickRandom.nextInt(AlgorithmToFollow) + 1;
                                        }
                                        // Reset before each read so that positions are counted
                                        // from the first child of every new snapshot.
                                        Counter = 0;
                                        Second_Latch = new CountDownLatch(1);
                                        // Each pass reads the whole Waiting queue again, so
                                        // waiters that joined or left since the start are seen;
                                        // the pick bound still comes from the first count.
                                        Database.child("Strangers").child("Waiting").addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                                    try {
                                                        Counter++;
                                                        Log.i("Counter", String.valueOf(Counter));
                                                        // When the picked position is beyond the number of
                                                        // children, nothing is tried on this pass and the
                                                        // loop reads again.
                                                        if (Counter == PickRandomChoice) {
                                                            PickedID = snapshot.getKey();

                                                            boolean IsAvailable;

                                                            try {
                                                                // A waiter without a Created value throws here and
                                                                // ends up neither available nor alive, so it is
                                                                // skipped.
                                                                long StrangersWaitingTime = Long.parseLong(snapshot.child("Created").getValue().toString());

                                                                String ChatID = snapshot.child("FindMe").getValue(String.class);

                                                                // FindMe is still "Default" only while no other
                                                                // searcher has claimed this waiter.
                                                                if (ChatID != null && ChatID.equals("Default")) {
                                                                    IsAvailable = true;
                                                                } else {
                                                                    IsAvailable = false;
                                                                }

                                                                try {

                                                                    Log.i("Time", String.valueOf(Time));
                                                                    Log.i("Stranger Waiting Time", String.valueOf(StrangersWaitingTime));

                                                                    // The waiting stranger counts as alive if it started waiting less than a minute before our search began
                                                                    if (Time != 0 && StrangersWaitingTime + 60000 > Time) {
                                                                        TheStrangerWaitingIsAlive = true;
                                                                        Log.i("Case 1", "True");
                                                                    } else {
                                                                        TheStrangerWaitingIsAlive = false;
                                                                        Log.i("Case 2", "False");
                                                                    }

                                                                } catch (Exception e) {
                                                                    TheStrangerWaitingIsAlive = false;
                                                                    Log.i("Case 3", "False");
                                                                }

                                                            } catch (Exception ignored) {
                                                                IsAvailable = false;
                                                                TheStrangerWaitingIsAlive = false;
                                                                Log.i("Case 3", "False");
                                                            }

                                                            // A user can never match itself, even if the same id
                                                            // appears in the Waiting queue.
                                                            if (!PickedID.equals(MyUserId) && TheStrangerWaitingIsAlive && IsAvailable) {
                                                                Log.i("Case", "All Conditions Satisfied");
                                                                if (Status.equals("Search")) {
                                                                    ProgressBar.setVisibility(View.GONE);

                                                                    // Check and the shared flag end the loop even though
                                                                    // the interrupt status is cleared when
                                                                    // Second_Latch.await throws InterruptedException.
                                                                    thread.interrupt();
                                                                    ContinueInnerThread.Continue = false;
                                                                    Check = "Stop";
                                                                    // fillIn must run before the intent is built,
                                                                    // because it sets currentDateandTime and so makes
                                                                    // the chat id sent below equal to the FindMe value
                                                                    // the waiter receives.
                                                                    fillIn();
                                                                    // Deletes this user's Searching node; Status is
                                                                    // still "Search", so the waiter's node is left for
                                                                    // the waiter to remove.
                                                                    removeAllReferences();
                                                                    if (Count == 0) {
                                                                        Count++;
                                                                        Intent intent = new Intent(LookingForAStranger.this, ChatWithStranger.class);
                                                                        intent.putExtra("CHAT_ID", currentDateandTime + RandomStringUtility.RANDOM + MyUserId);
                                                                        intent.putExtra("USER_ID", MyUserId);
                                                                        intent.putExtra("STRANGER_ID", PickedID);
                                                                        // "IWasSearching" tells ChatWithStranger that this
                                                                        // side created the chat id and filled it into the
                                                                        // waiter's node.
                                                                        intent.putExtra("What_You_Were_Doing", "IWasSearching");
                                                                        startActivity(intent);
                                                                        finish();
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } catch (Exception ignored) {

                                                    }
                                                }
                                                // Counted down after every child has been checked,
                                                // including after a match, so the polling thread
                                                // always wakes for its loop check.
                                                Second_Latch.countDown();
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError firebaseError) {
                                                // A cancelled read also releases the latch, and the
                                                // loop simply tries again while the flags allow.
                                                Second_Latch.countDown();
                                            }
                                        });

                                        // The loop waits for the read to finish, so at most one
                                        // read of Waiting is in flight at a time; it repeats while
                                        // Check is "Continue", the thread is not interrupted and
                                        // the shared flag is true.
                                        try {
                                            Second_Latch.await();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                    } while (Check.equals("Continue") && !thread.isInterrupted() && ContinueInnerThread.Continue);
                                }
                            });
                            thread.start();
                        }
                    }
                });
            }
        }
    }

    /**
     * Claims the waiter in PickedID by writing the new chat id and this user's id into its node,
     * the two fields the waiter's listener waits for; errors are swallowed, so the searcher still
     * opens the chat.
     */
    public void fillIn() {

        try {
            // "mm_ss" gives minutes and seconds, for example 07_42, which forms the start of the
            // chat id.
            currentDateandTime = new SimpleDateFormat("mm_ss").format(new Date());

            DatabaseReference db = Database.child("Strangers").child("Waiting").child(PickedID);

            Map<String, Object> ProfileUpdates = new HashMap<>();

            // The chat id is the time stamp, then RandomStringUtility.RANDOM, then the searcher's
            // id, in the same order as the intent extra built after the claim.
            ProfileUpdates.put("FindMe", currentDateandTime + RandomStringUtility.RANDOM + MyUserId);

            ProfileUpdates.put("StrangerId", MyUserId);

            // setValue replaces the whole waiter node with these two fields, so its Created value
            // is no longer there afterwards.
            db.setValue(ProfileUpdates);

        } catch (Exception ignored) {

        }
    }

    /**
     * Closes the screen without the cleanup the buttons do; onDestroy then clears the flag and
     * this user's queue node.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onDestroy() {
        // The banner is destroyed first; the rest of the cleanup runs after super.onDestroy.
        IronSource.destroyBanner(banner);
        super.onDestroy();

        try {
            // Cancels the pending 60 second timeout so it cannot fire after the screen is gone.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception ignored) {

        }

        ContinueInnerThread.Continue = false;

        // onPause may already have unregistered the receiver, and unregistering it a second time
        // throws, which the catch absorbs.
        try {
            networkStateReceiver.removeListener(this);
            this.unregisterReceiver(networkStateReceiver);
        } catch (Exception ignored) {

        }

        // Deletes this user's queue node for any way of leaving the screen; calling it again after
        // a match only repeats a delete that has already been done.
        removeAllReferences();
        ProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onNetworkAvailable() {
        // Each time connectivity returns, CheckInternetAsyncTask is started with the application
        // context, so it does not hold on to this activity.
        new CheckInternetAsyncTask(getApplicationContext()).execute();
    }

    @Override
    public void onNetworkUnavailable() {
        // Writes 0 to the shared network state as soon as connectivity is lost, without running a
        // check.
        NetworkStateUtility.networkState = 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The ad SDK is paused along with the activity, and the connectivity receiver is removed
        // while the screen is hidden.
        IronSource.onPause(this);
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
        // Adds back the listener and receiver that onPause removed.
        networkStateReceiver.addListener(this);
        this.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Deletes only the node that matches the current role; while Status is "NotAssigned" nothing
     * has been written yet, so nothing is removed.
     */
    public void removeAllReferences() {

        if (Status.equals("Wait")) {
            try {
                // The listener is detached before the node is deleted so that the deletion does
                // not reach the waiter's onDataChange.
                Database.child("Strangers").child("Waiting").child(MyUserId).removeEventListener(waitingValueEventListener);
                Database.child("Strangers").child("Waiting").child(MyUserId).removeValue();
            } catch (Exception ignored) {

            }
        } else if (Status.equals("Search")) {
            try {
                Database.child("Strangers").child("Searching").child(MyUserId).removeValue();
            } catch (Exception ignored) {

            }
        }

    }

    // Returns the stored user id, creating it from the device id on first use
    private String getMyUserId() {
        SharedPreferences sharedPreferences = getSharedPreferences("D3rdS_User_Id", MODE_PRIVATE);
        // "Default" is the value returned when no id has been stored yet, which starts the
        // creation below.
        RetrievedUserId = sharedPreferences.getString("UserId", "Default");
        if (RetrievedUserId.equals("Default")) {
            // The new id is "RAN~" followed by the value from UserDeviceInfo.getGsfAndroidId, and
            // apply saves it for later visits.
            RetrievedUserId = "RAN~" + UserDeviceInfo.getGsfAndroidId(this);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("UserId", RetrievedUserId).apply();
        }
        return RetrievedUserId;
    }
}
