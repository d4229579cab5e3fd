/*
 * Hosts one fragment container, showing the login screen when there is no Facebook access token
 * and the main screen otherwise, then swapping to the main screen after a successful login. As the
 * login callback it logs success, cancel and error outcomes to Firebase Analytics. It also creates
 * the analytics tracker that getTracker returns.
 */
package com.dalrotra.likemeter.fb;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalrotra.likemeter.AnalyticsTracker;
import com.dalrotra.likemeter.fb.logging.Analytics;
import com.dalrotra.likemeter.fb.login.LoginCallback;
import com.dalrotra.likemeter.fb.login.LoginFragment;
import com.dalrotra.likemeter.fb.refactored.MainScreenFragment;

import io.fabric.sdk.android.Fabric;

public class MainScreenActivity extends AppCompatActivity implements LoginCallback {
  private FirebaseAnalytics firebaseAnalytics;
  private Fragment currentFragment;
  private AnalyticsTracker tracker;


  /**
   * Returns null until onCreate reaches its last line.
   */
  public AnalyticsTracker getTracker() {
    return tracker;
  }


  @Override
  public void onError(FacebookException error) {
    Analytics.logLogin(firebaseAnalytics, "error", error.getMessage());
  }


  @Override
  public void onSuccess(LoginResult loginResult) {
    StringBuilder sb = new StringBuilder();
    // Permissions are joined with a trailing comma: granted a and b, the logged value is "a,b,".
    for (String s : loginResult.getRecentlyGrantedPermissions()) {
      sb.append(s).append(",");
    }
    Analytics.logLogin(firebaseAnalytics, "success", sb.toString());
    // The main screen takes the login screen's place in the container.
    getSupportFragmentManager().beginTransaction().replace(R.id.container, new MainScreenFragment()).commit();

  }


  @Override
  public void onCancel() {
    Analytics.logLogin(firebaseAnalytics, "cancel", "");
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The Facebook SDK is set up before super.onCreate and before the current access token is read
    // below.
    FacebookSdk.sdkInitialize(this);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main_screen_layout);

    Fabric.with(this, new Crashlytics());

    firebaseAnalytics = FirebaseAnalytics.getInstance(this);

    AccessToken token = AccessToken.getCurrentAccessToken();

    FragmentManager fragmentManager = getSupportFragmentManager();
    // A stored token skips the login screen entirely.
    if(token == null) {
      currentFragment = new LoginFragment();
    } else {
      currentFragment = new MainScreenFragment();
    }

    // The fragment is tagged with its simple class name so it can be found later by tag. A
    // recreated activity keeps the fragments restored from its saved state.
    if (savedInstanceState == null)
      fragmentManager.beginTransaction().add(R.id.container, currentFragment, currentFragment.getClass().getSimpleName()).commit();
    // Created only after the fragment transaction is committed, so getTracker returns null before
    // this point.
    tracker = new AnalyticsTracker(this);
  }
}
