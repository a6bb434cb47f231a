/*
 * Drives whole user paths from the main screen, one test each, in Robolectric against the test
 * server. It does its own setup because it does not extend TestApp.Case. The helpers are shared:
 * login signs alice in and drains what the login started, and started waits for a started activity
 * of a given class and skips all others. open builds that activity and lays it out at 1080 by
 * 1920. row and find locate views by shown text, laying the tree out first so list rows exist.
 * started consumes the started-activity queue, so each path must read screens in the order the app
 * starts them.
 */
package com.allara.teamwork.audit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.TestApp;
import com.allara.teamwork.floatingactionmenu.library.FloatingActionMenu;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.chat.ChatActivity;
import com.allara.teamwork.ui.contact.ContactDetailActivity;
import com.allara.teamwork.ui.contact.ContactsActivity;
import com.allara.teamwork.ui.module.blast.BlastV1WebViewActivity;
import com.allara.teamwork.ui.module.blast2.HABWebViewActivity;
import com.allara.teamwork.ui.module.workflow.WorkflowListActivity;
import com.allara.teamwork.ui.recent.fab.CallActivity;
import com.allara.teamwork.ui.recent.fab.NewConversationActivity;
import com.allara.teamwork.ui.recent.search.SearchActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import unnamed.ApiClient;
import unnamed.ApiEndpoints;
import unnamed.BlastMetaData;
import unnamed.WebAppBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs whose screens the app reaches from the main screen, each driven from the launcher the way
 * a user goes (alice of NORTH, against the replacement server): the recents search bar and
 * a network's contacts from its results (on to a contact's details), the floating
 * button's new conversation, group picker, quick-open entry and call entry, the pinned
 * workflow row, and a received blast's page.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenPathsTest {

    /**
     * User ids as the server's store holds them. ALICE is the signed-in user, and BOB is the chat
     * partner and the sender of the blast.
     */
    private static final int ALICE = 1001;
    private static final int BOB = 1002;

    @BeforeClass
    public static void trust() {
        TestApp.trustServer();
    }

    @Before
    public void start() {
        TestApp.start();
    }

    @After
    public void stop() {
        TestApp.stop();
    }

    private static MainActivity login() {
        MainActivity main = TestApp.login("NORTH", "alice", "alice-pass");
        // Each call removes one queued intent. Emptying the queue keeps started from matching an
        // activity the login started.
        while (shadowOf(TestApp.app()).getNextStartedActivity() != null) {
            // what the login started is not followed
        }
        return main;
    }

    /** Recents' search bar: the text typed and submitted opens the search screen. */
    private static SearchActivity searchFromRecents(MainActivity main, String text) {
        // The menu item puts a custom view holding the search field into the action bar; idling
        // lets that happen before the field is read.
        shadowOf(main).clickMenuItem(R.id.action_search);
        TestApp.idle();
        EditText input = (EditText) main.getSupportActionBar().getCustomView().findViewById(R.id.search);
        input.setText(text);
        // Submitting with IME_ACTION_DONE is what starts SearchActivity, carrying the typed text
        // as EXTRA_CONSTRAINT.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Intent intent = started(SearchActivity.class);
        assertEquals(text, intent.getStringExtra(SearchActivity.EXTRA_CONSTRAINT));
        return open(SearchActivity.class, intent);
    }

    @Test
    public void recentsSearchBarFindsAContactAndOpensTheChat() {
        SearchActivity search = searchFromRecents(login(), "bo");
        RecyclerView results = (RecyclerView) search.findViewById(R.id.search_list);
        // Results come from the server, so the test polls for the row rather than reading once.
        TestApp.waitFor(() -> row(results, "Bob North") != null);

        row(results, "Bob North").performClick();
        assertTrue(started(ChatActivity.class).getStringExtra("EXTRA_PARTICIPANT").contains("Bob North"));
    }

    @Test
    public void networkFoundBySearchListsItsMembersWhoseDetailsOpen() {
        SearchActivity search = searchFromRecents(login(), "joint");
        RecyclerView results = (RecyclerView) search.findViewById(R.id.search_list);
        TestApp.waitFor(() -> row(results, "Joint Project") != null);

        row(results, "Joint Project").performClick();
        Intent intent = started(ContactsActivity.class);
        // The network's id from the server data, 30, must travel as EXTRA_NETWORK. The default of
        // 0 makes a missing extra fail.
        assertEquals(30, intent.getIntExtra(ContactsActivity.EXTRA_NETWORK, 0));
        ContactsActivity network = open(ContactsActivity.class, intent);
        ListView list = (ListView) network.findViewById(R.id.contact_list);
        TestApp.waitFor(() -> row(list, "Carol") != null && row(list, "Bob North") != null);
        assertNull("erin is not in the network", row(list, "Erin"));

        View bob = row(list, "Bob North");
        // A ListView click goes through performItemClick, with the row's index among the list's
        // current children as the position.
        list.performItemClick(bob, list.indexOfChild(bob), 0);
        ContactDetailActivity detail = open(ContactDetailActivity.class, started(ContactDetailActivity.class));
        assertEquals("Bob North", ((TextView) detail.findViewById(R.id.nameView)).getText().toString());
        RecyclerView fields = (RecyclerView) detail.findViewById(R.id.detailsList);
        TestApp.waitFor(() -> row(fields, "555-0102") != null);
    }

    /** The recents tab's floating menu, once its entries (at least "Call") are loaded. */
    private static FloatingActionMenu fab(MainActivity main) {
        // The menu is the overlay's first child. Its entries load after the screen opens, so once
        // "Call" is offered the entries are present.
        FloatingActionMenu fab = (FloatingActionMenu) ((ViewGroup) main.findViewById(R.id.overlay)).getChildAt(0);
        TestApp.waitFor(() -> offers(fab, "Call"));
        return fab;
    }

    private static boolean offers(FloatingActionMenu fab, String label) {
        // The loop has no bound: it walks the indexes until getMenuItem throws
        // IndexOutOfBoundsException, which ends the search with false.
        for (int i = 0; ; i++) {
            try {
                if (label.equals(fab.getMenuItem(i).getLabel())) {
                    return true;
                }
            } catch (IndexOutOfBoundsException end) {
                return false;
            }
        }
    }

    /** The floating menu's main button: the first tap opens the menu, the second starts a conversation. */
    private static NewConversationActivity newConversation(MainActivity main) {
        FloatingActionMenu fab = fab(main);
        View button = find(fab, FloatingActionButton.class);
        button.performClick();
        button.performClick();
        return open(NewConversationActivity.class, started(NewConversationActivity.class));
    }

    @Test
    public void floatingButtonStartsAConversationWithAContact() {
        NewConversationActivity screen = newConversation(login());
        ListView contacts = (ListView) screen.findViewById(R.id.contact_list);
        TestApp.waitFor(() -> row(contacts, "Bob North") != null);

        View bob = row(contacts, "Bob North");
        contacts.performItemClick(bob, contacts.indexOfChild(bob), 0);
        Intent chat = started(ChatActivity.class);
        assertTrue(chat.getStringExtra("EXTRA_PARTICIPANT").contains("Bob North"));
        // A contact opens a one-to-one chat. The default of true makes a missing EXTRA_IS_GROUP
        // fail.
        assertEquals(false, chat.getBooleanExtra("EXTRA_IS_GROUP", true));
    }

    @Test
    public void groupPickedInTheNewConversationScreenOpensItsChat() {
        NewConversationActivity screen = newConversation(login());
        TabLayout tabs = (TabLayout) find(screen.getWindow().getDecorView(), TabLayout.class);
        // Tab 1 lists groups. The decor view is laid out again after the switch, so the group rows
        // exist before the search for "Project Team".
        tabs.getTabAt(1).select();
        TestApp.idle();
        layout(screen.getWindow().getDecorView());
        TestApp.waitFor(() -> row(screen.getWindow().getDecorView(), "Project Team") != null);

        row(screen.getWindow().getDecorView(), "Project Team").performClick();
        Intent chat = started(ChatActivity.class);
        assertEquals(true, chat.getBooleanExtra("EXTRA_IS_GROUP", false));
        assertTrue(chat.getStringExtra("EXTRA_PARTICIPANT").contains("Project Team"));
    }

    /** The contacts tab of the main screen: a tap on the contact opens the chat with them. */
    private static ChatActivity chatFromContactsTab(MainActivity main, String name) {
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(2).select();
        // Tab 2 was selected just above. Idling lets the contacts fragment show its view before
        // the layout.
        TestApp.idle();
        layout(main.getWindow().getDecorView());
        // The list is taken through the contacts fragment's tag, so no other contact_list in the
        // screen is picked.
        ListView contacts = (ListView) main.getSupportFragmentManager().findFragmentByTag(MainActivity.SECTION_CONTACTS)
                .getView().findViewById(R.id.contact_list);
        TestApp.waitFor(() -> row(contacts, name) != null);
        View contact = row(contacts, name);
        contacts.performItemClick(contact, contacts.indexOfChild(contact), 0);
        return open(ChatActivity.class, started(ChatActivity.class));
    }

    @Test
    public void floatingMenuReopensTheLastConversation() {
        // Opening a chat with bob and finishing it makes him the last conversation, which the
        // floating menu then offers as an entry.
        chatFromContactsTab(login(), "Bob North").finish();

        // A new launch builds a new main screen, whose menu is waited on for bob's entry.
        MainActivity again = TestApp.launch();
        FloatingActionMenu fab = fab(again);
        TestApp.waitFor(() -> offers(fab, "Bob North"));
        // The first tap opens the menu. The click then goes to the parent of the "Bob North"
        // label, the view of the entry that answers clicks.
        find(fab, FloatingActionButton.class).performClick();
        ((View) find(fab, "Bob North").getParent()).performClick();
        Intent chat = started(ChatActivity.class);
        assertTrue(chat.getStringExtra("EXTRA_PARTICIPANT").contains("Bob North"));
    }

    @Test
    public void floatingMenuCallsAContactsPhone() {
        FloatingActionMenu fab = fab(login());
        // Same pattern as above: open the menu, then click the parent of the "Call" label.
        find(fab, FloatingActionButton.class).performClick();
        ((View) find(fab, "Call").getParent()).performClick();
        CallActivity calls = open(CallActivity.class, started(CallActivity.class));
        TestApp.waitFor(() -> row(calls.getWindow().getDecorView(), "Bob North") != null);

        // A dialer is registered for this exact dial intent before the tap, so the package manager
        // can resolve it.
        installAppFor(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "555-0102", null)));
        row(calls.getWindow().getDecorView(), "Bob North").findViewById(R.id.contactRow).performClick();
        // The dial intent names no activity of this app, so null is passed to accept whatever
        // activity is started next.
        Intent dial = started(null);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:555-0102"), dial.getData());
    }

    /**
     * The pinned row counts the requests the user watches (MainActivity.refreshWorkflowCount) and
     * opens section 2 of the workflow screen, those watched requests, as RecentsFragment has it.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void pinnedWorkflowRowOpensTheWorkflowScreen() {
        // The workflow module is turned on and the watch and respondent lists are rewritten before
        // login, so the app's first load of the data sees them.
        Map<String, Object> config = (Map<String, Object>) TestApp.server().getStore().application.get("configuration");
        config.put("availableModules", "[\"workflow\"]");
        for (Map<String, Object> workflow : TestApp.server().getStore().workflows) {
            if (((Number) workflow.get("id")).intValue() == 2) {
                ((Map<String, Object>) workflow.get("watch")).put("user", java.util.Arrays.asList(ALICE));
            } else {   // nothing waits for alice's answer
                ((Map<String, Object>) workflow.get("respondent")).put("user", java.util.Arrays.asList());
            }
        }
        MainActivity main = login();
        RecyclerView recents = (RecyclerView) main.findViewById(R.id.recycler_view);
        TestApp.waitFor(() -> pinned(recents) != null);
        // Only workflow 2 is watched by alice, so the pinned count reads 1.
        assertEquals("1", ((TextView) pinned(recents).findViewById(R.id.pinned_count)).getText().toString());

        pinned(recents).performClick();
        Intent intent = started(WorkflowListActivity.class);
        // The row must open the TAB_THIRD section, the watched requests; the default of -1 makes a
        // missing extra fail.
        assertEquals(WorkflowListActivity.SectionTab.TAB_THIRD, intent.getIntExtra(WorkflowListActivity.EXTRA_SECTION_KEY, -1));
        WorkflowListActivity workflows = open(WorkflowListActivity.class, intent);
        TestApp.waitFor(() -> row(workflows.getWindow().getDecorView(), "Room booking") != null);
        // "Leave request" is not watched by alice, so it must not appear in this section.
        assertNull(row(workflows.getWindow().getDecorView(), "Leave request"));

        row(workflows.getWindow().getDecorView(), "Room booking").performClick();
        // Tapping a request opens its web page, passed as KEY_WEB_URL.
        assertEquals("https://localhost/workflow/2", started(HABWebViewActivity.class).getStringExtra(HABWebViewActivity.KEY_WEB_URL));
    }

    /**
     * The pinned row is the child whose pinned_count view exists and is visible. It answers null
     * until the list has loaded such a row.
     */
    private static View pinned(RecyclerView recents) {
        layout(recents);
        for (int i = 0; i < recents.getChildCount(); i++) {
            View count = recents.getChildAt(i).findViewById(R.id.pinned_count);
            if (count != null && count.getVisibility() == View.VISIBLE) {
                return recents.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void receivedBlastOpensItsPageWhichOpensTheAttachment() throws Exception {
        MainActivity main = login();
        // The meta is sent by bob through the API. The message id comes back as a string and is
        // parsed to BigInteger so it can be compared with getChatMessage().getId().
        BigInteger id = new BigInteger(bobSends(new JSONObject().put("type", 7).put("blastType", 1).put("title", "Sports day")
                .put("body", "All classes meet at the field.").put("url", "https://localhost/blast/31")));
        ChatActivity chat = chatFromContactsTab(main, "Bob North");
        View list = chat.findViewById(R.id.message_list);
        // The list is laid out on each poll, because the read-more label exists only once the
        // message's row is bound.
        TestApp.waitFor(() -> {
            layout(list);
            return list.findViewById(R.id.read_more_label) != null;
        });

        list.findViewById(R.id.read_more_label).performClick();
        BlastV1WebViewActivity page = open(BlastV1WebViewActivity.class, started(BlastV1WebViewActivity.class));
        assertNotNull("the page finds the received blast", page.getChatMessage());
        assertEquals(id, page.getChatMessage().getId());

        WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.video_container)).getChildAt(0);
        // The page puts a bridge named AndroidNativeApp on its WebView. The test calls
        // openAttachment through it as the page's script would, naming a callback.
        WebAppBridge bridge = (WebAppBridge) shadowOf(web).getJavascriptInterface("AndroidNativeApp");
        bridge.callFunction("openAttachment", "{\"url\":\"https://localhost/files/sports.pdf\",\"callback\":\"onOpened\"}");
        // Opening the attachment records its url as the file path in the blast's meta in the
        // database. This happens later, so it is polled for.
        TestApp.waitFor(() -> {
            BlastMetaData meta = (BlastMetaData) TestApp.app().getConversationDb().findMessage(BOB, false, id).getMeta();
            return "https://localhost/files/sports.pdf".equals(meta.getFilePath());
        });
    }

    /** bob, signed in on his own phone, sends alice a message with this meta; answers its id. */
    private static String bobSends(JSONObject meta) throws Exception {
        // bob logs in as a separate client under his own udId. The appKey and token from that
        // answer then authorise the send request.
        HashMap<String, String> login = new HashMap<>();
        login.put("username", "bob");
        login.put("password", "bob-pass");
        login.put("comID", "NORTH");
        login.put("clientType", "1");
        login.put("udId", "bobs-phone");
        JSONObject data = ApiClient.post(ApiEndpoints.buildUrl("api/login"), login).getData().getJSONObject("data");
        HashMap<String, String> send = new HashMap<>();
        send.put("clientType", "1");
        send.put("appKey", data.getString("appKey"));
        send.put("token", data.getString("token"));
        send.put("receiverId", Integer.toString(ALICE));
        send.put("receiverType", "0");
        send.put("dataType", "1");
        send.put("meta", meta.toString());
        return ApiClient.post(ApiEndpoints.buildUrl("api/message/sendMsg"), send).getData()
                .getJSONObject("data").getString("messageId");
    }

    /* Screens and views as a phone shows them. */

    private static void layout(View root) {
        // Exact 1080 by 1920 specs give every view a size, so adapters bind their rows and lookups
        // by id or text find them.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume. Idling then lets posted work
        // run before the layout.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestApp.idle();
        layout(activity.getWindow().getDecorView());
        return activity;
    }

    /** Waits for the app to start an activity of the class (any when null); others are skipped. */
    private static Intent started(Class<? extends Activity> expected) {
        // A one-element array lets the lambda hand back the intent it found.
        final Intent[] found = new Intent[1];
        TestApp.waitFor(() -> {
            Intent next;
            // Every read removes an intent. Intents of another class are dropped for good, so a
            // path cannot later wait for an activity that started before the one awaited here.
            while ((next = shadowOf(TestApp.app()).getNextStartedActivity()) != null) {
                // An intent without a component, such as the dial intent, matches only when
                // expected is null.
                if (expected == null || expected.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The clickable row (a list's direct child) that shows the text, or null. */
    private static View row(View root, String text) {
        // Laid out first, so the lists have bound rows to search.
        layout(root);
        TextView label = find(root, text);
        View row = label;
        // Climbs from the label to the view whose parent is a RecyclerView or ListView, the row
        // that takes the click. It answers null when no label shows the text or the label sits in
        // no list.
        while (row != null && !(row.getParent() instanceof RecyclerView || row.getParent() instanceof ListView)) {
            row = row.getParent() instanceof View ? (View) row.getParent() : null;
        }
        return row;
    }

    /** The first shown TextView under the view whose text holds the given text. */
    private static TextView find(View view, String text) {
        // Hidden subtrees are skipped, so only text on screen matches. Matching is by containment,
        // so searching "bo" would also match "Bob North".
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // The search is depth-first, checking a view before its children, and the first match
        // wins.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Makes another app (the dialer) answer the intent, as on a phone. */
    private static void installAppFor(Intent intent) {
        // A ResolveInfo naming an outside package and activity is registered for the exact intent
        // with the shadow package manager.
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.example.dialer";
        info.activityInfo.name = "com.example.dialer.DialActivity";
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "com.example.dialer";
        shadowOf(TestApp.app().getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}
