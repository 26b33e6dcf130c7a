/*
 * Tests WriteStory, which posts one story per user to Timeline/GlobalFeed. The tests cover the
 * sign-in gate when no e-mail is known, the checks on story and pen name, and the replacement of a
 * user's earlier post. They also cover the GIF flow through GiphyPickerActivity, which searches a
 * GiphyStandInServer on a local port named by the randc.giphy.api property.
 */
package com.teltano.randc;

import android.app.Activity;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.giphy.standin.GiphyStandInServer;
import com.teltano.randc.giphy.GiphyPickerActivity;
import com.teltano.randc.utilities.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: write a story, with a GIF from the picker. */
@RunWith(RobolectricTestRunner.class)
public class WriteStoryTest extends AppTestSupport {

    /**
     * The feed is a map keyed by post; tests that expect a single post take its first value.
     */
    private static Map<?, ?> feed() {
        return (Map<?, ?>) readValue("Timeline/GlobalFeed");
    }

    private static void write(Activity write, String story, String penName) {
        type(write, R.id.WS_STORY, story);
        type(write, R.id.WS_PEN_NAME, penName);
        click(write, R.id.WS_POST);
    }

    @Test
    public void onACorruptedDeviceTheUserSignsInFirstThenPostsAndANewStoryReplacesTheLast() throws Exception {
        Activity write = launch(WriteStory.class, null);
        online();
        // With no e-mail known, the sign-in layout shows and the post form stays hidden until
        // sign-in returns.
        assertEquals(View.VISIBLE, write.findViewById(R.id.WS_SIGN_IN_TO_CONTINUE_LAYOUT).getVisibility());
        assertEquals(View.GONE, write.findViewById(R.id.WS_CREATE_POST_LAYOUT).getVisibility());
        click(write, R.id.WS_SIGN_IN_WITH_GOOGLE);
        Activity signIn = launchNext();
        LinearLayout form = (LinearLayout) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("ann@example.com");
        form.getChildAt(1).performClick();
        returnResult(write, signIn);
        assertEquals(View.VISIBLE, write.findViewById(R.id.WS_CREATE_POST_LAYOUT).getVisibility());
        // The stored e-mail has its dot turned into '@', and the same form is saved as the post's
        // Id.
        assertEquals("ann@example@com", UserInfo.Email);

        // The checks run in order: an empty story gives "write a story", and then a pen name of
        // only a space counts as missing.
        write(write, "", "Ann");
        assertEquals("write a story", toast());
        write(write, "My first story", " ");
        assertEquals("Enter pen name", toast());
        write(write, "My first story", "Ann");
        assertEquals("Story Posted", toast());
        assertTrue(write.isFinishing());
        Map<?, ?> first = (Map<?, ?>) feed().values().iterator().next();
        assertEquals("My first story", first.get("Story"));
        assertEquals("ann@example@com", first.get("Id"));
        assertEquals("User", first.get("Maker"));

        write(launch(WriteStory.class, null), "My second story", "Ann");
        // There is still one post after the second story, so the user's earlier post was replaced,
        // not added to.
        assertEquals(1, feed().size());
        assertEquals("My second story", ((Map<?, ?>) feed().values().iterator().next()).get("Story"));
    }

    @Test
    public void aPickedGifIsPreviewedPostedAndShownInTheFeed() throws Exception {
        GiphyStandInServer giphy = GiphyStandInServer.start(new File("stubs/giphy"));
        // Set before the picker opens, so the app's searches go to the local server's port.
        System.setProperty("randc.giphy.api", giphy.searchAddress());
        UserInfo.Email = "ann@example@com";
        Activity write = launch(WriteStory.class, null);
        online();

        click(write, R.id.WS_INSERT_GIF);
        Activity picker = launchNext();
        assertTrue(picker instanceof GiphyPickerActivity);
        LinearLayout results = picker.findViewById(R.id.GP_RESULTS);
        type(picker, R.id.GP_SEARCH_TEXT, "zebra");
        click(picker, R.id.GP_SEARCH);
        // No result is expected for "zebra", so there is nothing to wait for; a fixed sleep and
        // idle let the search finish first.
        Thread.sleep(500);
        idle();
        assertEquals(0, results.getChildCount());
        type(picker, R.id.GP_SEARCH_TEXT, "cat");
        click(picker, R.id.GP_SEARCH);
        // The wait ends when "cat" yields exactly one result; picking it and returning sends the
        // GIF back to WriteStory.
        waitFor(() -> results.getChildCount() == 1);
        results.getChildAt(0).performClick();
        returnResult(write, picker);
        assertEquals(View.VISIBLE, write.findViewById(R.id.WS_GIF_PREVIEW).getVisibility());

        write(write, "Look at this cat", "Ann");
        Map<?, ?> post = (Map<?, ?>) feed().values().iterator().next();
        // The stored GIF-URL is the server's /media/ path for the picked file.
        assertTrue(((String) post.get("GIF-URL")).endsWith("/media/cat.gif"));

        Activity home = launch(Home.class, null);
        // Terms were not accepted in this test, so Home opens with the terms dialog first.
        dialogView(R.id.DAT_ACCEPT).performClick();
        ((BottomNavigationView) home.findViewById(R.id.Home_BOTTOM_NAVIGATION)).setSelectedItemId(R.id.NAV_STORIES);
        // Waits until the feed list holds one loaded key before reading row 0.
        waitFor(() -> ArrayListLiveFeed.KeyList.size() == 1 && ArrayListLiveFeed.KeyList.get(0) != null);
        assertEquals(View.VISIBLE, row(home, R.id.FEED_RECYCLER_VIEW, 0).findViewById(R.id.LF_CON).getVisibility());
        giphy.stop();
    }

    @Test
    public void backFromThePickerLeavesTheStoryWithoutAGif() throws Exception {
        UserInfo.Email = "ann@example@com";
        Activity write = launch(WriteStory.class, null);
        online();
        click(write, R.id.WS_INSERT_GIF);
        Activity picker = launchNext();
        picker.onBackPressed();
        returnResult(write, picker);
        assertEquals(View.GONE, write.findViewById(R.id.WS_GIF_PREVIEW).getVisibility());
        write(write, "No GIF here", "Ann");
        // Back from the picker returns result code 0 with no GIF, and the post stores "Default" as
        // its GIF-URL.
        assertEquals("Default", ((Map<?, ?>) feed().values().iterator().next()).get("GIF-URL"));
        assertEquals(0, shadowOf(picker).getResultCode());
    }
}
