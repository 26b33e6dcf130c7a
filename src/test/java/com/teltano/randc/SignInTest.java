/*
 * Tests launch and sign-in from SplashScreen: the terms dialog, the sign-in form reached as the
 * next started activity, the stored user id, and what a cancelled or refused sign-in leaves on
 * screen.
 */
package com.teltano.randc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: launch and sign in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestSupport {

    @Test
    public void firstRunSignsInWithGoogleThenLaterRunsGoStraightHome() throws Exception {
        Activity splash = launch(SplashScreen.class, null);
        // The sign-in cards become visible some time after launch, so the test waits for them
        // before tapping.
        waitFor(() -> splash.findViewById(R.id.SS_CARD_1).getVisibility() == View.VISIBLE);

        // Cancel keeps the cards, and the terms come back on the next tap.
        click(splash, R.id.SS_SIGN_IN_WITH_GOOGLE);
        // Cancel closes the terms and starts nothing; the next tap shows the terms again, so
        // cancelling did not count as accepting.
        dialogView(R.id.DAT_CANCEL).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(nextStarted());
        click(splash, R.id.SS_SIGN_IN_WITH_GOOGLE);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        dialogView(R.id.DAT_ACCEPT).performClick();

        Activity signIn = launchNext();
        // The sign-in form has no view ids, so its e-mail field and its button are reached by
        // position, index 0 and index 1.
        LinearLayout form = (LinearLayout) ((android.view.ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("ann@example.com");
        form.getChildAt(1).performClick();
        returnResult(splash, signIn);

        waitForStart(Home.class);
        // The device has no GSF id, so the Google account is the user id.
        assertEquals("ann@example.com", app().getSharedPreferences("D3rdS_User_Id", Context.MODE_PRIVATE).getString("UserId", null));

        Activity again = launch(SplashScreen.class, null);
        waitForStart(Home.class);
        // On the second launch Home opens with card 1 hidden, so the earlier sign-in carries over.
        assertEquals(View.GONE, again.findViewById(R.id.SS_CARD_1).getVisibility());
    }

    @Test
    public void aCancelledGoogleSignInLetsTheUserChooseAgain() throws Exception {
        acceptedTerms();
        Activity splash = launch(SplashScreen.class, null);
        waitFor(() -> splash.findViewById(R.id.SS_CARD_1).getVisibility() == View.VISIBLE);
        click(splash, R.id.SS_SIGN_IN_WITH_GOOGLE);
        Intent signIn = nextStarted();
        // A cancelled result with no data makes getSignedInAccountFromIntent fail, so nothing is
        // started.
        shadowOf(splash).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(nextStarted());

        click(splash, R.id.SS_SIGN_IN_WITH_GOOGLE);
        // The same sign-in component starts again, so the cancel left the button usable.
        assertEquals(signIn.getComponent(), nextStarted().getComponent());
    }

    @Test
    public void onACorruptedDeviceAnonymousSignInIsRefused() throws Exception {
        acceptedTerms();
        Activity splash = launch(SplashScreen.class, null);
        waitFor(() -> splash.findViewById(R.id.SS_CARD_2).getVisibility() == View.VISIBLE);
        click(splash, R.id.SS_SIGN_IN_ANONYMOUSLY);
        assertEquals("Sorry an error occurred try Google sign in.", toast());
        // The sleep and idle give any late activity start time to show up before the test asserts
        // there was none.
        Thread.sleep(300);
        idle();
        assertNull(nextStarted());
    }
}
