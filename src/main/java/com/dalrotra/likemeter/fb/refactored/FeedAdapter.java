/*
 * Drives a feed made of cards, one per SectionType, each backed by a TypedItem whose data is cast
 * to what that section expects: a Float percentage for FRIENDS_LOADING, a List<Post> for POSTS, a
 * List<PhotoItem> for PHOTO and a List<Friend> for FRIENDS. Callers add, update and remove cards
 * by section type, and addItem keeps the list in enum order with one card per type. The enum
 * ordinal serves as both the sort key and the view type, and onCreateViewHolder maps it back to a
 * layout. The posts and photo cards host nested lists, and each more button posts a ListRows event
 * on the default EventBus.
 */
package com.dalrotra.likemeter.fb.refactored;

import android.animation.ValueAnimator;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrotra.likemeter.fb.R;
import com.dalrotra.likemeter.fb.database.model.Post;
import com.dalrotra.likemeter.fb.ListRows;
import com.dalrotra.likemeter.fb.friends.Friend;
import com.dalrotra.likemeter.fb.refactored.screen.CircleFriendsLayout;

import org.greenrobot.eventbus.EventBus;

import java.util.LinkedList;
import java.util.List;

/**
 * Every change to items is reported through RecyclerView's notify methods at the index it touched,
 * so the list index always equals the adapter position.
 */
public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Percentage the loading card showed when it was last bound, starting at 0. The next bind
     * animates from here. It is one field for the whole adapter, not one per holder.
     */
    private int lastProgress;
    /**
     * Read again on every bind of the POSTS, PHOTO and FRIENDS cards to decide whether their more
     * button is revealed.
     */
    private boolean showMore;
    /**
     * The single progress animation, kept so that a newer bind can cancel it before starting its
     * own.
     */
    private ValueAnimator progressAnimator;

    /**
     * Pairs a section with its payload. The data is untyped and is cast in onBindViewHolder
     * according to the section.
     */
    static class TypedItem {
        private final SectionType type;
        private final Object data;

        TypedItem(SectionType type, Object data) {
            this.type = type;
            this.data = data;
        }
    }

    /**
     * Kept in ascending SectionType ordinal with at most one item per type when it is filled
     * through addItem.
     */
    private final LinkedList<TypedItem> items = new LinkedList<TypedItem>();

    /**
     * Linear scan that returns true as soon as any item has this section type.
     */
    private boolean containsType(SectionType type) {
        for (TypedItem item : items) {
            if (item.type.equals(type)) {
                return true;
            }
        }

        return false;
    }

    // Keeps items ordered by section type
    private void insertSorted(SectionType type, Object data) {
        // Example: items are FRIENDS_LOADING(0) and POSTS(3), and PHOTO(2) is added. Since 2 < 3,
        // the backward scan runs and stops at index 0, where 2 > 0, so the item is inserted at 1,
        // giving FRIENDS_LOADING, PHOTO, POSTS. An ordinal at or above the last item's goes
        // straight to the end. The list must be non-empty because getLast throws on an empty list;
        // addItem handles that case before calling here.
        int index = type.ordinal();
        if (index < items.getLast().type.ordinal()) {
            // Walks from the end so that the new item lands right after the last item with a
            // smaller ordinal. If no item has a smaller ordinal, the loop falls through to the
            // front insert.
            for (int i = items.size() - 1; i >= 0; i--) {
                if (index > items.get(i).type.ordinal()) {
                    items.add(i + 1, new TypedItem(type, data));
                    notifyItemInserted(i + 1);
                    return;
                }
            }

            // First element:
            items.addFirst(new TypedItem(type, data));
            notifyItemRangeChanged(0, 1);
        } else {
            items.addLast(new TypedItem(type, data));
            notifyItemInserted(items.size() - 1);
        }
    }

    /**
     * Removes the first item of this type and notifies its old position. Does nothing when the
     * type is absent.
     */
    public void removeItem(SectionType type) {
        for (int i = 0; i < items.size(); i++) {
            if (type.equals(items.get(i).type)) {
                items.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    /**
     * Replaces the payload of an existing item of this type and rebinds that position. An absent
     * type is not added here.
     */
    public void updateItem(SectionType type, Object data) {
        for (int i = 0; i < items.size(); i++) {
            if (type.equals(items.get(i).type)) {
                items.set(i, new TypedItem(type, data));
                notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * Rebinds every card so each one re-reads showMore.
     */
    public void setShowMore(boolean showMore) {
        this.showMore = showMore;
        notifyItemRangeChanged(0, items.size());
    }

    /**
     * An empty list takes the item without any checks. Otherwise a type already present is ignored
     * and keeps its old data, so changing data goes through updateItem.
     */
    public void addItem(SectionType type, Object data) {
        if (items.isEmpty()) {
            items.add(new TypedItem(type, data));
            notifyItemInserted(items.size() - 1);
        } else {
            if (containsType(type)) {
                return;
            }

            insertSorted(type, data);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The ordinal doubles as the view type, and onCreateViewHolder turns it back with
     * SectionType.values(). Reordering the enum therefore changes both card order and the layout
     * mapping.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).type.ordinal();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SectionType type = items.get(position).type;

        switch (type) {
            case FRIENDS_LOADING: {
                // A null progress shows 0 with no animation and leaves lastProgress unchanged.
                Float progress = (Float) items.get(position).data;
                final LoadingViewHolder loadingViewHolder = (LoadingViewHolder)holder;

                loadingViewHolder.title.setText(
                        loadingViewHolder.title.getResources().getString(R.string.top_friends));

                if (progress != null) {
                    loadingViewHolder.label.setText(
                            loadingViewHolder.rootLayout.getResources().getString(R.string.loading_progress, progress.intValue()));
                    loadingViewHolder.progressBar.getProgressDrawable().setColorFilter(
                            ContextCompat.getColor(loadingViewHolder.progressBar.getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

                    // Animates from the previously shown value to the new one, so repeated updates
                    // run on from where the bar stopped instead of from zero; an earlier animation
                    // still running is stopped first.
                    if (progressAnimator != null) progressAnimator.cancel();
                    progressAnimator = ValueAnimator.ofInt(lastProgress, progress.intValue());
                    progressAnimator.setDuration(1000);
                    progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            loadingViewHolder.progressBar.setProgress((Integer) valueAnimator.getAnimatedValue());
                            // The secondary bar runs 5 points ahead of the primary. For example,
                            // going from lastProgress 20 to 45 over 1000 ms, the primary moves 20
                            // to 45 and the secondary moves 25 to 50.
                            loadingViewHolder.progressBar.setSecondaryProgress((Integer) valueAnimator.getAnimatedValue() + 5);
                            loadingViewHolder.label.setText(
                                    loadingViewHolder.rootLayout.getResources().getString(R.string.loading_progress, (Integer) valueAnimator.getAnimatedValue()));
                        }
                    });
                    progressAnimator.start();

                    // Stored at once rather than when the animation ends, so a bind that arrives
                    // mid-animation starts from this target value.
                    lastProgress = progress.intValue();
                } else {
                    loadingViewHolder.label.setText(
                            loadingViewHolder.rootLayout.getResources().getString(R.string.loading_progress, 0));
                }
                break;
            }

            case POSTS: {
                List<Post> posts = (List<Post>) items.get(position).data;
                PostsViewHolder postsHolder = (PostsViewHolder)holder;
                postsHolder.title.setText(
                        postsHolder.title.getResources().getString(R.string.top_posts));
                // A new animator, layout manager and adapter are set on every bind. Nested
                // scrolling is off so the inner list moves with the outer feed.
                postsHolder.recyclerView.setItemAnimator(new DefaultItemAnimator());
                postsHolder.recyclerView.setNestedScrollingEnabled(false);
                postsHolder.recyclerView.setLayoutManager(new LinearLayoutManager(
                        postsHolder.recyclerView.getContext(), LinearLayoutManager.VERTICAL, false));
                // Only the first post is shown. subList(0, 1) throws on an empty list, so this
                // card needs at least one post.
                postsHolder.recyclerView.setAdapter(new CompactPostsAdapter(posts.subList(0, 1)));
                // The click only posts a ListRows.Footer event on the default EventBus.
                postsHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Show all posts
                        EventBus.getDefault().post(new ListRows.Footer());
                    }
                });

                // The button is only ever made visible here. When showMore is false, it keeps
                // whatever visibility the layout or an earlier bind gave it.
                if (showMore) {
                    postsHolder.moreButton.setVisibility(View.VISIBLE);
                }
                break;
            }

            case PHOTO: {
                List<PhotoItem> photosList = (List<PhotoItem>) items.get(position).data;
                PostsViewHolder postsHolder = (PostsViewHolder)holder;
                postsHolder.recyclerView.setItemAnimator(new DefaultItemAnimator());
                postsHolder.recyclerView.setNestedScrollingEnabled(false);
                // Two columns, which matches PhotoAdapter asking for images half the screen width.
                postsHolder.recyclerView.setLayoutManager(new GridLayoutManager(
                        postsHolder.recyclerView.getContext(), 2));

                // Picks an even count for the two-column grid, capped at four: 5 or more photos
                // gives 4, 2 or 3 gives 2, and 1 gives 1. An empty list also gives 1, and
                // subList(0, 1) then throws, so this card needs at least one photo.
                int adapterSize = photosList.size() < 4 ?
                        (photosList.size() >= 2 ? 2 : 1) : 4;

                postsHolder.recyclerView.setAdapter(
                        new MainPhotoAdapter(photosList.subList(0, adapterSize)));
                postsHolder.title.setText(postsHolder.recyclerView.getContext()
                        .getResources().getString(R.string.top_photo));
                // The click only posts a ListRows.Header event on the default EventBus.
                postsHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Show all photos
                        EventBus.getDefault().post(new ListRows.Header());
                    }
                });

                if (showMore) {
                    postsHolder.moreButton.setVisibility(View.VISIBLE);
                }
                break;
            }

            case FRIENDS: {
                // The whole friends list goes to CircleFriendsLayout. The more button here posts
                // ListRows.Spacer.
                List<Friend> friendsList = (List<Friend>) items.get(position).data;
                ((FriendsViewHolder)holder).friendsLayout.setData(friendsList);
                ((FriendsViewHolder)holder).title.setText(
                        ((FriendsViewHolder)holder).friendsLayout.getResources().getString(R.string.top_friends));
                ((FriendsViewHolder)holder).moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Show all friends
                        EventBus.getDefault().post(new ListRows.Spacer());
                    }
                });

                if (showMore) {
                    ((FriendsViewHolder)holder).moreButton.setVisibility(View.VISIBLE);
                }
                break;
            }

            // EMPTY_DATA ends up here, so its inflated layout is shown as it is.
            default:
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder result = null;

        // Each SectionType gets a holder. EMPTY_DATA reuses FriendsViewHolder, whose fields are
        // looked up by id in card_empty_layout.
        SectionType sectionType = SectionType.values()[viewType];
        switch (sectionType) {
            case FRIENDS_LOADING:
                result = new LoadingViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_friends_loading_layout, parent, false));
                break;

            case FRIENDS:
                result = new FriendsViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_friends_layout, parent, false));
                break;

            case POSTS:
                result = new PostsViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_post_layout, parent, false));
                break;

            case PHOTO:
                // PHOTO reuses PostsViewHolder, so card_photo_layout must carry the
                // posts_recycler_view, title and more ids.
                result = new PostsViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_photo_layout, parent, false));
                break;

            case EMPTY_DATA:
                result = new FriendsViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_empty_layout, parent, false));
                break;
        }

        return result;
    }

    /**
     * Holder for the friends card, and also for the empty-data card.
     */
    public static class FriendsViewHolder extends RecyclerView.ViewHolder {
        private final CircleFriendsLayout friendsLayout;
        private final TextView title;
        private final TextView moreButton;

        public FriendsViewHolder(View itemView) {
            super(itemView);

            this.friendsLayout = (CircleFriendsLayout) itemView.findViewById(R.id.friends_layout);
            this.title = (TextView) itemView.findViewById(R.id.title);
            this.moreButton = (TextView) itemView.findViewById(R.id.more);
        }
    }

    public static class PostsViewHolder extends RecyclerView.ViewHolder {
        private final RecyclerView recyclerView;
        private final TextView title;
        private final TextView moreButton;

        public PostsViewHolder(View itemView) {
            super(itemView);

            this.recyclerView = (RecyclerView) itemView.findViewById(R.id.posts_recycler_view);
            this.title = (TextView) itemView.findViewById(R.id.title);
            this.moreButton = (TextView) itemView.findViewById(R.id.more);
        }
    }

    /**
     * Holder for the loading card. Within this adapter, rootLayout is used only to reach
     * Resources.
     */
    public static class LoadingViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout rootLayout;
        private final ProgressBar progressBar;
        private final TextView label;
        private final TextView title;

        public LoadingViewHolder(View itemView) {
            super(itemView);

            rootLayout = (RelativeLayout)
                    itemView.findViewById(R.id.friends_progress_root_layout);
            progressBar = (ProgressBar) itemView.findViewById(R.id.friends_progress_bar);
            label = (TextView) itemView.findViewById(R.id.friends_progress_label);
            title = (TextView) itemView.findViewById(R.id.title);
        }
    }

    /**
     * Declaration order sets both where each card sits in the feed and its view type number.
     */
    enum SectionType {
        FRIENDS_LOADING,
        FRIENDS,
        PHOTO,
        POSTS,
        EMPTY_DATA
    }
}
