/*
 * Wraps ChatActivity for tests the way a user reaches and drives it. open starts the chat through
 * UrlOpener as the app does, and follow takes the intent that was started and builds the activity
 * with a Robolectric controller. The other methods look messages up in the fragment's chat items,
 * lay the RecyclerView out at a fixed 1080×1920 so rows get view holders, and press rows,
 * select-mode items and dialog buttons. Every action ends with TestApp.idle(), so the main-thread
 * work it causes has run before the test checks anything.
 */
package com.allara.teamwork.chat;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.allara.teamwork.R;
import com.allara.teamwork.TestApp;
import com.allara.teamwork.ui.chat.ChatActivity;
import com.allara.teamwork.ui.chat.ChatFragment;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import unnamed.ChatItem;
import unnamed.Message;
import unnamed.MessageItem;
import unnamed.UrlOpener;

/** The chat screen as a user drives it: opened from another screen, typed into, rows pressed. */
public class ChatScreen {
    /**
     * The controller is kept so close can drive the activity's pause, stop and destroy.
     */
    public final ActivityController<ChatActivity> controller;
    public final ChatActivity activity;

    private ChatScreen(ActivityController<ChatActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Opens the chat the way the app's screens do (UrlOpener.openChatWithExtras) from the given one. */
    public static ChatScreen open(com.allara.teamwork.ui.BaseActivity from, int id, boolean group) {
        // Starting from the given activity records the intent on the app's shadow, where follow
        // picks it up.
        UrlOpener.openChatWithExtras(from, TestApp.app(), id, group, null, true);
        return follow();
    }

    /** The ChatActivity the app started last, created and shown. */
    public static ChatScreen follow() {
        // Waits for any started activity; getNextStartedActivity then consumes it, so a later
        // follow sees only newer starts.
        TestApp.waitFor(() -> shadowOf(TestApp.app()).peekNextStartedActivity() != null);
        Intent next = shadowOf(TestApp.app()).getNextStartedActivity();
        // Any other activity started at this point fails the test.
        if (!ChatActivity.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected the chat, got " + next);
        }
        // setup() takes the activity from creation through resume to visible before the test
        // touches it.
        ChatScreen screen = new ChatScreen(Robolectric.buildActivity(ChatActivity.class, next).setup());
        TestApp.idle();
        return screen;
    }

    public ChatFragment fragment() {
        // Returns the fragment held in R.id.container, or null if none is there.
        return (ChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public RecyclerView list() {
        // Robolectric does not lay out views by itself, so the list is measured and laid out on
        // every call; only laid-out rows have view holders.
        RecyclerView list = activity.findViewById(R.id.message_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    public EditText input() {
        return activity.findViewById(R.id.fragment_chat_input);
    }

    /** Types the text key by key at the end of what is there (the cursor follows). */
    public void type(String text) {
        // One character per append, with the looper idled after each, so listeners on the input
        // see each keystroke separately.
        for (char c : text.toCharArray()) {
            input().append(String.valueOf(c));
            TestApp.idle();
        }
    }

    public void send(String text) {
        type(text);
        activity.findViewById(R.id.fragment_chat_send).performClick();
        TestApp.idle();
    }

    public List<Message> messages() {
        // Keeps only MessageItems, in list order, and skips headers and dividers.
        List<Message> result = new ArrayList<>();
        for (ChatItem item : fragment().getChatItems()) {
            if (item instanceof MessageItem) {
                result.add(((MessageItem) item).getMessage());
            }
        }
        return result;
    }

    public int indexOf(String text) {
        // Returns the chat-item index of the first text message whose text matches exactly, or -1;
        // longPress, tap and the tests use it as the adapter position.
        List<ChatItem> items = fragment().getChatItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof MessageItem) {
                Message m = ((MessageItem) items.get(i)).getMessage();
                if (m.getMetaType() == 1 && text.equals(ChatPeer.text(m))) {
                    return i;
                }
            }
        }
        return -1;
    }

    public Message message(String text) {
        int i = indexOf(text);
        // Null when no text message has this text.
        return i < 0 ? null : ((MessageItem) fragment().getChatItems().get(i)).getMessage();
    }

    /** The row at this adapter position, laid out on a phone-sized list. */
    public View row(int position) {
        RecyclerView list = list();
        // Scrolling takes effect only on the next layout, so list() runs again before the holder
        // is looked up.
        list.scrollToPosition(position);
        list = list();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // A row still without a holder after scrolling fails the test.
        if (holder == null) {
            throw new AssertionError("row " + position + " not laid out");
        }
        return holder.itemView;
    }

    /** A long press on the message's row: select mode starts with it selected. */
    public void longPress(String text) {
        // Waits until the row exists, then looks the index up again, since earlier waits may have
        // added items.
        TestApp.waitFor(() -> indexOf(text) >= 0);
        row(indexOf(text)).performLongClick();
        TestApp.idle();
    }

    public void tap(String text) {
        TestApp.waitFor(() -> indexOf(text) >= 0);
        row(indexOf(text)).performClick();
        TestApp.idle();
    }

    /** Taps an item of the select mode's bar (copy, delete, forward, reply, info). */
    public void action(int id) {
        android.support.v7.view.ActionMode mode = fragment().getSelectionView().getActionMode();
        // No action mode means nothing is selected, so there is no bar to tap.
        if (mode == null) {
            throw new AssertionError("select mode is not on");
        }
        // Runs the menu item as if it had been tapped, with no flags.
        mode.getMenu().performIdentifierAction(id, 0);
        TestApp.idle();
    }

    /** Presses a button of the dialog on screen (DialogInterface.BUTTON_POSITIVE, ...). */
    public static void dialogButton(int which) {
        // The latest dialog is cast to the support AlertDialog; other dialog kinds throw
        // ClassCastException here.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new AssertionError("no dialog");
        }
        dialog.getButton(which).performClick();
        TestApp.idle();
    }

    /** Every text shown on the activity's screen (laid out at phone size first). */
    public static List<String> texts(android.app.Activity activity) {
        View root = layout(activity);
        List<String> texts = new ArrayList<>();
        // Walks the laid-out tree depth first and collects every visible TextView's text,
        // EditTexts included.
        collect(root, texts, null, null);
        return texts;
    }

    /** Taps the row (the nearest clickable view) that shows this text. */
    public static void tapText(android.app.Activity activity, String text) {
        // found is a one-slot array so collect can hand back the first matching view from its
        // recursion.
        TestApp.waitFor(() -> texts(activity).contains(text));
        View[] found = new View[1];
        collect(layout(activity), new ArrayList<>(), text, found);
        // the nearest clickable view, or the row of a list that handles item clicks
        View v = found[0];
        while (v != null) {
            // A child of an AdapterView is clicked through performItemClick at its position, which
            // reaches the list's item listener.
            if (v.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                TestApp.idle();
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                TestApp.idle();
                return;
            }
            // Climbs to the parent; the walk ends when the parent is not a View, i.e. past the
            // decor view.
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        throw new AssertionError("nothing to tap at " + text);
    }

    private static View layout(android.app.Activity activity) {
        TestApp.idle();
        View root = activity.getWindow().getDecorView();
        // Measures and lays out the whole window at 1080×1920, twice over.
        for (int i = 0; i < 2; i++) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
        }
        return root;
    }

    private static void collect(View v, List<String> texts, String wanted, View[] found) {
        // Views that are not VISIBLE are skipped with their whole subtree, so hidden text is
        // neither collected nor tapped.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof android.widget.TextView) {
            String t = ((android.widget.TextView) v).getText().toString();
            texts.add(t);
            // Only the first match is kept, even if the text appears more than once.
            if (t.equals(wanted) && found[0] == null) {
                found[0] = v;
            }
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), texts, wanted, found);
            }
        }
    }

    /** Leaves the chat with Back: the activity goes through pause, stop and destroy. */
    public void close() {
        activity.onBackPressed();
        // Back alone only asks the activity to finish, so the controller then runs pause, stop and
        // destroy.
        controller.pause().stop().destroy();
        TestApp.idle();
    }
}
