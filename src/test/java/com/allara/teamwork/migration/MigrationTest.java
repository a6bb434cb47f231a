/*
 * Checks two upgrade paths under Robolectric. In the first, a launcher start after an old stored
 * version code goes to the ad hoc migration screen. Its worker moves a pre-2.0 per-account folder
 * under accounts/, stores the new version code, and later redirects to the main screen. In the
 * second, the migration screen reads the legacy shared-preferences store, decrypts its sealed
 * account list and writes the accounts into the current session preferences. Both tests get the
 * app from TestApp.Case and use TestApp helpers to follow started screens and poll for conditions.
 */
package com.allara.teamwork.migration;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.allara.teamwork.TestApp;
import com.allara.teamwork.migration.adhoc.AdhocMigrationActivity;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.landing.SessionInactiveActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import unnamed.Account;
import unnamed.FileUtils;
import unnamed.FilePaths;
import unnamed.SecureFileCrypto;
import unnamed.SessionPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The migration tasks after an upgrade (from the launcher), the legacy (2.x) account store
 * moved into the current one by the migration screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MigrationTest extends TestApp.Case {

    @Test
    public void upgradeMovesTheOldAccountFolderThenOpensTheMainScreen() throws Exception {
        // Logging in creates the current-layout folder for account 1001. It is deleted on the next
        // lines so that only the old-style folder exists, and the migration must create the new
        // folder itself.
        TestApp.loginAlice();
        // the files as a version before 2.0 left them
        File root = new File(FilePaths.getAppRootDir(app));
        FileUtils.deleteRecursively(new File(root, "accounts/1001"));
        File old = new File(root, "Account_1001");
        old.mkdirs();
        new File(old, "kept.txt").createNewFile();
        // A stored version code of 180 makes the launcher see an upgrade from before 2.0, so it
        // routes to AdhocMigrationActivity rather than the main screen.
        SessionPreferences.setAppVersionCode(app, 180);

        TestApp.launch();
        TestApp.follow(AdhocMigrationActivity.class);
        // The worker stores 300 when it is done. Polling on that value waits for the background
        // move to finish before the file checks run.
        TestApp.waitFor(() -> SessionPreferences.getAppVersionCode(app) == 300);
        assertTrue(new File(root, "accounts/1001/kept.txt").exists());
        assertFalse(old.exists());
        // The step keyed 200 must be recorded as done, so the launcher does not run it again.
        assertTrue(SessionPreferences.isMigrationDone(app, 200));

        // the worker posts the redirect (5 s on) just after it stores the version: wait for it
        TestApp.waitFor(() -> {
            // Each poll moves the main looper clock on by 5 s so the delayed redirect can fire.
            // Peek leaves the intent queued for the following follow call to consume.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        TestApp.follow(MainActivity.class);
    }

    @Test
    public void legacyAccountsBecomeStoredAccounts() throws Exception {
        // Mode 0 is MODE_PRIVATE. Salt and TbId are committed before the key is derived, so the
        // store looks as the migration screen will read it. TbId 1002 is why the second account
        // becomes the current session.
        android.content.SharedPreferences legacy = app.getSharedPreferences("TalkBoxData", 0);
        legacy.edit().putString("Salt", "legacy-salt").putInt("TbId", 1002).commit();
        JSONArray accounts = new JSONArray()
                .put(new JSONObject().put("username", "alice").put("password", "alice-pass").put("tbId", 1001)
                        .put("comId", "NORTH").put("displayName", "Alice"))
                .put(new JSONObject().put("username", "bob").put("password", "bob-pass").put("tbId", 1002)
                        .put("comId", "NORTH").put("displayName", "Bob"));
        // The JSON list is sealed with the key the legacy store derives and the fixed associated
        // bytes, then saved Base64 under "Accounts", the layout the migration reads.
        byte[] sealed = SecureFileCrypto.encrypt(accounts.toString().getBytes(StandardCharsets.UTF_8),
                LegacyStorage.deriveSecretKey(app), "Teamwork".getBytes());
        legacy.edit().putString("Accounts", Base64.encodeToString(sealed, Base64.DEFAULT)).commit();

        // setup() runs create, start and resume. Idling for 5 s then lets the migration finish and
        // start its next screen.
        Robolectric.buildActivity(MigrationActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // Both legacy entries become stored accounts, keyed by their tbId.
        assertEquals(2, SessionPreferences.getAccountsMap(app).size());
        Account bob = SessionPreferences.getAccountsMap(app).get(1002);
        assertEquals("bob", bob.getAccountInfo().getUsername());
        assertEquals(1002, SessionPreferences.getCurrentSessionInfo(app).getTbId());
        // After a successful import the legacy "Accounts" entry is gone, so a later run has
        // nothing to import again.
        assertNull(legacy.getString("Accounts", null));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SessionInactiveActivity.class.getName(), next.getComponent().getClassName());
        // The session-inactive screen is started with action 0. The -1 default tells a missing
        // extra apart from that value.
        assertEquals(0, next.getIntExtra("EXTRA_ACTION", -1));
    }
}
