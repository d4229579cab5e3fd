/*
 * Checks FeedRepository's post loads and its like cache against GraphApiServer, signed in as user
 * 100001, whose key is also saved in UserPrefs before each test. A test can restart the server on
 * an edited copy of the sample file, then see through a second repository which posts are fetched
 * again and which are read from the cache. Every repository made through the helper is cancelled
 * after the test. The summaries helper waits on the main looper until the ranked friends arrive.
 */
package com.dalrotra.likemeter.fb;

import com.dalrotra.likemeter.fb.database.LikesDatabase;
import com.dalrotra.likemeter.fb.database.model.LikeEntry;
import com.dalrotra.likemeter.fb.database.model.Post;
import com.dalrotra.likemeter.fb.friends.Friend;
import com.dalrotra.likemeter.fb.stubs.GraphApiServer;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.gson.JsonElement;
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

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FeedRepositoryTest {
    private static final File SAMPLE = new File("stubs/graph/sample.json");
    /**
     * Friend name and like count, most likes first, formatted as summaries writes them after a
     * full load of the sample data.
     */
    private static final List<String> RANKING = Arrays.asList(
            "Bea Bright 8", "Cal Curtis 6", "Dee Dawson 3", "Eli Evans 2", "Fay Fisher 1");
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private GraphApiServer server;
    private final List<FeedRepository> repositories = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AppHost.startGraph(SAMPLE);
        AppHost.signIn(SAMPLE);
        // Saved under the same id that the signed-in token carries.
        UserPrefs.saveUserKey(RuntimeEnvironment.getApplication(), "100001");
    }

    @After
    public void tearDown() {
        for (FeedRepository repository : repositories) {
            // Cancelled before the server stops, so that no load of this test runs on into the
            // next one.
            repository.cancel();
        }
        server.stop();
        AccessToken.setCurrentAccessToken(null);
        FacebookSdk.setFacebookDomain("facebook.com");
    }

    /**
     * After a full load every post's likes are cached. A post that loses its stored likes and its
     * update record is the only one fetched again: on the server every liker is now Gus.
     */
    @Test
    public void onlyPostsWithoutStoredLikesOrUpdateAreFetchedAgain() throws Exception {
        FeedRepository first = repository();
        first.loadPosts(new PostsLoad());
        assertEquals(RANKING, summaries(first));

        LikesDatabase cache = new LikesDatabase(RuntimeEnvironment.getApplication());
        // Saving an empty list clears the stored likes of post 100001_3001, and the next line
        // deletes its post_update row: together these are the two conditions the test name gives
        // for fetching a post again.
        cache.saveLikes("100001", "100001_3001", new ArrayList<LikeEntry>());
        cache.getWritableDatabase().delete("post_update", "post_id = ?", new String[] {"100001_3001"});
        JsonObject data = JsonParser.parseReader(new FileReader(SAMPLE)).getAsJsonObject();
        for (JsonElement post : data.getAsJsonArray("posts")) {
            // Every post on the server is now liked by 200006 alone, so a post that is fetched
            // again shows up as a Gus like, while posts read from the cache keep their old likers.
            post.getAsJsonObject().add("likes", JsonParser.parseString("[\"200006\"]"));
        }
        File changed = folder.newFile("changed.json");
        Files.write(changed.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        // The new server serves the edited data, while the app's database still holds what the
        // first load wrote.
        server = AppHost.startGraph(changed);

        List<String> again = summaries(repository());
        // Bea, Cal and Dee each lose one like (Bea 8 to 7): each of the five friends had liked
        // post 3001, and that post alone now counts 200006 instead.
        assertEquals(Arrays.asList("Bea Bright 7", "Cal Curtis 5", "Dee Dawson 2"), again.subList(0, 3));
        // Eli and Gus both end at one like, so their order is not checked.
        assertEquals(new HashSet<>(Arrays.asList("Eli Evans 1", "Gus Grant 1")), new HashSet<>(again.subList(3, 5)));
        // Five names: Fay's only like was on the refetched post, so she drops out and Gus comes
        // in.
        assertEquals(5, again.size());
    }

    /** A liker without a picture crop does not stop the posts from loading. */
    @Test
    public void postLikedByAPersonWithoutPictureLoads() throws Exception {
        JsonObject data = JsonParser.parseReader(new FileReader(SAMPLE)).getAsJsonObject();
        // The first post's likers become 299999 and 200001; every post must still arrive.
        data.getAsJsonArray("posts").get(0).getAsJsonObject().add("likes", JsonParser.parseString("[\"299999\", \"200001\"]"));
        File changed = folder.newFile("stranger.json");
        Files.write(changed.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = AppHost.startGraph(changed);

        final List<Post> loaded = new ArrayList<>();
        repository().loadPosts(new PostsLoad() {
            @Override
            public void onPosts(List<Post> posts) {
                loaded.addAll(posts);
            }
        });
        // Waits for the first onPosts call, then expects all six posts in it.
        AppHost.runUntil(() -> !loaded.isEmpty(), 20000);
        assertEquals(6, loaded.size());
    }

    private FeedRepository repository() {
        FeedRepository repository = new FeedRepository(RuntimeEnvironment.getApplication());
        repositories.add(repository);
        return repository;
    }

    private static List<String> summaries(FeedRepository repository) throws Exception {
        final List<String> summaries = new ArrayList<>();
        // A one-element array, because the anonymous listener can only change state that it
        // reaches through a final reference.
        final boolean[] done = {false};
        repository.loadAllPosts(new FeedRepository.PostsListener() {
            @Override
            public void onSummaries(List<Friend> friends) {
                for (Friend friend : friends) {
                    summaries.add(friend.name + " " + friend.count);
                }
                done[0] = true;
            }

            @Override
            public void onPostProgress(Post post, int progress, int total) {
            }
        });
        // onSummaries sets the flag, and runUntil idles the main looper until it is set, failing
        // after 20 seconds.
        AppHost.runUntil(() -> done[0], 20000);
        return summaries;
    }

    private static class PostsLoad implements FeedRepository.PostsLoadListener {
        @Override
        public void onPosts(List<Post> posts) {
        }

        @Override
        public void onError() {
            // An error callback throws, so a failed load shows up as this assertion instead of
            // going unnoticed.
            throw new AssertionError("posts not loaded");
        }
    }
}
