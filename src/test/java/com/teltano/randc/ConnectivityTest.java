/*
 * Robolectric tests of how Home reacts to the network. With no active network, every entry point
 * shows a no-connection toast and starts nothing. Once a connected network is reported and
 * broadcast, an action goes ahead. The shared static NetworkStateUtility.networkState is set to 1
 * before each launch, so reading 0 afterwards proves Home worked it out again rather than keeping
 * an old value.
 */
package com.teltano.randc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.BottomNavigationView;

import com.teltano.randc.network.NetworkStateUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: connectivity. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest extends AppTestSupport {

    @Test
    public void offlineEveryActionSaysSoAndBackOnlineARealCheckLetsThemGoAhead() throws Exception {
        acceptedTerms();
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports that no network exists at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        NetworkStateUtility.networkState = 1;

        Activity home = launch(Home.class, null);
        // Home has already set the state to 0 during launch, before any tap.
        assertEquals(0, NetworkStateUtility.networkState);
        click(home, R.id.Meet_New_Stranger);
        assertEquals("No Internet Connection", toast());
        BottomNavigationView tabs = home.findViewById(R.id.Home_BOTTOM_NAVIGATION);
        tabs.setSelectedItemId(R.id.NAV_LIVE_CHATS);
        idle();
        click(home, R.id.The_third_Stranger);
        assertEquals("No Internet Connection", toast());
        tabs.setSelectedItemId(R.id.NAV_STORIES);
        idle();
        click(home, R.id.FEED_FLOATING_BUTTON);
        assertEquals("No Internet Connection", toast());
        // None of the three refused taps may have queued an activity start.
        assertNull(nextStarted());

        // The network comes back: the receiver hears it and the check really reaches the internet.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Setting the shadow alone sends nothing; only this broadcast tells the running receiver
        // that the network changed.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        online();
        click(home, R.id.FEED_FLOATING_BUTTON);
        assertEquals(WriteStory.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void anInternetThatDoesNotAnswerCountsAsOffline() throws Exception {
        // The check is pointed at a local port where nothing answers, so the reachability test
        // fails and the state must drop to 0.
        System.setProperty("randc.internet.check", "http://127.0.0.1:1/generate_204");
        NetworkStateUtility.networkState = 1;
        launch(Home.class, null);
        waitFor(() -> NetworkStateUtility.networkState == 0);
    }
}
