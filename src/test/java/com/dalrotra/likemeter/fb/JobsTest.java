/*
 * Drives MainScreenActivity under Robolectric, with native graphics, against GraphApiServer
 * serving the sample file, one test per task a person does in the app. Each test starts signed out
 * with the server up. mainScreen signs in, launches the activity and waits until its loads finish;
 * tearDown finishes every launched activity and stops whatever server is left. The helpers read
 * views by id, scroll RecyclerViews so the wanted row exists, compare the colours of loaded
 * pictures with those the server serves, and search Robolectric's captured log for analytics and
 * ad lines. Some tests edit a copy of the sample data and restart the server on it, to check what
 * a refresh or a later start picks up.
 */
package com.dalrotra.likemeter.fb;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Parcelable;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrotra.likemeter.fb.database.model.Post;
import com.dalrotra.likemeter.fb.refactored.LikeCounts;
import com.dalrotra.likemeter.fb.refactored.MainScreenFragment;
import com.dalrotra.likemeter.fb.refactored.PhotoAdapter;
import com.dalrotra.likemeter.fb.refactored.PhotoItem;
import com.dalrotra.likemeter.fb.refactored.screen.FriendsFragment;
import com.dalrotra.likemeter.fb.refactored.screen.PhotosFragment;
import com.dalrotra.likemeter.fb.refactored.screen.PostsFragment;
import com.dalrotra.likemeter.fb.stubs.GraphApiServer;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test a job, through MainScreenActivity on the sample data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest {
    private static final File SAMPLE = new File("stubs/graph/sample.json");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private GraphApiServer server;

    @Before
    public void setUp() throws Exception {
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        // Clears any token a previous test left, so a launch without signIn shows the login
        // screen.
        AccessToken.setCurrentAccessToken(null);
        server = AppHost.startGraph(SAMPLE);
    }

    @After
    public void tearDown() {
        AppHost.finishAll();
        // nextStartReadsTheCacheWithoutTheNetwork stops the server itself and sets this field to
        // null.
        if (server != null) {
            server.stop();
        }
    }

    private MainScreenActivity mainScreen() throws Exception {
        AppHost.signIn(SAMPLE);
        final MainScreenActivity activity = AppHost.launch();
        // Waits up to 30 seconds of real time, since the loads run on background threads against
        // the local server.
        AppHost.runUntil(() -> AppHost.mainScreenLoaded(activity), 30000);
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** The main screen's card with that title, scrolled to as a person would. */
    private static View card(Activity activity, int titleId) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Only rows near the visible area have child views, so each position is scrolled to and
        // laid out before the children are searched; a card is matched by its title text against
        // the string resource.
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            AppHost.idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = (TextView) list.getChildAt(i).findViewById(R.id.title);
                if (title != null && title.getText().toString().equals(string(titleId))) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no card " + string(titleId));
    }

    private static void menu(Activity activity, int itemId) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        AppHost.idle();
    }

    /** The list of the screen added on top for the fragment class, once it shows its rows. */
    private static RecyclerView screenList(MainScreenActivity activity, Class<?> screen, int rows) throws Exception {
        AppHost.idle();
        // Each screen's fragment is tagged with its class's simple name, for example
        // "PostsFragment"; the wait ends only when the adapter holds exactly rows items, so a
        // wrong count times out after 10 seconds.
        final RecyclerView list = (RecyclerView) activity.getSupportFragmentManager()
                .findFragmentByTag(screen.getSimpleName()).getView().findViewById(R.id.my_recycler_view);
        AppHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows, 10000);
        return list;
    }

    /** The list's row at that position, scrolled to as a person would. */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        AppHost.idle();
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, hence
        // the scroll and idle first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The colour of the picture that the Graph stand-in serves at that path. */
    private int served(String path) throws IOException {
        // Fetched with ImageIO over HTTPS from the server itself; only the top-left pixel is
        // taken, and the tests compare it with the middle of the picture that a view shows.
        return ImageIO.read(new URL("https://graph.localhost:" + server.port() + path)).getRGB(0, 0);
    }

    /** The colour at (x, y) of the view's picture, by fractions of its size; 0 before it has a picture. */
    private static int pixel(ImageView view, float x, float y) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Fractions map to pixels through size minus one: for a 100-pixel-wide bitmap, x 0.5 gives
        // column 49 and x 1 gives 99, the last column. The 0 returned without a picture equals
        // Color.TRANSPARENT, so a corner check is only trusted after the middle has matched.
        return bitmap.getPixel((int) (x * (bitmap.getWidth() - 1)), (int) (y * (bitmap.getHeight() - 1)));
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // A substring match, so the expected text can be part of a longer log message.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startShowsLoginWithoutSessionAndMainScreenWithOne() throws Exception {
        // Without a token the first launch shows the login button; mainScreen then launches a
        // second, signed-in activity, and tearDown finishes both.
        assertNotNull(AppHost.launch().findViewById(R.id.login_button));

        MainScreenActivity activity = mainScreen();
        assertNull(activity.findViewById(R.id.login_button));
        assertNotNull(activity.findViewById(R.id.drawer_layout));
    }

    @Test
    public void recreatedScreenHoldsOneMainScreen() throws Exception {
        final MainScreenActivity again = AppHost.recreate(mainScreen());
        AppHost.runUntil(() -> AppHost.mainScreenLoaded(again), 30000);
        // After recreation the container must hold one view, and not the restored main screen
        // alongside a newly added one.
        assertEquals(1, ((ViewGroup) again.findViewById(R.id.container)).getChildCount());
        assertEquals("Alex Sample", text(again, R.id.profile_name));
    }

    @Test
    public void loginStartsFacebookLoginAndHandsItsOutcomeToTheActivity() throws Exception {
        MainScreenActivity activity = AppHost.launch();
        activity.findViewById(R.id.login_button).performClick();
        // The login button starts FacebookActivity for a result; the request it carries is read
        // from the SDK's bundle extra, and its permissions are read by reflection.
        Intent login = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        Object request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        assertEquals(new HashSet<>(Arrays.asList("user_photos", "user_posts")),
                ReflectionHelpers.callInstanceMethod(request, "getPermissions"));

        // A cancelled result must be logged as a cancel and must leave the login button in place.
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertTrue(logged("FirebaseAnalytics", "login login_result=cancel"));
        assertNotNull(activity.findViewById(R.id.login_button));

        activity.findViewById(R.id.login_button).performClick();
        login = shadowOf(activity).peekNextStartedActivityForResult().intent;
        request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("token", FacebookSdk.getApplicationId(), "100001",
                Arrays.asList("user_photos", "user_posts"), null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(Long.MAX_VALUE), new Date());
        // The SDK's own token result, built by reflection from the same request and a token for
        // user 100001, is delivered as a RESULT_OK extra under the key that FacebookActivity
        // returns it with.
        Parcelable result = ReflectionHelpers.callStaticMethod(
                Class.forName("com.facebook.login.LoginClient$Result"), "createTokenResult",
                ClassParameter.from(request.getClass(), request), ClassParameter.from(AccessToken.class, token));
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", result));
        assertTrue(logged("FirebaseAnalytics", "login login_result=success"));
        // After the success log, the main screen loads for that user.
        AppHost.runUntil(() -> AppHost.mainScreenLoaded(activity), 30000);
        assertEquals("Alex Sample", text(activity, R.id.profile_name));
    }

    @Test
    public void mainScreenShowsProfileCountersAndCards() throws Exception {
        MainScreenActivity activity = mainScreen();

        assertEquals("Alex Sample", text(activity, R.id.profile_name));
        // The counters for the sample data: 20 likes, 4 posts and 4 images.
        assertEquals(string(R.string.likes, 20), text(activity, R.id.like_count));
        assertEquals(string(R.string.posts_count, 4), text(activity, R.id.post_count));
        assertEquals(string(R.string.images, 4), text(activity, R.id.image_count));
        // Five friends in the circle row: five photos and four rank labels.
        View friends = card(activity, R.string.top_friends).findViewById(R.id.friends_layout);
        // Counts the children of friends_layout's first child's first child, where the circle
        // row's views sit.
        assertEquals(9, ((ViewGroup) ((ViewGroup) ((ViewGroup) friends).getChildAt(0)).getChildAt(0)).getChildCount());
        RecyclerView photos = (RecyclerView) card(activity, R.string.top_photo).findViewById(R.id.posts_recycler_view);
        assertEquals(4, photos.getAdapter().getItemCount());
        assertEquals("Back from the mountains, what a week!",
                text(card(activity, R.string.top_posts), R.id.post_message));
        // The drawer header's picture is a round crop of the user's picture.
        ImageView profile = (ImageView) activity.findViewById(R.id.profile_image);
        int colour = served("/pics/users/100001.jpg");
        // Once the picture loads, the middle of the crop takes the served colour; the corner stays
        // transparent because ImageUtils' round crop only paints inside the circle.
        AppHost.runUntil(() -> pixel(profile, 0.5f, 0.5f) == colour, 10000);
        assertEquals(Color.TRANSPARENT, pixel(profile, 0, 0));
    }

    @Test
    public void refreshFetchesProfilePostsAndLikesAgain() throws Exception {
        final MainScreenActivity activity = mainScreen();
        JsonObject data = JsonParser.parseReader(new FileReader(SAMPLE)).getAsJsonObject();
        data.getAsJsonObject("user").addProperty("name", "Alex Changed");
        // Adds liker 200006 to the sixth post, so after the refresh the like counter should go
        // from 20 to 21; the new name shows that the profile was fetched again.
        data.getAsJsonArray("posts").get(5).getAsJsonObject().getAsJsonArray("likes").add("200006");
        File changed = folder.newFile("changed.json");
        try (FileWriter writer = new FileWriter(changed)) {
            writer.write(data.toString());
        }
        server.stop();
        // The server restarts on the edited copy, so the changes can only show if the refresh goes
        // back to the network.
        server = AppHost.startGraph(changed);

        ((MainScreenFragment) activity.getSupportFragmentManager().findFragmentByTag("MainScreenFragment")).onRefresh();
        AppHost.runUntil(() -> text(activity, R.id.profile_name).equals("Alex Changed")
                && AppHost.mainScreenLoaded(activity), 30000);
        assertEquals(string(R.string.likes, 21), text(activity, R.id.like_count));
    }

    @Test
    public void refreshWithoutNetworkOffersTryAgain() throws Exception {
        MainScreenActivity activity = mainScreen();
        // With no active network, the refresh is expected to show the error snackbar instead of
        // loading.
        shadowOf((ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);

        ((MainScreenFragment) activity.getSupportFragmentManager().findFragmentByTag("MainScreenFragment")).onRefresh();
        AppHost.idle();
        assertEquals(string(R.string.network_connection_error),
                text(activity, android.support.design.R.id.snackbar_text));
        // Both sides are upper-cased, so the check does not depend on the case the action button
        // shows its text in.
        assertEquals(string(R.string.try_again).toUpperCase(),
                text(activity, android.support.design.R.id.snackbar_action).toUpperCase());
    }

    @Test
    public void topPostsShowTheOtherPostsMostLikedFirst() throws Exception {
        MainScreenActivity activity = mainScreen();
        card(activity, R.string.top_posts).findViewById(R.id.more).performClick();

        RecyclerView list = screenList(activity, PostsFragment.class, 4);
        String[] likes = new String[4];
        for (int i = 0; i < 4; i++) {
            likes[i] = text(row(list, i), R.id.like_count);
        }
        // Four rows in descending order of likes: 5, 3, 2, 0.
        assertEquals("[Likes: 5, Likes: 3, Likes: 2, Likes: 0]", Arrays.toString(likes));
        // Row 1 is a link post, checked for its name, URL, message and description.
        View link = row(list, 1);
        assertEquals("Ten trails for a long weekend", text(link, R.id.post_name));
        assertEquals("https://news.example/trails", text(link, R.id.post_url));
        assertEquals("Worth a read.", text(link, R.id.post_message));
        assertEquals("A short guide to walks within two hours of the city.", text(link, R.id.post_description));
    }

    @Test
    public void topPhotosShowEveryPhotoMostLikedFirst() throws Exception {
        MainScreenActivity activity = mainScreen();
        menu(activity, R.id.top_photo);

        RecyclerView list = screenList(activity, PhotosFragment.class, 4);
        // The adapter's private photos list, read by reflection to get each photo's URL and like
        // count in display order.
        List<PhotoItem> photos = ReflectionHelpers.getField(list.getAdapter(), "photos");
        StringBuilder shown = new StringBuilder();
        for (PhotoItem photo : photos) {
            shown.append(photo.imageUrl.replace("https://graph.localhost:" + server.port() + "/pics/photos/", ""))
                    .append('=').append(photo.likes).append(' ');
        }
        // Photos in descending order of likes; the two with 2 likes are expected with 4001 before
        // 4102.
        assertEquals("4101.jpg=3 4001.jpg=2 4102.jpg=2 4103.jpg=1 ", shown.toString());
        // Each photo's like count shows once its picture has loaded.
        for (int i = 0; i < 4; i++) {
            final View likes = row(list, i).findViewById(R.id.like_count);
            // A row's likes stay hidden until its picture loads, so each row is waited on in turn.
            AppHost.runUntil(() -> likes.getVisibility() == View.VISIBLE, 10000);
            assertEquals("Likes: " + photos.get(i).likes, ((TextView) likes).getText().toString());
        }
    }

    /** A photo row bound again while its picture loads does not get that picture and its likes. */
    @Test
    public void photoRowBoundAgainWhileLoadingDropsTheEarlierPhoto() throws Exception {
        Post loading = new Post();
        loading.picture = "https://graph.localhost:" + server.port() + "/pics/photos/4101.jpg";
        loading.likeCount = 3;
        // Item 0 has a picture to load and 3 likes; item 1 has no picture.
        PhotoAdapter adapter = new PhotoAdapter(Arrays.asList(new PhotoItem(loading), new PhotoItem(new Post())));
        // The launched activity serves only as the context for the parent FrameLayout.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(AppHost.launch()), 0);
        adapter.bindViewHolder(holder, 0);
        // Binds item 1 to the same holder while item 0's picture is still loading.
        adapter.bindViewHolder(holder, 1);
        final long end = System.currentTimeMillis() + 3000;
        // Lets 3 seconds of real time pass while the main looper runs, so that a late picture load
        // has its chance to reach the row.
        AppHost.runUntil(() -> System.currentTimeMillis() > end, 10000);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.like_count).getVisibility());
    }

    @Test
    public void topFriendsRankFriendsAndShareThanks() throws Exception {
        MainScreenActivity activity = mainScreen();
        menu(activity, R.id.top_friends);

        RecyclerView list = screenList(activity, FriendsFragment.class, 5);
        String[] names = new String[5];
        for (int i = 0; i < 5; i++) {
            // Each row's name and like amount, for example "Bea Bright 8 likes".
            names[i] = text(row(list, i), R.id.friend_name) + " " + text(row(list, i), R.id.friends_like_amount);
        }
        assertEquals("[Bea Bright 8 likes, Cal Curtis 6 likes, Dee Dawson 3 likes, Eli Evans 2 likes, Fay Fisher 1 likes]",
                Arrays.toString(names));
        // Bea liked 8 of the 4 posts and 4 photos.
        assertEquals(string(R.string.friend_stats, 100), text(row(list, 0), R.id.friend_stats));

        // The share picture holds the friend's picture as the row shows it.
        ImageView photo = (ImageView) row(list, 0).findViewById(R.id.friend_photo);
        int colour = served("/pics/users/200001.jpg");
        // Waits until the row's photo has loaded, so that the share picture built from the row can
        // be checked against the served colour.
        AppHost.runUntil(() -> pixel(photo, 0.5f, 0.5f) == colour, 10000);
        row(list, 0).findViewById(R.id.friend_container).performClick();
        AppHost.idle();
        // Clicking the row opens the thanks dialog, whose body text and share picture name the
        // friend.
        Dialog thanks = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.post_body_msg, "Bea Bright", "#LikeMeter, #BestFolower"), text(thanks.getWindow().getDecorView(), R.id.body));
        View picture = thanks.findViewById(R.id.screen_container);
        assertEquals(string(R.string.post_input_msg, "Bea Bright"), text(picture, R.id.screen_title));
        assertEquals(string(R.string.total_likes_of_friend, 8), text(picture, R.id.total_likes_header));
        assertEquals(string(R.string.friend_stats, 100), text(picture, R.id.additional_info));
        // The share picture's photo must match the colour of the loaded picture that the row
        // showed.
        assertEquals(colour, pixel((ImageView) picture.findViewById(R.id.friend_photo), 0.5f, 0.5f));
        // The share picture is handed to the SDK's ShareDialog, which starts Facebook's activity.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), share.getComponent().getClassName());
    }

    /**
     * Before the main screen has counted posts the counts are zero: rows and the share picture
     * show a share of 0%, and a result that arrives before any share is let be.
     */
    @Test
    public void friendsScreenWithoutPostCountsOrShare() throws Exception {
        MainScreenActivity activity = mainScreen();
        menu(activity, R.id.top_friends);
        RecyclerView list = screenList(activity, FriendsFragment.class, 5);
        // A result with request code 0xface arrives before any share was started, and the test
        // goes on as if nothing happened.
        activity.getSupportFragmentManager().findFragmentByTag("FriendsFragment")
                .onActivityResult(0xface, Activity.RESULT_CANCELED, null);

        // The object is not kept, so only its construction matters; after it, the rebound rows are
        // expected to show 0%.
        new LikeCounts(0, 0, 0);
        list.getAdapter().notifyDataSetChanged();
        assertEquals(string(R.string.friend_stats, 0), text(row(list, 0), R.id.friend_stats));
        row(list, 0).findViewById(R.id.friend_container).performClick();
        AppHost.idle();
        View picture = ShadowDialog.getLatestDialog().findViewById(R.id.screen_container);
        assertEquals(string(R.string.friend_stats, 0), text(picture, R.id.additional_info));
    }

    @Test
    public void drawerRatesSendsFeedbackAndLogsOut() throws Exception {
        MainScreenActivity activity = mainScreen();

        menu(activity, R.id.rate);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.dalrotra.likemeter.fb", rate.getDataString());
        // Without an app store to take it, Rate starts nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        menu(activity, R.id.rate);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        menu(activity, R.id.feedback);
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        // Feedback is a SENDTO intent to the mailto address in R.string.email.
        assertEquals("mailto:" + string(R.string.email), feedback.getDataString());

        menu(activity, R.id.logout);
        // Logout must clear the token and the saved user key and show the login screen again.
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals("", UserPrefs.getUserKey(activity));
        assertNotNull(activity.findViewById(R.id.login_button));
    }

    @Test
    public void nextStartReadsTheCacheWithoutTheNetwork() throws Exception {
        mainScreen();
        // The server is stopped and the field nulled, so the second launch can only read the cache
        // and tearDown does not stop the server again.
        server.stop();
        server = null;

        final MainScreenActivity again = AppHost.launch();
        AppHost.runUntil(() -> AppHost.mainScreenLoaded(again), 30000);
        assertEquals("Alex Sample", text(again, R.id.profile_name));
        // The same counts as the online load, read back from the cache.
        assertEquals(string(R.string.likes, 20), text(again, R.id.like_count));
        assertEquals(string(R.string.images, 4), text(again, R.id.image_count));
        assertNotNull(card(again, R.string.top_friends).findViewById(R.id.friends_layout));
    }

    @Test
    public void screensAndClicksGoToAnalyticsAndEachScreenLoadsAnAd() throws Exception {
        MainScreenActivity activity = mainScreen();
        card(activity, R.string.top_posts).findViewById(R.id.more).performClick();
        AppHost.idle();

        // One screen view each for the main screen and for the posts screen opened through the
        // card's More button.
        assertTrue(logged("GoogleAnalytics", "send screen=MAIN {type=screenview}"));
        assertTrue(logged("GoogleAnalytics", "send screen=POSTS {type=screenview}"));
        assertTrue(logged("GoogleAnalytics", "category=Posts, action=CardClicked"));
        assertTrue(logged("FirebaseAnalytics", "more_click type=Posts"));
        assertTrue(logged("FirebaseAnalytics", "card_view card_name=FRIENDS card_action=add"));
        // Two AdView log lines: one ad for each of the two screens shown.
        assertEquals(2, ShadowLog.getLogsForTag("AdView").size());
    }
}
