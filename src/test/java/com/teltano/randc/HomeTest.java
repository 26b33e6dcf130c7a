/*
 * Robolectric tests of what Home does at start. They cover cleaning up a chat left behind, the
 * announcement, the terms dialog, the bottom tabs, the update prompt driven by the stored latest
 * version and the bot's timed post. Several tests launch Home, call online() and launch again
 * before asserting. Records are seeded with map(), built from key and value pairs.
 */
package com.teltano.randc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 2 (Home), job 16 (TukTuk bot) and job 17 (update prompt). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestSupport {

    /**
     * Stores 13 as the installed version code, which the update tests compare against, and sets
     * the user id "me", whose waiting entry the cleanup test expects removed.
     */
    private static void signedIn() {
        app().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit().putInt("version_code", 13).apply();
        userId("me");
    }

    private static Fragment shown(Activity home) {
        return ((AppCompatActivity) home).getSupportFragmentManager().findFragmentById(R.id.Home_Frame_Layout);
    }

    @Test
    public void tabsAnnouncementShareAndTheLeftoverChatIsCleanedUp() throws Exception {
        signedIn();
        acceptedTerms();
        db("Apps/RandomChat/Announcement").setValue(map("Content", "Be kind", "Display", "true", "Type", "Link", "Url", "https://news.example/"));
        // What a chat that ended with the app killed left behind.
        app().getSharedPreferences("LastChat", Context.MODE_PRIVATE).edit().putString("LastChatId", "c1").apply();
        db("Chats/c1/Messages/m1/Message").setValue("hi");
        db("Media/Chats/c1/Data/k1").setValue(".jpg");
        // The uploaded bytes land as a file under the randc.storage.dir directory, so the test can
        // check on disk that the cleanup deletes them.
        File stored = new File(System.getProperty("randc.storage.dir"), "Chats/c1/k1.jpg");
        FirebaseStorage.getInstance().getReference().child("Chats/c1/k1.jpg").putBytes(new byte[]{1, 2});
        assertTrue(stored.isFile());
        db("Strangers/Waiting/me/FindMe").setValue("Default");

        // The first start runs its check; the next start sees the internet.
        launch(Home.class, null);
        online();
        Activity home = launch(Home.class, null);

        assertNull(read("Chats/c1"));
        assertNull(read("Media/Chats/c1"));
        assertFalse(stored.exists());
        // All four leftovers are gone: the chat messages, its media list, the stored file and this
        // user's waiting entry.
        assertNull(read("Strangers/Waiting/me"));

        assertEquals(View.VISIBLE, home.findViewById(R.id.D3rdS_ANNOUNCEMENT).getVisibility());
        assertEquals("Be kind", text(home, R.id.expandable_text));
        home.findViewById(R.id.expandable_text).performClick();
        assertEquals("https://news.example/", nextStarted().getDataString());

        click(home, R.id.HOME_SHARE);
        // The share action starts a chooser, so the text is read from the intent wrapped in
        // EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.teltano.randc"));

        BottomNavigationView tabs = home.findViewById(R.id.Home_BOTTOM_NAVIGATION);
        // The stranger-chat fragment is shown before any tab is picked.
        assertTrue(shown(home) instanceof StrangerChatFragment);
        tabs.setSelectedItemId(R.id.NAV_LIVE_CHATS);
        idle();
        assertTrue(shown(home) instanceof TheThirdStrangerFragment);
        tabs.setSelectedItemId(R.id.NAV_REQUESTS);
        idle();
        assertTrue(shown(home) instanceof ChatRequestsFragment);
        tabs.setSelectedItemId(R.id.NAV_STORIES);
        idle();
        assertTrue(shown(home) instanceof LiveFeedFragment);
    }

    @Test
    public void termsAreAskedUntilAgreedAndCancelClosesHome() throws Exception {
        signedIn();
        Activity home = launch(Home.class, null);
        dialogView(R.id.DAT_CANCEL).performClick();
        // Cancel closes Home with a toast; acceptance is remembered, so the third launch shows no
        // dialog.
        assertTrue(home.isFinishing());
        assertEquals("Accept the terms to Continue", toast());

        Activity again = launch(Home.class, null);
        dialogView(R.id.DAT_ACCEPT).performClick();
        assertFalse(again.isFinishing());
        launch(Home.class, null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private void startWithLatestVersion(String latest) throws Exception {
        signedIn();
        acceptedTerms();
        db("Apps/RandomChat/MetaData").setValue(map("LatestVersion", latest, "StrangerFinder", "0"));
        launch(Home.class, null);
        online();
        while (nextStarted() != null) ;
        launch(Home.class, null);
    }

    @Test
    public void aNewerVersionOpensTheUpdatePromptWhoseButtonOpensTheStore() throws Exception {
        // 14 is above the stored 13, so the prompt opens.
        startWithLatestVersion("14");
        Activity prompt = launchNext();
        assertTrue(prompt instanceof NewUpdateAvailable);
        click(prompt, R.id.NUA_UPDATE);
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.teltano.randc", store.getDataString());
    }

    @Test
    public void theSameVersionOrAnUnreadableOneOpensNoPrompt() throws Exception {
        startWithLatestVersion("13");
        assertNull(nextStarted());
        // "13" equals the installed version and "fourteen" cannot be read as a number, so neither
        // opens the prompt.
        startWithLatestVersion("fourteen");
        assertNull(nextStarted());
    }

    @Test
    public void theBotPostsOncePerPeriod() throws Exception {
        signedIn();
        acceptedTerms();
        // LastPost 0 makes the bot's post due at once; the third launch below must not post a
        // second time, leaving one story.
        db("TukTuk/Robot/MetaData").setValue(map("SupportedVersion", "13", "Period", "60", "LastPost", "0", "FetchData", "0"));
        db("TukTuk/Robot/Data/Post/p0/Content").setValue("Hello from the bot");
        launch(Home.class, null);
        online();
        launch(Home.class, null);
        waitFor(() -> read("Timeline/GlobalFeed") != null);

        launch(Home.class, null);
        Thread.sleep(200);
        idle();
        Map<?, ?> feed = (Map<?, ?>) readValue("Timeline/GlobalFeed");
        assertEquals(1, feed.size());
        Map<?, ?> post = (Map<?, ?>) feed.values().iterator().next();
        assertEquals("Hello from the bot", post.get("Story"));
        assertEquals(app().getString(R.string.p2), post.get("Maker"));
        // Nothing is left under Garbage/Robot after the post.
        assertNull(read("Garbage/Robot"));
    }

    /**
     * Builds a map from alternating keys and values: element 0 is a key, element 1 its value, and
     * so on. A repeated key keeps its last value, and null values are kept since HashMap allows
     * them. An odd count throws ArrayIndexOutOfBoundsException on the last key, and a key that is
     * not a String throws ClassCastException.
     */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
