/*
 * Builds the app's main screen: onCreateView wires the toolbar, drawer, swipe-to-refresh and
 * counter views, then starts a chain of loads. The first load goes loadProfile, then loadPosts,
 * then handleFeedLoaded; a refresh goes onRefresh, then reloadPosts, then handleRefreshedFeed.
 * Each chain fills the header and sections of a FeedAdapter, and distributeFeed sets the counter
 * values. The fragment fields are shared by all of these callbacks, and setupRecyclerView replaces
 * the adapter at the start of each chain. While a load runs, the drawer menu is disabled, and it
 * is enabled again when the load fails or finishes. Row clicks arrive as EventBus events only
 * between onStart and onStop, and each one opens a detail fragment on top of this one.
 */
package com.dalrotra.likemeter.fb.refactored;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.crashlytics.android.Crashlytics;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalrotra.likemeter.AnalyticsTracker;
import com.dalrotra.likemeter.fb.FeedRepository;
import com.dalrotra.likemeter.fb.ListRows;
import com.dalrotra.likemeter.fb.MainScreenActivity;
import com.dalrotra.likemeter.fb.R;
import com.dalrotra.likemeter.fb.UserPrefs;
import com.dalrotra.likemeter.fb.database.model.LikeListing;
import com.dalrotra.likemeter.fb.database.model.Post;
import com.dalrotra.likemeter.fb.login.LoginFragment;
import com.dalrotra.likemeter.fb.logging.Analytics;
import com.dalrotra.likemeter.fb.logging.ImageUtils;
import com.dalrotra.likemeter.fb.logging.LikeSorter;
import com.dalrotra.likemeter.fb.friends.Friend;
import com.dalrotra.likemeter.fb.network.data.FacebookPostData;
import com.dalrotra.likemeter.fb.network.data.FacebookUserData;
import com.dalrotra.likemeter.fb.refactored.screen.FriendsFragment;
import com.dalrotra.likemeter.fb.refactored.screen.PhotosFragment;
import com.dalrotra.likemeter.fb.refactored.screen.PostsFragment;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The fragment is its own listener for app bar offsets, drawer menu clicks and swipe refreshes, so
 * those callbacks are the methods below.
 */
public class MainScreenFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener,
        NavigationView.OnNavigationItemSelectedListener, SwipeRefreshLayout.OnRefreshListener {

    // Views
    private SwipeRefreshLayout refreshLayout;
    /**
     * Its text is driven by animateLikeCount, and resetCounters sets it back to zero.
     */
    private TextView likeCountView;
    private TextView postCountView;
    private TextView imageCountView;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private RecyclerView recyclerView;
    private ImageView profileImage;
    private TextView profileName;
    private AppBarLayout appBar;
    // Root view.
    private View rootView;

    // Ad banner.
    private AdView adView;

    // Adapter for the list.
    private FeedAdapter adapter;

    // Data loader.
    private FeedRepository feedLoader;

    // Firebase analytics.
    private FirebaseAnalytics analytics;

    // Screen tracker.
    private AnalyticsTracker tracker;

    // Animates the like counter.
    private ValueAnimator likeAnimator;

    // Like count animation.
    private void animateLikeCount(final int from, final int to, final TextView view) {
        // The animator is kept in a field so onStop can cancel it while it is still running; each
        // call overwrites the field with a new animator.
        likeAnimator = ValueAnimator.ofInt(from, to);
        // The count steps through whole numbers over 1500 ms, so a total of 300 likes climbs 0, 1,
        // 2 and so on up to 300 in that time.
        likeAnimator.setDuration(1500);
        likeAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animator) {
                        // Each frame formats the likes string with the current animated integer;
                        // getResources needs the fragment to be attached at that moment.
                        view.setText(
                                String.format(
                                        getResources().getString(R.string.likes),
                                        (Integer) animator.getAnimatedValue()));
                    }
                });
        likeAnimator.start();
    }

    /**
     * Opens fragment.
     *
     * @param fragment Fragment to open.
     */
    private void replaceFragment(Fragment fragment) {
        // The activity's fragment manager is used so the new screen goes into the activity's
        // container, over this fragment.
        FragmentTransaction transaction =
                getActivity().getSupportFragmentManager().beginTransaction();

        transaction.setCustomAnimations(
                R.anim.slide_in_left,
                R.anim.slide_out_right,
                R.anim.slide_in_left,
                R.anim.slide_out_right);

        // The back stack entry makes Back pop the detail screen, and that pop uses the same slide
        // pair as the entry.
        transaction.addToBackStack(null);

        // The fragment is added rather than replaced, so this fragment stays underneath with its
        // views and state; the tag is the class's simple name.
        transaction.add(R.id.container, fragment, fragment.getClass().getSimpleName()).commit();
    }

    /**
     * Shows profile image.
     *
     * @param image ImageView.
     * @param url Image url.
     */
    private void loadProfileImage(final ImageView image, final String url) {
        // getDimension returns pixels as a float, and the cast drops any fraction.
        final int width = (int) getResources().getDimension(R.dimen.profile_photo_width);
        final int height = (int) getResources().getDimension(R.dimen.profile_photo_height);

        // Picasso keeps only a weak reference to a Target, which is why the anonymous target is
        // tied to the ImageView tag below; without that it could be collected before the image
        // arrives.
        Target target =
                new Target() {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
                        // The bitmap goes through ImageUtils.transform before it is shown; a
                        // failed load leaves the previous image in place.
                        image.setImageBitmap(ImageUtils.transform(bitmap));
                    }

                    @Override
                    public void onBitmapFailed(final Drawable errorDrawable) {}

                    @Override
                    public void onPrepareLoad(final Drawable placeHolderDrawable) {}
                };
        // Keeps a strong reference to the target.
        image.setTag(target);

        // centerCrop needs the exact target size given by resize; it fills the full width and
        // height and crops the overflow.
        Picasso.with(getActivity()).load(url).resize(width, height).centerCrop().into(target);
    }

    /**
     * Fills the adapter with feed.
     *
     * @param feedAdapter Adapter.
     * @param posts Posts to show.
     */
    private void distributeFeed(final FeedAdapter feedAdapter, final List<Post> posts) {
        // Posts are split into normal posts and photo items, and their likes are summed along the
        // way. For example, a text post with 5 likes plus a photo post with 3 likes and two
        // listings gives 5 + 3 = 8 so far. If one of those listings has type photo with 4 items
        // and the other has 2 items, the total becomes 8 + 4 + 2 = 14. That feed yields 1 normal
        // post and 1 photo item.
        ArrayList<Post> normalPosts = new ArrayList<>();
        ArrayList<PhotoItem> photoPosts = new ArrayList<>();

        int likeCount = 0;

        // Looking through posts and separating images.
        for (Post post : posts) {
            // Every post adds its own like count, photo posts included, before it is sorted into a
            // section.
            likeCount += post.likeCount;

            // Only posts whose status type is added_photos go to the photo section; a post with a
            // null status type is treated as a normal post rather than failing the equals check.
            if (post.statusType != null && post.statusType.equals(FacebookPostData.Type.added_photos.toString())) {
                // A photo post with no listings or a single listing becomes one photo item for the
                // whole post, and in this branch its listing items add nothing to the total.
                if (post.listings == null || post.listings.size() <= 1) {
                    photoPosts.add(new PhotoItem(post));
                } else {
                    // A listing with a null type would throw here, because equals is called on the
                    // type and not on the constant.
                    for (LikeListing listing : post.listings) {
                        // With several listings, only those of type photo become photo items, but
                        // every listing's item count is added to the total.
                        if (listing.type.equals("photo")) {
                            photoPosts.add(new PhotoItem(listing));
                        }

                        if (listing.items != null) {
                            // Each item in a listing adds one to the like total.
                            likeCount += listing.items.size();
                        }
                    }
                }
            } else {
                // Posts of any other status type, and those with a null type, are counted as
                // normal posts.
                normalPosts.add(post);
            }
        }

        // Animating card values.
        postCountView.setText(
                String.format(getResources().getString(R.string.posts_count), normalPosts.size()));

        // The counter always animates up from zero, on the first load and on every refresh alike.
        animateLikeCount(0, likeCount, likeCountView);

        imageCountView.setText(
                String.format(getResources().getString(R.string.images), photoPosts.size()));

        new LikeCounts(likeCount, normalPosts.size(), photoPosts.size());

        // Adding rows.
        if (!normalPosts.isEmpty()) {
            // A section is added only when it has rows, so an empty category gets no card.
            feedAdapter.addItem(FeedAdapter.SectionType.POSTS, normalPosts);

            Analytics.logCardView(
                    analytics, FeedAdapter.SectionType.POSTS.toString(), "add");
        }

        if (!photoPosts.isEmpty()) {
            // Only the photo items are reordered by LikeSorter; normal posts keep the order they
            // had in the feed.
            LikeSorter.sort(photoPosts);
            feedAdapter.addItem(FeedAdapter.SectionType.PHOTO, photoPosts);

            Analytics.logCardView(
                    analytics, FeedAdapter.SectionType.PHOTO.toString(), "add");
        }
    }

    /**
     * Initializes the feed if the user is refreshed first time. This screen is quite delicate
     * there are a lot os checks for the fragment state.
     *
     * @param feed Feed.
     */
    private void handleFeedLoaded(final List<Post> feed) {
        // stopRefreshing posts its work to the view queue, so the spinner stops after pending UI
        // work.
        stopRefreshing();
        if (feed.isEmpty()) {
            // An empty feed gets the EMPTY_DATA card, and the menu is enabled right away because
            // no friend summaries will follow.
            adapter.addItem(FeedAdapter.SectionType.EMPTY_DATA, null);
            setMenuEnabled(true);

        } else {
            // Any empty-data card left from an earlier result is removed before the real sections
            // arrive.
            adapter.removeItem(FeedAdapter.SectionType.EMPTY_DATA);
            // The FRIENDS_LOADING row is a progress placeholder: onPostProgress updates it and
            // onSummaries removes it.
            adapter.addItem(FeedAdapter.SectionType.FRIENDS_LOADING, null);

            // Progress callbacks are moved onto the UI thread with runOnUiThread before the
            // adapter is touched.
            feedLoader.loadAllPosts(
                    new FeedRepository.PostsListener() {
                        @Override
                        public void onPostProgress(
                                final Post post, final int current, final int total) {
                            getActivity()
                                    .runOnUiThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Progress is a percentage computed in float math,
                                                    // for example current 3 of total 12 gives 25.0; a
                                                    // zero total yields Infinity or NaN rather than an
                                                    // exception.
                                                    adapter.updateItem(
                                                            FeedAdapter.SectionType.FRIENDS_LOADING,
                                                            (float) current / (float) total * 100);
                                                }
                                            });
                        }

                        @Override
                        public void onSummaries(final List<Friend> friends) {
                            adapter.removeItem(FeedAdapter.SectionType.FRIENDS_LOADING);

                            if (!friends.isEmpty()) {
                                adapter.addItem(FeedAdapter.SectionType.FRIENDS, friends);

                                Analytics.logCardView(
                                        analytics, FeedAdapter.SectionType.FRIENDS.toString(), "add");
                            }

                            // The menu and the show-more rows are enabled only here, once the
                            // friend summaries mark the end of the load.
                            setMenuEnabled(true);
                            adapter.setShowMore(true);
                        }
                    });

            // distributeFeed reads resources, which needs the fragment to be attached, so it is
            // skipped once the fragment is detached.
            if (isAdded()) {
                distributeFeed(adapter, feed);
            }
        }
    }

    /**
     * Blocks or unblocks menu on the drawer.
     *
     * @param enabled True to enable menu.
     */
    private void setMenuEnabled(final boolean enabled) {
        // Posting to rootView runs the change on the UI thread in queue order, so callbacks from
        // any thread can call this method.
        rootView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        navigationView.getMenu().findItem(R.id.top_friends).setEnabled(enabled);
                        navigationView.getMenu().findItem(R.id.top_posts).setEnabled(enabled);
                        navigationView.getMenu().findItem(R.id.top_photo).setEnabled(enabled);
                        // Logout is hidden during loading rather than greyed out, unlike the three
                        // list entries.
                        navigationView.getMenu().findItem(R.id.logout).setVisible(enabled);
                    }
                });
    }

    /** Resets likes counters on the main screen. */
    private void resetCounters() {
        // The same format strings as the live values are used, so zero shows in the normal
        // wording.
        likeCountView.setText(String.format(getResources().getString(R.string.likes), 0));

        postCountView.setText(
                String.format(getResources().getString(R.string.posts_count), 0));

        imageCountView.setText(String.format(getResources().getString(R.string.images), 0));
    }

    /**
     * Shows refreshed feed to the user. This screen is quite delicate there are a lot os checks for
     * the fragment state.
     *
     * @param feed Feed.
     */
    private void handleRefreshedFeed(final List<Post> feed) {
        // This follows handleFeedLoaded, with four differences: an empty feed also zeroes the
        // counters, progress is checked with isAdded, summaries are ignored while the adapter has
        // no rows, and nested scrolling is turned on at the end.
        stopRefreshing();
        if (feed.isEmpty()) {
            resetCounters();
            adapter.addItem(FeedAdapter.SectionType.EMPTY_DATA, null);
            setMenuEnabled(true);
        } else {

            adapter.removeItem(FeedAdapter.SectionType.EMPTY_DATA);
            adapter.addItem(FeedAdapter.SectionType.FRIENDS_LOADING, null);

            feedLoader.refreshAllPosts(
                    new FeedRepository.PostsListener() {
                        @Override
                        public void onPostProgress(
                                final Post post, final int current, final int total) {
                            if (isAdded()) {
                                getActivity()
                                        .runOnUiThread(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        adapter.updateItem(
                                                                FeedAdapter.SectionType.FRIENDS_LOADING,
                                                                (float) current / (float) total * 100);
                                                    }
                                                });
                            }
                        }

                        @Override
                        public void onSummaries(final List<Friend> friends) {
                            // The summary is applied only when the adapter already holds rows;
                            // otherwise the menu and show-more state stay as they were.
                            if (adapter.getItemCount() != 0) {
                                adapter.removeItem(FeedAdapter.SectionType.FRIENDS_LOADING);

                                if (!friends.isEmpty()) {
                                    adapter.addItem(FeedAdapter.SectionType.FRIENDS, friends);

                                    Analytics.logCardView(
                                            analytics, FeedAdapter.SectionType.FRIENDS.toString(), "add");
                                }

                                // Nested scrolling is re-enabled on the refresh layout once the
                                // refreshed friends section is in place.
                                refreshLayout.setNestedScrollingEnabled(true);
                                setMenuEnabled(true);
                                adapter.setShowMore(true);
                            }
                        }
                    });

            if (isAdded()) {
                distributeFeed(adapter, feed);
            }
        }
    }

    /** Loads user profile from the cache or from the API. */
    private void loadProfile() {
        // On success the spinner starts and the menu is locked. setupRecyclerView must come before
        // loadPosts, because every later callback in the chain uses the adapter it creates.
        feedLoader.loadUser(
                new FeedRepository.UserLoadListener() {
                    @Override
                    public void onError() {
                        showErrorSnackbar();
                    }

                    @Override
                    public void onUser(final FacebookUserData user) {
                        startRefreshing();
                        // The image URL is read through the user's nested picture data.
                        loadProfileImage(profileImage, user.picture.data.url);
                        profileName.setText(user.name);
                        setupRecyclerView();
                        loadPosts();
                    }
                });
    }

    /** Loads posts from the cache or from the API. */
    private void loadPosts() {
        // onError can use the adapter because onUser created it before calling this method.
        feedLoader.loadPosts(
                new FeedRepository.PostsLoadListener() {
                    @Override
                    public void onError() {
                        showErrorSnackbar();
                        stopRefreshing();
                        setMenuEnabled(true);
                        adapter.setShowMore(true);
                    }

                    @Override
                    public void onPosts(final List<Post> feed) {
                        // handleFeedLoaded touches views, so the result is moved to the UI thread;
                        // this needs getActivity to return the host.
                        getActivity()
                                .runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                handleFeedLoaded(feed);
                                            }
                                        });
                    }
                });
    }

    /** Reloads all posts for specific user. */
    private void reloadPosts() {
        // Each reload creates a fresh adapter, so the old sections are dropped instead of being
        // added to a second time.
        setupRecyclerView();

        feedLoader.refreshPosts(
                new FeedRepository.PostsLoadListener() {
                    @Override
                    public void onError() {
                        showErrorSnackbar();
                        stopRefreshing();
                        setMenuEnabled(true);
                    }

                    @Override
                    public void onPosts(final List<Post> feed) {
                        // Unlike loadPosts, the result is handed over directly without
                        // runOnUiThread.
                        handleRefreshedFeed(feed);
                    }
                });
    }

    // Loading ad.
    private void loadAd() {
        // Loading ad.
        adView = (AdView) rootView.findViewById(R.id.adView);

        // A default request with no extra options is built, and the banner is made visible as soon
        // as loading starts.
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
        adView.setVisibility(View.VISIBLE);
    }

    // Called to start the refresh.
    private void startRefreshing() {
        // The spinner is set directly rather than posted, so this must be called on the UI thread.
        setMenuEnabled(false);
        refreshLayout.setRefreshing(true);
    }

    // Stops the refresh indicator via a posted runnable.
    private void stopRefreshing() {
        // The stop is posted so it can be called from background callbacks and runs after any
        // pending view updates.
        refreshLayout.post(
                new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    // Sets up recycler view.
    private void setupRecyclerView() {
        // The view is looked up again on each call, and a new vertical layout manager and item
        // animator are set each time.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // Fixed size tells RecyclerView that adapter changes do not alter its own dimensions, so
        // it skips re-measuring itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new FeedAdapter();
        recyclerView.setAdapter(adapter);
    }

    /** Sends feedback on menu click. */
    private void sendFeedback() {
        // ACTION_SENDTO with a mailto URI limits the chooser to email apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
        intent.setData(Uri.parse("mailto:" + getResources().getString(R.string.email)));
        intent.putExtra(
                android.content.Intent.EXTRA_SUBJECT,
                "Feedback (1.3.1-23)");

        // If no app handles the intent, the exception is sent to Crashlytics instead of crashing
        // the screen.
        try {
            startActivity(intent);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Simply shows error message. If there is no network displays network error, otherwise a
     * loading error, and offers to try again.
     */
    private void showErrorSnackbar() {
        // The connection is checked again when the message is built, so the text tells a network
        // failure apart from a load failure.
        String message =
                !isNetworkAvailable()
                        ? getString(R.string.network_connection_error)
                        : getString(R.string.loading_error);

        // An indefinite snackbar stays until its action is tapped or another snackbar replaces it.
        Snackbar.make(
                rootView, message, Snackbar.LENGTH_INDEFINITE)
                .setAction(
                        R.string.try_again,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // Retry checks the network again: if connected it starts the
                                // spinner and runs the full user and post refresh, otherwise it
                                // shows a fresh snackbar.
                                if (isNetworkAvailable()) {
                                    startRefreshing();
                                    onRefresh();
                                } else {
                                    showErrorSnackbar();
                                }
                            }
                        })
                .show();
    }

    /**
     * Checks if network is available at the moment.
     *
     * @return True if network is available, false otherwise.
     */
    private boolean isNetworkAvailable() {
        boolean result = false;
        // A detached fragment has no activity, and then the method reports no network.
        if (getActivity() != null) {

            ConnectivityManager connectivityManager =
                    (ConnectivityManager)
                            getActivity()
                                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // A connection counts only when there is an active network and it reports itself as
            // connected.
            result = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }

        return result;
    }

    /**
     * Views must be bound before loadProfile runs, because its callbacks write to them. The ad
     * loads last, after the data chain has started.
     */
    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        // Main tracker.
        tracker = ((MainScreenActivity) getActivity()).getTracker();
        // The host must be a MainScreenActivity; the casts here fail with a ClassCastException on
        // any other activity.
        tracker.trackScreen(AnalyticsTracker.Screen.MAIN.toString());

        rootView = inflater.inflate(R.layout.analyst_main_screen, container, false);

        analytics = FirebaseAnalytics.getInstance(getContext());

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((MainScreenActivity) getActivity()).setSupportActionBar(toolbar);

        appBar = (AppBarLayout) rootView.findViewById(R.id.header);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.green_800),
                ContextCompat.getColor(getContext(), R.color.red_800));

        // A downward swipe calls onRefresh on this fragment.
        refreshLayout.setOnRefreshListener(this);

        // Removing the default name from activity.
        ((MainScreenActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle =
                new ActionBarDrawerToggle(
                        getActivity(),
                        drawerLayout,
                        toolbar,
                        R.string.navigation_drawer_open,
                        R.string.navigation_drawer_close);

        // The toggle listens to the drawer so the toolbar icon follows it, and syncState matches
        // the icon to the drawer's current open or closed state.
        drawerLayout.setDrawerListener(toggle);

        toggle.syncState();

        navigationView = (NavigationView) rootView.findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Header view 0 holds the profile image and name that the user load fills in.
        View headerLayout = navigationView.getHeaderView(0);

        likeCountView = (TextView) rootView.findViewById(R.id.like_count);

        postCountView = (TextView) rootView.findViewById(R.id.post_count);

        imageCountView = (TextView) rootView.findViewById(R.id.image_count);

        // The counters show zero until the first feed is distributed.
        resetCounters();

        profileImage = (ImageView) headerLayout.findViewById(R.id.profile_image);
        profileName = (TextView) headerLayout.findViewById(R.id.profile_name);

        // Starting loading of data.
        feedLoader = new FeedRepository(getActivity());
        // The feed repository must exist before loadProfile, which uses it to start the load
        // chain.
        loadProfile();

        loadAd();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pending repository work is cancelled only when the fragment is destroyed, not when its
        // views are.
        feedLoader.cancel();
    }

    /**
     * List spacer clicked.
     *
     * @param spacer List spacer.
     */
    @Subscribe
    public void onEvent(final ListRows.Spacer spacer) {
        // Showing all friends.
        replaceFragment(new FriendsFragment());

        // This event is delivered only while the fragment is registered, between onStart and
        // onStop.
        tracker.trackCardClick("Friends");

        Analytics.logMoreClick(analytics, "Friends");
    }

    /**
     * List header clicked.
     *
     * @param header List header
     */
    @Subscribe
    public void onEvent(final ListRows.Header header) {
        // Showing all photos.
        tracker.trackCardClick("Photos");

        // The header row opens the photo list, which is tracked with the same card and more-click
        // events as the other rows.
        replaceFragment(new PhotosFragment());

        Analytics.logMoreClick(analytics, "Photos");
    }

    /**
     * List footer clicked.
     *
     * @param footer List footer
     */
    @Subscribe
    public void onEvent(final ListRows.Footer footer) {
        // Showing all posts.
        tracker.trackCardClick("Posts");

        // The footer row opens the post list.
        replaceFragment(new PostsFragment());

        Analytics.logMoreClick(analytics, "Posts");
    }

    @Override
    public void onPause() {
        super.onPause();

        // The offset listener is attached only while the fragment is resumed, so pause removes it.
        appBar.removeOnOffsetChangedListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        appBar.addOnOffsetChangedListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registering here and unregistering in onStop limits the row click events to the visible
        // period.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);

        // A running count is cancelled so it stops writing to the view after the screen is
        // stopped.
        if (likeAnimator != null && likeAnimator.isRunning()) {
            likeAnimator.cancel();
        }
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        // Closing navigation drawer.
        drawerLayout.closeDrawers();

        boolean result;

        // The three list entries open detail screens through replaceFragment; rate, feedback and
        // logout are handled inline.
        switch (item.getItemId()) {
            case R.id.top_posts:
                tracker.trackMenuClick("Posts");

                replaceFragment(new PostsFragment());
                result = true;
                break;
            case R.id.top_friends:
                tracker.trackMenuClick("Friends");

                replaceFragment(new FriendsFragment());
                result = true;
                break;
            case R.id.top_photo:
                tracker.trackMenuClick("Photo");

                replaceFragment(new PhotosFragment());
                result = true;
                break;
            case R.id.rate:
                tracker.trackMenuClick("Rate");

                // Rate the app.
                Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                // The market scheme asks an installed store app to open this package's page.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                // Without an app store to take the intent, the exception is logged instead of
                // crashing.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }

                result = true;
                break;
            case R.id.feedback:
                tracker.trackMenuClick("Feedback");

                sendFeedback();
                result = true;
                break;
            case R.id.logout:
                tracker.trackLogout();

                // Logout signs out of Facebook, clears the saved user key and adds the login
                // screen over this one without a back stack entry.
                LoginManager.getInstance().logOut();

                UserPrefs.saveUserKey(getContext(), "");

                getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .add(
                                R.id.container,
                                new LoginFragment(),
                                LoginFragment.class.getSimpleName())
                        .commit();

                result = true;
                break;
            default:
                // Unknown IDs fall back to the fragment's option handling, whose result is
                // returned.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onRefresh() {
        // Here we need to react to the refresh.

        Analytics.logRefresh(analytics);
        // The menu is locked first, then the method either unlocks it at once for a missing
        // network or refreshes the user.
        setMenuEnabled(false);

        if (!isNetworkAvailable()) {
            showErrorSnackbar();

            stopRefreshing();

            // The adapter is null-checked because a retry can arrive before the first user load
            // has created it.
            if (adapter != null) adapter.setShowMore(true);
            setMenuEnabled(true);
        } else {
            // A refresh reloads the user first; onUser then calls reloadPosts, which rebuilds the
            // adapter before the posts arrive.
            feedLoader.refreshUser(
                    new FeedRepository.UserLoadListener() {
                        @Override
                        public void onError() {
                            showErrorSnackbar();
                            stopRefreshing();
                            setMenuEnabled(true);
                        }

                        @Override
                        public void onUser(final FacebookUserData user) {
                            // The header image and name are updated with the refreshed user before
                            // the posts reload.
                            loadProfileImage(profileImage, user.picture.data.url);
                            profileName.setText(user.name);
                            reloadPosts();
                        }
                    });
        }
    }

    @Override
    public void onOffsetChanged(final AppBarLayout appBarLayout, final int verticalOffset) {
        // Enabling refresh layout only if it's at the top.
        if (verticalOffset == 0) {
            // Swipe-to-refresh works only when the app bar is fully expanded (offset 0); otherwise
            // a downward drag scrolls the content instead of starting a refresh.
            refreshLayout.setEnabled(true);
        } else {
            refreshLayout.setEnabled(false);
        }
    }
}
