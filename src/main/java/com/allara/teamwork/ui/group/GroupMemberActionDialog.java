/*
 * Shows a list of actions for one group member and reports the chosen action to a listener. The
 * argument constructor builds two parallel lists, display labels and action codes, adding one
 * entry for each permission flag that is true, always in the same order. onCreateDialog turns the
 * labels into the dialog's items. Its click handler maps the tapped index back through the codes
 * to the matching listener callback, passing the stored member. A listener must be set before the
 * tap; with none set, a tap calls nothing.
 */
package com.allara.teamwork.ui.group;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.allara.teamwork.R;

import java.util.ArrayList;

import unnamed.Contact;

public class GroupMemberActionDialog extends DialogFragment {

    public interface OnActionSelectedListener {
        public void onView(Contact member);
        public void onMessage(Contact member);
        public void onRemove(Contact member);
        public void onMakeAdmin(Contact member);
    }

    /**
     * These codes are stored in actions, and the click switch compares against these same
     * constants. A new action therefore needs a constant here, an entry in the constructor and a
     * case in onClick.
     */
    final static String ACTION_VIEW = "VIEW";
    final static String ACTION_MESSAGE = "MESSAGE";
    final static String ACTION_REMOVE = "REMOVE";
    final static String ACTION_MAKE_ADMIN = "MAKE_ADMIN";

    Contact member;
    GroupContactItem item;
    OnActionSelectedListener listener;
    ArrayList<String> actions;
    ArrayList<String> labels;

    public void setListener(OnActionSelectedListener listener) {
        this.listener = listener;
    }

    public GroupContactItem getItem() {
        return item;
    }

    /**
     * Leaves member and item null and both lists empty, so a dialog built this way offers no
     * choices.
     */
    public GroupMemberActionDialog() {
        super();
        // Keeps this instance, and the fields filled by the argument constructor, across
        // configuration changes such as rotation.
        setRetainInstance(true);
        labels = new ArrayList<String>();
        actions = new ArrayList<String>();
    }

    public GroupMemberActionDialog(Context context, Contact member, GroupContactItem item,
                                   boolean canView, boolean canMessage, boolean canRemove,
                                   boolean canMakeAdmin, boolean isAdmin) {
        super();
        this.member = member;
        this.item = item;
        setRetainInstance(true);
        labels = new ArrayList<String>();
        actions = new ArrayList<String>();
        // Each true flag appends one label and one code at the same index, so labels.get(i) always
        // describes actions.get(i). For example, with only canView and canRemove true, both lists
        // hold two entries and index 1 is REMOVE. Labels are a localized prefix, a space and the
        // member's display name; the two admin entries carry no name.
        if (canView) {
            labels.add(context.getString(R.string.groups_view_member) + " " + member.getDisplayName());
            actions.add(ACTION_VIEW);
        }
        if (canMessage) {
            labels.add(context.getString(R.string.contacts_list_message) + " " + member.getDisplayName());
            actions.add(ACTION_MESSAGE);
        }
        if (canRemove) {
            labels.add(context.getString(R.string.groups_remove_member) + " " + member.getDisplayName());
            actions.add(ACTION_REMOVE);
        }
        if (canMakeAdmin) {
            labels.add(context.getString(R.string.groups_make_admin));
            actions.add(ACTION_MAKE_ADMIN);
        }
        if (isAdmin) {
            labels.add(context.getString(R.string.groups_remove_admin));
            actions.add(ACTION_MAKE_ADMIN);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setItems(
                labels.toArray(new String[labels.size()]),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's index into labels, and it is used here on
                        // actions because both lists were built in step. A code that matches no
                        // case is ignored.
                        switch (actions.get(which)) {
                            case ACTION_VIEW:
                                if (listener != null) {
                                    listener.onView(member);
                                }
                                break;
                            case ACTION_MESSAGE:
                                if (listener != null) {
                                    listener.onMessage(member);
                                }
                                break;
                            case ACTION_REMOVE:
                                if (listener != null) {
                                    listener.onRemove(member);
                                }
                                break;
                            case ACTION_MAKE_ADMIN:
                                if (listener != null) {
                                    listener.onMakeAdmin(member);
                                }
                                break;
                        }
                    }
                }
        );

        // Create the AlertDialog object and return it
        return builder.create();
    }

}
