/*
 * Binds each PhotoItem to a cell whose image Picasso loads into a Target, resized to half the
 * screen width by the post picture height and center-cropped. While a load is pending, the cell
 * shows a placeholder and hides the like count. When the bitmap arrives, showPhoto fades it in and
 * shows "Likes: n". showPhoto is protected so a subclass can change how a loaded photo is shown.
 * The Target is kept as the image view's tag, which also lets a rebind cancel the earlier load.
 */
package com.dalrotra.likemeter.fb.refactored;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.dalrotra.likemeter.fb.R;

import java.util.List;

public class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<PhotoItem> photos;

    public PhotoAdapter(List<PhotoItem> photos) {
        this.photos = photos;
    }

    /**
     * 200 ms linear fade from fully transparent to opaque.
     */
    private void fadeIn(View view) {
        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(200);
        fadeIn.setInterpolator(new LinearInterpolator());
        view.startAnimation(fadeIn);
    }

    /**
     * Called from the Target only after a successful load, with the like count of the item bound
     * at that time.
     */
    protected void showPhoto(TextView likeCount, ImageView photo, Bitmap bitmap, int likes) {
        likeCount.setVisibility(View.VISIBLE);
        likeCount.setText("Likes: " + likes);
        fadeIn(photo);
        photo.setImageBitmap(bitmap);
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final PhotoViewHolder viewHolder = (PhotoViewHolder)holder;
        final PhotoItem item = photos.get(position);
        Context context = viewHolder.photo.getContext();

        // Reads the display size on every bind. Half its width becomes the requested image width,
        // for example 540 px on a 1080 px wide display.
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        Point size = new Point();
        d.getSize(size);

        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                showPhoto(viewHolder.likeCount, viewHolder.photo, bitmap, item.likes);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                // A recycled row drops the photo and likes of the item bound before.
                viewHolder.likeCount.setVisibility(View.GONE);
                viewHolder.photo.setImageResource(R.drawable.placeholder);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }
        };

        // Holds the target on the view so the image callback survives until the load delivers; the
        // load of the item bound before on this row is cancelled.
        Picasso.with(context).cancelRequest((Target) viewHolder.photo.getTag());
        viewHolder.photo.setTag(target);
        Picasso.with(context)
                .load(item.imageUrl)
                .resize(size.x / 2, (int) context.getResources().getDimension(R.dimen.post_picture_height))
                .centerCrop()
                .into(target);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Subclasses override this to inflate another layout, which must still hold
        // photo_item_view and like_count.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.top_photo_layout, parent, false);
        return new PhotoViewHolder(view);
    }

    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        private final ImageView photo;
        private final TextView likeCount;

        public PhotoViewHolder(View itemView) {
            super(itemView);

            photo = (ImageView) itemView.findViewById(R.id.photo_item_view);
            likeCount = (TextView) itemView.findViewById(R.id.like_count);
        }
    }
}
