/*
 * Base for the feed tabs. onCreateView first gets the analytics tracker from the host activity and
 * records the tab's screen name. It then inflates the shared tab layout, creates a FeedRepository,
 * sets up the toolbar, loads a banner ad, and only then passes the root view to the subclass's
 * initContent. Subclasses supply the title resource, the tab name and the content setup, and use
 * the tracker and loader through the protected fields. The host activity has to be a
 * MainScreenActivity, because both the tracker lookup and the toolbar setup cast to it.
 */
package com.dalrotra.likemeter.fb.refactored.screen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dalrotra.likemeter.AnalyticsTracker;
import com.dalrotra.likemeter.fb.FeedRepository;
import com.dalrotra.likemeter.fb.MainScreenActivity;
import com.dalrotra.likemeter.fb.R;

public abstract class BaseFeedFragment extends Fragment {

  /**
   * Set in onCreateView from the host activity, so it is null until the view has been created
   * once.
   */
  protected AnalyticsTracker tracker;
  protected FeedRepository feedLoader;

  abstract void initContent(View view);
  protected abstract int getTitleRes();
  protected abstract String getTabName();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    tracker = ((MainScreenActivity) getActivity()).getTracker();
    tracker.trackScreen(getTabName());

    View rootView = inflater.inflate(R.layout.main_tab_layout, container, false);
    // The loader must exist before initContent, because subclasses load their data through it
    // there.
    feedLoader = new FeedRepository(getActivity());

    setupToolbar(rootView);
    loadAd(rootView);
    initContent(rootView);

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  private void setupToolbar(View rootView) {
    Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

    ((MainScreenActivity) getActivity()).setSupportActionBar(toolbar);
    ((MainScreenActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    ((MainScreenActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);

    toolbar.setTitle(getTitleRes());
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The toolbar's up arrow acts like the system back key.
        getActivity().onBackPressed();
      }
    });
  }

  private void loadAd(View rootView) {
    AdView adViewSmall = (AdView) rootView.findViewById(R.id.adView);
    AdRequest adRequest = new AdRequest.Builder().build();
    adViewSmall.loadAd(adRequest);
    adViewSmall.setVisibility(View.VISIBLE);
  }

}
