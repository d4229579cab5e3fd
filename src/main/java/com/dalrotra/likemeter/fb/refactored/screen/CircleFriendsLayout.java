/*
 * Shows up to five top friends as a fan of photos. The first friend is enlarged and centered, and
 * the others sit in mirrored pairs to its left and right, each with a bold rank label. setData
 * rebuilds the whole view from a list and works out the spacing from the screen width.
 * loadPhotoView fetches each picture through Picasso and shows a placeholder until the bitmap
 * arrives. The layout's context must be an Activity, because the screen size is read from its
 * window manager.
 */
package com.dalrotra.likemeter.fb.refactored.screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.dalrotra.likemeter.fb.R;
import com.dalrotra.likemeter.fb.friends.Friend;
import com.dalrotra.likemeter.fb.logging.ImageUtils;

import java.util.List;

public class CircleFriendsLayout extends LinearLayout {



  public CircleFriendsLayout(Context context) {
    super(context);
  }

  public CircleFriendsLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CircleFriendsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }




  /**
   * Turns a zero-based list index into a one-based rank, so index 0 is rank 1.
   */
  private int getRank(int i) {
    return i+1;
  }



  /**
   * Returns the view at once and fills it later. The target is stored as the view's tag so a
   * strong reference keeps it alive until Picasso calls back. A failed load leaves the placeholder
   * in place.
   */
  private ImageView loadPhotoView(final int defWidth, final int defHeight, String url,
      int i) {
    final ImageView imageView = new ImageView(getContext());
    Target target = new Target() {
      @Override
      public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        imageView.setImageBitmap(ImageUtils.prepareBitmap(bitmap));
      }

      @Override
      public void onBitmapFailed(Drawable errorDrawable) {

      }

      @Override
      public void onPrepareLoad(Drawable placeHolderDrawable) {
        Picasso.with(getContext()).load(R.drawable.profile).resize(defWidth, defHeight).centerCrop().into(imageView);
      }
    };
    imageView.setTag(target);

    Picasso.with(getContext()).load(url).resize(defWidth, defHeight).centerCrop().into(target);

    return imageView;
  }

  /**
   * Returns the suffix for ranks 2 to 5. Any other rank, including 1, gets an empty string.
   */
  private String getRankLabel(int rank) {
    String res = "";
    switch (rank) {
      case 2:
        res = getResources().getString(R.string.second_end);
        break;

      case 3:
        res = getResources().getString(R.string.third_end);
        break;

      case 4:
      case 5:
        res = getResources().getString(R.string.anothers_end);
        break;

        default:
          // NOP
    }
    return res;
  }

  public void setData(List<Friend> data) {
    // Clearing first makes each call replace the previous fan instead of adding a second one.
    removeAllViews();
    setOrientation(VERTICAL);

    int maxCount = Math.min(data.size(), 5);
    LinearLayout.LayoutParams rootLayoutParams =
        new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    LinearLayout root = new LinearLayout(getContext());
    rootLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
    root.setGravity(Gravity.CENTER);
    root.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
    root.setLayoutParams(rootLayoutParams);

    int defWidth = (int) (getContext().getResources().getDimension(R.dimen.like_friend_photo_width));
    int defHeight = (int) (getContext().getResources().getDimension(R.dimen.like_friend_photo_height));

    final FrameLayout wrapper = new FrameLayout(getContext());

    // Only odd counts are laid out: the first friend in the center, the others in pairs on both sides
    if (maxCount % 2 == 0) {
      maxCount--;
    }
    // With an empty list, maxCount becomes -1 after the odd adjustment, so no case matches and
    // only an empty wrapper is added.
    switch (maxCount) {
      case 1:
      case 3:
      case 5:

        Activity mainScreen = (Activity) getContext();
        WindowManager wm = mainScreen.getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The spread is the horizontal step between side photos: the screen width minus the
        // enlarged center width, divided over the gaps. Example: a width of 1080 and a photo width
        // of 100 give (1080 - 140) / 4 = 235 for five friends. With one friend only the centered
        // photo is placed, so the spread is not used.
        final int spread = (int) ((size.x - 1.4 * defWidth) / (maxCount - 1));
        // Continuing the example, (1080 - (235 * 5 - 1)) / 4 = -94 / 4, which integer division
        // truncates to -23.
        int wrapperPadding = (size.x - (((spread * maxCount) - 1))) / 4;

        wrapper.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT));

        int counterRight = 0;
        int lastMargin = 0;
        // Counting down makes the center photo the last child, so it draws on top. It also means
        // the 1.4 enlargement of defWidth and defHeight applies only to index 0.
        for (int i = maxCount - 1; i >= 0; i--) {
          Friend friend = data.get(i);
          int factor = 0;

          if (i == 0) {
            factor = 1;
            defWidth = (int) (defWidth * 1.4);
            defHeight = (int) (defHeight * 1.4);
          }

          final ImageView photo = loadPhotoView(defWidth, defHeight, friend.pictureUrl, i);
          FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
              FrameLayout.LayoutParams.WRAP_CONTENT);
          lp.gravity = Gravity.CENTER_VERTICAL;

          if (factor == 1) {
            lp.gravity = Gravity.CENTER;
          } else {

            // Even indexes set lastMargin and odd ones mirror it, so each odd index must follow
            // its even neighbour. In the example, index 4 gets -23 + 4 * 235 = 917 and index 3
            // gets 1080 - 917 - 100 - 20 = 43. Then index 2 gets -23 + 3 * 235 = 682 and index 1
            // gets 278.
            if (i % 2 == 0) {
              lastMargin = wrapperPadding + ((i + counterRight) * spread);
              lp.leftMargin = lastMargin;
            } else {
              lp.leftMargin = size.x - lastMargin - defWidth - 20;
              counterRight++;
            }
          }
          photo.setLayoutParams(lp);

          wrapper.addView(photo);
          // The centered first friend gets no rank label.
          if (i != 0) {
            TextView textView = new TextView(getContext());
            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            textParams.leftMargin = lp.leftMargin + defWidth / 2 - (int) getResources().getDimension(R.dimen.top_friends_text_pos_margin_left);
            textParams.bottomMargin = (int) getResources().getDimension(R.dimen.top_friends_text_pos_margin_bottom) + defHeight;
            textView.setLayoutParams(textParams);
            // setTextAlignment only exists from API 17.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
              textView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            }
            textView.setText(getRank(i) + getRankLabel(getRank(i)));
            textView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.top_friends_text_pos_margin_bottom));
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.blue_500));
            wrapper.addView(textView);
          }
        }
        break;
    }


    root.addView(wrapper);
    addView(root);
  }



}
