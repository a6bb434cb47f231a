/*
 * Chat features are exercised end to end: alice's side runs through the real app screens via
 * TestApp and ChatScreen, and bob and carol run as separate ChatPeer devices against the same
 * server. main, bob, BOB, ALICE, TO_BOB and TO_ALICE are inherited from ChatPeer.Case. Waits on
 * alice's screens use TestApp.waitFor, and waits on a peer's database use ChatPeer.waitFor. A
 * typical test lets a peer send, drives alice's UI, then checks both databases and the rendered
 * rows.
 */
package com.allara.teamwork.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.TestApp;
import com.allara.teamwork.ui.chat.ChatActivity;
import com.allara.teamwork.ui.chat.ForwardActivity;
import com.allara.teamwork.ui.chat.MessageInfoActivity;
import com.allara.teamwork.ui.contact.ContactDetailActivity;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.ConversationDatabaseAdapter;
import unnamed.ConversationId;
import unnamed.FlaggedMessage;
import unnamed.Message;
import unnamed.StarredMessage;
import unnamed.TextContent;

/**
 * One short test per chat job, from the app's start: alice signs in through the app (TestApp) and
 * chats through its screens; bob and carol are other users on their own devices (ChatPeer), all
 * through the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ChatJobsTest extends ChatPeer.Case {
    /**
     * GROUP is the group conversation id, used as the chat to open, in TO_GROUP and in the group
     * delete request.
     */
    static final int CAROL = 2001, GROUP = 100;
    static final ConversationId TO_GROUP = new ConversationId(GROUP, true);

    /**
     * Alice's conversation database, held by the running app; peers have their own db fields.
     */
    static ConversationDatabaseAdapter db() {
        return TestApp.app().getConversationDb();
    }

    @Test
    public void openAChatShowsTheContactAndAnOpenComposer() {
        ChatScreen chat = ChatScreen.open(main, BOB, false);
        // The fragment's chat key must equal the conversation id the peers use, or incoming
        // messages would land elsewhere.
        assertEquals(TO_BOB, chat.fragment().getChatKey());
        assertEquals("Bob North", ((TextView) chat.activity.findViewById(R.id.mainTextView)).getText().toString());
        assertTrue(chat.input().isEnabled());
    }

    @Test
    public void historyPagesOf40WithTheUnreadMarkerAboveTheNewOnes() throws Exception {
        // 43 messages give one page of 40 plus 3 older rows for the load-more check.
        for (int i = 1; i <= 43; i++) {
            bob.sender.sendText(TO_ALICE, "old " + i, null, null, null);
        }
        TestApp.waitFor(() -> db().countMessages(TO_BOB) == 43);
        ChatScreen first = ChatScreen.open(main, BOB, false);
        // Opening once and waiting until all 43 show leaves only the two later messages unread at
        // the next open.
        TestApp.waitFor(() -> first.messages().size() == 43);
        first.close();
        bob.sender.sendText(TO_ALICE, "new 1", null, null, null);
        bob.sender.sendText(TO_ALICE, "new 2", null, null, null);
        TestApp.waitFor(() -> db().countMessages(TO_BOB) == 45);

        ChatScreen chat = ChatScreen.open(main, BOB, false);
        // With 45 stored messages, the reopened chat loads 40: the two new ones and the 38 newest
        // older ones.
        TestApp.waitFor(() -> chat.messages().size() == 40);
        assertTrue("a load-more row on top", chat.fragment().getChatItems().get(0) instanceof unnamed.DividerItem);
        // the marker sits right above the two unread ones (they may arrive in either order)
        int marker = Math.min(chat.indexOf("new 1"), chat.indexOf("new 2")) - 1;
        assertTrue(chat.fragment().getChatItems().get(marker) instanceof unnamed.UnreadMarkerItem);
        // Worked example: the marker at index m is followed only by new 1 and new 2, so the list
        // holds m + 3 items.
        assertEquals(marker + 3, chat.fragment().getChatItems().size());

        // a tap while the list still has changes to lay out is ignored (NO_POSITION): tap again
        TestApp.waitFor(() -> {
            unnamed.ChatItem top = chat.fragment().getChatItems().get(0);
            // Clicks only when the divider is not already loading, so a pending load is not
            // triggered twice; the loop keeps retrying until all 45 messages are loaded.
            if (top instanceof unnamed.DividerItem && !((unnamed.DividerItem) top).isLoading()) {
                chat.row(0).findViewById(R.id.load_button).performClick();
            }
            return chat.messages().size() == 45;
        });
        // Once everything is loaded, the load-more divider is gone from the top.
        assertFalse(chat.fragment().getChatItems().get(0) instanceof unnamed.DividerItem);
    }

    @Test
    public void sendTextGoesOutAndGetsTheServersId() throws Exception {
        ChatScreen chat = ChatScreen.open(main, BOB, false);
        chat.send("hi bob");
        // Sending clears the composer immediately, before any server answer.
        assertEquals("", chat.input().getText().toString());
        TestApp.waitFor(() -> chat.message("hi bob") != null && chat.message("hi bob").getStatus() == 1);
        assertTrue(chat.message("hi bob").getId().signum() > 0);
        ChatPeer.waitFor(() -> bob.last(TO_ALICE) != null);
        assertEquals("hi bob", ChatPeer.text(bob.last(TO_ALICE)));
        // Alice's copy and bob's copy share the server's id.
        assertEquals(chat.message("hi bob").getId(), bob.last(TO_ALICE).getId());
    }

    @Test
    public void typingShowsOnBothSides() throws Exception {
        ChatScreen chat = ChatScreen.open(main, BOB, false);
        // Bob builds a typing packet addressed to alice by hand, with kind 1 and a JSON payload.
        unnamed.CloudAck typing = new unnamed.CloudAck();
        typing.setType(unnamed.TypingState.PACKET_TYPE);
        typing.setReceiverId(ALICE);
        typing.setKind((short) 1);
        typing.setTimestamp(new Date());
        typing.setPayload("{\"ttl\":5000}".getBytes("UTF-8"));
        bob.connection.send(typing);
        // Alice's chat header subtitle switches to the is_typing text while bob is typing.
        TextView subtitle = (TextView) chat.activity.findViewById(R.id.subTextView);
        TestApp.waitFor(() -> subtitle.getVisibility() == View.VISIBLE
                && chat.activity.getString(R.string.is_typing).equals(subtitle.getText().toString()));

        // The listener runs on the connection's thread, so the seen kind is held in an
        // AtomicInteger.
        java.util.concurrent.atomic.AtomicInteger seen = new java.util.concurrent.atomic.AtomicInteger();
        bob.connection.addMessageListener(event -> {
            if (event.getType() == unnamed.TypingState.PACKET_TYPE && event.getSenderId() == ALICE) {
                seen.set(event.getKind());
            }
        });
        // Typing into the composer makes the app send a typing packet of kind 1 to bob.
        chat.type("hel");
        ChatPeer.waitFor(() -> seen.get() == 1);
    }

    @Test
    public void mentionAGroupMemberFromThePopup() throws Exception {
        ChatScreen chat = ChatScreen.open(main, GROUP, true);
        // The text after "@" filters the group's members for the mention popup.
        chat.type("hello @Bo");
        unnamed.TextPanel panel = chat.fragment().getInputBar().getTextPanel();
        TestApp.waitFor(() -> panel.getMentionPopup().isShowing() && panel.getMentionPopup().getItemCount() > 0);
        // The first suggestion for "Bo" is bob, matched by his id.
        assertEquals(BOB, panel.getMentionPopup().getItem2(0).getMention().getContact().getTbId());
        panel.getMentionPopup().performItemClick(0);
        TestApp.idle();
        // Choosing the suggestion writes bob's display name into the text.
        assertTrue(chat.input().getText().toString().contains("@Bob North"));
        chat.activity.findViewById(R.id.fragment_chat_send).performClick();
        TestApp.idle();

        ChatPeer.waitFor(() -> bob.last(TO_GROUP) != null);
        TextContent got = (TextContent) bob.last(TO_GROUP).getMeta();
        // The mention travels as structured data carrying bob's id as a string, alongside the
        // visible "@Bob North" text.
        assertEquals(String.valueOf(BOB), got.getMentions().getMentionList().get(0).getId());
        assertTrue(got.getText().contains("@Bob North"));
    }

    @Test
    public void replyQuotesTheChosenMessage() throws Exception {
        bob.sender.sendText(TO_ALICE, "lunch?", null, null, null);
        ChatScreen chat = ChatScreen.open(main, BOB, false);
        chat.longPress("lunch?");
        chat.action(R.id.menu_reply);
        // Runs the main looper forward one second so the delayed work that shows the reply panel
        // completes.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, chat.fragment().getInputBar().getReplyPanel().getVisibility());
        chat.send("yes");

        ChatPeer.waitFor(() -> "yes".equals(ChatPeer.text(bob.last(TO_ALICE))));
        JSONObject reply = bob.last(TO_ALICE).getMeta().getReply();
        assertNotNull(reply);
        // The reply metadata names the quoted message by its server id as a string.
        assertEquals(chat.message("lunch?").getId().toString(), reply.getString("id"));
        // Sending consumes the quote, so the next message is not a reply unless one is chosen
        // again.
        assertNull("the quote is used up", chat.fragment().getInputBar().getReplyPanel().getReplyMessage());
        // the sent row shows the quote
        TestApp.waitFor(() -> chat.indexOf("yes") >= 0);
        // The reply preview is drawn on the sent row itself.
        assertEquals(View.VISIBLE, chat.row(chat.indexOf("yes")).findViewById(R.id.reply_preview).getVisibility());
    }

    @Test
    public void aMessageArrivesInTheOpenChat() throws Exception {
        ChatScreen chat = ChatScreen.open(main, BOB, false);
        bob.sender.sendText(TO_ALICE, "are you there?", null, null, null);
        TestApp.waitFor(() -> chat.indexOf("are you there?") >= 0);
        // A message arriving while the chat is open is stored as a received message
        // (FlaggedMessage).
        assertTrue(chat.message("are you there?") instanceof FlaggedMessage);
    }

    @Test
    public void selectModeCopiesDeletesAndRecalls() throws Exception {
        ChatScreen chat = ChatScreen.open(main, BOB, false);
        chat.send("copy me");
        chat.send("delete me");
        chat.send("recall me");
        // The last send is awaited because the recall further down needs its server id.
        TestApp.waitFor(() -> chat.message("recall me") != null && chat.message("recall me").getStatus() == 1);
        // Bob must hold all three copies before anything is deleted or recalled.
        ChatPeer.waitFor(() -> bob.db.countMessages(TO_ALICE) == 3);

        chat.longPress("copy me");
        chat.action(R.id.menu_copy);
        ClipboardManager clipboard = (ClipboardManager) TestApp.app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The copy action ends select mode.
        assertFalse(chat.fragment().getSelectionView().isActionModeActive());

        chat.longPress("delete me");
        chat.action(R.id.menu_delete);
        // The positive button deletes the row only on alice's side, leaving two rows in her
        // database.
        ChatScreen.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(-1, chat.indexOf("delete me"));
        TestApp.waitFor(() -> db().countMessages(TO_BOB) == 2);

        Message recalled = chat.message("recall me");
        chat.longPress("recall me");
        chat.action(R.id.menu_delete);
        // The neutral button in the same delete dialog recalls the message, which marks both
        // copies with status 6.
        ChatScreen.dialogButton(DialogInterface.BUTTON_NEUTRAL);
        ChatPeer.waitFor(() -> bob.db.findMessage(ALICE, false, recalled.getId()).getStatus() == 6);
        TestApp.waitFor(() -> db().findMessage(BOB, false, recalled.getId()).getStatus() == 6);
    }

    @Test
    public void messageInfoListsWhoReadIt() throws Exception {
        ChatScreen chat = ChatScreen.open(main, BOB, false);
        chat.send("did you read this?");
        // The message must hold its server id before bob can report it read.
        TestApp.waitFor(() -> chat.message("did you read this?") != null && chat.message("did you read this?").getStatus() == 1);
        ChatPeer.waitFor(() -> bob.last(TO_ALICE) != null);
        bob.push.sendConversationState(TO_ALICE);
        // Bob's conversation state turns alice's copy starred, which the info screen reports as
        // read.
        TestApp.waitFor(() -> ((StarredMessage) chat.message("did you read this?")).isStarred());

        chat.longPress("did you read this?");
        chat.action(R.id.menu_message_info);
        MessageInfoActivity info = TestApp.follow(MessageInfoActivity.class);
        // The info screen loads its reader list asynchronously, hence the wait for bob's name.
        TestApp.waitFor(() -> ChatScreen.texts(info).contains("Bob North"));
        assertTrue(ChatScreen.texts(info).contains(info.getString(R.string.read)));
    }

    @Test
    public void forwardAMessageToAnotherContact() throws Exception {
        // Carol is signed in only for this test and closed in finally, so her session ends even
        // when an assertion fails.
        ChatPeer carol = ChatPeer.signIn("carol", "SOUTH");
        try {
            bob.sender.sendText(TO_ALICE, "pass it on", null, null, null);
            ChatScreen chat = ChatScreen.open(main, BOB, false);
            chat.longPress("pass it on");
            chat.action(R.id.menu_forward);
            ForwardActivity forward = TestApp.follow(ForwardActivity.class);
            ChatScreen.tapText(forward, "Carol South");
            // The positive button confirms the forward to the chosen contact.
            ChatScreen.dialogButton(DialogInterface.BUTTON_POSITIVE);
            // Carol's conversation with alice is keyed by alice's id.
            ConversationId toAlice = new ConversationId(ALICE, false);
            ChatPeer.waitFor(() -> carol.last(toAlice) != null);
            assertEquals("pass it on", ChatPeer.text(carol.last(toAlice)));
        } finally {
            carol.close();
        }
    }

    @Test
    public void textSharedFromAnotherAppLandsInTheChosenChat() {
        // The share intent targets ForwardActivity directly, as if another app shared plain text.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "see https://example.org")
                .setClass(TestApp.app(), ForwardActivity.class);
        ForwardActivity forward = Robolectric.buildActivity(ForwardActivity.class, share).setup().get();
        TestApp.idle();
        ChatScreen.tapText(forward, "Bob North");
        // Picking a contact opens that contact's chat with the shared text already placed in the
        // composer.
        ChatScreen chat = ChatScreen.follow();
        assertEquals(TO_BOB, chat.fragment().getChatKey());
        TestApp.waitFor(() -> chat.input().getText().toString().equals("see https://example.org"));
    }

    @Test
    public void tapOnAFailedMessageSendsItAgain() throws Exception {
        TextContent content = new TextContent("tb_text", null);
        content.setText("second try");
        // The conversation history is created before the insert; the row stands for a message that
        // never reached the server, with local id 77.
        db().createMessageHistory(TO_BOB);
        db().insertMessage(TO_BOB, new StarredMessage(null, 77, ALICE, BOB, BOB, false, 0, (short) 0, new Date(),
                content, null, false));
        ChatScreen chat = ChatScreen.open(main, BOB, false);
        TestApp.waitFor(() -> chat.message("second try") != null);
        assertEquals(0, chat.message("second try").getStatus());

        chat.tap("second try");
        TestApp.waitFor(() -> chat.message("second try") != null && chat.message("second try").getStatus() == 1);
        ChatPeer.waitFor(() -> bob.last(TO_ALICE) != null);
        assertEquals("second try", ChatPeer.text(bob.last(TO_ALICE)));
        // Tapping resends the same row, so alice still has one message after it gets the server
        // id.
        assertEquals(1, db().countMessages(TO_BOB));
    }

    @Test
    public void headerOpensTheDetailsAndTheMenuOffersSelectAndSearch() {
        ChatScreen chat = ChatScreen.open(main, BOB, false);
        // The toolbar header is found by its tag, and tapping it starts ContactDetailActivity.
        chat.activity.findViewById(R.id.mainTextView).getRootView().findViewWithTag("ToolbarHeader").performClick();
        TestApp.waitFor(() -> shadowOf(TestApp.app()).peekNextStartedActivity() != null);
        assertEquals(ContactDetailActivity.class.getName(),
                shadowOf(TestApp.app()).getNextStartedActivity().getComponent().getClassName());

        shadowOf(chat.activity).clickMenuItem(R.id.menu_chat_select);
        assertTrue(chat.fragment().getSelectionView().isActionModeActive());
        // Select mode is closed before search is tried.
        chat.fragment().getSelectionView().finishActionMode();
        shadowOf(chat.activity).clickMenuItem(R.id.menu_chat_search);
        assertEquals("com.allara.teamwork.ui.recent.search.SearchActivity",
                shadowOf(TestApp.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnsentTextIsKeptAsADraft() {
        ChatScreen chat = ChatScreen.open(main, BOB, false);
        chat.type("half a thought");
        // Closing the chat with text still in the composer keeps it as a draft, which the next
        // open restores.
        chat.close();
        ChatScreen again = ChatScreen.open(main, BOB, false);
        assertEquals("half a thought", again.input().getText().toString());
    }

    @Test
    public void noInputInADeletedGroupAndABannerWhenOffline() throws Exception {
        // alice deletes the group (she is its admin); the server tells every member's app
        java.util.Map<String, String> params = new java.util.HashMap<>();
        // The delete request is authenticated with alice's current session, since she is the
        // group's admin.
        params.put("appKey", unnamed.SessionPreferences.getCurrentSessionInfo(TestApp.app()).getAppKey());
        params.put("token", unnamed.SessionPreferences.getCurrentSessionInfo(TestApp.app()).getAccessTokenValue());
        params.put("clientType", "1");
        params.put("groupId", String.valueOf(GROUP));
        assertTrue(unnamed.ApiClient.post(unnamed.ApiEndpoints.buildUrl("api/group/delete"), params).isSuccess());
        // The app learns of the deletion from the server; the check goes through alice's group
        // store.
        TestApp.waitFor(() -> TestApp.app().getGroupStore().getGroup(ALICE, GROUP).isDeleted());
        ChatScreen group = ChatScreen.open(main, GROUP, true);
        // In a deleted group the composer is disabled and the empty hint is shown.
        TestApp.waitFor(() -> !group.input().isEnabled());
        assertEquals(View.VISIBLE, group.activity.findViewById(R.id.empty_hint).getVisibility());
        group.close();

        ChatScreen chat = ChatScreen.open(main, BOB, false);
        View banner = chat.activity.findViewById(R.id.connection_banner);
        // While connected, the banner is hidden and input stays enabled.
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(chat.input().isEnabled());
        // Stopping the server cuts the connection, which brings up the banner.
        TestApp.stop();
        TestApp.waitFor(() -> banner.getVisibility() == View.VISIBLE);
    }

    @Test
    public void messagesShownInTheChatAreReportedRead() throws Exception {
        bob.sender.sendText(TO_ALICE, "before", null, null, null);
        TestApp.waitFor(() -> db().countMessages(TO_BOB) == 1);
        ChatScreen chat = ChatScreen.open(main, BOB, false);
        // Opening the chat reports the earlier message read, which turns bob's copy starred.
        ChatPeer.waitFor(() -> ((StarredMessage) bob.last(TO_ALICE)).isStarred());

        bob.sender.sendText(TO_ALICE, "while open", null, null, null);
        TestApp.waitFor(() -> chat.indexOf("while open") >= 0);
        // A message that arrives while the chat is open is reported read too; the wait matches its
        // text so an older starred row does not satisfy it.
        ChatPeer.waitFor(() -> "while open".equals(ChatPeer.text(bob.last(TO_ALICE)))
                && ((StarredMessage) bob.last(TO_ALICE)).isStarred());
    }
}
