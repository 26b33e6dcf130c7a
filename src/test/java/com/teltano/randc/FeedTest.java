/*
 * Robolectric tests of the stories tab. feed() writes twelve stories an hour apart into the
 * database, opens Home and switches to the stories tab. The tests then check the static lists in
 * ArrayListLiveFeed, the recycler view's rows and the database paths the app writes. Those lists
 * hold stories oldest first, so index n - 1 is story n, and a null key marks the row shown while
 * an older page loads. Tests that tap rows wait for that null to go, because edits made during a
 * load are held back and applied only after it.
 */
package com.teltano.randc;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;

import com.teltano.randc.utilities.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9 (live feed), 10 (like and report), 12 (moderation) and 13 (chat requests from the feed). */
@RunWith(RobolectricTestRunner.class)
public class FeedTest extends AppTestSupport {

    /**
     * Push keys of the twelve stories in creation order, so keys.get(n - 1) belongs to story n.
     */
    private final List<String> keys = new ArrayList<>();
    private Activity home;
    /**
     * Set by a test before feed() runs: the first drops story 1's pen name, the second skips
     * provideGsfId.
     */
    private boolean oldestWithoutPenName, withoutServicesId;

    /** Twelve stories, oldest first: the second newest is a moderator's, the newest the bot's with a GIF. */
    private void feed() throws Exception {
        if (!withoutServicesId) provideGsfId();
        acceptedTerms();
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 12; i++) {
            String key = db("Timeline/GlobalFeed").push().getKey();
            keys.add(key);
            String maker = i == 11 ? app().getString(R.string.p1) : i == 12 ? app().getString(R.string.p2) : "User";
            // TimeStamp puts story i at 13 - i hours back, so story 12 is one hour old, story 9
            // four hours old and story 1 twelve hours old. Only story 12 gets a GIF address; the
            // rest hold "Default".
            db("Timeline/GlobalFeed/" + key).setValue(HomeTest.map("Story", "Story " + i, "PenName", i == 1 && oldestWithoutPenName ? null : "Pen " + i,
                    "Maker", maker, "Id", "author" + i, "TimeStamp", now - (13 - i) * 3600000L,
                    "GIF-URL", i == 12 ? "http://127.0.0.1:1/dance.gif" : "Default"));
        }
        home = launch(Home.class, null);
        online();
        ((BottomNavigationView) home.findViewById(R.id.Home_BOTTOM_NAVIGATION)).setSelectedItemId(R.id.NAV_STORIES);
        idle();
    }

    /** The feed opens with the newest ten and a loading row at the oldest end, which the list
     * reaches at once, then takes in the older page. */
    private void feedLoaded() throws Exception {
        feed();
        // Twelve keys and no null mean both pages arrived and the loading row is gone.
        waitFor(() -> ArrayListLiveFeed.KeyList.size() == 12 && !ArrayListLiveFeed.KeyList.contains(null));
    }

    private RecyclerView list() {
        return home.findViewById(R.id.FEED_RECYCLER_VIEW);
    }

    private View story(int number) {
        // The row position is looked up from the story's key, because positions shift as pages
        // load and stories are removed.
        return row(home, R.id.FEED_RECYCLER_VIEW, ArrayListLiveFeed.KeyList.indexOf(keys.get(number - 1)));
    }

    @Test
    public void theNewestTenShowWithTimeAndBadgesThenOlderOnesAndChangesFromElsewhere() throws Exception {
        feed();
        List<String> shown = new ArrayList<>(ArrayListLiveFeed.KeyList);
        shown.remove(null);
        // Stories 3 to 12 are the newest ten; stories 1 and 2 still wait for the older page.
        assertEquals(keys.subList(2, 12), shown);
        waitFor(() -> ArrayListLiveFeed.KeyList.size() == 12 && !ArrayListLiveFeed.KeyList.contains(null));
        assertEquals(keys, ArrayListLiveFeed.KeyList);
        // One adapter item per key, with no extra row once loading ends.
        assertEquals(12, list().getAdapter().getItemCount());
        View newest = story(12);
        assertEquals("Story 12", text(newest, R.id.LF_STORY));
        // Story 12 was stamped one hour back, hence "an hour ago"; story 9, four hours back, shows
        // "4 hours ago" below.
        assertEquals("an hour ago", text(newest, R.id.LF_TIME));
        assertEquals(View.VISIBLE, newest.findViewById(R.id.LF_TUKTUK_BOT_BADGE).getVisibility());
        // LF_CON shows for story 12, the only story whose GIF-URL is not "Default", and stays
        // hidden for story 10.
        assertEquals(View.VISIBLE, newest.findViewById(R.id.LF_CON).getVisibility());
        assertEquals(View.VISIBLE, story(11).findViewById(R.id.LF_MODERATOR_LOGO).getVisibility());
        assertEquals(View.GONE, story(10).findViewById(R.id.LF_MODERATOR_LOGO).getVisibility());
        assertEquals(View.GONE, story(10).findViewById(R.id.LF_CON).getVisibility());
        assertEquals("4 hours ago", text(story(9), R.id.LF_TIME));
        // This user is no moderator, so the option menu is hidden; moderate() below finds it
        // visible.
        assertEquals(View.GONE, story(9).findViewById(R.id.LF_OPTION_MENU).getVisibility());

        // Scrolling to the oldest story asks for more; the feed holds no older one, so paging ends.
        scrollTo(home, R.id.FEED_RECYCLER_VIEW, 0);
        // Position 0 is the oldest story; reaching it asks for another page, and flag_reached_end
        // turns true since nothing is older than story 1.
        waitFor(() -> com.teltano.randc.utilities.LiveFeedMadeUtility.flag_reached_end && !ArrayListLiveFeed.KeyList.contains(null));
        assertEquals(keys, ArrayListLiveFeed.KeyList);

        // Edits made from elsewhere: a like and a report on story 5, and story 1 removed.
        db("Timeline/GlobalFeed/" + keys.get(4) + "/Likes/someone").setValue("Y");
        db("Timeline/GlobalFeed/" + keys.get(4) + "/Reports/someone").setValue("Y");
        db("Timeline/GlobalFeed/" + keys.get(0)).removeValue();
        idle();
        assertEquals("1", text(story(5), R.id.LF_LIKE_COUNT));
        assertEquals("1", text(story(5), R.id.LF_REPORT_COUNT));
        assertFalse(ArrayListLiveFeed.KeyList.contains(keys.get(0)));
        // Twelve stories less the removed one leave eleven items.
        assertEquals(11, list().getAdapter().getItemCount());
    }

    @Test
    public void anOlderStoryWithoutAPenNameIsLeftOutAndThePageKeepsItsOrder() throws Exception {
        oldestWithoutPenName = true;
        feed();
        // Story 1 has no pen name and is dropped, leaving eleven keys: stories 2 to 12 in order.
        waitFor(() -> ArrayListLiveFeed.KeyList.size() == 11 && !ArrayListLiveFeed.KeyList.contains(null));
        assertEquals(keys.subList(1, 12), ArrayListLiveFeed.KeyList);
        // Index 0 is the oldest story kept, so the story list stays aligned with the key list.
        assertEquals("Story 2", ArrayListLiveFeed.StoryList.get(0));
    }

    @Test
    public void aDeviceWithoutAServicesIdSeesTheFeedAndItsChanges() throws Exception {
        withoutServicesId = true;
        feedLoaded();
        db("Timeline/GlobalFeed/" + keys.get(4) + "/Likes/someone").setValue("Y");
        idle();
        assertEquals("1", text(story(5), R.id.LF_LIKE_COUNT));
        // Without a services id the like still counts, but no story is marked as liked by this
        // device.
        assertFalse(ArrayListLiveFeed.LikedList.contains("true"));
    }

    @Test
    public void theFeedOpenedAgainIsToldOfNewStories() throws Exception {
        feedLoaded();
        // recreate gives a new activity, so the stories tab has to be selected again on it.
        home = recreate(home);
        ((BottomNavigationView) home.findViewById(R.id.Home_BOTTOM_NAVIGATION)).setSelectedItemId(R.id.NAV_STORIES);
        idle();
        int[] changes = {0};
        // Counts full-change notices, to prove the reopened feed's adapter is told of the new
        // story.
        list().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        String key = db("Timeline/GlobalFeed").push().getKey();
        db("Timeline/GlobalFeed/" + key).setValue(HomeTest.map("Story", "Story 13", "PenName", "Pen 13", "Maker", "User",
                "TimeStamp", System.currentTimeMillis()));
        idle();
        assertTrue(changes[0] > 0);
        waitFor(() -> !ArrayListLiveFeed.KeyList.contains(null));
        // The new story goes to the end of the list, which is the newest end.
        assertEquals(key, ArrayListLiveFeed.KeyList.get(ArrayListLiveFeed.KeyList.size() - 1));
        assertEquals("Story 13", text(row(home, R.id.FEED_RECYCLER_VIEW, ArrayListLiveFeed.KeyList.size() - 1), R.id.LF_STORY));
    }

    @Test
    public void changesAndRemovalsMadeWhileAPageLoadsAreAllAppliedAfterIt() throws Exception {
        feed();
        // A null key here means the older page is still loading while the edits below are made.
        assertTrue(ArrayListLiveFeed.KeyList.contains(null));
        db("Timeline/GlobalFeed/" + keys.get(4) + "/Likes/someone").setValue("Y");
        db("Timeline/GlobalFeed/" + keys.get(5) + "/Likes/someone").setValue("Y");
        db("Timeline/GlobalFeed/" + keys.get(6)).removeValue();
        db("Timeline/GlobalFeed/" + keys.get(7)).removeValue();
        idle();
        // Two changes sit in ChangedKeyList during the load; the wait below needs that list
        // emptied once they are applied.
        assertEquals(2, KeepLiveFeedSynchronized.ChangedKeyList.size());
        waitFor(() -> KeepLiveFeedSynchronized.ChangedKeyList.isEmpty() && !ArrayListLiveFeed.KeyList.contains(null));
        assertEquals("1", ArrayListLiveFeed.LikesList.get(ArrayListLiveFeed.KeyList.indexOf(keys.get(4))));
        assertEquals("1", ArrayListLiveFeed.LikesList.get(ArrayListLiveFeed.KeyList.indexOf(keys.get(5))));
        assertFalse(ArrayListLiveFeed.KeyList.contains(keys.get(6)));
        assertFalse(ArrayListLiveFeed.KeyList.contains(keys.get(7)));
        // Twelve stories less the two removed leave ten.
        assertEquals(10, ArrayListLiveFeed.StoryList.size());
    }

    @Test
    public void aTapMarksALikeOrReportOfThisDeviceAndASecondTapTakesItBack() throws Exception {
        feedLoaded();
        story(12).findViewById(R.id.LF_LIKE_BUTTON).performClick();
        idle();
        // A like is stored as "Y" under the story's Likes node, keyed by this device's id GSF_HEX.
        assertEquals("Y", read("Timeline/GlobalFeed/" + keys.get(11) + "/Likes/" + GSF_HEX));
        // keys.get(11) and LikedList index 11 are both story 12, since the full list runs oldest
        // first.
        waitFor(() -> "true".equals(ArrayListLiveFeed.LikedList.get(11)));
        assertEquals("1", text(story(12), R.id.LF_LIKE_COUNT));
        story(12).findViewById(R.id.LF_LIKE_BUTTON).performClick();
        idle();
        // Taking back the only like leaves no Likes node at all.
        assertNull(read("Timeline/GlobalFeed/" + keys.get(11) + "/Likes"));
        waitFor(() -> "false".equals(ArrayListLiveFeed.LikedList.get(11)));
        assertEquals("0", text(story(12), R.id.LF_LIKE_COUNT));

        story(12).findViewById(R.id.LF_REPORT_BUTTON).performClick();
        idle();
        assertEquals("Y", read("Timeline/GlobalFeed/" + keys.get(11) + "/Reports/" + GSF_HEX));
        waitFor(() -> "true".equals(ArrayListLiveFeed.ReportedList.get(11)));
        // The button's label follows the state, reading "Reported" after a report and "Reports"
        // once it is taken back.
        assertEquals("Reported", text(story(12), R.id.LF_REPORT_BUTTON));
        story(12).findViewById(R.id.LF_REPORT_BUTTON).performClick();
        waitFor(() -> "false".equals(ArrayListLiveFeed.ReportedList.get(11)));
        assertEquals("Reports", text(story(12), R.id.LF_REPORT_BUTTON));
    }

    /**
     * Signs in as a moderator, opens the full feed and picks itemId from story 10's option menu.
     * It then checks that the story left the feed and was kept under its author in SuspendedUsers.
     */
    private void moderate(int itemId) throws Exception {
        // A moderator's Google account, whose record Home reads at start.
        com.google.firebase.auth.FirebaseAuth.getInstance().signInWithCredential(
                com.google.firebase.auth.GoogleAuthProvider.getCredential("mod@example.com", null));
        // Must be in place before feedLoaded() launches Home.
        db("Users/mod@example@com/Post").setValue(app().getString(R.string.p1));
        feedLoaded();
        View menu = story(10).findViewById(R.id.LF_OPTION_MENU);
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the chosen item, as a tap on that item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
        assertNull(read("Timeline/GlobalFeed/" + keys.get(9)));
        assertFalse(ArrayListLiveFeed.KeyList.contains(keys.get(9)));
        // keys.get(9) is story 10, whose Id is author10, so the moved story lands under that id.
        assertEquals("Story 10", read("SuspendedUsers/author10/Stories/" + keys.get(9) + "/Post"));
    }

    /** The banned author opens WriteStory. */
    private static Activity authorWrites() {
        // WriteStory reads these static fields, so they are set before it launches; author10 is
        // the author that moderate() acted on.
        UserInfo.Post = "User";
        UserInfo.Email = "author10";
        return launch(WriteStory.class, null);
    }

    @Test
    public void aModeratorBansAnAuthorWhoseWriteStoryThenShowsTheBan() throws Exception {
        moderate(R.id.FOP_BU_1_HOUR);
        assertEquals("true", read("SuspendedUsers/author10/Ban"));
        // The one-hour menu item is stored as the term "1Hour".
        assertEquals("1Hour", read("SuspendedUsers/author10/Term"));

        Activity write = authorWrites();
        // A banned author sees the ban notice in place of the writing card.
        assertEquals(View.GONE, write.findViewById(R.id.WS_Card).getVisibility());
        assertEquals(View.VISIBLE, write.findViewById(R.id.WS_BANNED_NOTIFICATION).getVisibility());
        assertTrue(text(write, R.id.WS_UNBAN_TIME).startsWith("You will be unbanned on "));
    }

    @Test
    public void aWarnedAuthorMayStillPostButIsWarned() throws Exception {
        moderate(R.id.FOP_WARN);
        assertEquals("warn", read("SuspendedUsers/author10/Ban"));
        Activity write = authorWrites();
        assertEquals(View.VISIBLE, write.findViewById(R.id.WS_Card).getVisibility());
        assertTrue(text(write, R.id.WS_BAN_INFO).startsWith("The stories you are creating seems inappropriate"));
    }

    @Test
    public void aChatRequestGoesToAnotherAuthorOnceAndNeverToOneself() throws Exception {
        feedLoaded();
        // Marks story 11 as this device's last post, so a request to it is refused as one's own.
        app().getSharedPreferences("LAST POST", Context.MODE_PRIVATE).edit().putString("POST ID", keys.get(10)).apply();
        story(11).findViewById(R.id.LF_CHAT_REQUEST_BUTTON).performClick();
        assertEquals("Are you trying to send a chat request to your own post : )", toast());

        story(9).findViewById(R.id.LF_CHAT_REQUEST_BUTTON).performClick();
        dialogView(R.id.CRD_SEND_REQUEST).performClick();
        // An empty message is refused with a toast, so the dialog is opened again below to type
        // one.
        assertEquals("Type a message", toast());
        story(9).findViewById(R.id.LF_CHAT_REQUEST_BUTTON).performClick();
        ((android.widget.EditText) dialogView(R.id.CRD_MESSAGE)).setText("Loved your story");
        dialogView(R.id.CRD_SEND_REQUEST).performClick();
        idle();
        assertEquals("Chat request sent : )", toast());
        String request = "Timeline/GlobalFeed/" + keys.get(8) + "/ChatRequest/";
        assertEquals("Loved your story", read(request + "Message"));
        assertEquals("false", read(request + "Status"));
        // The request names this device as the stranger and starts with Status "false".
        assertEquals(GSF_HEX, read(request + "StrangerId"));
        // The feed's own list marks story 9 as requested at once.
        assertEquals("true", ArrayListLiveFeed.ChatRequestList.get(ArrayListLiveFeed.KeyList.indexOf(keys.get(8))));

        story(9).findViewById(R.id.LF_CHAT_REQUEST_BUTTON).performClick();
        // A second request to the same story is refused, and so is one to another story while a
        // request is still out.
        assertEquals("A chat request is already made to the post.", toast());
        story(8).findViewById(R.id.LF_CHAT_REQUEST_BUTTON).performClick();
        assertEquals("You already have sent a chat request to someone, end the previous chat to send a new chat request.", toast());
    }
}
