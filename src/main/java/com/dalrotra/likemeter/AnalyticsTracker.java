/*
 * Wraps one Google Analytics tracker that is set up once in the constructor and sends event and
 * screen-view hits for login, logout, menu, friend and card actions. Each event method passes a
 * fixed category, action and label to one shared helper, which builds and sends the event hit.
 */
package com.dalrotra.likemeter;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsTracker {

    private final Tracker tracker;

    public enum Screen {
        LOGIN,
        MAIN,
        FRIENDS,
        PHOTOS,
        POSTS,
    }


    public AnalyticsTracker(Context context) {
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(context);
        // Locally stored hits are dispatched in batches every 30*60 = 1800 seconds, which is every
        // 30 minutes.
        googleAnalytics.setLocalDispatchPeriod(30*60);
        tracker = googleAnalytics.newTracker("UA-XXXXXXXX-X");
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);
    }


    /**
     * An empty label, as most callers pass, still goes into the hit as an empty string.
     */
    private void sendEvent(String category,String action,String label){
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }


    public void trackLogin(){
        sendEvent("Login", "Clicked", "");
    }


    public void trackScreen(String screenName){
        // The screen name stays set on the tracker, so later hits sent through it also carry this
        // name until it is changed.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


    public void trackLogout(){
        sendEvent("Logout","Clicked","");
    }


    public void trackMenuClick(String category){
        sendEvent(category,"MenuClicked","");
    }


    public void trackFriends(){
        sendEvent("Friends","FriendClicked","show_dialog");
    }


    public void trackCardClick(String category){
        sendEvent(category,"CardClicked","");
    }
}
