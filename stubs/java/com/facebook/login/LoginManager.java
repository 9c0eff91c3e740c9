// Stand-in for the Facebook SDK's LoginManager: a sign-in makes the current AccessToken with the permissions
// asked for and reports success to the registered callback at once; log-out clears the token.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * No login screen here: a random token is given every permission asked for, and success is
     * reported at once, not through onActivityResult.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        AccessToken.setCurrentAccessToken(new AccessToken(UUID.randomUUID().toString(), permissions));
        if (callback != null) {
            callback.onSuccess(new LoginResult());
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
