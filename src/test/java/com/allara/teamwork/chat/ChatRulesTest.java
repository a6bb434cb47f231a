/*
 * Drives alice's chat with bob through ChatScreen to check the chat's rules as the user meets
 * them. Messages either come live from bob's peer sender or are written straight into alice's
 * conversation database with storeFromBob. The screen is then opened, and rows are pressed or menu
 * actions invoked. Each test checks the outcome in the select-mode menu, dialogs, toasts, the
 * reply panel or the list's view holders, all on top of the sign-ins that ChatPeer.Case performs.
 */
package com.allara.teamwork.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.TestApp;
import com.allara.teamwork.ui.chat.list.holder.ChatFallbackHolder;
import com.allara.teamwork.ui.chat.list.holder.StatusBubbleHolder;

import java.math.BigInteger;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.DateHeaderItem;
import unnamed.FlaggedMessage;
import unnamed.MessageContent;
import unnamed.StarredMessage;
import unnamed.TextContent;

/**
 * The chat's rules, through its screen: what select mode offers, the forward and quote limits,
 * recall of another's message, how rows are chosen (recalled, unknown kinds, day headers).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ChatRulesTest extends ChatPeer.Case {

    /**
     * Builds text content of kind "tb_text" with the given text; the tests use it for every plain
     * message they store.
     */
    static TextContent text(String text) {
        TextContent content = new TextContent("tb_text", null);
        content.setText(text);
        return content;
    }

    /** A message from bob as stored on alice's side (server id, read). */
    static void storeFromBob(long id, MessageContent meta, int status, Date time) {
        TestApp.app().getConversationDb().createMessageHistory(TO_BOB);
        TestApp.app().getConversationDb().insertMessage(TO_BOB, new FlaggedMessage(BigInteger.valueOf(id), 0, BOB, ALICE, BOB,
                false, status, (short) 0, time, meta, null, true));
    }

    static boolean visible(Menu menu, int id) {
        return menu.findItem(id).isVisible();
    }

    @Test
    public void selectModeOffersWhatFitsTheSelection() throws Exception {
        // bob sends through his own peer, so the message reaches alice's app over the server
        // rather than through her database.
        bob.sender.sendText(TO_ALICE, "theirs", null, null, null);
        ChatScreen chat = ChatScreen.open(main, BOB, false);
        chat.send("mine");
        // Waits until alice's own message shows up with status 1 before selecting it.
        TestApp.waitFor(() -> chat.message("mine") != null && chat.message("mine").getStatus() == 1);

        chat.longPress("mine");
        // The menu is fetched once, so the checks below see its item visibility change in place as
        // the selection changes.
        Menu menu = chat.fragment().getSelectionView().getActionMode().getMenu();
        assertTrue(visible(menu, R.id.menu_reply) && visible(menu, R.id.menu_message_info) && visible(menu, R.id.menu_copy));
        chat.tap("theirs");
        assertEquals(2, chat.fragment().getSelectionView().getSelectedCount());
        // two messages: no reply, no info; both texts: copy stays
        assertFalse(visible(menu, R.id.menu_reply));
        assertFalse(visible(menu, R.id.menu_message_info));
        assertTrue(visible(menu, R.id.menu_copy));
        // Tapping "mine" again deselects it and leaves only bob's message selected.
        chat.tap("mine");
        // only another's message: no info (it is for one's own messages)
        assertTrue(visible(menu, R.id.menu_reply));
        assertFalse(visible(menu, R.id.menu_message_info));
    }

    @Test
    public void forwardTakesAtMostFiveSentMessagesAndQuotesNeedAServerId() {
        // Six stored messages with server ids 900001 to 900006 and status 1, one more than the 5
        // that the forward prompt is formatted with.
        for (int i = 1; i <= 6; i++) {
            storeFromBob(900000 + i, text("m" + i), 1, new Date());
        }
        // This message has a null id, status 0 and its last flag false, so the forward and reply
        // checks below meet a message without a server id.
        TestApp.app().getConversationDb().insertMessage(TO_BOB, new StarredMessage(null, 5, ALICE, BOB, BOB, false, 0, (short) 0,
                new Date(), text("failed"), null, false));
        ChatScreen chat = ChatScreen.open(main, BOB, false);

        chat.longPress("m1");
        for (int i = 2; i <= 6; i++) {
            chat.tap("m" + i);
        }
        chat.action(R.id.menu_forward);
        // Selecting all six and forwarding shows the limit prompt formatted with 5, and no picker
        // activity is started.
        assertEquals(TestApp.app().getString(R.string.messageselection_max_forward_prompt, 5), message(ShadowDialog.getLatestDialog()));
        assertNull("no picker", shadowOf(TestApp.app()).getNextStartedActivity());
        // Ends select mode so the next long press starts a new, single selection.
        chat.fragment().getSelectionView().finishActionMode();

        chat.longPress("failed");
        chat.action(R.id.menu_forward);
        // Forwarding the lone message without a server id is refused with the not-supported
        // dialog.
        assertEquals(TestApp.app().getString(R.string.messageselection_max_forward_notsupported), message(ShadowDialog.getLatestDialog()));
        chat.fragment().getSelectionView().finishActionMode();

        chat.longPress("failed");
        chat.action(R.id.menu_reply);
        // Reply is refused with a toast instead of a dialog, and the reply panel stays empty.
        assertEquals(TestApp.app().getString(R.string.messageselection_quote_notsupported), ShadowToast.getTextOfLatestToast());
        assertNull(chat.fragment().getInputBar().getReplyPanel().getReplyMessage());
    }

    /**
     * Reads the android.R.id.message TextView of the dialog; a dialog without that view makes this
     * throw NullPointerException.
     */
    static String message(android.app.Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void anotherUsersMessageCannotBeRecalled() throws Exception {
        bob.sender.sendText(TO_ALICE, "not yours", null, null, null);
        ChatScreen chat = ChatScreen.open(main, BOB, false);
        chat.longPress("not yours");
        chat.action(R.id.menu_delete);
        // Presses the neutral button of the delete dialog; the refusal text awaited below is what
        // the test expects in reply.
        ChatScreen.dialogButton(android.content.DialogInterface.BUTTON_NEUTRAL);
        // the server's refusal (218) is shown as it is
        TestApp.waitFor(() -> ChatScreen.texts(chat.activity).contains("Only your own messages can be recalled."));
        // The list of id, text or "?" for non-text content, and status per message serves only as
        // the assertion message, so a failure shows what the list held.
        StringBuilder seen = new StringBuilder();
        for (unnamed.Message m : chat.messages()) {
            seen.append(m.getMessageId()).append(m.getMetaType() == 1 ? ChatPeer.text(m) : "?").append(m.getStatus()).append(';');
        }
        // After the refusal, the one message of bob's is still there with its status unchanged at
        // 1.
        assertEquals(seen.toString(), 1, chat.messages().size());
        assertEquals(1, chat.message("not yours").getStatus());
    }

    @Test
    public void rowsFollowStatusKindAndDay() {
        // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000, computed in long.
        long day = 24L * 3600 * 1000;
        storeFromBob(910001, text("yesterday"), 1, new Date(System.currentTimeMillis() - day));
        storeFromBob(910002, text("today"), 1, new Date());
        storeFromBob(910003, text("taken back"), 6, new Date());
        // Content built from raw JSON naming type 99 and kind "tb_future"; the test expects its
        // row to use ChatFallbackHolder.
        storeFromBob(910004, new MessageContent("{\"type\":99,\"kind\":\"tb_future\"}"), 1, new Date());
        ChatScreen chat = ChatScreen.open(main, BOB, false);
        TestApp.waitFor(() -> chat.messages().size() == 4);

        int today = chat.indexOf("today");
        // "yesterday" is 86,400,000 ms older, so the item just above "today" must be a
        // DateHeaderItem.
        assertTrue("a day header between the days", chat.fragment().getChatItems().get(today - 1) instanceof DateHeaderItem);
        int last = chat.fragment().getChatItems().size() - 1;
        // list() lays the RecyclerView out first so the last two adapter positions have view
        // holders to check: the fallback row last, and the status-6 message before it.
        assertTrue(chat.list().findViewHolderForAdapterPosition(last) instanceof ChatFallbackHolder);
        assertTrue(chat.list().findViewHolderForAdapterPosition(last - 1) instanceof StatusBubbleHolder);
    }

    @Test
    public void pagingShowsEachMessageOnceEvenWithTheSameTime() {
        // All 45 messages share one Date, so paging cannot tell pages apart by time alone.
        Date same = new Date();
        for (int i = 1; i <= 45; i++) {
            storeFromBob(920000 + i, text("same " + i), 1, same);
        }
        ChatScreen chat = ChatScreen.open(main, BOB, false);
        // The first load shows 40 of the 45.
        TestApp.waitFor(() -> chat.messages().size() == 40);
        // Each round clicks the top divider's load button only while it is not already loading,
        // and the loop ends once at least 45 messages are shown.
        TestApp.waitFor(() -> {
            unnamed.ChatItem top = chat.fragment().getChatItems().get(0);
            if (top instanceof unnamed.DividerItem && !((unnamed.DividerItem) top).isLoading()) {
                chat.row(0).findViewById(R.id.load_button).performClick();
            }
            return chat.messages().size() >= 45;
        });
        // A set of ids catches repeats: 45 rows with 45 distinct ids means each message appears
        // exactly once.
        java.util.Set<BigInteger> ids = new java.util.HashSet<>();
        for (unnamed.Message m : chat.messages()) {
            ids.add(m.getId());
        }
        assertEquals(45, chat.messages().size());
        assertEquals(45, ids.size());
        // With everything loaded, no divider remains at the top.
        assertFalse("nothing more to load", chat.fragment().getChatItems().get(0) instanceof unnamed.DividerItem);
    }
}
