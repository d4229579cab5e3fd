package com.dalrotra.likemeter.fb.refactored;

import android.app.Activity;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.TintContextWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.dalrotra.likemeter.fb.R;
import com.dalrotra.likemeter.fb.database.model.Post;

import java.util.List;

public class PostsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<Post> posts;
    /**
     * Inflated for every row; it must contain the ids that PostViewHolder looks up.
     */
    private int layoutId;

    public PostsAdapter(List<Post> posts) {
        this.posts = posts;
        layoutId = R.layout.top_posts_layout;
    }

    /**
     * Runs the one-argument constructor first, then replaces its default layout.
     */
    public PostsAdapter(List<Post> posts, int layoutId) {
        this(posts);
        this.layoutId = layoutId;
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final PostViewHolder viewHolder = (PostViewHolder)holder;
        Post post = posts.get(position);
        TintContextWrapper context = (TintContextWrapper)viewHolder.nameText.getContext();

        if (post.name != null) {
            viewHolder.nameText.setVisibility(View.VISIBLE);
            viewHolder.nameText.setText(post.name);
        } else {
            viewHolder.nameText.setVisibility(View.GONE);
        }

        if (post.link != null && !post.link.contains("www.facebook.com")) {
            viewHolder.urlText.setVisibility(View.VISIBLE);
            viewHolder.urlText.setText(post.link);
        } else {
            viewHolder.urlText.setVisibility(View.GONE);
            viewHolder.urlText.setText(null);
        }

        // Skips a message that only repeats the link; a null link never equals a non-null message.
        if (post.message != null && !post.message.equals(post.link)) {
            viewHolder.messageText.setVisibility(View.VISIBLE);
            viewHolder.messageText.setText(post.message);
        } else {
            viewHolder.messageText.setVisibility(View.GONE);
            viewHolder.messageText.setText(null);
        }

        if (post.description != null) {
            viewHolder.descriptionText.setVisibility(View.VISIBLE);
            viewHolder.descriptionText.setText(post.description);
        } else {
            viewHolder.descriptionText.setVisibility(View.GONE);
            viewHolder.descriptionText.setText(null);
        }
        // Always set, even when a subclass hides the view after this bind.
        viewHolder.likeCountText.setText("Likes: " + post.likeCount);

        // The view context must be a TintContextWrapper wrapping an Activity.
        WindowManager w = ((Activity) context.getBaseContext()).getWindowManager();
        Display d = w.getDefaultDisplay();
        Point size = new Point();
        d.getSize(size);

        // Loads into the ImageView directly rather than through a Target, so Picasso ties the
        // request to that view and a rebind replaces it.
        Picasso.with(context)
                .load(post.picture)
                .resize(size.x, (int) context.getResources().getDimension(R.dimen.post_picture_height))
                .centerCrop()
                .into(viewHolder.pictureView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

        return new PostViewHolder(view);
    }

    public static class PostViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameText;
        private final TextView urlText;
        private final ImageView pictureView;
        private final TextView messageText;
        private final TextView descriptionText;
        /**
         * CompactPostsAdapter hides these two views after the parent bind.
         */
        protected final ImageView divider;
        protected final TextView likeCountText;

        public PostViewHolder(View itemView) {
            super(itemView);

            nameText = (TextView) itemView.findViewById(R.id.post_name);
            urlText = (TextView) itemView.findViewById(R.id.post_url);
            pictureView = (ImageView) itemView.findViewById(R.id.post_image);
            messageText = (TextView) itemView.findViewById(R.id.post_message);
            descriptionText = (TextView) itemView.findViewById(R.id.post_description);
            divider = (ImageView) itemView.findViewById(R.id.divider);
            likeCountText = (TextView) itemView.findViewById(R.id.like_count);
        }
    }
}
