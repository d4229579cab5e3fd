/*
 * Loads a user's Facebook posts, the likes on them and the user's profile, keeping each in a local
 * database keyed by the stored user key. The graph client is called when the cache is empty or a
 * refresh is asked for. Post and summary work runs on a single-thread executor, and results are
 * posted back through a Handler made on the calling thread, so those methods need a thread with a
 * Looper. Likes from posts and from album subattachments are merged and grouped by liker into
 * Friend summaries sorted by count. cancel() sets a volatile flag that suppresses most later
 * callbacks and shuts the executor down for good.
 */
package com.dalrotra.likemeter.fb;

import android.content.Context;
import android.os.Handler;

import com.crashlytics.android.Crashlytics;
import com.dalrotra.likemeter.fb.database.LikesDatabase;
import com.dalrotra.likemeter.fb.database.model.LikeEntry;
import com.dalrotra.likemeter.fb.database.model.LikeListing;
import com.dalrotra.likemeter.fb.database.model.Post;
import com.dalrotra.likemeter.fb.database.model.State;
import com.dalrotra.likemeter.fb.friends.Friend;
import com.dalrotra.likemeter.fb.network.data.FacebookLikesData;
import com.dalrotra.likemeter.fb.network.data.FacebookPostData;
import com.dalrotra.likemeter.fb.network.data.FacebookUserData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FeedRepository {

    public enum ContentType{
        POST, PHOTO, ALL
    }

    /**
     * Receives either the post list, sorted by descending like count, or an error.
     */
    public interface PostsLoadListener {
        void onPosts(List<Post> postsList);
        // Called if not used local cache and network error occurs
        void onError();
    }

    /**
     * onPostProgress fires once per cached post, before that post's likes are gathered, and
     * onSummaries fires once with the grouped likers.
     */
    public interface PostsListener {
        void onSummaries(List<Friend> summaries);
        void onPostProgress(Post post, int progress, int total);
    }

    /**
     * Receives the profile as read back from the local cache, in both the network path and the
     * cached path.
     */
    public interface UserLoadListener {
        void onUser(FacebookUserData user);
        // Called if not used local cache and network error occurs
        void onError();
    }

    private static final String TAG = FeedRepository.class.getSimpleName();

    private final Context context;
    private final LikesDatabase cache;
    private final FacebookApiClient graphClient;
    /**
     * Written by cancel() on the caller's thread and read on the executor thread and in network
     * callbacks, hence volatile; nothing resets it to false.
     */
    private volatile boolean cancelled;
    /**
     * Tasks submitted here run one at a time in submission order, so two loads never walk the
     * database at once on this executor.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();


    /**
     * Each instance owns its database, graph client and executor; after cancel() the executor
     * accepts no more work, so a new repository is needed.
     */
    public FeedRepository(Context context) {
        this.context = context;
        cache = new LikesDatabase(context);
        graphClient = new FacebookApiClient();
    }

    /**
     * Each like keeps its liker's picture crop as the entry's stats.
     */
    private ArrayList<LikeEntry> convertLikes(int count, FacebookPostData.LikeData.LikeItem[] list) {
        // count only sets the initial capacity; the result holds one entry per item in list, and
        // items without pic_crop keep default stats.
        ArrayList<LikeEntry> likes = new ArrayList<>(count);
        for(FacebookPostData.LikeData.LikeItem item : list) {
            LikeEntry entry = new LikeEntry();
            entry.id = item.id;
            entry.name = item.name;
            entry.stats = new LikeEntry.Stats();
            if(item.pic_crop != null) {
                entry.stats.height = item.pic_crop.height;
                entry.stats.width = item.pic_crop.width;
                entry.stats.url = item.pic_crop.url;
            }
            likes.add(entry);
        }
        return likes;
    }

    /**
     * Walks the cached posts of userKey and returns every like on them, plus likes on album
     * subattachments when a post has two or more listings. A post's likes come from the cache when
     * not refreshing and either its stored likes cover likeCount or it carries an update mark.
     * Otherwise they are fetched, added to the result and saved along with a fresh mark. Example:
     * likeCount 5 with 5 stored uses the cache; 3 stored and no mark goes to the network.
     */
    private Collection<? extends LikeEntry> collectPostLikes(Handler handler, String userKey, boolean refresh, PostsListener postsListener) {
            ArrayList<LikeEntry> mergedLikes = new ArrayList<>();
            List<Post> posts = cache.getPosts(userKey);

            int index = 0;
            for (Post p : posts) {
                // Progress is reported before the likes are gathered, so index runs from 0 to
                // size-1 and never reaches total.
                notifyProgress(handler, postsListener, p, index, posts.size());
                index++;
                List<LikeEntry> stored = cache.getPostLikes(userKey, p.id);
                State lastUpdate = cache.getPostUpdate(userKey, p.id);
                // Entries exists, not need to fetch
                if(((!stored.isEmpty() && stored.size() >= p.likeCount) || lastUpdate != null) && !refresh){
                    if (p.listings != null) {
                        // A post with a single listing contributes no attachment likes; only two
                        // or more listings are read.
                        if(p.listings.size() > 1) {
                            for(LikeListing listing : p.listings)
                            {
                                List<LikeEntry> storedList = cache.queryAttachLikes(userKey, listing.attachId);
                                if(storedList != null && !storedList.isEmpty())
                                {
                                    mergedLikes.addAll(storedList);
                                }
                            }
                        }
                    }
                    mergedLikes.addAll(stored);
                    // Clearing after the copy leaves mergedLikes intact, because addAll has
                    // already copied the references into it.
                    stored.clear();
                } else {

                    List<FacebookLikesData.LikeItem> allLikes = null;
                    List<LikeEntry> entries = new ArrayList<>();
                    // A null result leaves entries empty, yet the empty list is still saved and
                    // the post marked updated below, so the next non-refresh pass takes the cache
                    // branch.
                    allLikes = graphClient.fetchAllLikes(p.id);
                    if(allLikes != null) {
                        for(FacebookLikesData.LikeItem item : allLikes) {
                            LikeEntry entry = new LikeEntry();
                            entry.id = item.id;
                            entry.name = item.name;
                            entry.stats = new LikeEntry.Stats();
                            // Entries without pic_crop keep default stats, so a null url can
                            // reach summaries.
                            if(item.pic_crop != null) {
                                entry.stats.height = item.pic_crop.height;
                                entry.stats.width = item.pic_crop.width;
                                entry.stats.url = item.pic_crop.url;
                            }
                            entries.add(entry);
                        }
                    }
                    if (p.listings != null) {
                        if(p.listings.size() > 1) {
                            for(LikeListing listing : p.listings)
                            {
                                // Every attachment is fetched on its own, and its likes are cached
                                // only when at least one came back.
                                List<FacebookLikesData.LikeItem> list = graphClient.fetchAllLikes(listing.attachId);
                                List<LikeEntry> likeEntries = new ArrayList<>();
                                if(list != null) {
                                    for(FacebookLikesData.LikeItem item : list) {
                                        LikeEntry entry = new LikeEntry();
                                        entry.id = item.id;
                                        entry.name = item.name;
                                        entry.stats = new LikeEntry.Stats();
                                        if(item.pic_crop != null) {
                                            entry.stats.height = item.pic_crop.height;
                                            entry.stats.width = item.pic_crop.width;
                                            entry.stats.url = item.pic_crop.url;
                                        }
                                        likeEntries.add(entry);
                                    }
                                }
                                if(!likeEntries.isEmpty()) {
                                    mergedLikes.addAll(likeEntries);
                                    cache.saveAttachLikes(userKey, listing.attachId, likeEntries);
                                }
                            }
                        }
                    }
                    mergedLikes.addAll(entries);
                    cache.saveLikes(userKey, p.id, entries);
                    // The update mark is what lets later passes reuse the cache even when fewer
                    // likes were stored than likeCount.
                    cache.savePostUpdate(userKey,p.id);
                }
            }

        return mergedLikes;
    }

    private List<LikeEntry> collectAllLikes(Handler handler, boolean refresh, PostsListener postsListener) {
        // The key is read once and shared by every cache read and write in this pass.
        String userKey = UserPrefs.getUserKey(context);
        List<LikeEntry> items = new ArrayList<>();

        items.addAll(collectPostLikes(handler, userKey, refresh, postsListener));

        return items;
    }

    /**
     * Groups likes by user id and counts them; the name and picture come from the first entry seen
     * for that id. For entries with ids a,b,a the result is a with count 2 then b with count 1.
     */
    private List<Friend> summarizeLikes(List<LikeEntry> entries) {
        // HashMap iteration order is unspecified, so likers with equal counts end up in no fixed
        // order after the stable sort below.
        Map<String, List<LikeEntry>> likes = new HashMap<>();
        for(LikeEntry entry: entries){
            if(likes.containsKey(entry.id)){
               likes.get(entry.id).add(entry);
            } else {
                List<LikeEntry> list = new ArrayList<>();
                list.add(entry);
                likes.put(entry.id, list);
            }
        }
        List<Friend> summaries = new ArrayList<>();
        for(Map.Entry<String, List<LikeEntry>> entry : likes.entrySet()){
            // Each list holds at least one entry, since a list is only created together with its
            // first entry.
            LikeEntry likeItem = entry.getValue().get(0);
            summaries.add(new Friend(likeItem.id, likeItem.name, likeItem.stats.url, entry.getValue().size()));
        }

        // Sorted by descending count: compareByCount returns -1 when the left friend has more
        // likes, so a count of 3 sorts before a count of 1.
        Collections.sort(summaries, new Comparator<Friend>() {
            public int compareByCount(Friend e1, Friend e2) {
                return e1.count > e2.count ? -1 : e1.count < e2.count ? 1 : 0;
            }

            @Override
            public int compare(Friend lhs, Friend rhs) {
                return compareByCount(lhs, rhs);
            }
        });

        return summaries;

    }

    /**
     * Posts this iteration's progress to the caller's thread.
     */
    private void notifyProgress(Handler handler, final PostsListener postsListener, final Post p, final int index, final int total) {
        // Unlike the summary callbacks, this post is made without checking cancelled.
        handler.post(new Runnable() {
            @Override
            public void run() {
                postsListener.onPostProgress(p, index, total);
            }
        });
    }

    // With refresh set the local cache is skipped and posts are fetched again
    private void fetchPosts(final PostsLoadListener listener, final boolean refresh, final ContentType type) {
        // The key is read on the caller's thread before the task is queued; onSuccess reads it
        // again when saving.
        final String userKey = UserPrefs.getUserKey(context);

        // Built on the calling thread, so every listener call posted to it runs on that thread.
        final Handler handler = new Handler();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Starting empty means a refresh always reaches the network branch below, just as
                // an empty cache does.
                List<Post> posts = new ArrayList<>();
                if (!refresh) {
                    posts = cache.getPosts(userKey);
                }
                if (posts.isEmpty()) {
                    // Items are not in the local cache or a refresh is forced
                    graphClient.fetchPosts(new FacebookApiClient.ResultCallback<FacebookPostData>() {
                        @Override
                        public void onFailure() {
                            // A cancelled load reports nothing, so listeners are not called after
                            // cancel; the error is posted to the caller's thread like the posts.
                            if (!cancelled)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onError();
                                    }
                                });
                        }

                        @Override
                        public void onSuccess(FacebookPostData result) {
                            final List<Post> list = new ArrayList<>();
                            // This error goes to the listener directly, not through the handler,
                            // and regardless of cancelled.
                            if(result == null || result.data == null) {
                                Crashlytics.logException(new Exception("PostItem data is null"));
                                listener.onError();
                                return;
                            }

                            for(FacebookPostData.PostItem item : result.data) {
                                Post post = new Post();
                                post.id = item.id;
                                post.icon = item.icon;
                                post.picture = item.full_picture;
                                post.name = item.name;
                                post.message = item.message;
                                post.description = item.description;
                                post.link = item.link;
                                post.type = item.type;
                                post.statusType = item.status_type;
                                // A post gets listings only when its first attachment is an album
                                // with at least two subattachments. Each subattachment's likes are
                                // fetched right here, inside the network callback.
                                if(item.attachments != null) {
                                    if(item.attachments.data[0] != null && item.attachments.data[0].subattachments != null) {
                                        if(item.attachments.data[0].subattachments.data.length > 1) {
                                            if("album".equals(item.attachments.data[0].type)) {
                                                post.listings = new ArrayList<>();
                                                for(FacebookPostData.Attachments.AttachmentsItem.Subattachments.SubattachmentsItem subattachment : item.attachments.data[0].subattachments.data) {
                                                    List<FacebookLikesData.LikeItem> allLikes = graphClient.fetchAllLikes(subattachment.target.id);
                                                    ArrayList<LikeEntry> entries = new ArrayList<>();
                                                    // A subattachment whose like fetch returns null gets
                                                    // no listing, so listings can hold fewer items than
                                                    // the subattachment data.
                                                    if(allLikes != null) {
                                                        for(FacebookLikesData.LikeItem likeItem : allLikes) {
                                                            LikeEntry entry = new LikeEntry();
                                                            entry.id = likeItem.id;
                                                            entry.name = likeItem.name;
                                                            entry.stats = new LikeEntry.Stats();
                                                            if(likeItem.pic_crop != null) {
                                                                entry.stats.height = likeItem.pic_crop.height;
                                                                entry.stats.width = likeItem.pic_crop.width;
                                                                entry.stats.url = likeItem.pic_crop.url;
                                                            }
                                                            entries.add(entry);
                                                        }

                                                        // The listing keeps the subattachment's target id,
                                                        // which collectPostLikes later uses as attachId to
                                                        // fetch and cache that image's likes on their own.
                                                        LikeListing listing =
                                                                new LikeListing(subattachment.target.id,
                                                                new LikeListing.Header(subattachment.media.image.src,
                                                                        subattachment.media.image.height,
                                                                        subattachment.media.image.width), entries, subattachment.type);
                                                        post.listings.add(listing);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Status updates with neither a message nor a description take
                                    // the story as their name; this check only runs when
                                    // attachments is non-null.
                                    if("mobile_status_update".equals(item.status_type) && "status".equals(item.type)) {
                                        if(item.message == null && item.description == null) {
                                            post.name = item.story;
                                        }
                                    }
                                }
                                if(item.likes != null) {
                                    // likeCount comes from the summary total and likeEntries from
                                    // the returned data, two separate fields; collectPostLikes
                                    // compares stored likes against likeCount.
                                    post.likeCount = item.likes.summary.total_count;
                                    post.likeEntries = convertLikes(item.likes.data.length, item.likes.data);
                                }
                                list.add(post);
                            }

                            // Posts are saved before sorting, so the cache keeps response order
                            // and the cached branch sorts again on each read.
                            cache.savePosts(UserPrefs.getUserKey(context), list);
                            sortPostsByLikes(list);
                            if (!cancelled)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onPosts(list);
                                    }
                                });

                        }
                    });
                } else {
                    // Items are in the local cache
                    sortPostsByLikes(posts);
                    if (!cancelled) {
                        final List<Post> postList = posts;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onPosts(postList);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Gathers likes for all cached posts on the executor, then posts the grouped summaries to the
     * caller's thread. Progress callbacks arrive before onSummaries because both go through the
     * same handler queue in order. Does nothing once cancel() has shut the executor down.
     */
    public void fetchAllPosts(final PostsListener listener, final boolean refresh) {
        final Handler handler = new Handler();
        if(!executor.isShutdown())
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    List<LikeEntry> entries = collectAllLikes(handler, refresh, listener);
                    final List<Friend> summaries = summarizeLikes(entries);
                    if(!cancelled) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSummaries(summaries);
                            }
                        });
                    }

                }
            });
    }

    /**
     * Runs on the calling thread, not the executor, and calls the listener directly, so when it
     * fires depends on the graph client. An empty stored key means no user is cached yet. On
     * success the profile is saved and its id becomes the user key that every post method reads.
     */
    private void fetchUser(final UserLoadListener listener, final boolean refresh) {
        String userKey = UserPrefs.getUserKey(context);
        if (userKey.isEmpty() || refresh) {
            // Our user is not in the local cache or a refresh is forced
            graphClient.fetchProfile(new FacebookApiClient.ResultCallback<FacebookUserData>() {
                @Override
                public void onFailure() {
                    if (!cancelled) listener.onError();
                }

                @Override
                public void onSuccess(FacebookUserData result) {
                    // A null result reports an error regardless of cancelled.
                    if(result == null) {
                        listener.onError();
                        return;
                    }
                    cache.saveProfile(result);
                    UserPrefs.saveUserKey(context, result.id);
                    // The listener gets the cached copy re-read by id rather than the network
                    // result itself.
                    if (!cancelled) listener.onUser(cache.getProfile(result.id));
                }
            });
        } else {
            // Our user info is in the local cache
            if (!cancelled) listener.onUser(cache.getProfile(userKey));
        }
    }

    /**
     * Merges likes the same way as collectPostLikes' cache branch, but for every cached post, with
     * no staleness check, no network calls and no progress callbacks.
     */
    private List<LikeEntry> collectCachedLikes() {
        String userKey = UserPrefs.getUserKey(context);
        List<LikeEntry> items = new ArrayList<>();

        for (Post p : cache.getPosts(userKey)) {
            List<LikeEntry> stored = cache.getPostLikes(userKey, p.id);
            if(p.listings != null) {
                // As in collectPostLikes, a lone listing is skipped.
                if(p.listings.size() > 1) {
                    for(LikeListing listing : p.listings)
                    {
                        List<LikeEntry> storedList = cache.queryAttachLikes(userKey, listing.attachId);
                        if(storedList != null && !storedList.isEmpty())
                        {
                            items.addAll(storedList);
                        }
                    }
                }
            }
            items.addAll(stored);
            stored.clear();
        }
        return items;
    }

    /**
     * Sorts in place by descending likeCount; since Collections.sort is stable, posts with equal
     * counts keep their previous order.
     */
    private void sortPostsByLikes(List<Post> posts) {
        Collections.sort(posts, new Comparator<Post>() {
            public int compareByLikeCount(Post e1, Post e2) {
                return e1.likeCount > e2.likeCount ? -1 : e1.likeCount < e2.likeCount ? 1 : 0;
            }

            @Override
            public int compare(Post lhs, Post rhs) {
                return compareByLikeCount(lhs, rhs);
            }
        });
    }

    /**
     * The flag is set before shutdownNow so that a task finishing at the same moment sees it and
     * skips its callbacks. shutdownNow interrupts the running task and drops any queued ones.
     */
    public void cancel() {
        cancelled = true;
        executor.shutdownNow();
    }

    public void loadPosts(PostsLoadListener listener) {
        fetchPosts(listener, false, ContentType.ALL);
    }

    public void loadPostsOfType(PostsLoadListener listener, ContentType type) {
        fetchPosts(listener, false, type);
    }

    public void loadAllPosts(PostsListener listener) {
        fetchAllPosts(listener, false);
    }

    public void loadUser(UserLoadListener listener) {
        fetchUser(listener, false);
    }

    /**
     * Skips the cached post list and fetches the posts again from the network.
     */
    public void refreshPosts(PostsLoadListener listener) {
        fetchPosts(listener, true, ContentType.ALL);
    }

    /**
     * Still walks the cached post list, but fetches every post's likes again.
     */
    public void refreshAllPosts(PostsListener listener) {
        fetchAllPosts(listener, true);
    }

    /**
     * Fetches the profile even when a user key is already stored.
     */
    public void refreshUser(UserLoadListener listener) {
        fetchUser(listener, true);
    }

    /**
     * Builds summaries from cached likes only, with no network calls and no progress callbacks.
     * Like fetchAllPosts, it does nothing once the executor is shut down.
     */
    public void loadCachedSummaries(final PostsListener listener) {
            final Handler handler = new Handler();
            if(!executor.isShutdown())
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        List<LikeEntry> entries = collectCachedLikes();
                        final List<Friend> summaries = summarizeLikes(entries);
                        if(!cancelled) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSummaries(summaries);
                                }
                            });
                        }

                    }
                });

    }
}
