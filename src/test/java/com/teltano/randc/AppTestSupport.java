package com.teltano.randc;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;
import com.teltano.randc.network.NetworkStateUtility;
import com.teltano.randc.utilities.GeneralHelper;
import com.teltano.randc.utilities.LiveFeedMadeUtility;
import com.teltano.randc.utilities.StrangerFinder;
import com.teltano.randc.utilities.UserInfo;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What every job test starts from: a new database and a new sign-in service, the app's shared
 * state as at a fresh start, the host's parts (Picasso's provider, a GSF id provider when the test
 * wants one, a local address for the internet check), and small steps of a user.
 */
public abstract class AppTestSupport {

    /** The GSF id "12345" as the app reads it: hex. */
    static final String GSF_HEX = Long.toHexString(12345);

    private static HttpServer internet;

    @Before
    public void freshApp() throws Exception {
        reset(FirebaseDatabase.class);
        reset(FirebaseAuth.class);
        System.setProperty("randc.storage.dir", Files.createTempDirectory("storage").toString());
        if (internet == null) {
            internet = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            internet.createContext("/", exchange -> {
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            });
            internet.start();
        }
        System.setProperty("randc.internet.check", "http://127.0.0.1:" + internet.getAddress().getPort() + "/generate_204");
        NetworkStateUtility.networkState = 0;
        UserInfo.Email = "default";
        UserInfo.Post = "User";
        GeneralHelper.authProvider = "";
        StrangerFinder.loopRound = 0;
        LiveFeedMadeUtility.made = 0;
        LiveFeedMadeUtility.canModify = true;
        LiveFeedMadeUtility.flag_reached_end = false;
        LiveFeedMadeUtility.previous_time_stamp = 0;
        LiveFeedMadeUtility.tep_listener_loop_count = 0;
        for (Field list : ArrayListLiveFeed.class.getFields()) ((List<?>) list.get(null)).clear();
        KeepLiveFeedSynchronized.ChangedKeyList.clear();
        KeepLiveFeedSynchronized.RemovedKeyList.clear();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.teltano.randc.com.squareup.picasso");
        // The device plays any sound or voice message, each a second long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private static void reset(Class<?> singleton) throws Exception {
        Field instance = singleton.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The device answers its GSF id, as a phone with Google services does. */
    static void provideGsfId() {
        ShadowContentResolver.registerProviderInternal("com.google.android.gsf.gservices", new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
                cursor.addRow(new Object[]{"android_id", "12345"});
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] selectionArgs) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
                return 0;
            }
        });
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    /** Reads a value of the database, as a string, once the main thread has delivered it. */
    static String read(String path) {
        Object value = readValue(path);
        return value == null ? null : String.valueOf(value);
    }

    static Object readValue(String path) {
        final AtomicReference<Object> value = new AtomicReference<>();
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.set(snapshot.getValue() == null ? "<none>" : snapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value.get() == "<none>" ? null : value.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work (search threads, the internet check, downloads) and the main thread
     * run until the condition holds; the clock moves on as it waits. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.call()) return;
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    static void online() throws Exception {
        waitFor(() -> NetworkStateUtility.networkState == 1);
    }

    private static final java.util.Map<Activity, ActivityController<?>> controllers = new java.util.HashMap<>();

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** The user comes back to an activity that another one covered. */
    static void returnTo(Activity activity) {
        controllers.get(activity).pause().stop().restart().start().resume();
        idle();
    }

    /** The device turns, so the host makes the activity again. */
    static Activity recreate(Activity activity) {
        ActivityController<?> controller = controllers.remove(activity).recreate();
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** Takes a finished activity down, as the host does. */
    static void destroyFinished(Activity activity) {
        assertTrue(activity.isFinishing());
        controllers.remove(activity).pause().stop().destroy();
        idle();
    }

    /** Launches the activity that the app asked for last, as the host does. */
    static Activity launchNext() throws Exception {
        Intent next = shadowOf(app()).getNextStartedActivity();
        return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** Hands the result of an activity launched with launchNext back to the one that asked. */
    static void returnResult(Activity caller, Activity started) {
        shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        idle();
    }

    /** Waits until the app asks for an activity (from any thread), which must be of the type. */
    static Intent waitForStart(Class<?> type) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextStarted()) != null);
        org.junit.Assert.assertEquals(type.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** The user has accepted the terms before. */
    static void acceptedTerms() {
        app().getSharedPreferences("TukTuk", android.content.Context.MODE_PRIVATE).edit().putString("MessageShown", "true").apply();
    }

    /** The user id this device keeps. */
    static void userId(String id) {
        app().getSharedPreferences("D3rdS_User_Id", android.content.Context.MODE_PRIVATE).edit().putString("UserId", id).apply();
    }

    static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        idle();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Every visible text under a view, as a user reads the screen. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Scrolls a list to a row, laid out on a phone-sized screen, as a user's finger does. */
    static android.support.v7.widget.RecyclerView scrollTo(Activity activity, int listId, int position) {
        android.support.v7.widget.RecyclerView list = activity.findViewById(listId);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 600);
        return list;
    }

    static View row(Activity activity, int listId, int position) {
        return scrollTo(activity, listId, position).findViewHolderForAdapterPosition(position).itemView;
    }

    static File tempFile(String name, byte[] bytes) throws Exception {
        File file = new File(Files.createTempDirectory("pick").toFile(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }
}
