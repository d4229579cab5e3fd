/*
 * Loads the signed-in user's profile, posts and post likes from the Graph API through Facebook SDK
 * GraphRequests, and parses each raw JSON response with Gson. The blocking methods run
 * executeAndWait, let the request callback store the parsed result in a one-element array, and
 * return that element afterwards. fetchPosts and fetchAllLikes follow paging links from inside
 * their callbacks, calling fetchPostsPage or fetchLikesPage for each further page and appending
 * the results. fetchProfile runs asynchronously and reports through ResultCallback instead.
 */
package com.dalrotra.likemeter.fb;

import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalrotra.likemeter.fb.logging.AppLog;
import com.dalrotra.likemeter.fb.network.data.FacebookLikesData;
import com.dalrotra.likemeter.fb.network.data.FacebookPostData;
import com.dalrotra.likemeter.fb.network.data.FacebookUserData;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FacebookApiClient {

    /**
     * Receives the outcome of a fetch. fetchPosts calls exactly one of the two methods, while
     * fetchProfile only ever calls onSuccess, even when parsing gave null.
     */
    public interface ResultCallback<T> {
        void onSuccess(T result);
        void onFailure();
    }

    // Reads a query parameter from a paging URL; the first "&" segment is skipped
    private String extractParam(String url, String param) {
        // Returns null when no segment after the first contains the name.
        String str = null;
        // Scans the segments from last to second and takes the first match found, removing
        // param.length() characters, so the segment must start with the name. Example:
        // "x?a=1&until=123&__paging_token=abc" with "until=" gives segments [x?a=1, until=123,
        // __paging_token=abc], and the match yields "123".
        final String[] params = url.split("&");
        for (int i=params.length-1; i>0; i--) {
            if (params[i].contains(param)) {
                str = params[i].substring(param.length());
                break;
            }
        }
        return str;
    }

    private FacebookPostData fetchPostsPage(String pagingToken, String until) {
        // The array lets the anonymous callback hand its result back. The method relies on
        // executeAndWait having run the callback before it returns, and the element stays null if
        // nothing was parsed.
        final FacebookPostData[] posts = new FacebookPostData[1];
        final GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "/me/posts/", new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                final Gson gson = new Gson();
                final Type type = new TypeToken<FacebookPostData>() { }.getType();
                posts[0] = gson.fromJson(response.getRawResponse(), type);
            }
        });

        final Bundle params = new Bundle();
        // Uses the same field list as fetchPosts, so the items on a later page have the same shape
        // as those on the first page when the two are merged.
        params.putString("fields", "icon,full_picture,name,description,message,link,type,status_type,likes.summary(true){name,pic_crop}, attachments,story");
        params.putString("limit", "100");
        // Left out when extractParam found no until value in the next link.
        if (until != null)
            params.putString("until", until);
        // Carries the paging token taken from the previous page's next link, so the server returns
        // the page that follows it.
        params.putString("__paging_token", pagingToken);
        request.setParameters(params);
        request.executeAndWait();
        return posts[0];
    }

    /**
     * Fetches one page of likes for a post after the given cursor, blocking the caller; returns
     * null when the page fails to load.
     */
    public FacebookLikesData fetchLikesPage(AccessToken accessToken, String postid, String paging) {
        final FacebookLikesData[] likes = { null };
        final GraphRequest request = GraphRequest.newGraphPathRequest(accessToken, "/" + postid + "/likes", new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                final Gson gson = new Gson();
                final Type type = new TypeToken<FacebookLikesData>() {
                }.getType();
                likes[0] = gson.fromJson(response.getRawResponse(), type);
                // A response that parses to null or lacks data is a failed page: null is returned.
                if (likes[0] == null || likes[0].data == null) {
                    likes[0] = null;
                    return;
                }
                AppLog.logInfo("1", " getLikesDataForPage() " + likes[0].data.length);
            }
        });

        final Bundle params = new Bundle();
        params.putString("pretty", "0");
        params.putString("summary", "true");
        params.putString("limit", "100");
        // The cursor is the previous page's paging.cursors.after value.
        params.putString("after", paging);
        request.setParameters(params);
        request.executeAndWait();
        AppLog.logInfo("1", " getLikesDataForPage() return " + likes[0]);
        return likes[0];
    }

    /**
     * Blocks while it loads the first page of a post's likes and then every following page, and
     * returns all like items in page order. If the first page fails, the result is the empty list
     * it starts with, not null.
     */
    public List<FacebookLikesData.LikeItem> fetchAllLikes(final String postid) {
        // Starts as an empty list so that a failed first request still returns a list. It is
        // replaced only once every page has been read.
        final List<FacebookLikesData.LikeItem>[] likeList = new List[]{new ArrayList<FacebookLikesData.LikeItem>()};
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        final GraphRequest request = GraphRequest.newGraphPathRequest(accessToken, "/" + postid + "/likes", new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                final Gson gson = new Gson();
                final Type type = new TypeToken<FacebookLikesData>() {
                }.getType();
                final FacebookLikesData likesData = gson.fromJson(response.getRawResponse(), type);
                if (likesData == null || likesData.data == null) {
                    Crashlytics.log(Log.ERROR, "1", "Likes data is null ");
                    return;
                }

                // total_count only sets the initial capacity. Reading it depends on the summary
                // that the summary=true parameter below asks for.
                List<FacebookLikesData.LikeItem> newLikes = new ArrayList<>(likesData.summary.total_count);
                newLikes.addAll(Arrays.asList(likesData.data));
                FacebookLikesData pageData = likesData;
                // Stops when a page has no next link or fails to load; the likes of earlier pages
                // are kept.
                while (pageData != null && pageData.paging != null && pageData.paging.next != null) {
                    // A nested blocking request made inside the callback. It reuses the captured
                    // token and passes the after cursor of the page just read.
                    pageData = FacebookApiClient.this.fetchLikesPage(accessToken, postid, pageData.paging.cursors.after);
                    if (pageData != null) {
                        newLikes.addAll(Arrays.asList(pageData.data));
                    }
                }
                likeList[0] = newLikes;
            }
        });
        final Bundle params = new Bundle();
        params.putString("fields", "id,name,pic_crop");
        params.putString("limit", "100");
        params.putString("summary", "true");
        request.setParameters(params);
        request.executeAndWait();
        return likeList[0];
    }

    /**
     * Runs asynchronously, and the callback fires when the response arrives. The parsed
     * FacebookUserData is cast unchecked to T, so a caller must use T = FacebookUserData, or the
     * mismatch appears as a ClassCastException where the caller uses the result.
     */
    public <T> void fetchProfile(final ResultCallback<T> callback) {
        final GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "/me", new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                AppLog.logInfo("1", "getProfileData() " + response.getRawResponse());
                final Gson gson = new Gson();
                Type type = new TypeToken<FacebookUserData>() { }.getType();
                final FacebookUserData user = gson.fromJson(response.getRawResponse(), type);
                callback.onSuccess((T) user);
            }
        });
        Bundle params = new Bundle();
        // Asks for the profile picture at a height of 520.
        params.putString("fields", "name,cover,picture.height(520)");
        request.setParameters(params);
        request.executeAsync();
    }

    /**
     * Blocks through executeAndWait and delivers the result through the callback before it
     * returns. Pages are merged one after another until a page has no next link, fails, or has no
     * data.
     */
    public void fetchPosts(final ResultCallback<FacebookPostData> callback) {
        final GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "/me/posts/", new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                final Gson gson = new Gson();
                final Type type = new TypeToken<FacebookPostData>() { }.getType();
                FacebookPostData fetchedPosts = gson.fromJson(response.getRawResponse(), type);
                while (fetchedPosts != null && fetchedPosts.paging != null) {
                    if (fetchedPosts.paging.next != null) {
                        final String pagingToken = FacebookApiClient.this.extractParam(fetchedPosts.paging.next, "__paging_token=");
                        final String untilParam = FacebookApiClient.this.extractParam(fetchedPosts.paging.next, "until=");
                        final FacebookPostData newFetchedPosts = FacebookApiClient.this.fetchPostsPage(pagingToken, untilParam);
                        if (newFetchedPosts != null && newFetchedPosts.data != null) {
                            // Grows the array, then appends the new page after the old items.
                            // Example: 100 existing posts and 40 new ones give a 140-slot copy,
                            // and the new posts fill slots 100 to 139.
                            final FacebookPostData.PostItem[] newArray = Arrays.copyOf(fetchedPosts.data, fetchedPosts.data.length + newFetchedPosts.data.length);
                            System.arraycopy(newFetchedPosts.data, 0, newArray, fetchedPosts.data.length, newFetchedPosts.data.length);
                            fetchedPosts.data = newArray;
                            // Takes the new page's paging, so the next pass of the loop follows
                            // that page's next link.
                            fetchedPosts.paging = newFetchedPosts.paging;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }

                // Reports failure only when the first page did not parse or had no data. A later
                // page that fails just ends the loop, and the posts merged so far are still
                // delivered.
                if (fetchedPosts == null || fetchedPosts.data == null) {
                    callback.onFailure();
                    Crashlytics.log(Log.ERROR, "1", "data is null ");
                    return;
                }

                callback.onSuccess(fetchedPosts);
            }
        });
        Bundle params = new Bundle();
        params.putString("fields", "icon,full_picture,name,description,message,link,type,status_type,likes.summary(true){name,pic_crop}, attachments,story");
        params.putString("limit", "100");
        request.setParameters(params);
        request.executeAndWait();
    }
}
