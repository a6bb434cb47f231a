/*
 * Manages mention spans in a chat input. It inserts a MentionSpan when a user is chosen after an
 * "@", selects a span when the cursor lands inside it or it is tapped, and deletes a whole mention
 * at once when a deletion touches it. The text-change methods work as a pair: onTextChanged marks
 * overlapping spans as selected, then afterTextChanged deletes their text and records it in
 * pendingMentions, so a later onTextChanged skips a span with that text instead of marking it.
 * collectMentions turns the surviving spans into a Mentions payload. showMentionDialog offers
 * three ways to send a message with mentions: private alerts, adding the users to the group
 * through an API call, or a plain send.
 */
package com.allara.teamwork.ui.chat.view.mention;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import unnamed.ConversationId;
import unnamed.AccountInfo;
import unnamed.TextContent;
import unnamed.TextContent.Mentions;
import unnamed.Group;
import unnamed.User;
import unnamed.NetworkConfig2;
import unnamed.UserConfig;
import unnamed.SessionPreferences;
import unnamed.ApiResponse;
import unnamed.ApiClient;
import unnamed.ApiUrls;

/**
 * Receives clicks from the MentionSpans it creates, because insertMention passes itself as each
 * span's listener.
 */
public class MentionSpanHandler implements MentionSpan.OnMentionSpanClickListener {

    private static final String TAG = "MentionSpanHandler";

    /**
     * The input whose Editable holds every span this class reads, selects, deletes or re-attaches.
     */
    private OpenEventEditText editText;
    /**
     * Used for progress display, strings and follow-up dialogs once the background tasks finish.
     */
    private BaseActivity activity;
    /**
     * Text of mentions deleted by afterTextChanged; onTextChanged consumes an entry when it meets
     * a span with the same text, and skips that span.
     */
    private ArrayList<String> pendingMentions = new ArrayList<>();
    /**
     * True only while insertMention is editing the text, so callers can tell its edits apart from
     * user typing.
     */
    private AtomicBoolean inserting = new AtomicBoolean();

    public MentionSpanHandler(BaseActivity activity, OpenEventEditText editText) {
        this.activity = activity;
        this.editText = editText;
    }

    /**
     * Acts only when the text shrank (before greater than count). Example: one character removed
     * at 10 gives start 10, before 1, count 0, so the removed range is 10 to 11, and a span over 5
     * to 11 overlaps it and is marked selected for afterTextChanged to delete.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (before - count > 0) {
            Editable editable = editText.getText();
            int selStart = start + count;
            int selEnd = start + before;
            MentionSpan[] spans = editable.getSpans(0, editable.length(), MentionSpan.class);

            if (spans != null) {
                for (MentionSpan span : spans) {
                    int spanStart = editable.getSpanStart(span);
                    int spanEnd = editable.getSpanEnd(span);
                    // The span's current text is the key that is compared against pendingMentions.
                    String mentionValue = editable.toString().substring(spanStart, spanEnd);
                    if (pendingMentions.contains(mentionValue)) {
                        pendingMentions.remove(mentionValue);
                    } else if (isRangeOverlapping(spanStart, spanEnd, selStart, selEnd)) {
                        span.setSelected(true);
                    }
                }
            }
        }
    }

    /**
     * True when the span start lies in [selStart, selEnd) or the span end lies in (selStart,
     * selEnd]. Example: span 5 to 11 against range 10 to 11 gives true through the end test, while
     * span 0 to 20 against the same range gives false because neither edge falls inside it.
     */
    private boolean isRangeOverlapping(int spanStart, int spanEnd, int selStart, int selEnd) {
        return (spanStart >= selStart && spanStart < selEnd) || (spanEnd > selStart && spanEnd <= selEnd);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Deletes the full text of each span that onTextChanged selected, so one backspace removes the
     * whole mention, then detaches the span.
     */
    public void afterTextChanged(Editable s) {
        Editable editable = editText.getText();
        MentionSpan[] spans = editable.getSpans(0, editable.length(), MentionSpan.class);

        if (spans != null) {
            for (MentionSpan span : spans) {
                if (span.isSelected()) {
                    int spanStart = editable.getSpanStart(span);
                    int spanEnd = editable.getSpanEnd(span);
                    // getSpanStart and getSpanEnd return -1 for a detached span, and an empty span
                    // has nothing to delete; in both cases only the span is removed.
                    if (spanStart >= 0 && spanEnd >= 0 && spanEnd - spanStart > 0) {
                        // The text is recorded before it is deleted, so a following onTextChanged
                        // can recognise a span with the same text and skip it.
                        pendingMentions.add(editable.toString().substring(spanStart, spanEnd));
                        editable.delete(spanStart, spanEnd);
                    }
                    editable.removeSpan(span);
                }
            }
        }
    }

    /**
     * Only a collapsed cursor is checked; a range selection returns false and leaves span
     * selection unchanged.
     */
    public boolean isCursorOnSpan(int selStart, int selEnd) {
        if (selStart == selEnd) {
            return selectSpanAt(selStart);
        }

        return false;
    }

    /**
     * Returns true for every action over a span, including ACTION_DOWN, which Android requires
     * before it delivers the matching ACTION_UP; the click itself fires only on ACTION_UP.
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean handledEvent = false;
        MentionSpan span = findSpanAt(event);

        if (span != null) {
            handledEvent = true;
            if (event.getAction() == MotionEvent.ACTION_UP) {
                onSpanClick(span);
            }
        }

        return handledEvent;
    }

    /**
     * Moves the cursor to the span end so it does not sit inside the mention, then toggles the
     * selected state, which afterTextChanged uses to decide what to delete.
     */
    @Override
    public void onSpanClick(MentionSpan span) {
        Editable editable = editText.getText();

        if (editable != null) {
            int spanEnd = editable.getSpanEnd(span);
            editText.setSelection(spanEnd);

            // Toggle span selection.
            span.setSelected(!span.isSelected());
            // Re-attaching forces a redraw so the toggled state becomes visible.
            refreshSpan(editText, span);
        }
    }

    public void reset() {

    }

    /**
     * Collects all MentionSpans in the EditText and returns
     * a merged Mentions object of all Spans.
     *
     * @return All MentionSpans in the EditText.
     */
    public TextContent.Mentions collectMentions() {
        // Stays null when there is no text or no span, so callers get null rather than an empty
        // Mentions.
        Mentions mentions = null;
        Editable editable = editText.getText();
        if (editable != null) {
            MentionSpan[] spans = editable.getSpans(0, editable.length(), MentionSpan.class);
            if (spans != null && spans.length > 0) {
                ArrayList<Mentions.Mention> mentionList = new ArrayList<Mentions.Mention>();
                for (MentionSpan span : spans) {
                    Mentions.Mention mention = span.getUser();
                    int start = editable.getSpanStart(span);
                    // The end comes from the mention's own text length, not from the span end.
                    // Example: "@ann" starting at 6 is checked against the characters from 6 to
                    // 10.
                    int end = start + mention.getText().length();
                    // Skip spans whose text no longer matches the mention.
                    if (start >= 0 && end <= editable.length()) {
                        if (editable.subSequence(start, end).toString().equals(mention.getText())) {
                            // The offset is refreshed because edits before the span may have moved
                            // it since insertion.
                            mention.setOffset(editable.getSpanStart(span));
                            mentionList.add(mention);
                        }
                    }
                }

                // Sort mentions by offset in the string, last first.
                Collections.sort(mentionList, new Comparator<Mentions.Mention>() {
                    @Override
                    public int compare(Mentions.Mention m1, Mentions.Mention m2) {
                        // Descending order. Example: offsets 3 and 12 sort as 12 then 3.
                        return m2.getOffset() - m1.getOffset();
                    }
                });

                // The new Mentions carries no info object and is stamped with the current time.
                mentions = new Mentions(mentionList, null, (new Date().getTime()));
            }
        }

        return mentions;
    }

    /**
     * Shows the mentioned users and lets the sender alert them directly,
     * add them to the group, or just send the message.
     */
    public void showMentionDialog(final Context context,
                                  final AccountInfo currentUser,
                                  final ConversationId chatKey,
                                  final Group group,
                                  final ArrayList<TextContent.Mentions.Mention> mentionList,
                                  final String content,
                                  final TextContent.LinkPreview messageType,
                                  final TextContent.Mentions messageMentions,
                                  final JSONObject messageInfo,
                                  final boolean canAddToGroup,
                                  final TeamworkApplication app) {

        // A custom layout supplies the user list and three buttons, and each button's handler
        // dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View dialogView = inflater.inflate(R.layout.view_mention_dialog, null);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();

        TextView usersText = (TextView) dialogView.findViewById(R.id.textUsers);
        // Mention texts are joined one per line for display.
        String participantList = "";
        for (TextContent.Mentions.Mention mention : mentionList) {
            participantList += mention.getText() + "\n";
        }
        usersText.setText(participantList);

        TextView alertOnlyButton = (TextView) dialogView.findViewById(R.id.alertOnlyButton);
        alertOnlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Alert only: the message is first sent to the current conversation and the input
                // is cleared. The background task then sends separate alerts.
                app.getMessageSender().sendText(chatKey, content, messageType, messageMentions, messageInfo);
                editText.setText("");

                // Runs in the background to split the mentions into users who get a private alert
                // and users who are reported back as not alerted.
                AsyncTask<Void, Void, ArrayList<Mentions.Mention>> updateNotInvitedTask = new AsyncTask<Void, Void, ArrayList<Mentions.Mention>>() {
                    @Override
                    protected ArrayList<Mentions.Mention> doInBackground(Void... unused) {
                        NetworkConfig2 networkData = app.getConfigStore().getNetworkConfig(currentUser.getTbId());
                        UserConfig contactData = app.getConfigStore().getUserConfig(currentUser.getTbId());
                        ArrayList<Integer> list = new ArrayList<Integer>(app.getContactStore().getNetworkMap(currentUser.getTbId()).keySet());
                        ArrayList<Integer> invitedParticipants = app.getContactStore().getPrivateMsgTargets(currentUser.getTbId(), networkData, list);
                        ArrayList<Mentions.Mention> pendingMentions = new ArrayList<Mentions.Mention>();
                        ArrayList<Mentions.Mention> notInvitedParticipants = new ArrayList<Mentions.Mention>();
                        for (Mentions.Mention mention : mentionList) {
                            int tbid = Integer.valueOf(mention.getId());
                            // A mention gets a private alert only if it is not the sender, is in
                            // the private-message target list and resolves to a contact; every
                            // other mention is reported back.
                            if (tbid != currentUser.getTbId() && invitedParticipants.contains(tbid)
                                    && app.getUserStore().getContact(currentUser, contactData, tbid, true) != null) {
                                pendingMentions.add(mention);
                            } else {
                                notInvitedParticipants.add(mention);
                            }
                        }

                        // The sender's display name goes into every alert's Info.
                        final User User = SessionPreferences.getCurrentUser(context.getApplicationContext());
                        for (Mentions.Mention mention : pendingMentions) {
                            int tbid = Integer.valueOf(mention.getId());
                            ConversationId chatKey = new ConversationId(tbid, false);
                            // Each alert reuses the original mention list and timestamp, and adds
                            // an Info that names the sender, the alerted user and the group.
                            Mentions alertOnlyMentions = new Mentions(
                            messageMentions.getMentionList(),
                            new Mentions.Info(
                                    currentUser.getTbId(), User.getDisplayName(),
                                    tbid, mention.getText(),
                                    group.getTbId(), group.getName()
                            ), messageMentions.getTimestamp());
                            // The alert goes to a conversation keyed by the mentioned user's id,
                            // without the original messageInfo.
                            app.getMessageSender().sendText(chatKey, content, messageType, alertOnlyMentions, null);
                        }

                        return notInvitedParticipants;
                    }

                    @Override
                    protected void onPostExecute(ArrayList<Mentions.Mention> list) {
                        // Runs on the main thread. Names are joined with ", ", e.g. "@ann, @bob",
                        // and the dialog appears only when at least one mention was not alerted.
                        if (list.size() > 0) {
                            String notInvitedNames = "";
                            for (Mentions.Mention mention : list) {
                                if (!TextUtils.isEmpty(notInvitedNames)) {
                                    notInvitedNames += ", ";
                                }
                                notInvitedNames += mention.getText();
                            }

                            new AlertDialog.Builder(activity)
                                    .setMessage(activity.getString(R.string.alert_sent_successfully, notInvitedNames))
                                    .setPositiveButton(activity.getString(R.string.action_ok), null)
                                    .show();
                        }
                    }
                };
                updateNotInvitedTask.execute();

                // The dialog closes right away, and the task carries on after it is gone.
                dialog.dismiss();
            }
        });

        TextView addUsersButton = (TextView) dialogView.findViewById(R.id.addUsersButton);
        addUsersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without permission to add users, only an explanatory alert is shown.
                if (canAddToGroup) {
                    // Filled in doInBackground and read in onPostExecute; AsyncTask makes the
                    // background writes visible to onPostExecute.
                    final ArrayList<Mentions.Mention> notInGroupUsers = new ArrayList<Mentions.Mention>();
                    AsyncTask<Void, Void, ApiResponse> addGroupTask = new AsyncTask<Void, Void, ApiResponse>() {

                        @Override
                        protected void onPreExecute() {
                            // Progress is shown on the main thread before the network work starts,
                            // and hidden again in onPostExecute.
                            activity.showProgress();
                        }

                        @Override
                        protected ApiResponse doInBackground(Void... unused) {
                            ApiResponse response = null;
                            NetworkConfig2 networkData = app.getConfigStore().getNetworkConfig(currentUser.getTbId());
                            ArrayList<Integer> list = new ArrayList<Integer>(app.getContactStore().getNetworkMap(currentUser.getTbId()).keySet());
                            // Only users in the group-creation target list are sent to the server;
                            // the rest go to notInGroupUsers.
                            ArrayList<Integer> invitedParticipants = app.getContactStore().getCreateGroupTargets(currentUser.getTbId(), networkData, list);
                            ArrayList<Mentions.Mention> pendingMentions = new ArrayList<Mentions.Mention>();
                            for (Mentions.Mention mention : mentionList) {
                                Integer tbid = Integer.valueOf(mention.getId());
                                if (invitedParticipants.contains(tbid)) {
                                    pendingMentions.add(mention);
                                } else {
                                    notInGroupUsers.add(mention);
                                }
                            }

                            // Any failure while building or sending the request leaves response
                            // null, and onPostExecute then shows the failure toast.
                            try {
                                int groupId = group.getTbId();
                                ArrayList<Integer> tbIds = new ArrayList<Integer>();
                                for (Mentions.Mention mention : pendingMentions) {
                                    tbIds.add(Integer.valueOf(mention.getId()));
                                }

                                Map<String, String> params = new HashMap<String, String>();
                                params.put("appKey", currentUser.getAppKey());
                                params.put("clientType", "1");
                                params.put("token", currentUser.getAccessTokenValue());
                                params.put("groupId", Integer.toString(groupId));
                                // Ids are comma-joined: 7, 12 and 30 give "7,12,30". With no
                                // eligible user the string stays empty and is still posted.
                                String tbIdText = "";
                                if (tbIds != null && tbIds.size() > 0) {
                                    for (int i = 0; i < tbIds.size(); i++) {
                                        if (i == 0) {
                                            tbIdText += tbIds.get(i);
                                        } else {
                                            tbIdText += "," + tbIds.get(i);
                                        }
                                    }
                                }
                                params.put("tbId", tbIdText);

                                // make API call
                                String url = ApiUrls.buildUrl("api/group/add");
                                // Synchronous POST, which is acceptable here because
                                // doInBackground runs off the main thread.
                                response = ApiClient.post(url, params);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return response;
                        }

                        @Override
                        protected void onPostExecute(ApiResponse response) {
                            try {
                                activity.hideProgress();
                                // The message is sent only after the server confirms the add; on
                                // failure it is not sent and the input keeps its text.
                                if (response != null && response.isSuccess()) {
                                    app.getMessageSender().sendText(chatKey, content, messageType, messageMentions, messageInfo);
                                    editText.setText("");

                                    // Users who could not be added are listed, joined with ", ".
                                    if (notInGroupUsers.size() > 0) {
                                        String notInGroupList = "";
                                        for (TextContent.Mentions.Mention mention : notInGroupUsers) {
                                            if (!TextUtils.isEmpty(notInGroupList)) {
                                                notInGroupList += ", ";
                                            }
                                            notInGroupList += mention.getText();
                                        }

                                        new AlertDialog.Builder(activity)
                                                .setMessage(activity.getString(R.string.alert_added_successfully, notInGroupList))
                                                .setPositiveButton(activity.getString(R.string.action_ok), null)
                                                .show();
                                    }
                                } else {
                                    Toast.makeText(activity, activity.getString(R.string.msg_unable_add_group_user), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    addGroupTask.execute();
                } else {
                    new AlertDialog.Builder(activity)
                            .setMessage(activity.getString(R.string.alert_only_admins_add_users_to_group))
                            .setPositiveButton(activity.getString(R.string.action_ok), null)
                            .show();
                }

                // Dismissed in both branches, while any started task runs on.
                dialog.dismiss();
            }
        });

        TextView sendAllButton = (TextView) dialogView.findViewById(R.id.sendAllButton);
        sendAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the message exactly as composed, with no extra alerts or group changes.
                app.getMessageSender().sendText(chatKey, content, messageType, messageMentions, messageInfo);
                editText.setText("");
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Check if the given offset represents the end of a mention span.
     *
     * @param offset Offset in the text.
     * @return True if the given offset represents the end of a span, otherwise false.
     */
    public boolean isSpanEndingAt(int offset) {
        // With no text there is no span, so false.
        Editable editable = editText.getText();

        if (editable == null) {
            return false;
        }

        // Spans do not come back in end order, so every span is checked.
        MentionSpan[] spans = editable.getSpans(0, editable.length(), MentionSpan.class);
        if (spans != null) {
            for (MentionSpan span : spans) {
                int spanEnd = editable.getSpanEnd(span);
                if (spanEnd == offset) {
                    return true;
                } else if (spanEnd > offset) {
                    continue;
                }
            }
        }

        return false;
    }


    /**
     * Lets callers ignore the text changes that insertMention itself causes.
     */
    public boolean isInserting() {
        return inserting.get();
    }

    /**
     * Insert a mention into the text at the cursor position given user.
     *
     * @param tbId             TbId of the mention.
     * @param query            Text of the mention, without the leading @.
     * @param selectionEnd     Cursor offset; the mention starts at the nearest @ before it.
     * @param rewriteQueryTerm Whether to replace the typed text with the mention.
     */
    public void insertMention(int tbId, String query, int selectionEnd, boolean rewriteQueryTerm) {
        try {
            // Reset in finally, so an early return or an exception cannot leave the flag stuck at
            // true.
            inserting.set(true);

            Editable editable = editText.getText();
            int start = -1;
            // Scans back from the cursor to the nearest '@'. Example: "hi @an" with the cursor at
            // 6 gives start 3.
            for (int i = selectionEnd - 1; i >= 0; i--) {
                if (editable.charAt(i) == '@') {
                    start = i;
                    break;
                }
            }
            // Without an '@' before the cursor, nothing is inserted.
            if (start == -1) {
                return;
            }

            query = "@" + query;
            if (rewriteQueryTerm) {
                // Replaces the typed term with the full mention plus a space. Example: "@an" from
                // 3 to 6 becomes "@ann ".
                editable.replace(start, selectionEnd, query + " ");
            }
            // The span leaves out the trailing space. Example: start 3 plus length 4 of "@ann"
            // gives end 7.
            int end = start + query.length();

            Mentions.Mention mention = new Mentions.Mention(Integer.toString(tbId), "user", query, start);
            MentionSpan span = new MentionSpan(mention, this);
            // EXCLUSIVE_EXCLUSIVE means text typed at either edge is not pulled into the span.
            editable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            editText.setSelection(end + 1); // Adding one as we added a space after query.

            inserting.set(false);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            inserting.set(false);
        }
    }

    /**
     * Select the span at the given cursor offset. If a span was
     * found and selected then this method will return true, otherwise
     * false.
     *
     * @param offset The cursor offset.
     * @return True if a span was found and selected, false if no span at
     * the given offset exists.
     */
    private boolean selectSpanAt(int offset) {
        Editable editable = editText.getText();

        if (editable == null) {
            return false;
        }

        // Deselect any currently selected spans.
        for (MentionSpan span : editable.getSpans(0, editable.length(), MentionSpan.class)) {
            if (span.isSelected()) {
                span.setSelected(false);
                refreshSpan(editText, span);
            }
        }

        // Check if we have a span at this location.
        MentionSpan[] spans = editable.getSpans(offset, offset, MentionSpan.class);
        // If spans overlap here, only the first one returned is considered.
        if (spans.length != 0) {
            MentionSpan span = spans[0];

            int spanStart = editable.getSpanStart(span);
            int spanEnd = editable.getSpanEnd(span);

            // The offset should be strictly within the bounds of the
            // span, not at its beginning or its end.
            if (offset > spanStart && offset < spanEnd) {
                editText.setSelection(spanEnd);
                return true;
            }
        }

        return false;
    }

    /**
     * Find the span at the given offset in the text.
     *
     * @param event The touch event containing the x,y coordinates.
     * @return A span, or null if no span was found at the current location.
     */
    protected MentionSpan findSpanAt(MotionEvent event) {
        MentionSpan clickedSpan = null;
        Layout layout = editText.getLayout();

        if (event != null && layout != null) {
            // Converts the touch point into a text offset: padding is removed and scrolling is
            // added, then the point is mapped to a line and a character.
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Calculate the offset of the click position in our view.
            x -= editText.getTotalPaddingLeft();
            y -= editText.getTotalPaddingTop();

            // Also account for any scrolling the TextView might have.
            x += editText.getScrollX();
            y += editText.getScrollY();

            int line = layout.getLineForVertical(y);

            int offset = layout.getOffsetForHorizontal(line, x);

            // A touch at or past the end of the text maps to no span.
            if (editText.getText() != null && offset >= editText.getText().length()) {
                return null;
            }

            // See if an object exists at this location.
            MentionSpan[] spans = editText.getText().getSpans(offset, offset, MentionSpan.class);
            if (spans.length > 0) {
                // If spans overlap here, only the first one returned is considered.
                clickedSpan = spans[0];

                // A tap on the end of the span is ignored.
                if (editText.getText().getSpanEnd(clickedSpan) == offset) {
                    clickedSpan = null;
                }
            }
        }

        return clickedSpan;
    }

    /**
     * Re-attaches the span so that it is redrawn in its current state.
     *
     * @param editText Host EditText.
     * @param span     Span to refresh.
     */
    private void refreshSpan(EditText editText, MentionSpan span) {
        // Re-attaching uses the span's current bounds, so these are read before removal.
        Editable editable = editText.getText();
        int start = editable.getSpanStart(span);
        int end = editable.getSpanEnd(span);

        // Skips spans that are detached (-1), empty, or past the end of the text, because setSpan
        // would reject such bounds.
        if (start < 0 || end <= start || end > editable.length()) {
            return;
        }

        // Re-attach span in order to fire onDraw event.
        editable.removeSpan(span);
        editable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
