/*
 * Walks the people screens as a user would, with alice logged in. A link through
 * UrlOpener.openDetails or a button starts a screen, People.started takes its start intent, and
 * People.open opens the activity from it. Results go back with receiveResult, as the system would
 * deliver them once a sub-screen finishes. No outside app runs. The tests build the field editor
 * and contact picker themselves and answer the gallery and crop intents with a JPEG written by
 * jpeg(). Outcomes are checked in the test server's store and in list rows found by their text.
 * The tests keep waiting because server calls finish off the main thread.
 */
package com.allara.teamwork.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.TestApp;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.chat.ChatActivity;
import com.allara.teamwork.ui.contact.ContactDetailActivity;
import com.allara.teamwork.ui.group.CreateGroupActivity;
import com.allara.teamwork.ui.group.GroupDetailActivity;
import com.allara.teamwork.ui.group.SelectContactsActivity;
import com.allara.teamwork.ui.profile.ChangePasswordActivity;
import com.allara.teamwork.ui.profile.FieldEditActivity;
import com.allara.teamwork.ui.profile.ProfileActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;
import unnamed.UrlOpener;

/**
 * Contacts, groups and the profile, signed in as alice (NORTH) against the replacement server:
 * a contact's details with call, chat and vCard, creating a group, a group's
 * details and member actions, the profile with a field, the name and the photo, and the
 * password.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsGroupsProfileTest extends TestApp.Case {

    /**
     * Keys of the store's users and of a group's members map; TEAM is also a key of
     * store().groups.
     */
    private static final int ALICE = 1001;
    private static final int BOB = 1002;
    private static final int CAROL = 2001;
    private static final int TEAM = 100;

    /**
     * The main screen from the login; detail links and section changes go through it.
     */
    private MainActivity main;

    @Before
    public void login() {
        main = TestApp.loginAlice();
        People.clearStarted();
    }

    private static Store store() {
        return TestApp.server().getStore();
    }

    @Test
    public void contactDetailsListTheFieldsAndCallChatAndSaveTheContact() throws Exception {
        // Opens bob's details as a link would; the screen it starts is then opened from that
        // intent.
        UrlOpener.openDetails(main, TestApp.app(), BOB, false, false);
        ContactDetailActivity detail = People.open(ContactDetailActivity.class, People.started(ContactDetailActivity.class));
        RecyclerView fields = (RecyclerView) detail.findViewById(R.id.detailsList);
        // Once the phone row is there, the other checks run without waiting, so they rely on all
        // the fields loading together.
        TestApp.waitFor(() -> People.row(fields, "555-0102") != null);
        assertEquals("Bob North", ((TextView) detail.findViewById(R.id.nameView)).getText().toString());
        assertNotNull(People.row(fields, "bob@north.example"));
        assertNotNull(People.row(fields, "3 North Road"));

        // a phone field dials and is logged as a call
        People.installAppFor(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "555-0102", null)));
        // The divider view inside the phone row takes the tap. It starts the dial intent, for
        // which an app was installed, and logs one call event.
        People.row(fields, "555-0102").findViewById(R.id.divider).performClick();
        Intent dial = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(1, TestApp.app().getRecentFabHelper().queryCallEvents().size());

        // the overflow menu saves the contact as a vCard for another app to import
        View overflow = ((ViewGroup) detail.getSupportActionBar().getCustomView()).getChildAt(0);
        // The overflow is the first child of the action bar's custom view; findList searches its
        // popup for the menu list.
        overflow.performClick();
        PopupWindow popup = shadowOf(TestApp.app()).getLatestPopupWindow();
        ListView menu = findList(popup.getContentView());
        // Item 0 writes temp.vcf to the app's temp directory and starts an intent typed
        // text/vcard.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        Intent vcard = People.started(null);
        assertEquals("text/vcard", vcard.getType());
        String card = new String(java.nio.file.Files.readAllBytes(
                new File(unnamed.FilePaths.getTempDirPath(TestApp.app()), "temp.vcf").toPath()));
        // The file's text is the failure message, so a failed check shows what was written.
        assertTrue(card, card.contains("BEGIN:VCARD") && card.contains("FN:Bob North"));

        // The floating button opens a chat whose participant extra includes bob's display name.
        detail.findViewById(R.id.fab).performClick();
        Intent chat = People.started(ChatActivity.class);
        assertTrue(chat.getStringExtra("EXTRA_PARTICIPANT").contains("Bob North"));
    }

    @Test
    public void createGroupWantsANameAndAMemberThenCreatesIt() throws Exception {
        main.selectSection(MainActivity.SECTION_GROUPS);
        // Idling lets the groups fragment attach before its view is read.
        TestApp.idle();
        main.getSupportFragmentManager().findFragmentByTag(MainActivity.SECTION_GROUPS).getView()
                .findViewById(R.id.createGroupButton).performClick();
        CreateGroupActivity create = People.open(CreateGroupActivity.class, People.started(CreateGroupActivity.class));

        shadowOf(create).clickMenuItem(R.id.action_done);
        // Done without a name shows the enter-name alert, and the group is not created.
        assertTrue(dialogText().contains(create.getString(R.string.label_enter_group_name)));

        // the name, through the field editor
        create.findViewById(R.id.groupNameView).performClick();
        // The editor is opened from its start intent. Its result is handed to the create screen as
        // onActivityResult would receive it.
        Intent editName = People.started(FieldEditActivity.class);
        FieldEditActivity editor = People.open(FieldEditActivity.class, editName);
        ((EditText) editor.findViewById(R.id.field_input)).setText("Reading Club");
        shadowOf(editor).clickMenuItem(R.id.action_submit);
        shadowOf(create).receiveResult(editName, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        TestApp.idle();

        // a photo from the gallery, cropped square: the name takes a colour that suits it
        create.findViewById(R.id.fabCreate).performClick();
        TestApp.idle();
        // The dialog's second button leads to the gallery intent answered below.
        ShadowDialog.getLatestDialog().findViewById(R.id.secondButton).performClick();
        Intent gallery = People.started(null);
        // A real JPEG is written at the picked path, because the app reads the file.
        shadowOf(create).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(new File(create.getCacheDir(), "picked.jpg")))));
        Intent crop = People.started(null);
        // The crop intent names its output URI; a JPEG is written there before answering, as a
        // cropper would.
        Uri output = crop.getParcelableExtra("output");
        jpeg(new File(output.getPath()));
        shadowOf(create).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("output", output));
        TextView name = create.findViewById(R.id.groupNameView);
        TestApp.waitFor(() -> {
            // the image loader hands its results over after a delay of the device's clock
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
            return name.getCurrentTextColor() != android.graphics.Color.WHITE;
        });

        shadowOf(create).clickMenuItem(R.id.action_done);
        // With a name but no member, done asks for members instead.
        assertEquals(create.getString(R.string.prompt_add_members), dialogText());

        // a member, through the contact picker
        RecyclerView list = (RecyclerView) create.findViewById(R.id.list);
        People.row(list, create.getString(R.string.label_add_member)).findViewById(R.id.item_row).performClick();
        Intent pick = People.started(SelectContactsActivity.class);
        // The add-member row starts the picker with list type 2.
        assertEquals(2, pick.getIntExtra("EXTRA_LIST_TYPE", 0));
        SelectContactsActivity picker = People.open(SelectContactsActivity.class, pick);
        ListView contacts = (ListView) picker.findViewById(R.id.contact_list);
        TestApp.waitFor(() -> People.row(contacts, "Bob North") != null);
        View bob = People.row(contacts, "Bob North");
        contacts.performItemClick(bob, contacts.indexOfChild(bob), 0);
        shadowOf(picker).clickMenuItem(R.id.action_done);
        // Selecting bob's row and pressing done returns exactly one id, 1002.
        ArrayList<Integer> chosen = shadowOf(picker).getResultIntent().getIntegerArrayListExtra("RESULT_SELECTED_CONTACT_IDS");
        assertEquals(1, chosen.size());
        assertEquals(BOB, chosen.get(0).intValue());
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        TestApp.waitFor(() -> People.row(list, "Bob North") != null);

        shadowOf(create).clickMenuItem(R.id.action_done);
        // With a name and a member, done creates the group and the screen finishes.
        People.waitLater(create::isFinishing);
        Store.Circle group = null;
        // Scans every group on the server; if several are named "Reading Club", the last one seen
        // is kept.
        for (Store.Circle candidate : store().groups.values()) {
            if ("Reading Club".equals(candidate.name)) {
                group = candidate;
            }
        }
        assertNotNull(group);
        // A member's value is positive while in the group; the admin test shows it drops to 0 on
        // removal or leaving.
        assertTrue(group.members.get(ALICE) > 0 && group.members.get(BOB) > 0);
        // Quotes are stripped, so ["1001"] and [1001] both read as [1001]: alice alone is admin.
        assertEquals("[1001]", String.valueOf(group.properties.get("groupAdminIDs")).replace("\"", ""));
    }

    @Test
    public void anAdminRemovesAMemberAndCanLeaveTheGroup() {
        // TEAM with the true flag opens the group's details.
        UrlOpener.openDetails(main, TestApp.app(), TEAM, true, false);
        GroupDetailActivity detail = People.open(GroupDetailActivity.class, People.started(GroupDetailActivity.class));
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.list);
        TestApp.waitFor(() -> People.row(list, "Carol") != null);
        assertNotNull(People.row(list, "B201"));
        // The admin badge text appears in alice's row only, not in bob's.
        assertTrue(People.shows(People.row(list, "Alice North"), detail.getString(R.string.group_admin_badge)));
        assertFalse(People.shows(People.row(list, "Bob North"), detail.getString(R.string.group_admin_badge)));

        // an admin's menu for a member: view, message, remove, make admin
        People.row(list, "Carol").performClick();
        TestApp.idle();
        AlertDialog menu = (AlertDialog) TestApp.alert();
        // An admin gets four entries, and index 2 is remove.
        assertEquals(4, menu.getListView().getAdapter().getCount());
        menu.getListView().performItemClick(null, 2, 0);
        // The server sets carol's membership to 0 first; then her row leaves the list.
        TestApp.waitFor(() -> store().groups.get(TEAM).members.get(CAROL) == 0);
        TestApp.waitFor(() -> People.row(list, "Carol") == null);

        People.row(list, detail.getString(R.string.group_leave)).performClick();
        ((AlertDialog) TestApp.alert()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(detail::isFinishing);
        assertEquals(0, store().groups.get(TEAM).members.get(ALICE).intValue());

        // a group the user left is no longer among the user's groups
        main.selectSection(MainActivity.SECTION_GROUPS);
        TestApp.idle();
        RecyclerView groups = (RecyclerView) main.getSupportFragmentManager()
                .findFragmentByTag(MainActivity.SECTION_GROUPS).getView().findViewById(R.id.groupList);
        // The list ends empty, so TEAM was alice's only group.
        TestApp.waitFor(() -> People.count(groups) == 0);
    }

    @Test
    public void profileSavesAFieldTheNameAndANewPhoto() throws Exception {
        // Opening alice's own id starts the profile screen, not the contact details.
        UrlOpener.openDetails(main, TestApp.app(), ALICE, false, false);
        ProfileActivity profile = People.open(ProfileActivity.class, People.started(ProfileActivity.class));
        RecyclerView fields = (RecyclerView) profile.findViewById(R.id.list);
        TestApp.waitFor(() -> People.row(fields, "555-0101") != null);
        assertNotNull(People.row(fields, profile.getString(R.string.change_password)));

        // Tapping the phone field opens the editor; the value submitted there is saved on the
        // server under customFields "phone".
        People.row(fields, "555-0101").findViewById(R.id.divider).performClick();
        Intent editPhone = People.started(FieldEditActivity.class);
        FieldEditActivity editor = People.open(FieldEditActivity.class, editPhone);
        ((EditText) editor.findViewById(R.id.field_input)).setText("555-0199");
        shadowOf(editor).clickMenuItem(R.id.action_submit);
        shadowOf(profile).receiveResult(editPhone, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        TestApp.waitFor(() -> "555-0199".equals(store().users.get(ALICE).customFields.get("phone")));

        // the name may not be empty
        profile.findViewById(R.id.name_text).performClick();
        Intent editName = People.started(FieldEditActivity.class);
        FieldEditActivity nameEditor = People.open(FieldEditActivity.class, editName);
        ((EditText) nameEditor.findViewById(R.id.field_input)).setText("");
        // An empty name shows error_field_empty and the editor stays open, so no result goes back.
        shadowOf(nameEditor).clickMenuItem(R.id.action_submit);
        assertEquals(nameEditor.getString(R.string.error_field_empty), dialogText());
        assertFalse(nameEditor.isFinishing());
        ((EditText) nameEditor.findViewById(R.id.field_input)).setText("Alice N.");
        shadowOf(nameEditor).clickMenuItem(R.id.action_submit);
        // Only the second, non-empty submit's result is handed to the profile.
        shadowOf(profile).receiveResult(editName, Activity.RESULT_OK, shadowOf(nameEditor).getResultIntent());
        TestApp.waitFor(() -> "Alice N.".equals(store().users.get(ALICE).displayName));

        // a photo from the gallery, cropped square, is uploaded
        profile.findViewById(R.id.edit_fab).performClick();
        TestApp.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.secondButton).performClick();
        Intent gallery = People.started(null);
        // The photo dialog's second button starts ACTION_PICK, answered with a JPEG written
        // beforehand.
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File picked = jpeg(new File(profile.getCacheDir(), "picked.jpg"));
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = People.started(null);
        Uri output = crop.getParcelableExtra("output");
        jpeg(new File(output.getPath()));
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("output", output));
        // The upload is done once the server's profilePic is no longer empty.
        TestApp.waitFor(() -> !store().users.get(ALICE).profilePic.isEmpty());
    }

    @Test
    public void passwordChangeChecksTheFormAndTheCurrentPassword() {
        UrlOpener.openDetails(main, TestApp.app(), ALICE, false, false);
        ProfileActivity profile = People.open(ProfileActivity.class, People.started(ProfileActivity.class));
        RecyclerView fields = (RecyclerView) profile.findViewById(R.id.list);
        TestApp.waitFor(() -> People.row(fields, profile.getString(R.string.change_password)) != null);
        People.row(fields, profile.getString(R.string.change_password)).performClick();
        ChangePasswordActivity screen = People.open(ChangePasswordActivity.class, People.started(ChangePasswordActivity.class));

        type(screen, R.id.old_password, "alice-pass");
        type(screen, R.id.new_password, "new-pass-1");
        type(screen, R.id.confirm_password, "new-pass-1");
        // All three fields filled, with a matching confirmation, turn submit on.
        TestApp.waitFor(() -> submitEnabled(screen));
        // a confirmation that differs turns the submit button off, and the keyboard's Done sends nothing
        type(screen, R.id.confirm_password, "new-pass-2");
        // A different confirmation turns submit off.
        TestApp.waitFor(() -> !submitEnabled(screen));
        ((EditText) screen.findViewById(R.id.confirm_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The wrong current password with a matching confirmation still turns submit on; only the
        // server can reject it.
        type(screen, R.id.old_password, "wrong");
        type(screen, R.id.confirm_password, "new-pass-1");
        TestApp.waitFor(() -> submitEnabled(screen));

        shadowOf(screen).clickMenuItem(R.id.action_submit);
        // the answer's alert (a fast answer brings it before the progress dialog shows)
        TestApp.waitFor(() -> TestApp.alert() != null);
        // The server's rejection text is shown as is, and the stored password is unchanged.
        assertEquals("The current password is not correct.", dialogText());
        assertEquals("alice-pass", store().users.get(ALICE).password);
        // Dismissed so that the next alert found is the new answer.
        TestApp.alert().dismiss();

        // Only the current password changes; the new and confirm fields still hold new-pass-1.
        type(screen, R.id.old_password, "alice-pass");
        shadowOf(screen).clickMenuItem(R.id.action_submit);
        TestApp.waitFor(() -> "new-pass-1".equals(store().users.get(ALICE).password));
        TestApp.waitFor(() -> screen.getString(R.string.message_password_changed).equals(dialogText()));
    }

    /** Whether the action bar's submit button takes taps (the form is valid). */
    private static boolean submitEnabled(Activity activity) {
        // The activity is laid out before the submit view is looked up; a missing view counts as
        // not enabled.
        People.layout(activity);
        View submit = activity.findViewById(R.id.action_submit);
        return submit != null && submit.isEnabled();
    }

    private static void type(Activity activity, int id, String text) {
        EditText input = (EditText) activity.findViewById(id);
        // Focus comes first, as when the user types into the field.
        input.requestFocus();
        input.setText(text);
    }

    /** The message of the alert shown last. */
    private static String dialogText() {
        return TestApp.alertMessage();
    }

    private static ListView findList(View view) {
        // Depth-first search in child order, returning the first ListView found, or null if none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static File jpeg(File file) throws Exception {
        // A 300 by 200 bitmap filled with one colour and written at JPEG quality 90;
        // try-with-resources closes the file even if compress throws.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF1565C0);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
