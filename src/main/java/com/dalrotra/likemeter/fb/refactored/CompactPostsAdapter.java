/*
 * Shows posts the way PostsAdapter does, but after the parent binds each row it hides the divider
 * and the like count. FeedAdapter uses this shorter row inside its posts card.
 */
package com.dalrotra.likemeter.fb.refactored;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dalrotra.likemeter.fb.database.model.Post;

import java.util.List;

public class CompactPostsAdapter extends PostsAdapter {

    public CompactPostsAdapter(List<Post> posts) {
        super(posts);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final PostViewHolder postViewHolder = (PostViewHolder) holder;
        postViewHolder.divider.setVisibility(View.GONE);
        postViewHolder.likeCountText.setVisibility(View.GONE);
    }
}
