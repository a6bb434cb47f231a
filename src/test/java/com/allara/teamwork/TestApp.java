package com.allara.teamwork;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.landing.CCListActivity;
import com.allara.teamwork.ui.landing.CcListAdapter;
import com.allara.teamwork.ui.landing.LandingAccount;
import com.allara.teamwork.ui.landing.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

import stubserver.TeamworkServer;
import unnamed.ApiEndpoints;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test support: the app from its start, against the replacement server (TestServer).
 *
 * <pre>
 * &#64;BeforeClass public static void trust() { TestApp.trustServer(); }   // before Robolectric creates the Application
 * &#64;Before public void start() { app = TestApp.start(); }                // fresh server, app pointed at it
 * &#64;After public void stop() { TestApp.stop(); }
 * MainActivity main = TestApp.login("NORTH", "alice", "alice-pass");     // launcher -> login screen -> main screen
 * </pre>
 *
 * The Application is the one Robolectric created from the manifest (its onCreate has run, the real
 * TeamworkService is bound: the pom sets robolectric.bindRealServices). login() goes the way a user
 * does: the launcher (MainActivity) sends a new install to LoginActivity, the organisation is
 * picked in CCListActivity from the server's list, username and password are typed and submitted,
 * and the login code of the app (TeamworkApplication.login, LoginActivity.onUpdate) opens the
 * main screen.
 */
public final class TestApp {

    public static final long TIMEOUT_MS = 20000;

    private TestApp() {
    }

    /**
     * Makes this JVM trust the server's certificate. Call it in a @BeforeClass: the app's HTTP
     * client is built in Application.onCreate, before any @Before.
     */
    public static void trustServer() {
        try {
            TestServer.trust();
        } catch (Exception e) {
            throw new IllegalStateException("The server's certificate could not be trusted", e);
        }
    }

    /**
     * A fresh server for this test; the app is pointed at it through its own setter (onCreate read
     * the manifest's api_domain). Grants the phone and storage permissions the user is asked for.
     */
    public static TeamworkApplication start() {
        TeamworkServer server = TestServer.start();
        ApiEndpoints.setBaseUrl(server.getBaseUrl());
        TeamworkApplication app = app();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        idle();
        return app;
    }

    /** Stops the app's service (its connection) and the server. */
    public static void stop() {
        TeamworkApplication app = app();
        if (app.getService() != null) {
            app.getService().stop();
        }
        TestServer.stop();
    }

    public static TeamworkApplication app() {
        return (TeamworkApplication) RuntimeEnvironment.getApplication();
    }

    public static TeamworkServer server() {
        return TestServer.get();
    }

    /** Starts the launcher as the system does; BaseActivity may already have sent it elsewhere. */
    public static MainActivity launch() {
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // activities started earlier are not followed any more
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    /** The next activity the app started, created and resumed; fails when it is of another class. */
    public static <T extends Activity> T follow(Class<T> expected) {
        Intent next = shadowOf(app()).getNextStartedActivity();
        if (next == null || next.getComponent() == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        T activity = Robolectric.buildActivity(expected, next).setup().get();
        idle();
        return activity;
    }

    /** Logs the user in from the launcher, as a user does, and returns the main screen. */
    public static MainActivity login(String organisation, String username, String password) {
        launch();
        LoginActivity login = follow(LoginActivity.class);
        pickOrganisation(login, organisation);
        ((EditText) login.findViewById(R.id.login_editor_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_editor_password)).setText(password);
        login.findViewById(R.id.login_editor_submit_container).performClick();
        waitFor(() -> {
            Intent next = shadowOf(app()).peekNextStartedActivity();
            return next != null && next.getComponent() != null;
        });
        return follow(MainActivity.class);
    }

    /** Opens the organisation list from the login screen and taps the organisation. */
    public static void pickOrganisation(LoginActivity login, String organisation) {
        login.findViewById(R.id.login_editor_cc_info_container).performClick();
        Intent pickIntent = shadowOf(app()).peekNextStartedActivity();
        CCListActivity picker = follow(CCListActivity.class);
        RecyclerView list = picker.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        CcListAdapter adapter = (CcListAdapter) list.getAdapter();
        int position = -1;
        for (int i = 0; i < adapter.getItems().size(); i++) {
            LandingAccount account = adapter.getItems().get(i);
            if (organisation.equals(account.getId())) {
                position = i;
            }
        }
        if (position < 0) {
            throw new AssertionError("organisation " + organisation + " not in the list");
        }
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        ShadowActivity shadow = shadowOf(picker);
        shadowOf(login).receiveResult(pickIntent, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread's work until the condition holds (background work and the server go on meanwhile). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
