package com.dalrotra.likemeter.fb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dalrotra.likemeter.fb.stubs.GraphApiServer;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its Android host would, under Robolectric: the Graph API stand-in serves a data
 * file, the Facebook SDK is pointed at it through its domain setting, a past login can be left
 * behind, and MainScreenActivity is started and looked at.
 */
public final class AppHost {
    /**
     * Every controller that launch created, so recreate can find one and finishAll can tear them
     * down. It is static, so it outlives a test unless finishAll runs.
     */
    private static final List<ActivityController<MainScreenActivity>> launched = new ArrayList<>();

    /** Starts the Graph API stand-in on the data file and points the SDK at it. */
    public static GraphApiServer startGraph(File data) throws IOException {
        GraphApiServer server = GraphApiServer.start(data);
        FacebookSdk.setFacebookDomain("localhost:" + server.port());
        return server;
    }

    /** Leaves the SDK holding an access token for the data file's user, as a past login does. */
    public static void signIn(File data) throws IOException {
        String userId;
        try (FileReader reader = new FileReader(data)) {
            // The data file needs a top-level user object with an id; without it this throws
            // before any token is set.
            userId = JsonParser.parseReader(reader).getAsJsonObject()
                    .getAsJsonObject("user").get("id").getAsString();
        }
        // The SDK is initialised before the token is built, because the token takes its
        // application id.
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        // Expiry at Long.MAX_VALUE keeps the token valid for the whole run. The permissions are
        // the two that login asks for.
        AccessToken.setCurrentAccessToken(new AccessToken("token-" + userId,
                FacebookSdk.getApplicationId(), userId, Arrays.asList("user_photos", "user_posts"),
                null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(Long.MAX_VALUE), new Date()));
    }

    /** Starts MainScreenActivity on a host without Google Play services. */
    public static MainScreenActivity launch() {
        // Binding to the advertising-id service is refused at once, so nothing waits on Google
        // Play services.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        ActivityController<MainScreenActivity> controller =
                Robolectric.buildActivity(MainScreenActivity.class).setup();
        // Runs the work posted during setup, so the first layout and the loads have started before
        // the activity is handed back.
        idle();
        launched.add(controller);
        return controller.get();
    }

    /** Destroys the activity and creates it again from its saved state, as a rotation does. */
    public static MainScreenActivity recreate(MainScreenActivity activity) {
        for (ActivityController<MainScreenActivity> controller : launched) {
            // Matched by identity. After recreate, controller.get() returns the new activity, not
            // the one passed in.
            if (controller.get() == activity) {
                controller.recreate();
                idle();
                return controller.get();
            }
        }
        // Only activities started by launch can be recreated.
        throw new IllegalArgumentException("not started by launch");
    }

    /** Pauses, stops and destroys every activity that launch started, as leaving the app does. */
    public static void finishAll() {
        for (ActivityController<MainScreenActivity> controller : launched) {
            controller.pause().stop().destroy();
        }
        launched.clear();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, with real time passing for the background loads, until done. */
    public static void runUntil(Callable<Boolean> done, long timeoutMillis) throws Exception {
        // Background loads need real time to pass and the looper needs its own clock advanced, so
        // each turn sleeps and then idles 20 ms. The deadline is checked before each sleep.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not done after " + timeoutMillis + " ms");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        // Lets the counters' and cards' animations finish.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    /**
     * The main screen's loads are done once its list is set up and the drawer's menu, locked while
     * they run, is unlocked again.
     */
    public static boolean mainScreenLoaded(MainScreenActivity activity) {
        View root = activity.getWindow().getDecorView();
        RecyclerView list = (RecyclerView) root.findViewById(R.id.recycler_view);
        NavigationView drawer = (NavigationView) root.findViewById(R.id.nav_view);
        return list != null && list.getAdapter() != null
                && drawer.getMenu().findItem(R.id.logout).isVisible();
    }

    /** Draws the activity's window at the display's size and saves it as a PNG. */
    public static void savePng(MainScreenActivity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Measured and laid out exactly at the display's size, so the PNG has that size whatever
        // the window's last layout was.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
