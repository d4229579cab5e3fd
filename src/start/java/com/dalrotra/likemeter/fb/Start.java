package com.dalrotra.likemeter.fb;

import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.dalrotra.likemeter.fb.stubs.GraphApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs MainScreenActivity on the data file in start.data (signed in when start.signedIn
 * is true), waits until the screen has settled and saves it as target/start.png, and the open
 * drawer, where there is one, as target/start-drawer.png. Not part of the
 * test run: mvn test -Dtest=Start (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // start.data must be set. Without it, new File(null) throws a NullPointerException.
        File data = new File(System.getProperty("start.data"));
        GraphApiServer server = AppHost.startGraph(data);
        try {
            // Without start.signedIn the SDK holds no token, so the login screen is saved and no
            // loading is waited for.
            if (Boolean.parseBoolean(System.getProperty("start.signedIn"))) {
                AppHost.signIn(data);
            }
            final MainScreenActivity activity = AppHost.launch();
            if (Boolean.parseBoolean(System.getProperty("start.signedIn"))) {
                AppHost.runUntil(() -> AppHost.mainScreenLoaded(activity), 60000);
            }
            AppHost.savePng(activity, new File("target/start.png"));
            System.out.println("The screen is saved in target/start.png");
            // Only the main screen has a drawer. On the login screen this is null and only one PNG
            // is saved.
            DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
            if (drawer != null) {
                drawer.openDrawer(GravityCompat.START);
                // One second lets the drawer's opening animation finish before it is drawn.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                AppHost.savePng(activity, new File("target/start-drawer.png"));
                System.out.println("The open drawer is saved in target/start-drawer.png");
            }
        } finally {
            server.stop();
        }
    }
}
