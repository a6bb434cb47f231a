package com.allara.teamwork.app;

import unnamed.AuthCredential;
import unnamed.HttpResponse;
import unnamed.LoginResult;

/**
 * Told by the application's auth handler (AppEventBroadcaster) about the result of a login and
 * of the other account calls (logout).
 */
public interface AuthListener {
    void onUpdate(AuthCredential credential, LoginResult loginResult);

    void onApiResponse(HttpResponse response);
}
