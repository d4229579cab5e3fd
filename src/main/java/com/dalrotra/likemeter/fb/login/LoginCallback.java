/*
 * Receives the outcome of a Facebook login; LoginFragment's host activity implements it.
 */
package com.dalrotra.likemeter.fb.login;

import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

public interface LoginCallback {

    void onSuccess(LoginResult loginResult);

    void onCancel();

    void onError(FacebookException e);
}
