/*
 * Runs a three-person chat in one process: two ChatWithStranger screens for users A and B on chat
 * c1, and Home for user T on the Live chats tab. T reaches the chat through LookingForRandomChat,
 * which finishes itself and opens a screen carrying CHAT_ID and MY_ID. T then sends a join request
 * from a dialog, and a second dialog answers it with R_ALLOW or R_REJECT. The tests cover the
 * blurred view before admission, messages and images after it, a refusal, and the removal of
 * Chats/c1/Intruders/T.
 */
package com.teltano.randc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.theartofdev.edmodo.cropper.CropImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: join a live chat as a third stranger (and job 5 from the third person's side). */
@RunWith(RobolectricTestRunner.class)
public class ThirdStrangerTest extends AppTestSupport {

    /**
     * Set by liveChat, which every test calls first, and read by the other helpers.
     */
    private Activity home, searcher, waiter;

    /** The third person's Home is open on the Live chats tab while two strangers chat. */
    private void liveChat() throws Exception {
        provideGsfId();
        acceptedTerms();
        userId("T");
        home = launch(Home.class, null);
        ((BottomNavigationView) home.findViewById(R.id.Home_BOTTOM_NAVIGATION)).setSelectedItemId(R.id.NAV_LIVE_CHATS);
        idle();
        // The two sides mirror each other: the same CHAT_ID, swapped USER_ID and STRANGER_ID, and
        // opposite roles.
        searcher = launch(ChatWithStranger.class, new Intent().putExtra("CHAT_ID", "c1").putExtra("USER_ID", "A")
                .putExtra("STRANGER_ID", "B").putExtra("What_You_Were_Doing", "IWasSearching"));
        waiter = launch(ChatWithStranger.class, new Intent().putExtra("CHAT_ID", "c1").putExtra("USER_ID", "B")
                .putExtra("STRANGER_ID", "A").putExtra("What_You_Were_Doing", "IWasWaiting"));
        online();
        // This message from A is the one item T sees before being admitted.
        type(searcher, R.id.CWS_EDIT_TEXT, "Where are you from?");
        click(searcher, R.id.CWS_SEND_OR_MICROPHONE);
    }

    private Activity findAndOpen() throws Exception {
        click(home, R.id.The_third_Stranger);
        Activity looking = launchNext();
        assertTrue(looking instanceof LookingForRandomChat);
        // LookingForRandomChat has already finished, and the screen it started is the next one
        // launched.
        assertTrue(looking.isFinishing());
        Activity intruder = launchNext();
        assertEquals("c1", intruder.getIntent().getStringExtra("CHAT_ID"));
        assertEquals("T", intruder.getIntent().getStringExtra("MY_ID"));
        return intruder;
    }

    private static void askToJoin(Activity intruder, String message) {
        click(intruder, R.id.I_REQUEST);
        ((android.widget.EditText) dialogView(R.id.E_MESSAGE)).setText(message);
        dialogView(R.id.E_SEND_REQUEST).performClick();
        idle();
    }

    /**
     * Counts adapter items, not rows laid out on screen.
     */
    private static int messages(Activity activity, int list) {
        return ((RecyclerView) activity.findViewById(list)).getAdapter().getItemCount();
    }

    @Test
    public void aThirdPersonFindsTheChatAsksIsAdmittedTalksAndLeavesWhenItEnds() throws Exception {
        liveChat();
        Activity intruder = findAndOpen();
        assertEquals(View.VISIBLE, intruder.findViewById(R.id.I_BLUR_BACKGROUND).getVisibility());
        assertEquals(View.GONE, intruder.findViewById(R.id.I_MESSAGING_FIELD_LAYOUT).getVisibility());
        assertEquals(1, messages(intruder, R.id.I_RECYCLER_VIEW));
        assertTrue(texts(intruder.getWindow().getDecorView()).contains("By pressing the request button above you can request to participate in the conversation"));

        // A request of only two spaces is refused with a toast and leaves the dialog open, so the
        // test dismisses it by hand before asking again.
        askToJoin(intruder, "  ");
        assertEquals("Enter a message", toast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        askToJoin(intruder, "Can I join?");
        assertEquals("Your request has been sent", text(intruder, R.id.I_LC_INFO));
        // The latest dialog is now the answer prompt, and it shows T's request text.
        assertEquals("Can I join?", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.R_MESSAGE));
        dialogView(R.id.R_ALLOW).performClick();
        idle();
        assertEquals(View.VISIBLE, intruder.findViewById(R.id.I_MESSAGING_FIELD_LAYOUT).getVisibility());
        assertEquals(View.GONE, intruder.findViewById(R.id.I_BLUR_BACKGROUND).getVisibility());

        type(intruder, R.id.I_EDIT_TEXT, "Hi both");
        click(intruder, R.id.I_SEND_OR_MICROPHONE);
        // Each chatter now has two items: A's first message and T's message.
        assertEquals(2, messages(searcher, R.id.CWS_RECYCLER_VIEW));
        assertEquals(2, messages(waiter, R.id.CWS_RECYCLER_VIEW));
        // Index 1 is the second item, which is T's message.
        assertEquals("Hi both", text(row(waiter, R.id.CWS_RECYCLER_VIEW, 1), R.id.TEXT_PARTICIPANT_MESSAGE));
        // Admission is recorded as "Y" under Chats/c1/Intruders/T.
        assertEquals("Y", read("Chats/c1/Intruders/T"));

        // The searcher closing the chat also finishes T's screen.
        click(searcher, R.id.CWS_CLOSE_BUTTON);
        assertTrue(intruder.isFinishing());
    }

    /** The admitted third person picks an image and crops it; the cropped file may be gone by then. */
    private static void sendImage(Activity intruder, boolean croppedFileLost) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 by 30 PNG, written to a temp file, serves as the picked image.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        click(intruder, R.id.I_SEND_IMAGE);
        // Answers the image picker started by the I_SEND_IMAGE click, with the file's Uri as the
        // data.
        shadowOf(intruder).receiveResult(nextStarted(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(tempFile("photo.png", png.toByteArray()))));
        idle();
        Activity crop = launchNext();
        ((ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        if (croppedFileLost) {
            // Deleting the file named in the crop result before returning that result leaves the
            // upload with no file to read.
            new File(CropImage.getActivityResult(shadowOf(crop).getResultIntent()).getUri().getPath()).delete();
        }
        returnResult(intruder, crop);
    }

    @Test
    public void afterAnImageThatFailsTheNextImageIsStillSent() throws Exception {
        liveChat();
        Activity intruder = findAndOpen();
        askToJoin(intruder, "Can I join?");
        dialogView(R.id.R_ALLOW).performClick();
        idle();
        sendImage(intruder, true);
        assertEquals("An error occurred", toast());
        // The second image still reaches B, so the failed one left nothing that blocks later
        // sends.
        sendImage(intruder, false);
        waitFor(() -> messages(waiter, R.id.CWS_RECYCLER_VIEW) == 2);
        assertEquals("Image Sent", toast());
    }

    @Test
    public void aDeclinedRequestIsToldAndTheChatIsNotOfferedToTheDeclinedPersonUntilTheyLeave() throws Exception {
        liveChat();
        Activity intruder = findAndOpen();
        askToJoin(intruder, "Can I join?");
        dialogView(R.id.R_REJECT).performClick();
        idle();
        assertEquals("Your request has been declined : (", text(intruder, R.id.I_LC_INFO));

        // Opened again while T still holds the declined chat, the search finds no chat and
        // finishes at once.
        Activity looking = launch(LookingForRandomChat.class, null);
        assertTrue(looking.isFinishing());
        assertEquals("No live chat found, try again later", toast());

        intruder.onBackPressed();
        // Going back asks for confirmation; once T confirms and the screen is destroyed, T's
        // Intruders entry is gone.
        dialogView(R.id.REC_CONFIRM).performClick();
        destroyFinished(intruder);
        assertNull(read("Chats/c1/Intruders/T"));
    }
}
