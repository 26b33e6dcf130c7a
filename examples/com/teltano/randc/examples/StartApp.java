/*
 * Drives the app through its first screens under Robolectric in one test method. Each next
 * activity is built from the intent the previous one started, and buttons are tapped by view id or
 * as the first view of a type. Between steps, settle() lets the main looper run what has been
 * posted to it. Each screen is reported through print and collect, which walk the view tree and
 * print every visible text or hint. find and collect both go depth first, so the first EditText
 * and Button in layout order are the ones typed into and tapped.
 */
package com.teltano.randc.examples;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.teltano.randc.R;
import com.teltano.randc.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts Random Chat the way its host does: the manifest's provider is installed, the launcher
 * activity is created, and each activity the app starts is launched in turn, with its result
 * handed back. A user signs in through the Google stand-in and reaches Home; every screen is
 * printed. It asserts nothing: run it with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Registers the Picasso provider under this authority before the first activity is built,
        // so it already exists while the splash screen is being set up.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.teltano.randc.com.squareup.picasso");
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        settle();
        print(splash);

        // Sign-in first shows a dialog: getLatestDialog returns the most recently shown one, and
        // its accept button is tapped before the started activity is read.
        splash.findViewById(R.id.SS_SIGN_IN_WITH_GOOGLE).performClick();
        Dialog terms = ShadowDialog.getLatestDialog();
        print("Dialog", terms.getWindow().getDecorView());
        terms.findViewById(R.id.DAT_ACCEPT).performClick();

        Intent signInIntent = shadowOf(splash).getNextStartedActivity();
        // The class is loaded from the intent's component name, so the test needs no compile-time
        // reference to it; asSubclass throws ClassCastException if that class is not an Activity.
        Activity signIn = Robolectric.buildActivity(Class.forName(signInIntent.getComponent().getClassName()).asSubclass(Activity.class), signInIntent).setup().get();
        print(signIn);
        ((EditText) find((ViewGroup) signIn.getWindow().getDecorView(), EditText.class)).setText("user@example.com");
        System.out.println("  (types user@example.com and taps Sign in)");
        find((ViewGroup) signIn.getWindow().getDecorView(), android.widget.Button.class).performClick();
        // Results are not delivered by themselves here: receiveResult passes the sign-in's result
        // code and data to the splash activity, matched by the same intent it started with.
        shadowOf(splash).receiveResult(signInIntent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());

        Intent next = null;
        // Polls up to 100 times, each settle sleeping 100 ms, so it waits about ten seconds. If
        // nothing is started in that time, next stays null and building Home below fails.
        for (int i = 0; i < 100 && next == null; i++) {
            settle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        Activity home = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        settle();
        print(home);
        Dialog homeTerms = ShadowDialog.getLatestDialog();
        // Prints Home's dialog only when it is still showing and is not the terms dialog already
        // accepted on the splash screen.
        if (homeTerms != null && homeTerms.isShowing() && homeTerms != terms) print("Dialog", homeTerms.getWindow().getDecorView());
    }

    /**
     * The sleep gives work running off the main thread time to post back, and idle() then runs
     * every task queued on the main looper that is due.
     */
    private static void settle() throws InterruptedException {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first, pre-order search below group, returning the first match or null. The group
     * itself is never tested against type.
     */
    private static View find(ViewGroup group, Class<?> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) return child;
            if (child instanceof ViewGroup) {
                View found = find((ViewGroup) child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void print(Activity activity) {
        print(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
    }

    private static void print(String screen, View root) {
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("Screen: " + screen + "\n" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty text falls back to the hint, which may be null and is checked before it is
            // appended.
            if (text.length() == 0) text = ((TextView) view).getHint();
            if (text != null && text.length() > 0) texts.append("  [").append(text).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
