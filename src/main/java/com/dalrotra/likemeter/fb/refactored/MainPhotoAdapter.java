/*
 * Shows photos the way PhotoAdapter does, but inflates main_screen_top_photo_layout for each cell
 * and hides the like count once each photo arrives. FeedAdapter puts it in the photo card's
 * two-column grid with at most four items.
 */
package com.dalrotra.likemeter.fb.refactored;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrotra.likemeter.fb.R;

import java.util.List;

public class MainPhotoAdapter extends PhotoAdapter {
    public MainPhotoAdapter(List<PhotoItem> photos) {
        super(photos);
    }

    @Override
    protected void showPhoto(TextView likeCount, ImageView photo, Bitmap bitmap, int likes) {
        // The parent makes the count visible and sets its text, so hiding it has to come after the
        // super call.
        super.showPhoto(likeCount, photo, bitmap, likes);
        likeCount.setVisibility(View.GONE);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Adds nothing to the parent's binding.
        super.onBindViewHolder(holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.main_screen_top_photo_layout, parent, false);
        return new PhotoViewHolder(view);
    }
}
