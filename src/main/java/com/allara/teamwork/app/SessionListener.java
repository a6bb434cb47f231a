package com.allara.teamwork.app;

/**
 * Told by the application's SsoNotifier when the session can be used (the service is bound) and
 * when the single-sign-on credential was found invalid (the user must log in again).
 */
public interface SessionListener {
    void onSessionReady();

    void onSessionCleared();

    void showRelogDialog();
}
