/*
 * Binds each friend to a row with name, like percentage, like count and photo. The photo is loaded
 * by Picasso into a Target stored as the image view's tag, and a processed default profile image
 * is shown until the friend's picture arrives. Tapping a row posts a ListRows.FriendItem on the
 * default EventBus with the friend and a snapshot of the photo as it is currently drawn. The
 * percentage reads the static totals in LikeCounts, so those need to be set before rows are bound.
 */
package com.dalrotra.likemeter.fb.refactored;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.dalrotra.likemeter.fb.R;
import com.dalrotra.likemeter.fb.ListRows;
import com.dalrotra.likemeter.fb.logging.ImageUtils;
import com.dalrotra.likemeter.fb.friends.Friend;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class FriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, and positions index straight into it.
     */
    private final List<Friend> friends;

    public FriendsAdapter(List<Friend> friends) {
        this.friends = friends;
    }

    /**
     * Snapshots whatever the view currently draws, default image or loaded photo, through its
     * drawing cache, then turns the cache off again.
     */
    private Bitmap captureBitmap(View view) {
        view.setDrawingCacheEnabled(true);
        Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        return bmp;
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

    @Override
    public int getItemCount() {
        return friends.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final FriendViewHolder viewHolder = (FriendViewHolder)holder;
        final Context context = viewHolder.nameLabel.getContext();

        // The listener captures the position from bind time and reads friends.get(position) when
        // the click happens.
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(
                        new ListRows.FriendItem(friends.get(position), captureBitmap(viewHolder.photo)));
            }
        });

        viewHolder.nameLabel.setText(friends.get(position).name);
        // Percentage of likes against postCount + photoCount, using integer division: 30 likes
        // with counts 40 and 60 gives 30. If the counts sum to zero, it is 0.
        viewHolder.statsText.setText(context.getString(R.string.friend_stats,
                LikeCounts.photoCount + LikeCounts.postCount == 0 ? 0
                        : friends.get(position).count * 100 / (LikeCounts.photoCount + LikeCounts.postCount)));
        // Shows the raw count with a fixed English suffix, for example "30 likes".
        viewHolder.likesText.setText(friends.get(position).count + " likes");

        // Pixel size taken from dimension resources; Picasso resizes and center-crops the picture
        // to it.
        int width = (int) context.getResources().getDimension(R.dimen.like_friend_photo_width);
        int height = (int) context.getResources().getDimension(R.dimen.like_friend_photo_height);

        // Both the default bitmap and the loaded bitmap pass through ImageUtils.processPhoto
        // before they are displayed.
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                fadeIn(viewHolder.photo);
                viewHolder.photo.setImageBitmap(ImageUtils.processPhoto(bitmap));
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                // Decoded from the profile drawable each time Picasso prepares a load for this
                // target.
                Bitmap defaultBitmap = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.profile);
                viewHolder.photo.setImageBitmap(ImageUtils.processPhoto(defaultBitmap));
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }
        };

        // Keeps a strong reference to the target on the view so it is not collected before the
        // load finishes; the load of the friend bound before on this row is cancelled.
        Picasso.with(context).cancelRequest((Target) viewHolder.photo.getTag());
        viewHolder.photo.setTag(target);
        Picasso.with(context)
                .load(friends.get(position).pictureUrl)
                .resize(width, height)
                .centerCrop()
                .into(target);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FriendViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.top_friends_layout, parent, false));
    }

    /**
     * Looks up the row's views once, by id, in top_friends_layout.
     */
    public static class FriendViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout container;
        private final TextView nameLabel;
        private final TextView statsText;
        private final TextView likesText;
        private final ImageView photo;

        public FriendViewHolder(View itemView) {
            super(itemView);

            container = (RelativeLayout) itemView.findViewById(R.id.friend_container);
            nameLabel = (TextView) itemView.findViewById(R.id.friend_name);
            photo = (ImageView) itemView.findViewById(R.id.friend_photo);
            statsText = (TextView) itemView.findViewById(R.id.friend_stats);
            likesText = (TextView) itemView.findViewById(R.id.friends_like_amount);
        }
    }
}
