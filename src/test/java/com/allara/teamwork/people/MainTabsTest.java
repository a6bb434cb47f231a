package com.allara.teamwork.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.allara.teamwork.R;
import com.allara.teamwork.TestApp;
import com.allara.teamwork.chat.ChatPeer;
import com.allara.teamwork.floatingactionmenu.library.FloatingActionMenu;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.chat.ChatActivity;
import com.allara.teamwork.ui.contact.ContactDetailActivity;
import com.allara.teamwork.ui.contact.ContactListFragment2;
import com.allara.teamwork.ui.contact.ContactsActivity;
import com.allara.teamwork.ui.group.GroupDetailActivity;
import com.allara.teamwork.ui.group.GroupListFragment;
import com.allara.teamwork.ui.recent.fab.CallActivity;
import com.allara.teamwork.ui.recent.fab.NewConversationActivity;
import com.allara.teamwork.ui.recent.fab.RecentCallsFragment;
import com.allara.teamwork.ui.recent.fab.RecentContactsFragment;
import com.allara.teamwork.ui.recent.fab.RecentItemAdapter;
import com.allara.teamwork.ui.recent.search.SearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ConversationId;

/**
 * The main screen's tabs and what they open, signed in as alice (NORTH) against the replacement
 * server: recents and the floating quick-open menu, search, new conversation, calls, the groups
 * tab and one network's contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest extends TestApp.Case {

    private static final int BOB = 1002;
    private static final ConversationId TO_ALICE = new ConversationId(1001, false);

    private MainActivity main;

    @Before
    public void login() {
        main = TestApp.loginAlice();
    }

    @Test
    public void recentsShowsAnUnreadConversationAndTheFabReopensIt() throws Exception {
        ChatPeer bob = ChatPeer.signIn("bob", "NORTH");
        try {
            bob.sender.sendText(TO_ALICE, "lunch?", null, null, null);
            RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
            TestApp.waitFor(() -> People.row(list, "Bob North") != null);
            ViewGroup row = (ViewGroup) People.row(list, "Bob North");
            assertTrue(People.shows(row, "lunch?"));
            assertTrue(People.shows(row.findViewById(R.id.unread_count), "1"));

            // a tap opens the chat; the chat logs it, so the floating menu of a new main screen offers it
            row.performClick();
            Intent chat = People.started(ChatActivity.class);
            assertEquals(false, chat.getBooleanExtra("EXTRA_IS_GROUP", true));
            assertTrue(chat.getStringExtra("EXTRA_PARTICIPANT").contains("Bob North"));
            People.open(ChatActivity.class, chat);

            MainActivity again = TestApp.launch();
            FloatingActionMenu fab = (FloatingActionMenu) ((ViewGroup) again.findViewById(R.id.overlay)).getChildAt(0);
            TestApp.waitFor(() -> {
                try {
                    return "call".equals(fab.getMenuItem(1).getType());
                } catch (IndexOutOfBoundsException notYet) {
                    return false;
                }
            });
            assertEquals("Bob North", fab.getMenuItem(0).getLabel());
        } finally {
            bob.close();
        }
    }

    @Test
    public void searchWaitsForTwoCharactersAndAPauseThenOpensTheContact() throws Exception {
        SearchActivity search = People.open(SearchActivity.class,
                new Intent(main, SearchActivity.class).putExtra(SearchActivity.EXTRA_CONSTRAINT, "b"));
        RecyclerView results = (RecyclerView) search.findViewById(R.id.search_list);
        TestApp.waitFor(() -> search.findViewById(R.id.search_results_container).getVisibility() == View.GONE);
        Thread.sleep(400);
        TestApp.idle();
        // one character is no search
        assertEquals(0, People.count(results));

        ((EditText) search.findViewById(R.id.search_input)).setText("bo");
        TestApp.idle();
        // nothing before the 300 ms pause
        assertEquals(0, People.count(results));
        TestApp.waitFor(() -> People.row(results, "Bob North") != null);

        People.row(results, "Bob North").performClick();
        Intent chat = People.started(ChatActivity.class);
        assertTrue(chat.getStringExtra("EXTRA_PARTICIPANT").contains("Bob North"));
    }

    @Test
    public void newConversationFiltersBothTabsAndOpensTheChosenContact() {
        NewConversationActivity screen = People.open(NewConversationActivity.class, new Intent(main, NewConversationActivity.class));
        ContactListFragment2 contacts = fragment(screen.getSupportFragmentManager().getFragments(), ContactListFragment2.class);
        GroupListFragment groups = fragment(screen.getSupportFragmentManager().getFragments(), GroupListFragment.class);
        ListView contactList = (ListView) contacts.getView().findViewById(R.id.contact_list);
        RecyclerView groupList = (RecyclerView) groups.getView().findViewById(R.id.recycler_view);
        TestApp.waitFor(() -> People.row(contactList, "Carol") != null && People.row(contactList, "Bob North") != null
                && People.row(groupList, "Project Team") != null);

        // the search bar of the action bar filters both tabs
        shadowOf(screen).clickMenuItem(R.id.menu_search);
        TestApp.idle();
        EditText input = (EditText) screen.getSupportActionBar().getCustomView().findViewById(R.id.searchEditText);
        input.setText("car");
        TestApp.waitFor(() -> contactList.getAdapter().getCount() == 1 && People.count(groupList) == 0);

        View carol = People.row(contactList, "Carol");
        contactList.performItemClick(carol, 0, 0);
        Intent chat = People.started(ChatActivity.class);
        assertTrue(chat.getStringExtra("EXTRA_PARTICIPANT").contains("Carol"));
    }

    @Test
    public void callsTabDialsAContactsPhoneAndListsTheCall() {
        CallActivity calls = People.open(CallActivity.class, new Intent(main, CallActivity.class));
        RecentContactsFragment contacts = fragment(calls.getSupportFragmentManager().getFragments(), RecentContactsFragment.class);
        ListView list = (ListView) contacts.getView().findViewById(R.id.list);
        TestApp.waitFor(() -> People.row(list, "Bob North") != null);
        // carol has no phone
        assertEquals(null, People.row(list, "Carol"));

        People.installAppFor(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "555-0102", null)));
        People.row(list, "Bob North").findViewById(R.id.contactRow).performClick();
        TestApp.waitFor(() -> {
            Intent next = shadowOf(TestApp.app()).peekNextStartedActivity();
            return next != null && Intent.ACTION_DIAL.equals(next.getAction());
        });
        assertEquals(Uri.parse("tel:555-0102"), shadowOf(TestApp.app()).getNextStartedActivity().getData());

        CallActivity again = People.open(CallActivity.class, new Intent(main, CallActivity.class));
        RecentCallsFragment recent = fragment(again.getSupportFragmentManager().getFragments(), RecentCallsFragment.class);
        RecyclerView calls2 = (RecyclerView) recent.getView().findViewById(R.id.recyclerList);
        TestApp.waitFor(() -> People.row(calls2, "Bob North") != null);
        assertTrue(People.shows(People.row(calls2, "Bob North"), "Phone"));

        // searching, calling again, then the same search (a trailing space) lists the new call too
        shadowOf(again).clickMenuItem(R.id.menu_search);
        TestApp.idle();
        EditText search = (EditText) again.getSupportActionBar().getCustomView().findViewById(R.id.searchEditText);
        search.setText("Bob");
        TestApp.waitFor(() -> org.robolectric.util.ReflectionHelpers.getField(calls2.getAdapter(), "filteredItems") != null);
        ListView list2 = (ListView) fragment(again.getSupportFragmentManager().getFragments(), RecentContactsFragment.class).getView().findViewById(R.id.list);
        TestApp.waitFor(() -> People.row(list2, "Bob North") != null);
        People.row(list2, "Bob North").findViewById(R.id.contactRow).performClick();
        recent.refreshData();
        TestApp.waitFor(() -> ((RecentItemAdapter) calls2.getAdapter()).getItems().size() == 2);
        search.setText("Bob ");
        TestApp.waitFor(() -> calls2.getChildCount() == 2);
    }

    @Test
    public void groupsTabSearchesMyGroupsAndOpensOne() {
        main.selectSection(MainActivity.SECTION_GROUPS);
        TestApp.idle();
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag(MainActivity.SECTION_GROUPS);
        RecyclerView list = (RecyclerView) tab.getView().findViewById(R.id.groupList);
        TestApp.waitFor(() -> People.row(list, "Project Team") != null);
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.createGroupButton).getVisibility());

        shadowOf(main).clickMenuItem(R.id.search_contacts);
        TestApp.idle();
        EditText input = (EditText) main.getSupportActionBar().getCustomView().findViewById(R.id.search_input);
        input.setText("nothing like it");
        TestApp.waitFor(() -> People.count(list) == 0);
        input.setText("team");
        TestApp.waitFor(() -> People.row(list, "Project Team") != null);

        People.row(list, "Project Team").performClick();
        Intent detail = People.started(GroupDetailActivity.class);
        assertTrue(detail.getStringExtra(GroupDetailActivity.EXTRA_GROUP).contains("Project Team"));
    }

    @Test
    public void aNetworksContactsListOnlyItsMembers() {
        ContactsActivity network = People.open(ContactsActivity.class,
                new Intent(main, ContactsActivity.class).putExtra(ContactsActivity.EXTRA_NETWORK, 30));
        ListView list = (ListView) network.findViewById(R.id.contact_list);
        TestApp.waitFor(() -> People.row(list, "Carol") != null);
        assertNotNull(People.row(list, "Bob North"));
        // erin is in North Staff only
        assertEquals(null, People.row(list, "Erin"));

        View bob = People.row(list, "Bob North");
        list.performItemClick(bob, list.indexOfChild(bob), 0);
        Intent detail = People.started(ContactDetailActivity.class);
        assertTrue(detail.getStringExtra(ContactDetailActivity.EXTRA_CONTACT).contains("Bob North"));
    }

    @SuppressWarnings("unchecked")
    private static <T> T fragment(java.util.List<Fragment> fragments, Class<T> type) {
        for (Fragment fragment : fragments) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
