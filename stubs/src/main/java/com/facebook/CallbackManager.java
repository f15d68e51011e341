// Stand-in for the Facebook SDK: not served; turns an activity result into the registered login callback's answer.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginResult;

/**
 * onActivityResult: a data Intent with the String extra "token" (and optionally "userId") gives
 * onSuccess(LoginResult) to the callback registered through LoginManager; anything else gives onCancel().
 */
public final class CallbackManager {

    private FacebookCallback<LoginResult> loginCallback;

    private CallbackManager() {}

    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        this.loginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (loginCallback == null) return false;
        String token = data == null ? null : data.getStringExtra("token");
        if (token != null) {
            loginCallback.onSuccess(new LoginResult(new AccessToken(token, data.getStringExtra("userId"))));
        } else {
            loginCallback.onCancel();
        }
        return true;
    }

    public static final class Factory {
        private Factory() {}

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
