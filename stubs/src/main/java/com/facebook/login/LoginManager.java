// Stand-in for the Facebook SDK: not served; a login that starts nothing (the answer comes through CallbackManager).
package com.facebook.login;

import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public final class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {}

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerLoginCallback(callback);
    }

    /** Starts nothing; a test answers with CallbackManager.onActivityResult (e.g. via the fragment's onActivityResult). */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
    }

    public void logOut() {
    }
}
