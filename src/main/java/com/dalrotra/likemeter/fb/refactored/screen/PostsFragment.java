/*
 * Shows the non-photo posts in a vertical list. initContent requests POST content from the
 * repository and keeps every post that is not marked as added photos. It then passes them, in the
 * order received, to a PostsAdapter that uses the top_posts_ex_layout row.
 */
package com.dalrotra.likemeter.fb.refactored.screen;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dalrotra.likemeter.AnalyticsTracker.Screen;
import com.dalrotra.likemeter.fb.FeedRepository;
import com.dalrotra.likemeter.fb.FeedRepository.PostsLoadListener;
import com.dalrotra.likemeter.fb.R;
import com.dalrotra.likemeter.fb.database.model.Post;
import com.dalrotra.likemeter.fb.network.data.FacebookPostData;
import com.dalrotra.likemeter.fb.refactored.PostsAdapter;

import java.util.ArrayList;
import java.util.List;

public class PostsFragment extends BaseFeedFragment {

  @Override
  protected int getTitleRes() {
    return R.string.posts;
  }

  @Override
  void initContent(View rootView) {
    final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
    recyclerView.setHasFixedSize(true);
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

    feedLoader.loadPostsOfType(new PostsLoadListener() {
      @Override
      public void onError() {

      }

      @Override
      public void onPosts(List<Post> posts) {
        List<Post> res = new ArrayList<>();
        for (Post post : posts) {
          // This is the reverse of the photo tab's status type filter. Posts with a null status
          // type are kept here as ordinary posts.
          if (post.statusType == null || !post.statusType.equals(FacebookPostData.Type.added_photos.toString())) {
            res.add(post);
          }
        }
        // Posts keep the order in which the repository delivered them; unlike the photo tab, no
        // sorting is done here.
        recyclerView.setAdapter(new PostsAdapter(res, R.layout.top_posts_ex_layout));
      }
    }, FeedRepository.ContentType.POST);
  }

  @Override
  protected String getTabName() {
    return Screen.POSTS.toString();
  }
}
