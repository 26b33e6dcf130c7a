/*
 * Tests stranger matching through a database queue. A waiting user keeps a node under
 * Strangers/Waiting/<id> whose FindMe and StrangerId start as "Default". A searcher claims that
 * node by writing a chat id into FindMe and its own id into StrangerId. Each test sets the user id
 * first, since every queue path is keyed by it. The checks cover three things: both sides open
 * ChatWithStranger with the same chat id and opposite roles, a stale waiter is passed over, and
 * leaving, stopping or timing out removes the user's node.
 */
package com.teltano.randc;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: meet a stranger. */
@RunWith(RobolectricTestRunner.class)
public class MeetStrangerTest extends AppTestSupport {

    @Test
    public void theWaitingSideOpensTheChatThatASearcherClaims() throws Exception {
        userId("waiter");
        Activity home = launch(Home.class, null);
        online();
        click(home, R.id.Meet_New_Stranger);
        launchNext();
        // Waits until the app has written its own unclaimed node, so the claim below lands on top
        // of that node and not before it exists.
        waitFor(() -> "Default".equals(read("Strangers/Waiting/waiter/FindMe")));

        // Plays the searcher by hand: the chat that opens must take CHAT_ID from FindMe and
        // STRANGER_ID from StrangerId.
        db("Strangers/Waiting/waiter").updateChildren(HomeTest.map("FindMe", "07_42XYZsearcher", "StrangerId", "searcher"));
        Intent chat = waitForStart(ChatWithStranger.class);
        assertEquals("07_42XYZsearcher", chat.getStringExtra("CHAT_ID"));
        assertEquals("IWasWaiting", chat.getStringExtra("What_You_Were_Doing"));
        assertEquals("searcher", chat.getStringExtra("STRANGER_ID"));
        assertNull(read("Strangers/Waiting/waiter"));
    }

    @Test
    public void theSearchingSideClaimsALiveWaiterAndBothGetTheSameChatId() throws Exception {
        userId("searcher");
        // Created is the current time, so this waiter is live; the next test backdates it by
        // 120000 ms, which is two minutes, and expects it to be skipped.
        db("Strangers/Waiting/waiter").setValue(HomeTest.map("FindMe", "Default", "StrangerId", "Default",
                "Created", System.currentTimeMillis()));
        launch(LookingForAStranger.class, null);
        Intent chat = waitForStart(ChatWithStranger.class);
        assertEquals("IWasSearching", chat.getStringExtra("What_You_Were_Doing"));
        assertEquals("waiter", chat.getStringExtra("STRANGER_ID"));
        assertEquals(chat.getStringExtra("CHAT_ID"), read("Strangers/Waiting/waiter/FindMe"));
        assertEquals("searcher", read("Strangers/Waiting/waiter/StrangerId"));
    }

    @Test
    public void aWaiterWhoStartedOverAMinuteAgoIsNotClaimed() throws Exception {
        userId("searcher");
        db("Strangers/Waiting/waiter").setValue(HomeTest.map("FindMe", "Default", "StrangerId", "Default",
                "Created", System.currentTimeMillis() - 120000));
        Activity search = launch(LookingForAStranger.class, null);
        // The Searching node shows the app has taken the searching role; the sleep and idle then
        // give it time to claim the old waiter if it were going to.
        waitFor(() -> read("Strangers/Searching/searcher") != null);
        Thread.sleep(300);
        idle();
        assertNull(nextStarted());
        assertEquals("Default", read("Strangers/Waiting/waiter/FindMe"));
        click(search, R.id.LFAS_Back_Btn);
        destroyFinished(search);
        assertNull(read("Strangers/Searching/searcher"));
    }

    /** The user goes back while the server has not answered the queue sizes yet. */
    private static void leaveAtOnce() throws Exception {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Launching, going back and destroying all happen while this thread holds the lock on the
        // FirebaseDatabase instance, so any work that needs that lock waits until the activity is
        // gone.
        synchronized (FirebaseDatabase.getInstance()) {
            Activity search = launch(LookingForAStranger.class, null);
            click(search, R.id.LFAS_Back_Btn);
            destroyFinished(search);
        }
        // Only threads started after the snapshot count, so the wait ends once the new search
        // thread has ended.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> !before.contains(thread)
                && thread.getClass().getName().endsWith("LookForStranger")));
        // A few rounds of short sleep and idle let callbacks posted to the main looper by that
        // thread run before the asserts.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            idle();
        }
    }

    @Test
    public void leavingBeforeTheRoleIsChosenLeavesNoNodeAndClaimsNoOne() throws Exception {
        userId("waiter");
        // With an empty queue the app takes the waiting role, as stopWaitingLeavesTheQueue shows,
        // so this checks that no Waiting node is left behind.
        leaveAtOnce();
        assertNull(read("Strangers/Waiting/waiter"));

        userId("searcher");
        // With a live waiter present the app would search, so this checks that it neither claims
        // that waiter nor leaves a Searching node.
        db("Strangers/Waiting/other").setValue(HomeTest.map("FindMe", "Default", "StrangerId", "Default",
                "Created", System.currentTimeMillis()));
        leaveAtOnce();
        assertNull(nextStarted());
        assertEquals("Default", read("Strangers/Waiting/other/FindMe"));
        assertNull(read("Strangers/Searching/searcher"));
    }

    @Test
    public void stopWaitingLeavesTheQueue() throws Exception {
        userId("waiter");
        Activity search = launch(LookingForAStranger.class, null);
        waitFor(() -> read("Strangers/Waiting/waiter") != null);
        click(search, R.id.Stop_Waiting);
        destroyFinished(search);
        assertNull(read("Strangers/Waiting/waiter"));
    }

    @Test
    public void afterAMinuteWithNoMatchItSaysSearchAgainAndLeavesTheQueue() throws Exception {
        userId("waiter");
        Activity search = launch(LookingForAStranger.class, null);
        waitFor(() -> read("Strangers/Waiting/waiter") != null);
        // Advances the main looper's clock by 60 seconds, so the delayed no-match task runs at
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("Search Again", toast());
        assertNull(read("Strangers/Waiting/waiter"));
        assertNotNull(search);
        destroyFinished(search);
    }
}
