/*
 * Runs one long scenario on a single app instance, each step relying on the saved accounts and
 * current session the step before left. Small helpers find the accounts list and lay it out so
 * rows exist, tap rows, press buttons of the bottom action sheet and accept the latest alert. Each
 * helper drains the main thread after its click.
 */
package com.allara.teamwork.account;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.TestApp;
import com.allara.teamwork.app.TeamworkApplication.AccountState;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.landing.LoginActivity;
import com.allara.teamwork.ui.landing.SessionInactiveActivity;
import com.allara.teamwork.ui.setting.SettingActivity;
import com.allara.teamwork.ui.setting.account.AccountsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import unnamed.BottomActionSheet;
import unnamed.SessionPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding an account, switching to a saved account (through the session-inactive screen) and
 * logging out, from the main screen's settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AccountsTest extends TestApp.Case {

    @Test
    public void addSwitchAndLogOutAccounts() {
        // Alice adds bob from the accounts list; bob becomes the current account
        AccountsActivity accounts = openAccounts(TestApp.login("NORTH", "alice", "alice-pass"));
        // The last row is the add-account row, which starts the login screen.
        tap(accounts, rows(accounts).getAdapter().getItemCount() - 1);
        LoginActivity login = TestApp.follow(LoginActivity.class);
        TestApp.pickOrganisation(login, "NORTH");
        ((EditText) login.findViewById(R.id.login_editor_username)).setText("bob");
        ((EditText) login.findViewById(R.id.login_editor_password)).setText("bob-pass");
        login.findViewById(R.id.login_editor_submit_container).performClick();
        // Any started activity ends the wait; follow then requires it to be the main screen.
        TestApp.waitFor(() -> shadowOf(TestApp.app()).peekNextStartedActivity() != null);
        MainActivity main = TestApp.follow(MainActivity.class);
        // 1002 is the second seed user's tbId. Two saved accounts shows the first one was kept,
        // not replaced.
        assertEquals(1002, SessionPreferences.getCurrentSessionInfo(TestApp.app()).getTbId());
        assertEquals(2, SessionPreferences.getAccounts(TestApp.app()).size());

        // Rows are header, bob (current), alice, add; switching to alice re-logs her in
        accounts = openAccounts(main);
        assertEquals(4, rows(accounts).getAdapter().getItemCount());
        assertEquals("Bob North", name(accounts, 1));
        tap(accounts, 2);
        // Here button2 of the sheet leads to the session-inactive screen; button1 below leads to
        // logging out.
        sheetButton(accounts, R.id.button2);
        SessionInactiveActivity inactive = TestApp.follow(SessionInactiveActivity.class);
        // Advances the paused looper by 600 ms so delayed main-thread tasks due in that time run,
        // which idle alone would not run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        TestApp.waitFor(() -> shadowOf(TestApp.app()).peekNextStartedActivity() != null);
        main = TestApp.follow(MainActivity.class);
        assertEquals(1001, SessionPreferences.getCurrentSessionInfo(TestApp.app()).getTbId());

        // Logging bob (not current) out reloads the list without him (and without its heading);
        // logging alice out then leaves no account
        // (the app sends no token: the server ends bob's session on this device by tbId, udId and appKey)
        String bobsToken = SessionPreferences.getAccountsMap(TestApp.app()).get(1002).getAccountInfo().getAccessTokenValue();
        // The token is read before logout so the test can check afterwards that the server has
        // dropped that session.
        assertNotNull(TestApp.server().getStore().session(bobsToken));
        accounts = openAccounts(main);
        tap(accounts, 2);
        sheetButton(accounts, R.id.button1);
        confirm();
        // The lambda cannot capture accounts, which is reassigned, so it gets this final copy.
        final AccountsActivity list = accounts;
        // The list reloads asynchronously, so the row count is polled, not read once.
        TestApp.waitFor(() -> rows(list).getAdapter().getItemCount() == 2);
        assertFalse(SessionPreferences.getAccountsMap(TestApp.app()).containsKey(1002));
        assertNull(TestApp.server().getStore().session(bobsToken));
        accounts = openAccounts(main);
        tap(accounts, 1);
        sheetButton(accounts, R.id.button1);
        confirm();
        // The app's state is awaited first, then the login screen it starts.
        TestApp.waitFor(() -> TestApp.app().getAccountState() == AccountState.Unlinked);
        TestApp.waitFor(() -> shadowOf(TestApp.app()).peekNextStartedActivity() != null);
        TestApp.follow(LoginActivity.class);
    }

    /** Settings tab of the main screen -> Accounts (through SettingActivity). */
    static AccountsActivity openAccounts(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.main_tabs);
        // Tab index 4 opens settings, whose fragment is taken as the last one in the fragment
        // manager's list.
        tabs.getTabAt(4).select();
        TestApp.idle();
        Fragment settings = main.getSupportFragmentManager().getFragments().get(main.getSupportFragmentManager().getFragments().size() - 1);
        settings.getView().findViewById(R.id.accountsButton).performClick();
        TestApp.follow(SettingActivity.class);
        return TestApp.follow(AccountsActivity.class);
    }

    static RecyclerView rows(AccountsActivity accounts) {
        RecyclerView list = accounts.findViewById(R.id.accountsRecyclerView);
        // Measuring and laying out on every call gives holders to the rows that fit in 1080 by
        // 1920 before any lookup by position.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    static String name(AccountsActivity accounts, int position) {
        return ((TextView) rows(accounts).findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.displayNameView)).getText().toString();
    }

    static void tap(AccountsActivity accounts, int position) {
        rows(accounts).findViewHolderForAdapterPosition(position).itemView.performClick();
        TestApp.idle();
    }

    static void sheetButton(FragmentActivity activity, int button) {
        // Every open BottomActionSheet gets the click, so with one sheet open exactly its button
        // is pressed.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BottomActionSheet) {
                ((BottomActionSheet) fragment).getDialog().findViewById(button).performClick();
            }
        }
        TestApp.idle();
    }

    /**
     * The newest dialog must be a support AlertDialog; pressing its positive button accepts the
     * confirmation.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }
}
