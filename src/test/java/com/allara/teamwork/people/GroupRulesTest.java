/*
 * Robolectric tests that rewrite group 100 in the server's store before alice signs in, then check
 * what her group-detail screen and group chat allow. login edits the store, signs in and drops
 * activities already started. Each test then opens a screen and polls until the app has loaded its
 * data before asserting.
 */
package com.allara.teamwork.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.allara.teamwork.R;
import com.allara.teamwork.TestApp;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.group.GroupDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Store;
import unnamed.UrlOpener;

/**
 * A group's details for a plain member: alice is only a member of group 100 (bob is its admin),
 * members may not leave it and may not send texts.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupRulesTest extends TestApp.Case {

    private MainActivity main;

    @Before
    @SuppressWarnings("unchecked")
    public void login() {
        // The store is edited before loginAlice so that the data alice loads on sign-in already
        // has bob as the only admin, leaving turned off and BLOCK_TEXT set in the application's
        // group permissions.
        Store.Circle team = TestApp.server().getStore().groups.get(100);
        team.members.put(1001, 1);
        team.members.put(1002, 2);
        team.properties.put("groupAdminIDs", "[1002]");
        team.properties.put("allowLeaveGroup", "N");
        ((java.util.Map<String, Object>) TestApp.server().getStore().application.get("groupPermissions")).put("BLOCK_TEXT", java.util.List.of(1));
        main = TestApp.loginAlice();
        // Drops the activities started during sign-in, so People.started below finds only the
        // detail screen this test opens.
        People.clearStarted();
    }

    @Test
    public void aPlainMemberGetsNoAdminActionsAndCannotLeave() {
        UrlOpener.openDetails(main, TestApp.app(), 100, true, false);
        GroupDetailActivity detail = People.open(GroupDetailActivity.class, People.started(GroupDetailActivity.class));
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.list);
        // Carol's row appearing shows that the member list has loaded. Without this wait, the two
        // null checks below would pass trivially on an empty list.
        TestApp.waitFor(() -> People.row(list, "Carol") != null);
        assertNull(People.row(list, detail.getString(R.string.label_add_member)));
        assertNull(People.row(list, detail.getString(R.string.group_leave)));

        // a member's menu only views or messages another member
        People.row(list, "Carol").performClick();
        TestApp.idle();
        AlertDialog menu = (AlertDialog) TestApp.alert();
        assertEquals(2, menu.getListView().getAdapter().getCount());
    }

    @Test
    public void aBlockedKindIsTheOnlyOneTheChatTurnsOff() {
        com.allara.teamwork.chat.ChatScreen chat = com.allara.teamwork.chat.ChatScreen.open(main, 100, true);
        // Disabled input marks the permissions as applied, so the voice and media modes are
        // checked only after that point.
        TestApp.waitFor(() -> !chat.input().isEnabled());
        assertTrue(chat.activity.findViewById(R.id.fragment_chat_mode_voice).isEnabled());
        assertTrue(chat.activity.findViewById(R.id.fragment_chat_mode_media).isEnabled());
    }
}
