/*
 * Runs ChatWithStranger and the screens it opens under Robolectric. Two chat screens on chat "c1"
 * run in one process, one as the searcher and one as the waiter, so each sees the other's writes
 * through the same database. Tests drive them with typed text, clicks, microphone touches and
 * results handed back from chooser and crop screens. They then check Chats/c1, Media/Chats/c1,
 * Detection/Chats/c1, the list rows and toasts. The main looper is idled or moved on in time, so
 * callbacks and delayed work run.
 */
package com.teltano.randc;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jsibbold.zoomage.ZoomageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 (chat with a stranger), 5 (a third person's request), 7 (image) and 8 (voice message). */
@RunWith(RobolectricTestRunner.class)
public class ChatWithStrangerTest extends AppTestSupport {

    /**
     * The two sides pass their ids crossed: each one's USER_ID is the other's STRANGER_ID.
     */
    private static Activity open(String me, String stranger, String role) {
        Intent intent = new Intent(app(), ChatWithStranger.class)
                .putExtra("CHAT_ID", "c1").putExtra("USER_ID", me).putExtra("STRANGER_ID", stranger)
                .putExtra("What_You_Were_Doing", role);
        return launch(ChatWithStranger.class, intent);
    }

    private static int messages(Activity chat) {
        return ((RecyclerView) chat.findViewById(R.id.CWS_RECYCLER_VIEW)).getAdapter().getItemCount();
    }

    /**
     * Chats/c1/Messages reads back as a map keyed by push key. The method asserts it has exactly
     * one entry and returns that message's fields.
     */
    private static Map<?, ?> onlyMessage() {
        Map<?, ?> all = (Map<?, ?>) readValue("Chats/c1/Messages");
        assertEquals(1, all.size());
        return (Map<?, ?>) all.values().iterator().next();
    }

    /**
     * Sends one touch at (0,0) with down and event time both now; idle runs whatever the touch
     * posted.
     */
    private static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, 0, 0));
        idle();
    }

    @Test
    public void textTypingAndClosingReachTheOtherSideAndLeavingRemovesTheChat() throws Exception {
        Activity searcher = open("A", "B", "IWasSearching");
        Activity waiter = open("B", "A", "IWasWaiting");
        // Both screens are open before the network is up.
        online();

        // Typed text alone sets the other side's status to "typing..."; sending sets it back to
        // "Online".
        type(searcher, R.id.CWS_EDIT_TEXT, "Hello");
        assertEquals("typing...", text(waiter, R.id.CWS_ONLINE_TYPING));
        click(searcher, R.id.CWS_SEND_OR_MICROPHONE);
        assertEquals("Online", text(waiter, R.id.CWS_ONLINE_TYPING));
        assertEquals(1, messages(searcher));
        assertEquals(1, messages(waiter));
        // The same message shows in the received layout on one side and the sent layout on the
        // other.
        assertEquals("Hello", text(row(waiter, R.id.CWS_RECYCLER_VIEW, 0), R.id.TEXT_RECEIVED_MESSAGE));
        assertEquals("Hello", text(row(searcher, R.id.CWS_RECYCLER_VIEW, 0), R.id.TEXT_SENT_MESSAGE));
        // After the first message, MetaData holds Safe "false" and ThirdParticipant "Default".
        assertEquals("false", read("Chats/c1/MetaData/Safe"));
        assertEquals("Default", read("Chats/c1/MetaData/ThirdParticipant"));

        // Back asks first; Confirm ends the chat on both sides.
        searcher.onBackPressed();
        dialogView(R.id.EC_CONFIRM).performClick();
        idle();
        // Confirming on one side finishes the other side's screen too; "Chat Ended" shows once the
        // searcher is destroyed.
        assertTrue(waiter.isFinishing());
        destroyFinished(searcher);
        assertEquals("Chat Ended", toast());
        destroyFinished(waiter);
        // Once both screens are destroyed, the chat and its Detection record are gone.
        assertNull(read("Chats/c1"));
        assertNull(read("Detection/Chats/c1"));
    }

    @Test
    public void aPickedImageIsCroppedCompressedStoredAndShownAndOpensFullScreen() throws Exception {
        Activity searcher = open("A", "B", "IWasSearching");
        Activity waiter = open("B", "A", "IWasWaiting");
        online();

        // A 400 by 300 PNG is written to a temporary file to stand as the picked photo.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        File picked = tempFile("photo.png", png.toByteArray());
        // The send-image button opens a chooser; the test hands back RESULT_OK with the file's
        // URI.
        click(searcher, R.id.CWS_SEND_IMAGE);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(searcher).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();

        // The app then launches a crop screen. The test clicks the second child of that screen's
        // root view and hands the crop result back to the chat.
        Activity crop = launchNext();
        ViewGroup cropScreen = (ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
        cropScreen.getChildAt(1).performClick();
        returnResult(searcher, crop);

        // The image is handled off the main thread, so the test polls until the waiter shows it.
        waitFor(() -> messages(waiter) == 1);
        Map<?, ?> message = onlyMessage();
        assertEquals("Image", message.get("Type"));
        // The message's Message field is a file URI; the file must exist on the device.
        File stored = new File(Uri.parse((String) message.get("Message")).getPath());
        assertTrue(stored.isFile());
        // The 125-pixel width bound halves this 400-pixel image.
        assertEquals(200, android.graphics.BitmapFactory.decodeFile(stored.getPath()).getWidth());
        // Media/Chats/c1/Data records ".jpg" for the stored image.
        assertEquals(".jpg", ((Map<?, ?>) readValue("Media/Chats/c1/Data")).values().iterator().next());
        assertEquals("Image Sent", toast());

        // Job 7: the image bubble opens the image full screen.
        row(waiter, R.id.CWS_RECYCLER_VIEW, 0).findViewById(R.id.IMAGE_RECEIVED_IMAGE).performClick();
        // The viewer gets the message's URI as IMAGE_URL.
        Activity viewer = launchNext();
        assertEquals(message.get("Message"), viewer.getIntent().getStringExtra("IMAGE_URL"));
        ZoomageView big = viewer.findViewById(R.id.VI_ZoomageView);
        // The drawable appears only once the load completes, so the test polls.
        waitFor(() -> big.getDrawable() != null);

        // Leaving removes the media record and the stored file.
        destroyFinished(finish(searcher));
        // The file is deleted off the main thread, so the test polls for it to go.
        waitFor(() -> !stored.exists());
        assertNull(read("Media/Chats/c1"));
    }

    /**
     * Returns the activity, so it can be passed straight to destroyFinished, which asserts
     * isFinishing.
     */
    private static Activity finish(Activity activity) {
        activity.finish();
        return activity;
    }

    @Test
    public void anImageTooLargeOrMissingIsRefused() throws Exception {
        Activity searcher = open("A", "B", "IWasSearching");
        // 7,000,001 bytes is refused as too large, and no crop screen is started.
        File large = tempFile("large.png", new byte[7000001]);
        click(searcher, R.id.CWS_SEND_IMAGE);
        shadowOf(searcher).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(large)));
        idle();
        assertEquals("Image is too large", toast());
        assertNull(nextStarted());

        // This file never exists, so the app shows the error toast, starts nothing and writes no
        // message.
        File gone = new File(large.getParentFile(), "gone.png");
        click(searcher, R.id.CWS_SEND_IMAGE);
        shadowOf(searcher).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
        idle();
        assertEquals("An unexpected error occurred", toast());
        assertNull(nextStarted());
        assertNull(read("Chats/c1/Messages"));
    }

    @Test
    public void aVoiceMessageIsRecordedReviewedAndSentAndPlaysOnTheOtherSide() throws Exception {
        // With the permission granted, a press goes straight to the start tone.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity searcher = open("A", "B", "IWasSearching");
        Activity waiter = open("B", "A", "IWasWaiting");
        online();

        View microphone = searcher.findViewById(R.id.CWS_SEND_OR_MICROPHONE);
        touch(microphone, MotionEvent.ACTION_DOWN);
        // Two seconds on the clock let the one-second start tone end while the button is still
        // held, so recording starts and its stats and release hint show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, searcher.findViewById(R.id.CWS_VOICE_MESSAGE_STATS).getVisibility());
        assertEquals(View.VISIBLE, searcher.findViewById(R.id.CWS_RELEASE_TO_STOP).getVisibility());
        // What the device's recorder wrote.
        Files.write(new File(searcher.getExternalCacheDir(), "tempVoiceMessage.3gp").toPath(), new byte[]{1, 2, 3});
        // Over a second of real time passes between press and release, which matches the check
        // below that Extra is at least 1000.
        Thread.sleep(1100);
        // Release shows the review buttons instead of sending at once.
        touch(microphone, MotionEvent.ACTION_UP);
        assertEquals(View.VISIBLE, searcher.findViewById(R.id.CWS_BUTTONS_LAYOUT).getVisibility());

        // The review button toggles between "Stop" and "Play".
        click(searcher, R.id.CWS_VM_PLAY_STOP);
        assertEquals("Stop", text(searcher, R.id.CWS_VM_PLAY_STOP));
        click(searcher, R.id.CWS_VM_PLAY_STOP);
        assertEquals("Play", text(searcher, R.id.CWS_VM_PLAY_STOP));
        click(searcher, R.id.CWS_VM_SEND);
        waitFor(() -> messages(waiter) == 1);
        Map<?, ?> message = onlyMessage();
        assertEquals("Audio", message.get("Type"));
        assertTrue(Long.parseLong((String) message.get("Extra")) >= 1000);
        assertEquals("Voice message sent", toast());

        // Job 8: the voice bubble opens the player, which plays, stops and follows the playback.
        View bubble = row(waiter, R.id.CWS_RECYCLER_VIEW, 0);
        // AppTestSupport gives every sound 1000 ms, which the bubble and the player show as
        // "00:01".
        assertEquals("00:01", text(bubble, R.id.AUDIO_RECEIVED_TOTAL_TIME));
        bubble.findViewById(R.id.AUDIO_RECEIVED_PLAY_PAUSE).performClick();
        Activity player = launchNext();
        assertEquals(View.VISIBLE, player.findViewById(R.id.LTVM_PLAY).getVisibility());
        assertEquals("00:01", text(player, R.id.LTVM_TOTAL_TIME));
        click(player, R.id.LTVM_PLAY);
        assertEquals(View.VISIBLE, player.findViewById(R.id.LTVM_STOP).getVisibility());
        click(player, R.id.LTVM_STOP);
        assertEquals(View.VISIBLE, player.findViewById(R.id.LTVM_PLAY).getVisibility());
    }

    @Test
    public void aTapLiftedBeforeTheStartToneEndsRecordsNothing() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity searcher = open("A", "B", "IWasSearching");
        View microphone = searcher.findViewById(R.id.CWS_SEND_OR_MICROPHONE);
        // The touch is lifted before the clock moves, so the tone ends with the button already up.
        // No recording starts, and the microphone stays enabled.
        touch(microphone, MotionEvent.ACTION_DOWN);
        touch(microphone, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(searcher.findViewById(R.id.CWS_VOICE_MESSAGE_STATS).getVisibility() == View.VISIBLE);
        assertTrue(microphone.isEnabled());
    }

    @Test
    public void closingTheVoicePlayerLetsGoOfThePlayerAndItsClock() throws Exception {
        File clip = tempFile("clip.3gp", new byte[]{1, 2, 3});
        // Launched straight away with a local clip and a total time of 1000 ms.
        Activity player = launch(ListenToVoiceMessage.class, new Intent(app(), ListenToVoiceMessage.class)
                .putExtra("AUDIO_URL", Uri.fromFile(clip).toString()).putExtra("AUDIO_TOTAL_TIME", "1000"));
        click(player, R.id.LTVM_PLAY);
        click(player, R.id.LTVM_STOP);
        click(player, R.id.LTVM_BACK_BUTTON);
        destroyFinished(player);
        // mPlayer is read by reflection; END is the state a released MediaPlayer takes.
        java.lang.reflect.Field field = ListenToVoiceMessage.class.getDeclaredField("mPlayer");
        field.setAccessible(true);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) field.get(player)).getState());
        // After three more seconds, Duration.ZERO means no task is still scheduled on the main
        // looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void withoutTheMicrophonePermissionTheDialogsAsk() throws Exception {
        Activity searcher = open("A", "B", "IWasSearching");
        View microphone = searcher.findViewById(R.id.CWS_SEND_OR_MICROPHONE);
        // Without the permission, a press opens the permission dialog; MP_NN closes it.
        touch(microphone, MotionEvent.ACTION_DOWN);
        assertNotNull(dialogView(R.id.MP_C));
        dialogView(R.id.MP_NN).performClick();

        // Once denied from that dialog, the next press sends the user to the settings.
        app().getSharedPreferences("Audio", 0).edit().putInt("Count", 1).apply();
        // With Count at 1, the next press opens the other dialog, whose PR_S button opens the
        // app's details in Settings.
        touch(microphone, MotionEvent.ACTION_DOWN);
        dialogView(R.id.PR_S).performClick();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());
    }

    /**
     * Stands in for a third person asking to join: ThirdParticipant becomes "Requested", and
     * RequestingDetails holds the message, user id and "gsf-" plus the id.
     */
    private static void request(String userId, String message) {
        db("Chats/c1/MetaData/ThirdParticipant").setValue("Requested");
        db("Chats/c1/RequestingDetails").setValue(HomeTest.map("Message", message, "UserId", userId, "GsfId", "gsf-" + userId));
        idle();
    }

    @Test
    public void theWaitingSideAllowsOrRejectsAThirdPersonAndAfterThreeRejectionsRefusesUnasked() throws Exception {
        Activity waiter = open("B", "A", "IWasWaiting");
        online();
        // Each of the first three requests shows a dialog. Reject writes "N" under Intruders/<id>
        // and sets ThirdParticipant back to "Default".
        for (int i = 1; i <= 3; i++) {
            request("T" + i, "let me in " + i);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals("let me in " + i, ((android.widget.TextView) dialogView(R.id.R_MESSAGE)).getText().toString());
            dialogView(R.id.R_REJECT).performClick();
            idle();
            assertEquals("N", read("Chats/c1/Intruders/T" + i));
            assertEquals("Default", read("Chats/c1/MetaData/ThirdParticipant"));
        }
        // The fourth request shows no dialog: the latest dialog is still the third, now closed.
        // ThirdParticipant becomes "ListeningStopped", and the requester is marked "N" anyway.
        request("T4", "me too");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("ListeningStopped", read("Chats/c1/MetaData/ThirdParticipant"));
        assertEquals("N", read("Chats/c1/Intruders/T4"));
        assertNotNull(waiter);
    }

    @Test
    public void allowingSetsTheThirdParticipantToTheRequestersGsfId() throws Exception {
        open("B", "A", "IWasWaiting");
        online();
        request("T", "hello both");
        // Allow writes the requester's GsfId to ThirdParticipant and removes RequestingDetails.
        dialogView(R.id.R_ALLOW).performClick();
        idle();
        assertEquals("gsf-T", read("Chats/c1/MetaData/ThirdParticipant"));
        assertNull(read("Chats/c1/RequestingDetails"));
    }
}
