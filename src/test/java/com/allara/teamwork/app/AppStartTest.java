/*
 * Checks the cold start of the app that TestApp.Case created: the stores exist, the service binds,
 * and the account state moves from Unlinked to Linked after alice's login. Unbinding and binding
 * again then repeats the path a restarted service takes, and the test waits for the TCP
 * connection. The second test reads where the launcher goes before and after login, and prints the
 * routing and the tab labels to standard output as a record of the run.
 */
package com.allara.teamwork.app;

import android.content.Intent;
import android.support.design.widget.TabLayout;

import com.allara.teamwork.R;
import com.allara.teamwork.TestApp;
import com.allara.teamwork.app.TeamworkApplication.AccountState;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.landing.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.RecentsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cold start and the launcher's routing by account state, from the app's start
 * against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AppStartTest extends TestApp.Case {

    /**
     * onCreate built the stores and bound the real TeamworkService; once an account is linked,
     * the service connection (bound again, as after the system restarted it) opens the TCP
     * connection to the packet server.
     */
    @Test
    public void coldStartBindsTheServiceAndConnectsOverTcp() {
        assertNotNull(app.getConfigStore());
        assertNotNull(app.getUserStore());
        assertNotNull(app.getNotificationQueue());
        // Binding completes asynchronously, so the test waits for the connection before reading
        // the state.
        TestApp.waitFor(app::isServiceConnected);
        assertEquals(AccountState.Unlinked, app.getAccountState());

        TestApp.loginAlice();
        assertEquals(AccountState.Linked, app.getAccountState());
        assertNotNull(app.getConversationDb());
        assertNotNull(app.getDataBridge());

        app.unbindTeamworkService();
        app.bindTeamworkService();
        // Waits for the TCP connection the new binding opens.
        TestApp.waitConnected();
    }

    /** A new install is sent to the login screen; a linked account gets the main screen with its tabs. */
    @Test
    public void launcherRoutesANewInstallToLoginAndALinkedAccountToTheTabs() {
        // With no account, the launcher finishes and starts the login screen.
        MainActivity first = TestApp.launch();
        assertTrue(first.isFinishing());
        Intent next = shadowOf(TestApp.app()).peekNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        System.out.println("New install: launcher -> " + next.getComponent().getShortClassName());

        TestApp.loginAlice();
        MainActivity main = TestApp.launch();
        // With alice linked, the launcher stays open and shows five tabs, with the recents section
        // selected.
        assertTrue(!main.isFinishing());
        TabLayout tabs = main.findViewById(R.id.main_tabs);
        assertEquals(5, tabs.getTabCount());
        assertEquals(MainActivity.SECTION_RECENTS, main.getSection());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(MainActivity.SECTION_RECENTS) instanceof RecentsFragment);
        // The tab labels are joined with commas for the printed line; the first label gets no
        // separator.
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            shown.append(i == 0 ? "" : ", ").append(tabs.getTabAt(i).getText());
        }
        System.out.println("Logged in as alice: launcher -> MainActivity, tabs " + shown + ", showing " + main.getSection());
    }
}
