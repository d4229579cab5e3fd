/*
 * Shows the login screen and runs a Facebook login that asks for the user_photos and user_posts
 * read permissions. onCreateView records the screen view, creates the callback manager and the
 * Firebase Analytics instance, and wires the button, and a click starts the login. The login
 * result comes back through onActivityResult into the callback manager. That manager hands it to
 * the registered callback, which passes it on to the host activity as a LoginCallback.
 */
package com.dalrotra.likemeter.fb.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalrotra.likemeter.AnalyticsTracker;
import com.dalrotra.likemeter.fb.MainScreenActivity;
import com.dalrotra.likemeter.fb.R;
import com.dalrotra.likemeter.fb.logging.Analytics;

import java.util.Arrays;
import java.util.List;

public class LoginFragment extends Fragment {

    private CallbackManager callbackManager;
    private FirebaseAnalytics analytics;

    private void loginWithFacebook() {
        Analytics.logConnectClick(analytics);
        final List<String> permissions = Arrays.asList("user_photos", "user_posts");
        LoginManager.getInstance().logInWithReadPermissions(this, permissions);
        // The callback is registered just after the login starts; the result only arrives later
        // through onActivityResult, so it is in place by then.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                final LoginCallback callback = (LoginCallback) getActivity();
                callback.onSuccess(loginResult);
            }

            @Override
            public void onCancel() {
                final LoginCallback callback = (LoginCallback) getActivity();
                callback.onCancel();
            }

            @Override
            public void onError(final FacebookException e) {
                final LoginCallback callback = (LoginCallback) getActivity();
                callback.onError(e);
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this call the callback manager never sees the login result, and none of the
        // three callbacks run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The host activity must be a MainScreenActivity here and a LoginCallback in the login
        // callbacks; otherwise the casts throw ClassCastException.
        final MainScreenActivity activity = (MainScreenActivity) getActivity();
        final AnalyticsTracker tracker = activity.getTracker();
        tracker.trackScreen(AnalyticsTracker.Screen.LOGIN.toString());
        final View view = inflater.inflate(R.layout.login_screen_layout, container, false);
        // The manager and analytics are created before the button listener is set, so both exist
        // by the time loginWithFacebook can run.
        callbackManager = CallbackManager.Factory.create();
        analytics = FirebaseAnalytics.getInstance(getContext());
        final Button loginButton = (Button) view.findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                tracker.trackLogin();
                loginWithFacebook();
            }
        });
        return view;
    }
}
