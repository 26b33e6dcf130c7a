/*
 * Runs the Requests tab and requested chats under Robolectric. requestSent builds the shared
 * start: a story pushed to Timeline/GlobalFeed, Home launched and online, a chat request sent from
 * that story's feed row, then the "LAST POST" preference pointed at the story, and the Requests
 * tab selected. Each test then works the panels and the chat screens launched from them. It checks
 * the database through read and readValue, and the screen through visibility and text.
 */
package com.teltano.randc;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 14 (Requests tab) and 15 (chat in a requested chat). One device plays both users: it sent
 * the request (the "sent" panel) and, once its last post is the story, is the author (the
 * "received" and "ongoing" panels).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRequestsTest extends AppTestSupport {

    /**
     * Set only by requestSent, so every test calls it before visibility or any click on home.
     */
    private Activity home;
    /**
     * Push key of the story the request is sent on; tests read and write
     * Timeline/GlobalFeed/<post> through it.
     */
    private String post;

    /**
     * Device state (GSF id, accepted terms, user id "me") is all set before Home is launched, as
     * on a device that has used the app.
     */
    private void requestSent() throws Exception {
        provideGsfId();
        acceptedTerms();
        userId("me");
        // push() makes the key on the client; the story is written before Home opens, so the feed
        // finds it on its first load.
        post = db("Timeline/GlobalFeed").push().getKey();
        db("Timeline/GlobalFeed/" + post).setValue(HomeTest.map("Story", "A story", "PenName", "Author", "Maker", "User",
                "TimeStamp", System.currentTimeMillis()));
        home = launch(Home.class, null);
        // Waits for NetworkStateUtility.networkState to become 1, which the internet check against
        // the local test server brings about.
        online();
        BottomNavigationView tabs = home.findViewById(R.id.Home_BOTTOM_NAVIGATION);
        tabs.setSelectedItemId(R.id.NAV_STORIES);
        // Waits until the key list holds exactly one non-null key, so row 0 is the story pushed
        // above.
        waitFor(() -> ArrayListLiveFeed.KeyList.size() == 1 && ArrayListLiveFeed.KeyList.get(0) != null);
        // row lays the list out first, so a view holder exists for position 0 when its chat
        // request button is clicked; the click opens the dialog that dialogView reads.
        row(home, R.id.FEED_RECYCLER_VIEW, 0).findViewById(R.id.LF_CHAT_REQUEST_BUTTON).performClick();
        ((EditText) dialogView(R.id.CRD_MESSAGE)).setText("Hi author");
        // idle lets the main-thread database callbacks of the sent request run before the
        // preference is changed.
        dialogView(R.id.CRD_SEND_REQUEST).performClick();
        idle();
        // The story is the author's last post.
        app().getSharedPreferences("LAST POST", Context.MODE_PRIVATE).edit().putString("POST ID", post).apply();
        // The preference is written before the tab is selected, so the tab shows this device both
        // as requester and as author of the story.
        tabs.setSelectedItemId(R.id.NAV_REQUESTS);
        idle();
    }

    /**
     * Reads from home, so it is valid only after requestSent.
     */
    private int visibility(int id) {
        return home.findViewById(id).getVisibility();
    }

    /**
     * Counts the messages in a chat screen's list through its adapter.
     */
    private static int messages(Activity chat) {
        return ((RecyclerView) chat.findViewById(R.id.CRC_RECYCLER_VIEW)).getAdapter().getItemCount();
    }

    /**
     * type and click both idle the main looper, so the write and the listeners it triggers have
     * run when say returns.
     */
    private static void say(Activity chat, String text) {
        type(chat, R.id.CRC_EDIT_TEXT, text);
        click(chat, R.id.CRC_SEND);
    }

    @Test
    public void theAuthorStartsTheChatBothTalkAndEndingItEmptiesBothPanels() throws Exception {
        requestSent();
        // The introduction shows first and hides once its button is clicked.
        assertEquals(View.VISIBLE, visibility(R.id.CR_INTRODUCTION_LAYOUT));
        click(home, R.id.CR_I_F_BUTTON);
        assertEquals(View.GONE, visibility(R.id.CR_INTRODUCTION_LAYOUT));

        // While the request is pending, the sent panel is titled "Message", shows the request text
        // and offers Discard.
        assertEquals(View.VISIBLE, visibility(R.id.CR_CHAT_REQUEST_SENT_LAYOUT));
        assertEquals("Message", text(home, R.id.CRS_TITLE));
        assertEquals("Hi author", text(home, R.id.CRS_LAST_MESSAGE));
        assertEquals(View.VISIBLE, visibility(R.id.CRS_DISCARD_BUTTON));
        assertEquals(View.VISIBLE, visibility(R.id.CR_NEW_CHAT_REQUEST_RECEIVED_LAYOUT));
        // Tapping the received panel opens a dialog with the request text; its back button closes
        // it.
        click(home, R.id.CR_NEW_CHAT_REQUEST_RECEIVED_LAYOUT);
        assertEquals("Hi author", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.VMD_MESSAGE));
        dialogView(R.id.VMD_BACK_BUTTON).performClick();

        // Starting the chat puts the author in the "IWasWaiting" role.
        click(home, R.id.CR_NCRR_START_CHAT_BUTTON);
        Activity author = launchNext();
        assertEquals("IWasWaiting", author.getIntent().getStringExtra("What_You_Were_Doing"));
        String chatId = author.getIntent().getStringExtra("CHAT_ID");
        say(author, "Hello, thanks for writing");
        assertEquals(1, messages(author));
        // The author sent this message, so row 0 uses the sent-message layout.
        assertEquals("Hello, thanks for writing", text(row(author, R.id.CRC_RECYCLER_VIEW, 0), R.id.TEXT_SENT_MESSAGE));

        // The requester's panel turns to the chat and reopens it.
        waitFor(() -> "Continue chat".equals(text(home, R.id.CRS_TITLE)));
        // Once the chat has begun, the sent panel shows its last message and Discard is hidden.
        assertEquals("Hello, thanks for writing", text(home, R.id.CRS_LAST_MESSAGE));
        assertEquals(View.GONE, visibility(R.id.CRS_DISCARD_BUTTON));
        // The requester reopens the same chat id as "IWasSearching" and already sees the author's
        // message.
        click(home, R.id.CR_CHAT_REQUEST_SENT_LAYOUT);
        Activity requester = launchNext();
        assertEquals("IWasSearching", requester.getIntent().getStringExtra("What_You_Were_Doing"));
        assertEquals(chatId, requester.getIntent().getStringExtra("CHAT_ID"));
        assertEquals(1, messages(requester));
        // Both screens listen to the same database in one process, so one message from either side
        // brings both counts to 2.
        say(requester, "Nice to meet you");
        assertEquals(2, messages(author));
        assertEquals(2, messages(requester));

        // The author's ongoing chat shows the last message.
        returnTo(home);
        // returnTo runs pause through resume on Home; the ongoing panel appears only after the
        // chat is read, so the test polls.
        waitFor(() -> visibility(R.id.CR_OGC_LAYOUT) == View.VISIBLE);
        assertEquals("Nice to meet you", text(home, R.id.CR_OGC_LAST_MESSAGE));

        // Ending from the author's side finishes the requester's screen and deletes
        // RequestedChats/<chatId>; all three "no chat" panels come back.
        click(author, R.id.CRC_END_CHAT);
        assertTrue(requester.isFinishing());
        assertNull(read("RequestedChats/" + chatId));
        waitFor(() -> visibility(R.id.CR_OGC_LAYOUT) == View.GONE);
        assertEquals(View.VISIBLE, visibility(R.id.CR_NOGC_LAYOUT));
        assertEquals(View.VISIBLE, visibility(R.id.CR_NO_CHAT_REQUEST_RECEIVED_LAYOUT));
        assertEquals(View.VISIBLE, visibility(R.id.CR_NO_CHAT_REQUEST_SENT_LAYOUT));
        assertEquals(View.GONE, visibility(R.id.CR_CHAT_REQUEST_SENT_LAYOUT));
    }

    @Test
    public void reopeningAndEndingTheChatLeaveTheRequestOnTheAuthorsNewerStoryAlone() throws Exception {
        requestSent();
        click(home, R.id.CR_NCRR_START_CHAT_BUTTON);
        Activity author = launchNext();
        String chatId = author.getIntent().getStringExtra("CHAT_ID");
        say(author, "Hello");
        // The author's screen is destroyed, so the later reopen launches a new one.
        author.finish();
        destroyFinished(author);

        // The author posts a newer story, as WriteStory does, and someone else asks to chat on it.
        String newer = db("Timeline/GlobalFeed").push().getKey();
        db("Timeline/GlobalFeed/" + newer).setValue(HomeTest.map("Story", "Another story", "PenName", "Author", "Maker", "User",
                "TimeStamp", System.currentTimeMillis(), "ChatRequest", HomeTest.map("Message", "Hi from Cat", "ChatId", "cat-chat",
                        "Status", "false", "StrangerId", "cat", "TimeStamp", System.currentTimeMillis())));
        // The old story goes and "LAST POST" moves to the newer one, as when the author has posted
        // again.
        db("Timeline/GlobalFeed/" + post).removeValue();
        app().getSharedPreferences("LAST POST", Context.MODE_PRIVATE).edit().putString("POST ID", newer).apply();
        returnTo(home);
        waitFor(() -> visibility(R.id.CR_OGC_LAYOUT) == View.VISIBLE);
        // Kept to show that reopening leaves the chat's Created time unchanged.
        long created = (Long) readValue("RequestedChats/" + chatId + "/MetaData/Created");

        // Reopening from the ongoing panel opens the same chat id and leaves Cat's pending request
        // on the newer story at "false".
        click(home, R.id.CR_OGC_LAYOUT);
        Activity reopened = launchNext();
        assertEquals(chatId, reopened.getIntent().getStringExtra("CHAT_ID"));
        assertEquals(created, readValue("RequestedChats/" + chatId + "/MetaData/Created"));
        assertEquals("false", read("Timeline/GlobalFeed/" + newer + "/ChatRequest/Status"));
        // Ending the chat deletes it, but Cat's request on the newer story keeps its message and
        // status.
        click(reopened, R.id.CRC_END_CHAT);
        assertNull(read("RequestedChats/" + chatId));
        assertEquals("Hi from Cat", read("Timeline/GlobalFeed/" + newer + "/ChatRequest/Message"));
        assertEquals("false", read("Timeline/GlobalFeed/" + newer + "/ChatRequest/Status"));
    }

    @Test
    public void aDiscardedRequestsStoryNoLongerTouchesTheNextRequest() throws Exception {
        requestSent();
        // Discarding drops the first request; a second story, by another writer, is then pushed.
        click(home, R.id.CRS_DISCARD_BUTTON);
        String other = db("Timeline/GlobalFeed").push().getKey();
        db("Timeline/GlobalFeed/" + other).setValue(HomeTest.map("Story", "Another story", "PenName", "Writer", "Maker", "User",
                "TimeStamp", System.currentTimeMillis()));
        BottomNavigationView tabs = home.findViewById(R.id.Home_BOTTOM_NAVIGATION);
        tabs.setSelectedItemId(R.id.NAV_STORIES);
        waitFor(() -> ArrayListLiveFeed.KeyList.contains(other));
        // The row is found by the story's index, as the feed's order is not fixed here.
        row(home, R.id.FEED_RECYCLER_VIEW, ArrayListLiveFeed.KeyList.indexOf(other)).findViewById(R.id.LF_CHAT_REQUEST_BUTTON).performClick();
        ((EditText) dialogView(R.id.CRD_MESSAGE)).setText("Hi writer");
        dialogView(R.id.CRD_SEND_REQUEST).performClick();
        idle();
        // The chat id this device keeps for the second request.
        String sent = app().getSharedPreferences("SentChatRequest", Context.MODE_PRIVATE).getString("ChatId", null);

        // Someone else asks to chat on the story whose request was discarded.
        db("Timeline/GlobalFeed/" + post + "/ChatRequest").setValue(HomeTest.map("Message", "Hi from Cat", "ChatId", "cat-chat",
                "Status", "false", "StrangerId", "cat", "TimeStamp", System.currentTimeMillis()));
        idle();
        // The stored ChatId is still the second request's, and the sent panel still shows "Hi
        // writer".
        assertEquals(sent, app().getSharedPreferences("SentChatRequest", Context.MODE_PRIVATE).getString("ChatId", null));
        tabs.setSelectedItemId(R.id.NAV_REQUESTS);
        idle();
        assertEquals("Hi writer", text(home, R.id.CRS_LAST_MESSAGE));
    }

    @Test
    public void rejectAndDiscardEachClearAPendingRequest() throws Exception {
        requestSent();
        // Rejecting removes the ChatRequest node from the story. Both "no request" panels show,
        // and the stored ChatId returns to "Default", since this device had sent that request.
        click(home, R.id.CR_NCRR_REJECT_BUTTON);
        assertNull(read("Timeline/GlobalFeed/" + post + "/ChatRequest"));
        assertEquals(View.VISIBLE, visibility(R.id.CR_NO_CHAT_REQUEST_RECEIVED_LAYOUT));
        assertEquals(View.VISIBLE, visibility(R.id.CR_NO_CHAT_REQUEST_SENT_LAYOUT));
        assertEquals("Default", app().getSharedPreferences("SentChatRequest", Context.MODE_PRIVATE).getString("ChatId", null));

        // With "LAST POST" cleared, the device is no longer the story's author, so it can request
        // again on the same story.
        app().getSharedPreferences("LAST POST", Context.MODE_PRIVATE).edit().clear().apply();
        returnTo(home);
        ((BottomNavigationView) home.findViewById(R.id.Home_BOTTOM_NAVIGATION)).setSelectedItemId(R.id.NAV_STORIES);
        waitFor(() -> ArrayListLiveFeed.KeyList.size() == 1 && ArrayListLiveFeed.KeyList.get(0) != null);
        row(home, R.id.FEED_RECYCLER_VIEW, 0).findViewById(R.id.LF_CHAT_REQUEST_BUTTON).performClick();
        ((EditText) dialogView(R.id.CRD_MESSAGE)).setText("Hi again");
        dialogView(R.id.CRD_SEND_REQUEST).performClick();
        idle();
        ((BottomNavigationView) home.findViewById(R.id.Home_BOTTOM_NAVIGATION)).setSelectedItemId(R.id.NAV_REQUESTS);
        idle();
        assertEquals("Hi again", text(home, R.id.CRS_LAST_MESSAGE));
        // Discard removes the new ChatRequest from the story as well.
        click(home, R.id.CRS_DISCARD_BUTTON);
        assertNull(read("Timeline/GlobalFeed/" + post + "/ChatRequest"));
        assertEquals(View.VISIBLE, visibility(R.id.CR_NO_CHAT_REQUEST_SENT_LAYOUT));
    }
}
