/*
 * Drives the app under Robolectric the way a user and the system would. Tests call start before
 * each case and stop after it, then walk from the launcher through the login and organisation
 * screens to the main screen with launch, follow and login. All waiting goes through idle, which
 * drains the main looper one task at a time, and waitFor, which repeats idle until a condition
 * holds while background threads and the server run on real time. follow takes intents off the
 * queue of started activities, so each started screen must be followed in order, or the queue
 * emptied first as launch does.
 */
package com.allara.teamwork;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.notification.NotificationHelper;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.landing.CCListActivity;
import com.allara.teamwork.ui.landing.CcListAdapter;
import com.allara.teamwork.ui.landing.LandingAccount;
import com.allara.teamwork.ui.landing.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import stubserver.TeamworkServer;
import unnamed.ApiClient;
import unnamed.ApiEndpoints;
import unnamed.Connection;
import unnamed.DownloadManager2;
import unnamed.ImageLoader2;
import unnamed.SecureFileCrypto;
import unnamed.ServiceLocator;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test support: the app from its start, against the replacement server (TestServer).
 *
 * <pre>
 * public class SomeTest extends TestApp.Case {                            // trust, fresh server and app, stop
 *     &#64;Before public void login() { main = TestApp.loginAlice(); }      // launcher -> login screen -> main screen
 * }
 * </pre>
 *
 * or, by hand: {@code @BeforeClass TestApp.trustServer()} (before Robolectric creates the
 * Application), {@code @Before TestApp.start()}, {@code @After TestApp.stop()}.
 *
 * The Application is the one Robolectric created from the manifest (its onCreate has run, the real
 * TeamworkService is bound: the pom sets robolectric.bindRealServices). login() goes the way a user
 * does: the launcher (MainActivity) sends a new install to LoginActivity, the organisation is
 * picked in CCListActivity from the server's list, username and password are typed and submitted,
 * and the login code of the app (TeamworkApplication.login, LoginActivity.onUpdate) opens the
 * main screen.
 *
 * Each test has a new Application, but the JVM (and so every static field, thread and socket) is
 * shared by all the tests of a run: start() clears the app's static state that a new process would
 * not have, and stop() ends the app's connection and worker threads, so nothing of one test runs
 * into the next.
 */
public final class TestApp {

    /**
     * The limit waitFor uses, in milliseconds of wall-clock time, not looper time.
     */
    public static final long TIMEOUT_MS = 20000;

    /** More main-thread tasks than this in one idle() means something keeps posting itself. */
    private static final int MAX_TASKS_PER_IDLE = 100000;

    private TestApp() {
    }

    /**
     * Base of a test class that runs the app: trusts the server's certificate before Robolectric
     * creates the Application, starts a fresh server and points the app at it before each test
     * ({@link #app} is the app), and stops both after it. The subclass's own @Before runs after
     * the start, its @After before the stop.
     */
    public abstract static class Case {

        /**
         * Set anew for each test by startTheApp; it is the Application Robolectric created for
         * that test.
         */
        protected TeamworkApplication app;

        @BeforeClass
        public static void trustTheServer() {
            trustServer();
        }

        @Before
        public void startTheApp() {
            app = start();
        }

        @After
        public void stopTheApp() {
            stop();
        }
    }

    /**
     * Makes this JVM trust the server's certificate. Call it in a @BeforeClass: the app's HTTP
     * client is built in Application.onCreate, before any @Before.
     */
    public static void trustServer() {
        try {
            TestServer.trust();
        } catch (Exception e) {
            // Wraps the checked exception so a @BeforeClass needs no throws clause; the failure
            // still fails every test of the class.
            throw new IllegalStateException("The server's certificate could not be trusted", e);
        }
    }

    /**
     * A fresh server for this test; the app is pointed at it through its own setter (onCreate read
     * the manifest's api_domain). Grants the phone and storage permissions the user is asked for.
     */
    public static TeamworkApplication start() {
        TeamworkApplication app = app();
        // Leftovers of earlier tests are cleared before this test's server or screens can use
        // them.
        forgetEarlierApps(app);
        // TestServer.start stops any server still running, so a test that skipped stop cannot
        // leave two up.
        TeamworkServer server = TestServer.start();
        ApiEndpoints.setBaseUrl(server.getBaseUrl());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Runs the work already posted on the main thread before the test's first step.
        idle();
        return app;
    }

    /**
     * Static state of the app and its libraries that outlives a test in the shared JVM, while a
     * new process starts without it: the open conversation, the file keys derived from the first
     * test's install, drafts, FileProvider's roots (the first test's data dir), the local broadcast
     * receivers and download listeners of earlier tests' screens and apps.
     */
    private static void forgetEarlierApps(TeamworkApplication app) {
        NotificationHelper.setLastShownKey(null);
        SecureFileCrypto.clearCache();
        ServiceLocator.getChatController().clearAll();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // FileProvider's static cache was emptied just above, so the next getUriForFile reads this
        // test's directories. With this singleton nulled, the next
        // LocalBroadcastManager.getInstance builds a new manager for this Application, so
        // receivers of earlier screens get nothing. The download listener list is then cut down to
        // the current app's network listener alone.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ((List<?>) ReflectionHelpers.getField(DownloadManager2.getInstance(), "listeners"))
                .removeIf(listener -> listener != app.getNetworkListener());
    }

    /**
     * Ends what the app runs beside its screens (the connection and the account's worker threads,
     * the HTTP client's idle connections, the image loader, whose loads still running would
     * otherwise reach its next test) and stops the server.
     */
    public static void stop() {
        TeamworkApplication app = app();
        // The loader is read straight from the static field, so stop does not go through
        // ServiceLocator. Nulling the field after shutdown means the next test never gets this
        // stopped loader back.
        ImageLoader2 images = ReflectionHelpers.getStaticField(ServiceLocator.class, "imageLoader");
        if (images != null) {
            images.shutdown();
            ReflectionHelpers.setStaticField(ServiceLocator.class, "imageLoader", null);
        }
        // The connection is taken before the service stops. It is ended through handleError(null)
        // only if it still reports ready; one that never came up is left alone.
        Connection connection = app.getConnection();
        if (app.getService() != null) {
            app.getService().stop();
        }
        if (connection != null && connection.isReady()) {
            connection.handleError(null);
        }
        if (app.getSyncManager() != null) {
            app.getSyncManager().shutdown();
        }
        if (app.getPushReceiver() != null) {
            app.getPushReceiver().shutdown();
        }
        if (app.getMessageSender() != null) {
            app.getMessageSender().release();
        }
        OkHttpClient client = ReflectionHelpers.getStaticField(ApiClient.class, "client");
        if (client != null) {
            // Closes the shared static client's idle pooled sockets to this test's server before
            // that server stops.
            client.connectionPool().evictAll();
        }
        // The server goes last, after everything above that talks to it.
        TestServer.stop();
    }

    public static TeamworkApplication app() {
        // The cast relies on the Application that Robolectric builds from the manifest being a
        // TeamworkApplication.
        return (TeamworkApplication) RuntimeEnvironment.getApplication();
    }

    public static TeamworkServer server() {
        return TestServer.get();
    }

    /** Starts the launcher as the system does; BaseActivity may already have sent it elsewhere. */
    public static MainActivity launch() {
        // getNextStartedActivity removes each intent it returns, so this loop empties the queue
        // and follow then sees only what the launcher starts.
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // activities started earlier are not followed any more
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), MainActivity.class);
        // setup() runs create, start, postCreate, resume and visible, as the system does for a
        // launched activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    /** The next activity the app started, created and resumed; fails when it is of another class. */
    public static <T extends Activity> T follow(Class<T> expected) {
        Intent next = shadowOf(app()).getNextStartedActivity();
        // The class name must equal the expected one exactly, so even a subclass fails. The intent
        // is off the queue either way.
        if (next == null || next.getComponent() == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        // Built from the app's own intent, so its extras reach onCreate.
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
        // peek leaves the intent queued for follow. Any started activity ends the wait, and follow
        // then checks that it is the main screen.
        waitFor(() -> {
            Intent next = shadowOf(app()).peekNextStartedActivity();
            return next != null && next.getComponent() != null;
        });
        return follow(MainActivity.class);
    }

    /** login() as alice of NORTH (see TestServer for the seed users). */
    public static MainActivity loginAlice() {
        return login("NORTH", "alice", "alice-pass");
    }

    /** Waits until the app's own connection to the server is up (after a login). */
    public static void waitConnected() {
        waitFor(() -> app().getConnection() != null && app().getConnection().isConnected());
    }

    /** Opens the organisation list from the login screen and taps the organisation. */
    public static void pickOrganisation(LoginActivity login, String organisation) {
        login.findViewById(R.id.login_editor_cc_info_container).performClick();
        // The intent is peeked before follow takes it, because receiveResult below needs the very
        // intent the login screen started for a result.
        Intent pickIntent = shadowOf(app()).peekNextStartedActivity();
        CCListActivity picker = follow(CCListActivity.class);
        RecyclerView list = picker.findViewById(R.id.list_view);
        // The rows come from the server, so the wait lasts until the adapter has at least one.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        CcListAdapter adapter = (CcListAdapter) list.getAdapter();
        int position = -1;
        // Every row is scanned and the last one whose id equals the name wins; no match leaves -1.
        for (int i = 0; i < adapter.getItems().size(); i++) {
            LandingAccount account = adapter.getItems().get(i);
            if (organisation.equals(account.getId())) {
                position = i;
            }
        }
        if (position < 0) {
            throw new AssertionError("organisation " + organisation + " not in the list");
        }
        // RecyclerView creates view holders only in a layout pass. Laying it out on 1080 by 1920
        // gives findViewHolderForAdapterPosition a holder to click.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        ShadowActivity shadow = shadowOf(picker);
        // The two activities were built separately, so the picker's result does not reach the
        // login screen by itself. receiveResult hands its code and intent to the login screen's
        // onActivityResult.
        shadowOf(login).receiveResult(pickIntent, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /**
     * The intent of the next service of this class that the app started (others started before it
     * are skipped); fails when there is none. The test runs it as the system would.
     */
    public static Intent startedService(Class<? extends Service> expected) {
        idle();
        Intent started;
        // Services are taken off the queue one by one until one of the expected class appears;
        // those skipped are gone for later calls.
        do {
            started = shadowOf(app()).getNextStartedService();
        } while (started != null && !started.getComponent().getClassName().equals(expected.getName()));
        if (started == null) {
            throw new AssertionError(expected.getSimpleName() + " was not started");
        }
        return started;
    }

    /**
     * The alert (framework or support AlertDialog, not a progress dialog) shown last and still
     * showing, or null. A screen's progress dialog may be shown after the alert its answer brought.
     */
    public static Dialog alert() {
        idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks back from the newest shown dialog, so a later progress dialog or an alert already
        // dismissed is passed over.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            // ProgressDialog extends the framework AlertDialog, so it is excluded by name. Because
            // && binds tighter than ||, the exclusion applies only to the framework branch.
            boolean isAlert = dialog instanceof android.support.v7.app.AlertDialog
                    || dialog instanceof android.app.AlertDialog && !(dialog instanceof ProgressDialog);
            if (isAlert && dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    /** The message of alert(), or null. */
    public static String alertMessage() {
        Dialog alert = alert();
        // Looked up by the platform id android.R.id.message; an alert without that view gives
        // null.
        TextView message = alert == null ? null : (TextView) alert.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * Runs what is due on the main thread (as Robolectric's idle(), task by task); fails when it
     * never runs out of work, rather than hanging the run.
     */
    public static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The count covers this call only. A runnable that reposts itself on every run reaches
        // 100000 and fails instead of spinning forever.
        for (int tasks = 0; !looper.isIdle(); tasks++) {
            if (tasks == MAX_TASKS_PER_IDLE) {
                throw new AssertionError("the main thread never runs out of work: a task keeps posting another");
            }
            looper.runOneTask();
        }
    }

    /** Runs the main thread's work until the condition holds (background work and the server go on meanwhile). */
    public static void waitFor(BooleanSupplier condition) {
        // The limit is wall-clock time, because the awaited work runs on real threads and in the
        // server, not on the paused main looper.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Each round idles and checks the condition before looking at the clock, so a
            // condition that holds right at the limit still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The pause lets background threads and the server move on between rounds without
                // spinning.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
