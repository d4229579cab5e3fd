/*
 * Shows photo posts in a two-column grid, sorted with LikeSorter. initContent asks the repository
 * for PHOTO content. When the posts arrive, it turns them into PhotoItems: posts with several
 * listings are split into their photo listings, and other posts are kept whole when marked as
 * added photos.
 */
package com.dalrotra.likemeter.fb.refactored.screen;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dalrotra.likemeter.AnalyticsTracker.Screen;
import com.dalrotra.likemeter.fb.FeedRepository;
import com.dalrotra.likemeter.fb.FeedRepository.PostsLoadListener;
import com.dalrotra.likemeter.fb.R;
import com.dalrotra.likemeter.fb.database.model.LikeListing;
import com.dalrotra.likemeter.fb.database.model.Post;
import com.dalrotra.likemeter.fb.network.data.FacebookPostData;
import com.dalrotra.likemeter.fb.refactored.PhotoAdapter;
import com.dalrotra.likemeter.fb.refactored.PhotoItem;
import com.dalrotra.likemeter.fb.logging.LikeSorter;

import java.util.ArrayList;
import java.util.List;

public class PhotosFragment extends BaseFeedFragment {

  @Override
  protected int getTitleRes() {
    return R.string.photos;
  }

  @Override
  void initContent(View rootView) {
    final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
    recyclerView.setHasFixedSize(true);

    recyclerView.setItemAnimator(new DefaultItemAnimator());
    recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(), 2));

    feedLoader.loadPostsOfType(new PostsLoadListener() {
      // Load errors are ignored, so the grid simply stays empty.
      @Override
      public void onError() {

      }

      @Override
      public void onPosts(List<Post> posts) {
        List<PhotoItem> data = new ArrayList<>();
        for (Post post : posts) {
          // A post with several listings adds each listing whose type is "photo". Any other
          // post is added whole only if its status type is added_photos.
          if (post.listings != null && post.listings.size() > 1) {
            // Listings of any other type in the same post are dropped.
            for (LikeListing listing : post.listings) {
              if (listing.type.equals("photo")) {
                data.add(new PhotoItem(listing));
              }
            }
          } else {
            if (post.statusType != null && post.statusType.equals(FacebookPostData.Type.added_photos.toString())) {
              data.add(new PhotoItem(post));
            }
          }
        }
        // The list is sorted before the adapter is built, so the grid shows items in LikeSorter's
        // order.
        LikeSorter.sort(data);
        recyclerView.setAdapter(new PhotoAdapter(data));

      }
    }, FeedRepository.ContentType.PHOTO);
  }

  @Override
  protected String getTabName() {
    return Screen.PHOTOS.toString();
  }
}
