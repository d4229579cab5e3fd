/*
 * Drives the main screen under Robolectric through its empty and error states. The three cases are
 * a signed-in user with no posts, a Graph host that cannot be reached, and posts that fail to load
 * once the profile has been loaded. Setup goes through AppHost, which starts the local Graph
 * server, signs in, launches the activity and runs the looper until a condition holds. tearDown
 * undoes each global change a test makes. The helpers read text from views found under the
 * window's decor view.
 */
package com.dalrotra.likemeter.fb;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrotra.likemeter.fb.refactored.MainScreenFragment;
import com.dalrotra.likemeter.fb.stubs.GraphApiServer;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenErrorsTest {
    /**
     * Set only by emptyFeed; it stays null when a test starts no server, and it is cleared once a
     * test stops the server itself.
     */
    private GraphApiServer server;

    @After
    public void tearDown() {
        AppHost.finishAll();
        if (server != null) {
            server.stop();
        }
        // Clears the token that AppHost.signIn set, so the next test starts signed out.
        AccessToken.setCurrentAccessToken(null);
        // Undoes the "localhost:1" domain set by the unreachable-server test, so later tests talk
        // to the default domain again.
        FacebookSdk.setFacebookDomain("facebook.com");
    }

    /** Starts the main screen for a user who has no posts. */
    private MainScreenActivity emptyFeed() throws Exception {
        // The file holds one user with empty friends and posts lists, so every count the screen
        // shows should be zero; it is deleted when the JVM exits.
        File data = File.createTempFile("empty", ".json");
        data.deleteOnExit();
        Files.write(data.toPath(), ("{\"user\": {\"id\": \"300001\", \"name\": \"Nia None\","
                + " \"picture\": \"https://pics.example/users/300001.jpg\"}, \"friends\": [], \"posts\": []}")
                .getBytes(StandardCharsets.UTF_8));
        server = AppHost.startGraph(data);
        AppHost.signIn(data);
        final MainScreenActivity activity = AppHost.launch();
        // The server and the sign-in read the same file; runUntil polls mainScreenLoaded, bounded
        // by the 20000 passed to it.
        AppHost.runUntil(() -> AppHost.mainScreenLoaded(activity), 20000);
        return activity;
    }

    @Test
    public void emptyFeedShowsEmptyCard() throws Exception {
        MainScreenActivity activity = emptyFeed();

        View list = activity.findViewById(R.id.recycler_view);
        // With no posts, the list should hold a card whose text is the no_posts string; hasText
        // searches every descendant of the recycler view for it.
        assertTrue(hasText(list, activity.getString(R.string.no_posts)));
        assertEquals("0 likes", text(activity, R.id.like_count));
        assertEquals("0 posts", text(activity, R.id.post_count));
        assertEquals("0 images", text(activity, R.id.image_count));
    }

    @Test
    public void unreachableServerShowsLoadingErrorWithTryAgain() throws Exception {
        // Signs in from the sample data but starts no server, so server stays null and tearDown
        // skips stopping it.
        AppHost.signIn(new File("stubs/graph/sample.json"));
        // The test expects requests to port 1 on localhost to fail, which should show the
        // loading_error snackbar with a try_again action.
        FacebookSdk.setFacebookDomain("localhost:1");
        final MainScreenActivity activity = AppHost.launch();
        AppHost.runUntil(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null, 20000);

        assertEquals(activity.getString(R.string.loading_error),
                text(activity, android.support.design.R.id.snackbar_text));
        assertEquals(activity.getString(R.string.try_again),
                text(activity, android.support.design.R.id.snackbar_action));

        // With no profile loaded, a refresh without a network only says so.
        shadowOf((ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        ((MainScreenFragment) activity.getSupportFragmentManager().findFragmentByTag("MainScreenFragment")).onRefresh();
        // Runs the work posted by onRefresh, so the snackbar text has been replaced before it is
        // read.
        AppHost.idle();
        assertEquals(activity.getString(R.string.network_connection_error),
                text(activity, android.support.design.R.id.snackbar_text));
    }

    /** The profile comes from the cache, the posts fail to load: the error reaches the screen. */
    @Test
    public void postsThatFailToLoadShowTheLoadingError() throws Exception {
        // This first launch is served by the running server, so the later launch can find the
        // profile already loaded.
        emptyFeed();
        // Stopping the server makes the posts request fail; clearing the field keeps tearDown from
        // stopping it a second time.
        server.stop();
        server = null;
        final List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions that escape any thread, so the empty-list assertion below shows the
        // failure reached the screen and not the handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            final MainScreenActivity activity = AppHost.launch();
            AppHost.runUntil(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null, 20000);
            assertEquals(activity.getString(R.string.loading_error),
                    text(activity, android.support.design.R.id.snackbar_text));
            assertEquals(new ArrayList<Throwable>(), uncaught);
        } finally {
            // Restores the previous handler even when an assertion fails, since the default
            // handler is global to the JVM.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    /**
     * The cast is unchecked, so an id that is missing or not a TextView ends in an exception
     * rather than a failed assertion.
     */
    private static String text(MainScreenActivity activity, int id) {
        return ((TextView) activity.getWindow().getDecorView().findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search: a TextView matches only on its whole text, and a ViewGroup matches if
     * any descendant does. Any other view never matches.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
