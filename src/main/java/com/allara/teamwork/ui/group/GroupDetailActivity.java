/*
 * Drives the group detail screen: the header, the field and member list, and the requests that
 * change the group. bindGroup derives shared state (the admin flag, adminIds, memberIds) from the
 * current group, draws the header and starts LoadListTask, which builds the rows off the main
 * thread from that state and swaps them into listItems, the list the adapter holds. Row taps lead
 * to the field editors, the member menu, the contact picker or the leave prompt, and each of these
 * ends in a GroupRequestTask. The screen never edits group itself; it redraws when a group update
 * broadcast makes the receiver load a fresh copy from the store.
 */
package com.allara.teamwork.ui.group;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.profile.FieldEditActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import unnamed.AccountInfo;
import unnamed.AnniversaryDatePickerDialog;
import unnamed.ApiClient;
import unnamed.ApiEndpoints;
import unnamed.Contact;
import unnamed.CustomField;
import unnamed.Group;
import unnamed.GroupConfig;
import unnamed.GroupManager;
import unnamed.HttpResponse;
import unnamed.ImageLoader;
import unnamed.LetterAvatarDrawable;
import unnamed.ServiceLocator;
import unnamed.SessionPreferences;
import unnamed.UrlOpener;
import unnamed.UserConfig;
import unnamed.ViewUtils;

/**
 * Shows a group (extra EXTRA_GROUP, the Group as JSON): its name and photo, its custom fields,
 * its members with the admins badged, and the actions the user's rights allow. A group admin
 * (listed in groupAdminIDs, the creator, or a member type with MANAGE_UPDATE) may rename the
 * group, edit its fields, add and remove members and make or unmake admins, all through
 * api/group/update; anyone may leave through api/group/leave when allowLeaveGroup is "Y". Member
 * types with HIDE_INFO see no member list unless they also have VIEW_ALL. The screen reloads
 * from the group store on GROUP_UPDATE_ACTION for this group.
 */
public class GroupDetailActivity extends BaseActivity {

    public static final String EXTRA_GROUP = "EXTRA_GROUP";

    /**
     * Request codes that onActivityResult uses to tell an editor result from a contact pick.
     */
    private static final int REQUEST_FIELD_EDIT = 2;
    private static final int REQUEST_SELECT_CONTACTS = 3;

    private AccountInfo account;
    private Group group;
    /**
     * Set by bindGroup; it gates the name click, field editing, the add-member row and the admin
     * actions in the member menu.
     */
    private boolean admin;

    private TextView groupNameView;
    private TextView titleView;
    private ImageView avatarView;
    private GroupAdapter adapter;
    /**
     * The adapter holds this same list; LoadListTask clears and refills it in place, so the field
     * must never be reassigned.
     */
    private ArrayList<GroupItem> listItems = new ArrayList<GroupItem>();
    /**
     * Ids whose member type is above 0, rebuilt by bindGroup; member changes copy this list and
     * send the whole result.
     */
    private ArrayList<Integer> memberIds = new ArrayList<Integer>();
    private ArrayList<Integer> adminIds = new ArrayList<Integer>();
    /**
     * Single instances, so the click handler can recognise these rows by identity.
     */
    private GroupInviteItem inviteItem = new GroupInviteItem();
    private ClickableItem leaveItem = new ClickableItem();
    private Handler handler = new Handler();

    private BroadcastReceiver groupUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<Integer> newIds = intent.getIntegerArrayListExtra(GroupManager.GROUP_NEW_GPIDS);
            ArrayList<Integer> updateIds = intent.getIntegerArrayListExtra(GroupManager.GROUP_UPDATE_GPIDS);
            boolean all = intent.getBooleanExtra(GroupManager.GROUP_UPDATE_ALL, false);
            // Reloads only when the broadcast covers every group or names this group's id among
            // new or updated ids; for example updateIds [4, 9] reloads group 9.
            if (all || (newIds != null && newIds.contains(group.getTbId()))
                    || (updateIds != null && updateIds.contains(group.getTbId()))) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The store is read later on the main thread; a null result, for a group
                        // the store no longer has, leaves the screen as it is.
                        Group updated = getApp().getGroupStore().getGroup(account.getTbId(), group.getTbId());
                        if (updated != null) {
                            group = updated;
                            bindGroup();
                        }
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }

        account = SessionPreferences.getCurrentSessionInfo(getApplicationContext());
        String json = getIntent().getStringExtra(EXTRA_GROUP);
        if (!TextUtils.isEmpty(json)) {
            group = ServiceLocator.getJsonHelper().fromJson(json, Group.class);
        }
        // Without a parsed group or a session there is nothing to show, so the screen closes; all
        // later code assumes both are set.
        if (group == null || account == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_group_detail);
        Toolbar toolbar = initToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        setActivityTitle("");

        avatarView = (ImageView) findViewById(R.id.avatarView);
        titleView = (TextView) findViewById(R.id.titleView);
        groupNameView = (TextView) findViewById(R.id.groupNameView);
        groupNameView.setTextSize(26);
        groupNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only admins can rename. The editor gets a field with id groupName, which
                // onActivityResult routes to a groupName parameter rather than customFieldsJson,
                // and the name may not be left empty.
                if (admin) {
                    openFieldEditor(new CustomField("groupName", getString(R.string.label_enter_group_name),
                            "FIELD_TEXT", false, group.getName()), false);
                }
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabEdit);
        fab.setImageDrawable(ViewUtils.getTintedDrawable(this, R.drawable.ic_chat_white_24dp, R.color.colorPrimary));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the chat for the group's own tbId.
                UrlOpener.openChatWithExtras(GroupDetailActivity.this, getApp(), group.getTbId(), true, null, true);
            }
        });

        adapter = new GroupAdapter(this, account, listItems, 0);
        adapter.setShowDividers(true);
        adapter.setListener(new GroupAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position, String action) {
                // Positions outside listItems, such as -1, are ignored.
                if (position < 0 || position >= listItems.size()) {
                    return;
                }
                GroupItem item = listItems.get(position);
                // Field rows open an editor and member rows the member menu; the invite and leave
                // rows are matched by identity.
                if (item instanceof GroupMemberItem) {
                    editField(((GroupMemberItem) item));
                } else if (item instanceof GroupContactItem) {
                    showMemberMenu((GroupContactItem) item);
                } else if (item == inviteItem) {
                    openContactSelector();
                } else if (item == leaveItem) {
                    confirmLeave();
                }
            }
        });
        RecyclerView list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        // First draw from the group passed in; later draws come from the receiver.
        bindGroup();
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(GroupManager.GROUP_UPDATE_ACTION);
        // Registered only while started, so a broadcast sent while stopped causes no redraw on
        // return.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(groupUpdateReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(groupUpdateReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every returned result, cancelled ones included, before the result checks.
        SessionPreferences.setLastActiveTime(getApp(), -1L);
        // A cancel, or a result without data, changes nothing.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_FIELD_EDIT:
                String json = data.getStringExtra("EXTRA_FIELD");
                CustomField field = TextUtils.isEmpty(json) ? null
                        : ServiceLocator.getJsonHelper().fromJson(json, CustomField.class);
                if (field != null) {
                    // The name editor's result carries id groupName and updates the group name;
                    // any other id is a custom field.
                    if (field.getId().equals("groupName")) {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("groupName", field.getValue());
                        updateGroup(params);
                    } else {
                        updateField(field);
                    }
                }
                break;
            case REQUEST_SELECT_CONTACTS:
                ArrayList<Integer> picked = data.getIntegerArrayListExtra("RESULT_SELECTED_CONTACT_IDS");
                if (picked != null && picked.size() > 0) {
                    // Picked ids are merged into the current members without duplicates; for
                    // example members [1, 2] and picks [2, 5] send [1, 2, 5].
                    ArrayList<Integer> members = new ArrayList<Integer>(memberIds);
                    for (Integer id : picked) {
                        if (!members.contains(id)) {
                            members.add(id);
                        }
                    }
                    updateMembers(members);
                }
                break;
        }
    }

    // #region Binding

    /**
     * Redraws the header from the current group and rebuilds the list off the main thread, since
     * members not cached yet are fetched from the server: fields, the members header, the
     * add-member row for admins, one row per member (admins badged), then the leave row.
     */
    private void bindGroup() {
        GroupConfig groupConfig = getApp().getConfigStore().getGroupConfig(account.getTbId());
        int me = account.getTbId();
        // The user's member type, or null when the user is not in the members map; here it only
        // feeds the permission check.
        Integer myType = group.getMembersList().get(me);

        adminIds = readAdminIds(group);
        String creator = group.getPropertiesMapping().get(GroupConfig.PROPERTY_GROUP_CREATOR_ID);
        // Any one of three makes the user an admin: being in the admin ids, matching the creator
        // id (stored as a string, hence the string compare), or having a member type with the
        // update permission.
        admin = adminIds.contains(me) || Integer.toString(me).equals(creator)
                || (myType != null && groupConfig.hasPermission(myType, GroupConfig.PERMISSION_UPDATE));

        groupNameView.setText(group.getName());
        int size = getResources().getDimensionPixelSize(R.dimen.avatar_image_size);
        // Groups without an avatar URL get a letter avatar drawn from the name and id.
        if (!TextUtils.isEmpty(group.getAvatarUrl())) {
            ImageLoader.INSTANCE.loadAvatar(group, this, avatarView,
                    ViewUtils.getCloseDrawable(getResources()), size);
        } else {
            avatarView.setImageDrawable(new LetterAvatarDrawable(this, size, group.getTbId(), true, group.getName()));
        }

        memberIds = new ArrayList<Integer>();
        // Only entries with a positive member type count as members; for example {5: 1, 7: 0}
        // gives [5]. The count in the title uses the same list.
        for (Map.Entry<Integer, Integer> entry : group.getMembersList().entrySet()) {
            if (entry.getValue() != null && entry.getValue() > 0) {
                memberIds.add(entry.getKey());
            }
        }
        titleView.setText(getString(R.string.label_members) + " (" + memberIds.size() + ")");
        titleView.setVisibility(View.VISIBLE);

        // The task takes the group and config it was started for; memberIds, adminIds and admin
        // must already be set above, since the task reads them from the activity.
        new LoadListTask(group, groupConfig).execute();
    }

    class LoadListTask extends AsyncTask<Void, Void, ArrayList<GroupItem>> {
        /**
         * The group this task was started for; onPostExecute compares it with the current group to
         * drop stale results.
         */
        private Group source;
        private GroupConfig groupConfig;

        LoadListTask(Group source, GroupConfig groupConfig) {
            this.source = source;
            this.groupConfig = groupConfig;
        }

        @Override
        protected ArrayList<GroupItem> doInBackground(Void... voids) {
            int me = account.getTbId();
            Integer myType = source.getMembersList().get(me);
            // Members are hidden only with HIDE_INFO and without VIEW_ALL; a user with no member
            // type sees them.
            boolean hideMembers = myType != null && groupConfig.hasPermission(myType, GroupConfig.PERMISSION_HIDE_INFO)
                    && !groupConfig.hasPermission(myType, GroupConfig.PERMISSION_VIEW_ALL);
            // Leaving is offered only when the allow-leave property equals Y, in any case.
            boolean canLeave = "Y".equalsIgnoreCase(source.getPropertiesMapping().get(GroupConfig.PROPERTY_ALLOW_LEAVE_GROUP));

            ArrayList<GroupItem> items = new ArrayList<GroupItem>();
            items.addAll(buildFieldItems(groupConfig));
            if (!hideMembers) {
                items.add(new GroupHeaderItem());
                if (admin) {
                    items.add(inviteItem);
                }
                UserConfig userConfig = getApp().getConfigStore().getUserConfig(me);
                // Members come from the user store, which may fetch uncached ones from the server;
                // the call gets a copy of memberIds, not the list itself.
                ArrayList<Contact> members = getApp().getUserStore().getContacts(account, userConfig,
                        new ArrayList<Integer>(memberIds), true);
                Collections.sort(members, new Comparator<Contact>() {
                    @Override
                    public int compare(Contact c1, Contact c2) {
                        // Sorted by display name ignoring case, so "b" sorts before "C".
                        return c1.getDisplayName().compareToIgnoreCase(c2.getDisplayName());
                    }
                });
                for (int i = 0; i < members.size(); i++) {
                    GroupContactItem item = new GroupContactItem(members.get(i));
                    item.setPinned(adminIds.contains(members.get(i).getTbId()));
                    // Only the last member row is flagged.
                    item.setFlagged(i == members.size() - 1);
                    items.add(item);
                }
            }
            if (canLeave) {
                items.add(new GroupDividerItem());
                items.add(leaveItem);
            }
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<GroupItem> items) {
            // Dropped when the activity is closing or when a newer bindGroup has replaced group,
            // since a later task will deliver the current rows.
            if (isFinishing() || source != group) {
                return;
            }
            listItems.clear();
            listItems.addAll(items);
            // The adapter's max selection is set to the member count.
            adapter.setMaxSelection(memberIds.size());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * One row per group custom field, grouped phone, email, address, then the rest, each group
     * sorted by name. The first row of each group shows its type icon; admins see the edit arrow
     * on fields that are not protected.
     */
    private ArrayList<GroupMemberItem> buildFieldItems(GroupConfig groupConfig) {
        // Sections in display order; the fourth gathers the remaining listed types, and a field
        // whose type appears in none of them gets no row.
        String[][] order = {
                {"FIELD_PHONE"}, {"FIELD_EMAIL"}, {"FIELD_ADDRESS"},
                {"FIELD_TEXT", "FIELD_LONGTEXT", "FIELD_URL", "FIELD_DATE", "FIELD_ANNIVERSARY"}};
        ArrayList<GroupMemberItem> result = new ArrayList<GroupMemberItem>();
        for (String[] types : order) {
            ArrayList<GroupMemberItem> section = new ArrayList<GroupMemberItem>();
            for (CustomField definition : groupConfig.getCustomFields()) {
                for (String type : types) {
                    if (type.equals(definition.getType())) {
                        // A fresh CustomField per row pairs the config definition with the group's
                        // value for that id, null when unset.
                        CustomField field = new CustomField(definition.getId(), definition.getName(),
                                definition.getType(), definition.isProtected(),
                                group.getCustomFieldsMapping().get(definition.getId()));
                        GroupMemberItem item = new GroupMemberItem(field);
                        // selected mirrors the admin flag on every field row.
                        item.setSelected(admin);
                        section.add(item);
                    }
                }
            }
            Collections.sort(section, new Comparator<GroupMemberItem>() {
                @Override
                public int compare(GroupMemberItem i1, GroupMemberItem i2) {
                    // Within a section, names compare case-sensitively.
                    return i1.getMember().getName().compareTo(i2.getMember().getName());
                }
            });
            // Empty sections add nothing. For a non-empty one its first row gets setAdmin(true),
            // and the last row already in the result gets setCanMessage(true), marking the end of
            // the previous section.
            if (section.size() > 0) {
                section.get(0).setAdmin(true);
                if (result.size() > 0) {
                    result.get(result.size() - 1).setCanMessage(true);
                }
                result.addAll(section);
            }
        }
        // setRemovable marks the very first field row and setCanView the very last.
        if (result.size() > 0) {
            result.get(0).setRemovable(true);
            result.get(result.size() - 1).setCanView(true);
        }
        return result;
    }

    /**
     * groupAdminIDs holds a JSON array of user ids, such as "[5,12]". A missing or malformed
     * value gives no admins.
     */
    private static ArrayList<Integer> readAdminIds(Group group) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        String value = group.getPropertiesMapping().get(GroupConfig.PROPERTY_GROUP_ADMIN_IDS);
        if (!TextUtils.isEmpty(value)) {
            try {
                JSONArray array = new JSONArray(value);
                for (int i = 0; i < array.length(); i++) {
                    ids.add(array.getInt(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ids;
    }

    // #endregion

    // #region Actions

    private void editField(GroupMemberItem item) {
        final CustomField field = item.getMember();
        // Non-admins and protected fields get no editor.
        if (!admin || field.isProtected()) {
            return;
        }
        // Date and anniversary fields use pickers; every other type opens the text editor, where
        // an empty value is allowed.
        switch (field.getType()) {
            case "FIELD_DATE":
                pickDate(field);
                break;
            case "FIELD_ANNIVERSARY":
                pickAnniversary(field);
                break;
            default:
                openFieldEditor(field, true);
                break;
        }
    }

    private void openFieldEditor(CustomField field, boolean canBeEmpty) {
        Intent intent = new Intent(this, FieldEditActivity.class);
        // The field travels as JSON and comes back under the same key in onActivityResult.
        intent.putExtra("EXTRA_FIELD", ServiceLocator.getJsonHelper().toJson(field));
        intent.putExtra("EXTRA_FIELD_CAN_EMPTY", canBeEmpty);
        startActivityForResult(intent, REQUEST_FIELD_EDIT);
    }

    private void pickDate(final CustomField field) {
        Calendar calendar = Calendar.getInstance();
        // The picker starts on the stored yyyy-MM-dd date, or on today when the value is empty or
        // does not parse.
        if (!TextUtils.isEmpty(field.getValue())) {
            try {
                Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(field.getValue());
                calendar.setTime(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePicker months count from 0, hence month + 1: picking month 0, day 9 stores a
                // value ending in -01-09.
                field.setValue(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
                updateField(field);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void pickAnniversary(final CustomField field) {
        AnniversaryDatePickerDialog dialog = new AnniversaryDatePickerDialog();
        // Anniversaries are stored as two dash-separated numbers such as 03-07; any other shape,
        // or a non-numeric part, opens the dialog with its defaults.
        String[] parts = TextUtils.isEmpty(field.getValue()) ? new String[0] : field.getValue().split("-");
        if (parts.length == 2) {
            try {
                dialog = new AnniversaryDatePickerDialog(Integer.valueOf(parts[0]), Integer.valueOf(parts[1]));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        dialog.setListener(new AnniversaryDatePickerDialog.DatePickedListener() {
            @Override
            public void onDateSet(int month, int day) {
                // Both numbers are zero-padded with Latin digits, so month 3 and day 7 become
                // 03-07.
                DecimalFormat twoDigits = new DecimalFormat("00", DecimalFormatSymbols.getInstance(Locale.US));
                field.setValue(twoDigits.format(month) + "-" + twoDigits.format(day));
                updateField(field);
            }

            // Cancelling leaves the field as it was.
            @Override
            public void onCancel() {
            }
        });
        dialog.show(getSupportFragmentManager(), AnniversaryDatePickerDialog.TAG);
    }

    private void showMemberMenu(final GroupContactItem item) {
        final Contact member = item.getContact();
        // On the user's own row every action is off; the admin actions also need admin rights, and
        // of the last two only one applies, chosen by whether the member is already an admin.
        boolean self = member.getTbId() == account.getTbId();
        boolean memberIsAdmin = adminIds.contains(member.getTbId());
        GroupMemberActionDialog dialog = new GroupMemberActionDialog(this, member, item,
                !self, !self, admin && !self, admin && !self && !memberIsAdmin, admin && !self && memberIsAdmin);
        dialog.setListener(new GroupMemberActionDialog.OnActionSelectedListener() {
            @Override
            public void onView(Contact contact) {
                UrlOpener.openDetails(GroupDetailActivity.this, getApp(), contact.getTbId(), false, true);
            }

            @Override
            public void onMessage(Contact contact) {
                UrlOpener.openChatWithExtras(GroupDetailActivity.this, getApp(), contact.getTbId(), false, null, true);
            }

            @Override
            public void onRemove(Contact contact) {
                ArrayList<Integer> members = new ArrayList<Integer>(memberIds);
                // Integer.valueOf makes this remove the id by value; remove(int) would treat the
                // id as an index.
                members.remove(Integer.valueOf(contact.getTbId()));
                updateMembers(members);
            }

            @Override
            public void onMakeAdmin(Contact contact) {
                // The same action makes a member admin or, for an admin, removes the right.
                ArrayList<Integer> admins = new ArrayList<Integer>(adminIds);
                if (admins.contains(contact.getTbId())) {
                    admins.remove(Integer.valueOf(contact.getTbId()));
                } else {
                    admins.add(contact.getTbId());
                }
                // The whole admin array is sent as one properties object under the admin-ids key.
                JSONObject properties = new JSONObject();
                try {
                    properties.put(GroupConfig.PROPERTY_GROUP_ADMIN_IDS, new JSONArray(admins));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Map<String, String> params = new HashMap<String, String>();
                params.put("propertiesJson", properties.toString());
                updateGroup(params);
            }
        });
        dialog.show(getSupportFragmentManager(), "MemberMenu");
    }

    private void openContactSelector() {
        Intent intent = new Intent(this, SelectContactsActivity.class);
        intent.putExtra("EXTRA_TITLE", getString(R.string.label_add_member));
        // The picker gets list type 2 and the current member ids.
        intent.putExtra("EXTRA_LIST_TYPE", 2);
        intent.putExtra("EXTRA_FILTER_CONTACT_IDS", memberIds);
        startActivityForResult(intent, REQUEST_SELECT_CONTACTS);
    }

    private void confirmLeave() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.group_leave_confirm)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty map suffices, since the task adds the credentials and the group
                        // id.
                        new GroupRequestTask(ApiEndpoints.GROUP_LEAVE, new HashMap<String, String>(), true).execute();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void updateField(CustomField field) {
        JSONObject fields = new JSONObject();
        try {
            // A cleared value goes out as an empty string; only this one field is sent.
            fields.put(field.getId(), field.getValue() == null ? "" : field.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("customFieldsJson", fields.toString());
        updateGroup(params);
    }

    /**
     * Sends the whole new member list, comma-separated, as api/group/add does.
     */
    private void updateMembers(ArrayList<Integer> members) {
        Map<String, String> params = new HashMap<String, String>();
        // For example [3, 8, 12] is sent as 3,8,12.
        params.put("tbId", TextUtils.join(",", members));
        updateGroup(params);
    }

    private void updateGroup(Map<String, String> params) {
        // Every change goes to the update endpoint with leave false.
        new GroupRequestTask(ApiEndpoints.GROUP_UPDATE, params, false).execute();
    }

    // #endregion

    /**
     * Posts one group request with the session's credentials and the group id. Leaving closes
     * the screen on success; an update waits for the group sync to redraw it.
     */
    class GroupRequestTask extends AsyncTask<Void, Void, HttpResponse> {
        private String path;
        private Map<String, String> params;
        private boolean leave;

        GroupRequestTask(String path, Map<String, String> params, boolean leave) {
            this.path = path;
            this.params = params;
            this.leave = leave;
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected HttpResponse doInBackground(Void... voids) {
            // Credentials and the group id are added to the caller's map on the background thread,
            // overwriting any keys of the same name.
            params.put("appKey", account.getAppKey());
            params.put("clientType", "1");
            params.put("token", account.getAccessTokenValue());
            params.put("groupId", Integer.toString(group.getTbId()));
            return ApiClient.post(ApiEndpoints.buildUrl(path), params);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            hideProgress();
            // A null response or a non-success one shows the error toast.
            if (response != null && response.isSuccess()) {
                if (leave) {
                    finish();
                }
            } else {
                Toast.makeText(GroupDetailActivity.this, R.string.group_update_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
