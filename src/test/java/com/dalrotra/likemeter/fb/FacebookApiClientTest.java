/*
 * Checks FacebookApiClient against GraphApiServer serving the sample file, with the SDK pointed at
 * it and signed in before each test. Post loads report through a callback that appends each post
 * id, or "failure", to a list that the tests compare whole. Like loads return their items
 * directly. A private helper is reached by reflection, and one test swaps the server's request
 * handler so that later pages come back empty.
 */
package com.dalrotra.likemeter.fb;

import com.dalrotra.likemeter.fb.network.data.FacebookLikesData;
import com.dalrotra.likemeter.fb.network.data.FacebookPostData;
import com.dalrotra.likemeter.fb.stubs.GraphApiServer;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FacebookApiClientTest {
    private static final File SAMPLE = new File("stubs/graph/sample.json");
    private GraphApiServer server;
    private final FacebookApiClient client = new FacebookApiClient();
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every one.
     */
    private final List<String> results = new ArrayList<>();

    /**
     * Records in arrival order, so one list comparison checks which posts came, in what order, and
     * whether onFailure ran instead of or besides onSuccess.
     */
    private final FacebookApiClient.ResultCallback<FacebookPostData> callback =
            new FacebookApiClient.ResultCallback<FacebookPostData>() {
                @Override
                public void onSuccess(FacebookPostData posts) {
                    for (FacebookPostData.PostItem post : posts.data) {
                        results.add(post.id);
                    }
                }

                @Override
                public void onFailure() {
                    results.add("failure");
                }
            };

    @Before
    public void setUp() throws Exception {
        server = AppHost.startGraph(SAMPLE);
        AppHost.signIn(SAMPLE);
    }

    @After
    public void tearDown() {
        server.stop();
        // The token and domain are set through static calls and outlive the test, so they are put
        // back before the next test starts.
        AccessToken.setCurrentAccessToken(null);
        FacebookSdk.setFacebookDomain("facebook.com");
    }

    @Test
    public void fetchPostsFollowsEveryPage() {
        // The list is checked straight after the call, so the test expects fetchPosts to have
        // called back by the time it returns; six ids means the feed's later pages were followed
        // too.
        client.fetchPosts(callback);
        assertEquals(Arrays.asList("100001_3001", "100001_3002", "100001_3003", "100001_3004",
                "100001_3005", "100001_3006"), results);
    }

    @Test
    public void fetchAllLikesFollowsEveryCursor() {
        List<String> ids = new ArrayList<>();
        for (FacebookLikesData.LikeItem like : client.fetchAllLikes("100001_3001")) {
            ids.add(like.id);
        }
        // Five likes in order, gathered over all of the post's cursor pages.
        assertEquals(Arrays.asList("200001", "200002", "200003", "200004", "200005"), ids);
    }

    @Test
    public void extractParamSkipsFirstSegment() {
        // "until" occurs twice here: with 9 right after the "?", and with 123 after "limit".
        String url = "https://graph.localhost/v2.7/1/posts?until=9&limit=2&until=123&__paging_token=dG9r";
        // Only the later occurrence counts, so "123" is expected.
        assertEquals("123", extractParam(url, "until="));
        assertEquals("dG9r", extractParam(url, "__paging_token="));
        // This URL's only "until=" is in the first query segment, so no value is expected.
        assertNull(extractParam("https://graph.localhost/v2.7/1/posts?until=9&limit=2", "until="));
    }

    @Test
    public void fetchPostsFailsWithoutServer() {
        // With the server stopped the request cannot connect, and onFailure's entry is expected as
        // the only one.
        server.stop();
        client.fetchPosts(callback);
        assertEquals(Arrays.asList("failure"), results);
    }

    /** A later page that comes back without data ends the paging; the earlier pages are kept. */
    @Test
    public void laterPageWithoutDataKeepsEarlierPages() {
        // Like pages after the first carry "after" in their query; the post pages checked below
        // carry "__paging_token".
        answerLaterPagesWithoutData("after");
        List<String> ids = new ArrayList<>();
        for (FacebookLikesData.LikeItem like : client.fetchAllLikes("100001_3001")) {
            ids.add(like.id);
        }
        // Only the first page's two likes remain.
        assertEquals(Arrays.asList("200001", "200002"), ids);

        // Replaces the handler set for the likes, so only post pages are answered empty from here
        // on.
        answerLaterPagesWithoutData("__paging_token");
        client.fetchPosts(callback);
        assertEquals(Arrays.asList("100001_3001", "100001_3002"), results);
    }

    /** The stand-in answers {} to every Graph request that carries the page parameter. */
    private void answerLaterPagesWithoutData(final String pageParameter) {
        // The server's HttpsServer is a private field named "server", read by reflection so that
        // its root handler can be replaced.
        HttpsServer https = ReflectionHelpers.getField(server, "server");
        // HttpServer.createContext rejects a path that already has a context, so the old one is
        // removed first.
        https.removeContext("/");
        https.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            // The raw query is searched, so the parameter name must appear unencoded for a request
            // to be answered with an empty object.
            if (query != null && query.contains(pageParameter + "=")) {
                byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            } else {
                // Every other request goes to the server's own private handle method, so first
                // pages are served as usual.
                ReflectionHelpers.callInstanceMethod(server, "handle", ClassParameter.from(HttpExchange.class, exchange));
            }
        });
    }

    private String extractParam(String url, String param) {
        // extractParam is private in FacebookApiClient, so it is called by reflection with both
        // parameter types named.
        return ReflectionHelpers.callInstanceMethod(client, "extractParam",
                ClassParameter.from(String.class, url), ClassParameter.from(String.class, param));
    }
}
