/*
 * Lists the user's friends with their like counts and lets the user share a rendered stats image
 * about one friend to Facebook. initContent fills the list from cached summaries. While the
 * fragment is started it receives FriendItem events from EventBus, and each one shows a progress
 * dialog, creates a fresh CallbackManager and opens a dialog. When that dialog is shown, its view
 * is drawn into a bitmap and passed to the Facebook ShareDialog, and the share outcome closes the
 * progress dialog. onActivityResult forwards results to the current CallbackManager so that the
 * share callback fires.
 */
package com.dalrotra.likemeter.fb.refactored.screen;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.dalrotra.likemeter.AnalyticsTracker.Screen;
import com.dalrotra.likemeter.fb.FeedRepository.PostsListener;
import com.dalrotra.likemeter.fb.R;
import com.dalrotra.likemeter.fb.ListRows.FriendItem;
import com.dalrotra.likemeter.fb.database.model.Post;
import com.dalrotra.likemeter.fb.friends.Friend;
import com.dalrotra.likemeter.fb.refactored.LikeCounts;
import com.dalrotra.likemeter.fb.refactored.FriendsAdapter;
import com.dalrotra.likemeter.fb.logging.AppLog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FriendsFragment extends BaseFeedFragment {

  /**
   * Replaced on each share event. sharePhoto reads it when registering the callback, and
   * onActivityResult reads it when forwarding results.
   */
  private CallbackManager callbackManager;
  /**
   * Opened in onEvent and dismissed by whichever share callback fires.
   */
  private ProgressDialog progressDialog;

  /**
   * Fills the dialog layout with the friend's photo, name, like total and percentage, then takes a
   * snapshot of screen_container. The views must already be laid out, which is why this runs from
   * the dialog's show listener.
   */
  private Bitmap renderShareBitmap(View body, FriendItem item) {
    RelativeLayout screenContainer = (RelativeLayout) body.findViewById(R.id.screen_container);
    ImageView friendPhoto = (ImageView) body.findViewById(R.id.friend_photo);
    friendPhoto.setImageBitmap(item.bitmap);
    TextView topic = (TextView) screenContainer.findViewById(R.id.screen_title);
    topic.setText(getString(R.string.post_input_msg, item.friend.name));

    TextView topLikes = (TextView) screenContainer.findViewById(R.id.total_likes_header);
    topLikes.setText(getString(R.string.total_likes_of_friend, item.friend.count));

    TextView additionalFriendInfo = (TextView) (screenContainer.findViewById(R.id.additional_info));
    // The share image shows this friend's share of the combined post and photo counts. Example:
    // 30 likes over 120 gives 25, since integer division truncates. A zero sum gives 0.
    int percentage = LikeCounts.photoCount + LikeCounts.postCount == 0 ? 0
        : (item.friend.count * 100 / (LikeCounts.photoCount + LikeCounts.postCount));
    additionalFriendInfo.setText(getString(R.string.friend_stats, percentage));

    screenContainer.setDrawingCacheEnabled(true);
    // The cache is copied because turning caching off drops it, and the copy outlives that.
    Bitmap bitmap = Bitmap.createBitmap(screenContainer.getDrawingCache());
    screenContainer.setDrawingCacheEnabled(false);
    return bitmap;
  }

  /**
   * Tags the friend as a person in the post and adds the hashtag. Both callbackManager and
   * progressDialog must already be set, which onEvent does before the dialog opens.
   */
  private void sharePhoto(final Bitmap bitmap, String bestFriendId) {
    List<String> friendsList = new ArrayList<>();
    friendsList.add(bestFriendId);

    SharePhoto photo = new SharePhoto.Builder()
        .setBitmap(bitmap)
        .build();

    ShareHashtag hashtag = new ShareHashtag.Builder().setHashtag("#LikeMeter").build();
    SharePhotoContent photoContent = new SharePhotoContent.Builder()
        .addPhoto(photo)
        .setPlaceId("")
        .setPeopleIds(friendsList)
        .setShareHashtag(hashtag)
        .build();

    ShareDialog shareDialog = new ShareDialog(this);

    // Success, cancel and error are handled the same way: each one logs and closes the progress
    // dialog.
    shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
      @Override
      public void onSuccess(Sharer.Result result) {
        AppLog.logInfo("1", "onSuccess " + result);
        progressDialog.dismiss();
      }

      @Override
      public void onCancel() {
        AppLog.logInfo("1", "onCancel ");
        progressDialog.dismiss();
      }

      @Override
      public void onError(FacebookException error) {
        AppLog.logInfo("1", "onError " + error);
        progressDialog.dismiss();
      }
    });


    shareDialog.show(photoContent);
  }

  private void showThanksDialog(final FriendItem item) {
    LayoutInflater inflater = getActivity().getLayoutInflater();
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    final View dialogView = inflater.inflate(R.layout.dialog_share_post_thanks, null);
    builder.setView(dialogView);
    TextView msgHeader = (TextView) dialogView.findViewById(R.id.body);
    msgHeader.setText(getString(R.string.post_body_msg, item.friend.name, "#LikeMeter, #BestFolower"));

    // A one-element array lets the listeners below, which can only capture final locals, store and
    // read the rendered bitmap.
    final Bitmap[] bitmap = {null};
    builder.setPositiveButton(R.string.post_to_facebook, new OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        sharePhoto(bitmap[0], item.friend.id);
      }
    });
    builder.setNegativeButton(R.string.cancel, new OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    AlertDialog dialog = builder.create();
    dialog.setOnShowListener(new OnShowListener() {
      @Override
      public void onShow(DialogInterface innerDialog) {
        AlertDialog dialog = (AlertDialog) innerDialog;
        // With the transformation removed, the button labels appear exactly as written.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTransformationMethod(null);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTransformationMethod(null);
        // The dialog view is only rendered into the shared image once it is shown
        bitmap[0] = renderShareBitmap(dialogView, item);
        // Once the snapshot is taken, the dialog closes and sharing starts at once, without
        // waiting for a button press.
        innerDialog.dismiss();
        sharePhoto(bitmap[0], item.friend.id);
      }
    });
    dialog.show();
  }

  private void showProgress() {
    progressDialog = new ProgressDialog(getContext());
    progressDialog.setIndeterminate(true);
    // Cancelable, so the back key also dismisses the spinner.
    progressDialog.setCancelable(true);
    progressDialog.setMessage(getString(R.string.loading));
    progressDialog.show();
  }

  @Override
  protected int getTitleRes() {
    return R.string.friends;
  }

  @Override
  void initContent(View rootView) {
    final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
    recyclerView.setHasFixedSize(true);
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

    feedLoader.loadCachedSummaries(new PostsListener() {
      @Override
      public void onPostProgress(Post post, int position, int count) {

      }

      @Override
      public void onSummaries(final List<Friend> list) {
        // The adapter is set after the platform's short animation time. The fragment may have been
        // detached by then, so it checks that it is still attached before touching the list.
        recyclerView.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (getActivity() != null && isAdded()) {
              recyclerView.setAdapter(new FriendsAdapter(list));
            }
          }
        }, getResources().getInteger(android.R.integer.config_shortAnimTime));
      }
    });
  }

  @Override
  protected String getTabName() {
    return Screen.FRIENDS.toString();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    AppLog.logInfo("1", "TopFriendsFragment :: onActivityResult() " );
    // No callback manager exists before the first share event, so such a result is let be.
    if (callbackManager != null)
      callbackManager.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Delivered only between onStart and onStop, while this fragment is registered with the default
   * bus.
   */
  @Subscribe
  public void onEvent(final FriendItem item) {
    tracker.trackFriends();
    showProgress();

    // A new callback manager is made for each share event; onActivityResult hands results to it.
    callbackManager = CallbackManager.Factory.create();

    showThanksDialog(item);
  }

  @Override
  public void onStart() {
    super.onStart();
    EventBus.getDefault().register(this);
  }

  @Override
  public void onStop() {
    // Unregistering before super.onStop ensures that no share events arrive once the fragment is
    // stopping.
    EventBus.getDefault().unregister(this);
    super.onStop();
  }
}
