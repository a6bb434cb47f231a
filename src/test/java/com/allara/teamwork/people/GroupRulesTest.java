package com.allara.teamwork.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
 * A group's details for a plain member: alice is only a member of group 100 (bob is its admin)
 * and members may not leave it.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupRulesTest extends TestApp.Case {

    private MainActivity main;

    @Before
    public void login() {
        Store.Circle team = TestApp.server().getStore().groups.get(100);
        team.members.put(1001, 1);
        team.members.put(1002, 2);
        team.properties.put("groupAdminIDs", "[1002]");
        team.properties.put("allowLeaveGroup", "N");
        main = TestApp.loginAlice();
        People.clearStarted();
    }

    @Test
    public void aPlainMemberGetsNoAdminActionsAndCannotLeave() {
        UrlOpener.openDetails(main, TestApp.app(), 100, true, false);
        GroupDetailActivity detail = People.open(GroupDetailActivity.class, People.started(GroupDetailActivity.class));
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.list);
        TestApp.waitFor(() -> People.row(list, "Carol") != null);
        assertNull(People.row(list, detail.getString(R.string.label_add_member)));
        assertNull(People.row(list, detail.getString(R.string.group_leave)));

        // a member's menu only views or messages another member
        People.row(list, "Carol").performClick();
        TestApp.idle();
        AlertDialog menu = (AlertDialog) TestApp.alert();
        assertEquals(2, menu.getListView().getAdapter().getCount());
    }
}
