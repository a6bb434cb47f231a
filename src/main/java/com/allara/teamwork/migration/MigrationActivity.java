/*
 * Copies accounts from the legacy storage into SessionPreferences once, then opens the next
 * screen. onCreate runs migrateAccounts synchronously, measures how long it took, and keeps the
 * screen up until at least 5000 ms have passed before calling launchNextScreen. migrateAccounts
 * prefers the encrypted account list from LegacyStorage. When that yields nothing, it tries the
 * single-login values in LegacyCredentials, but only for one package name. Both paths end by
 * deleting the legacy data directory and preferences file, so every legacy read must happen before
 * that step.
 */
package com.allara.teamwork.migration;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.landing.LoginActivity;
import com.allara.teamwork.ui.landing.SessionInactiveActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import unnamed.Account;
import unnamed.AccountInfo;
import unnamed.FileUtils;
import unnamed.Logger;
import unnamed.ServiceLocator;
import unnamed.SessionPreferences;
import unnamed.User;

public class MigrationActivity extends AppCompatActivity {

    private static final String LOG_TAG = "Migration3.0";

    private long startTime = 0;
    private long endTime = 0;
    /**
     * Created on the main thread while the activity is constructed, so runnables it posts run on
     * the UI thread.
     */
    private Handler handler = new Handler();;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_migration);
        Logger.info(LOG_TAG, "Migration Start.");
        startTime = System.currentTimeMillis();

        // Do migration
        migrateAccounts();

        endTime = System.currentTimeMillis();
        Logger.info(LOG_TAG, "Migration End.");
        long timeElapsed = endTime - startTime;
        // Enforces a minimum display time of 5000 ms: a migration taking 1200 ms posts
        // launchNextScreen with a 3800 ms delay, while one taking 6000 ms launches at once.
        if (timeElapsed >= 5000) {
            launchNextScreen();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    launchNextScreen();
                }
            }, 5000 - timeElapsed);
        }
    }

    @SuppressWarnings("unchecked")
    private void migrateAccounts() {
        // Get legacy data
        ArrayList<LegacyStorage.LegacyAccount> legacyAccounts = LegacyStorage.getAccounts(getApplicationContext());

        // Migrate data according to legacy data
        if (legacyAccounts != null && legacyAccounts.size() > 0) {
            // A null list (missing or undecryptable) or an empty one falls through to the
            // single-login path instead.
            Logger.info(LOG_TAG, "Legacy Accounts Size: " + legacyAccounts.size());
            HashMap<Integer, Account> accountsMap = new HashMap<>();

            // Transform the accounts data and save it in new storage
            for (LegacyStorage.LegacyAccount legacyAccount : legacyAccounts) {
                // The old database is named after the id, e.g. tbId 15 deletes
                // "15_conversations.db".
                int tbId = legacyAccount.getTbId();
                // Remove old database file
                getApplicationContext().deleteDatabase(tbId + "_conversations.db");

                // Create AccountInfo
                AccountInfo accountInfo = new AccountInfo(legacyAccount.getTbId(), null, legacyAccount.getComId(), null,
                        legacyAccount.getUsername(), legacyAccount.getPassword(), legacyAccount.getAuthToken(), null, true, null);
                // Create User
                User user = new User(legacyAccount.getTbId(), legacyAccount.getUsername(), legacyAccount.getDisplayName(), legacyAccount.getAvatarUrl(), 0, null,null, null, false);

                // Password and auth token are masked in the log; the other fields are written as
                // they are.
                Logger.info(LOG_TAG, "Legacy Account = \n" +
                        "TbId: " + legacyAccount.getTbId() + "\n" +
                        "ComId: " + legacyAccount.getComId() + "\n" +
                        "Username: " + legacyAccount.getUsername() + "\n" +
                        "Password: ***\n" +
                        "AuthToken: ***\n" +
                        "DisplayName: " + legacyAccount.getDisplayName() + "\n" +
                        "AvatarUrl: " + legacyAccount.getAvatarUrl() + "\n");

                // Generate new accounts map
                Account account = new Account(user, accountInfo);
                // Keyed by tbId, so legacy entries sharing a tbId collapse to the last one in list
                // order.
                accountsMap.put(legacyAccount.getTbId(), account);
            }

            // Save to new storage
            SessionPreferences.setAccountsMap(getApplicationContext(), accountsMap);

            // Retrieve from new storage, set the current account.
            HashMap<Integer, Account> newAccounts = SessionPreferences.getAccountsMap(getApplicationContext());
            // Reads the map back from SessionPreferences instead of reusing accountsMap, so the
            // current account is chosen from what was actually stored.
            if (newAccounts != null && newAccounts.size() > 0) {
                int currentTbId = LegacyStorage.getTbId(getApplicationContext());
                // The legacy current id picks the active account. If that id is not in the map,
                // the first entry in the HashMap's iteration order is used, which is not tied to
                // the legacy list order.
                Account account = newAccounts.get(currentTbId);
                if (account == null) {
                    account = newAccounts.entrySet().iterator().next().getValue();
                }
                // Session info and user both come from the same Account, so they describe one
                // account.
                SessionPreferences.setCurrentSessionInfo(getApplicationContext(), account.getAccountInfo());
                SessionPreferences.setCurrentUser(getApplicationContext(), account.getUser());
            }
        } else {
            // The single-login fallback runs only for this package name; other packages migrate
            // nothing on this path.
            if (getPackageName().equals("com.allara.teamwork.prudential")) {
                int tbId = LegacyCredentials.getTbId(getApplicationContext());
                String appSecretKey = LegacyCredentials.getAppSecretKey(getApplicationContext());
                String loginName = LegacyCredentials.getUsername(getApplicationContext());
                String password = LegacyCredentials.getPassword(getApplicationContext());
                String displayName = LegacyCredentials.getDisplayName(getApplicationContext());
                String avatarUrl = LegacyCredentials.getAvatarUrl(getApplicationContext());
                // All four values must be present; a missing id reads as 0 and fails the tbId > 0
                // test.
                if (tbId > 0 && !TextUtils.isEmpty(appSecretKey)
                        && !TextUtils.isEmpty(loginName) && !TextUtils.isEmpty(password)) {
                    // Remove old database file
                    getApplicationContext().deleteDatabase(tbId + "_conversations.db");

                    // Here appSecretKey fills the second AccountInfo argument, while the list path
                    // passes comId as the third argument and null as the second.
                    AccountInfo accountInfo = new AccountInfo(tbId, appSecretKey, null, null,
                            loginName, password, null, null, true, null);

                    SessionPreferences.setCurrentSessionInfo(getApplicationContext(), accountInfo);

                    User user = new User(tbId, loginName, displayName, avatarUrl, 0, null, null, null, false);
                    SessionPreferences.setCurrentUser(getApplicationContext(), user);

                    HashMap<Integer, Account> accountsMap = new HashMap<>();
                    accountsMap.put(accountInfo.getTbId(), new Account(user, accountInfo));
                    // The fallback also writes a one-entry accounts map, so launchNextScreen finds
                    // the account.
                    SessionPreferences.setAccountsMap(getApplicationContext(), accountsMap);
                }
            }
        }

        // Delete all the old files and preferences file.
        FileUtils.deleteFile(new File(LegacyStorage.getDataDir(getApplicationContext())));
        // Runs on every path, even when nothing was migrated, so the legacy data cannot be read
        // again after this call.
        LegacyStorage.clearPreferences(getApplicationContext());
    }

    private void launchNextScreen() {
        ArrayList<Account> accounts = SessionPreferences.getAccounts(getApplicationContext());
        if (accounts != null && accounts.size() > 0) {
            // Uses the first entry of the stored list and passes it as JSON under
            // EXTRA_TB_ACCOUNT, with EXTRA_ACTION set to 0.
            Account currentAccount = accounts.get(0);
            Bundle bundle = new Bundle();
            AccountInfo accountInfo = currentAccount.getAccountInfo();
            User user = currentAccount.getUser();
            bundle.putString("EXTRA_TB_ACCOUNT",
                    ServiceLocator.getJsonHelper().toJson(new Account(user, accountInfo)));
            bundle.putInt("EXTRA_ACTION", 0);
            Intent intent = new Intent(this, SessionInactiveActivity.class);
            // NEW_TASK together with CLEAR_TASK empties the existing task, so Back from the next
            // screen does not return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }


}
