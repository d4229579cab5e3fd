/*
 * Sends Firebase Analytics events for user actions: connecting, choosing a more item, the login
 * outcome, refreshing data and viewing a card. Each method builds a new Bundle of string
 * parameters and logs one event with a fixed name, so no state is kept between calls.
 */
package com.dalrotra.likemeter.fb.logging;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class Analytics {

    public static void logConnectClick(FirebaseAnalytics analytics) {
        final Bundle bundle = new Bundle();
        bundle.putString("click_connect", "connect");
        analytics.logEvent("click_connect", bundle);
    }

    /**
     * The chosen item is sent under the parameter key type.
     */
    public static void logMoreClick(FirebaseAnalytics analytics, String item) {
        final Bundle bundle = new Bundle();
        bundle.putString("type", item);
        analytics.logEvent("more_click", bundle);
    }

    public static void logLogin(FirebaseAnalytics analytics, String result, String info) {
        final Bundle bundle = new Bundle();
        bundle.putString("login_result", result);
        bundle.putString("info", info);
        analytics.logEvent("login", bundle);
    }

    public static void logRefresh(FirebaseAnalytics analytics) {
        final Bundle bundle = new Bundle();
        bundle.putString("refrefsh_data", "refresh");
        analytics.logEvent("refresh_data", bundle);
    }

    /**
     * The card name and the action go as two separate string parameters of one card_view event.
     */
    public static void logCardView(FirebaseAnalytics analytics, String name, String actions) {
        final Bundle bundle = new Bundle();
        bundle.putString("card_name", name);
        bundle.putString("card_action", actions);
        analytics.logEvent("card_view", bundle);
    }

}
