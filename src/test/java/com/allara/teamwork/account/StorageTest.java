package com.allara.teamwork.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.TestApp;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.setting.SettingActivity;
import com.allara.teamwork.ui.setting.storage.ChatStorageDetailsActivity;
import com.allara.teamwork.ui.setting.storage.ChatStorageDetailsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import unnamed.FilePaths;
import unnamed.VersionedState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Storage used per conversation, clearing a conversation's files, and deleting the
 * conversation from its storage page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StorageTest extends TestApp.Case {

    @Test
    public void showsClearsAndDeletesAConversationsFiles() throws Exception {
        MainActivity main = TestApp.login("NORTH", "alice", "alice-pass");
        TestApp.app().getConversationDb().insertConversation(new VersionedState(1002, false, new Date()));
        File image = file(FilePaths.getFolderImage(TestApp.app(), 1001, 1002, false), 2048);

        // the account's rows: user, clear, heading, the conversation with bob, others
        SettingActivity storage = SettingsTest.open(main, R.id.storageDetailsButton);
        RecyclerView list = storage.findViewById(R.id.recyclerView);
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == 5 && "2 KB".equals(text(list, 3, R.id.sizeView)));

        // the conversation's page: the image files, then clear them
        row(list, 3).performClick();
        ChatStorageDetailsActivity details = TestApp.follow(ChatStorageDetailsActivity.class);
        RecyclerView rows = details.findViewById(R.id.recyclerView);
        TestApp.waitFor(() -> rows.getAdapter().getItemCount() == 13 && "2 KB".equals(text(rows, 4, R.id.sizeView)));
        assertEquals(details.getString(R.string.title_images), text(rows, 4, R.id.titleView));
        clearMenu(rows, 0);
        button(DialogInterface.BUTTON_POSITIVE);
        TestApp.waitFor(() -> !image.exists());

        // the options open when the process is killed: the page comes back with them
        ActivityController<ChatStorageDetailsActivity> killed = Robolectric.buildActivity(ChatStorageDetailsActivity.class, details.getIntent()).setup();
        RecyclerView killedRows = killed.get().findViewById(R.id.recyclerView);
        TestApp.waitFor(() -> killedRows.getAdapter().getItemCount() == 13);
        row(killedRows, 1).performClick();
        TestApp.idle();
        Bundle saved = new Bundle();
        killed.saveInstanceState(saved);
        Robolectric.buildActivity(ChatStorageDetailsActivity.class, details.getIntent()).setup(saved);
        TestApp.idle();

        // deleting the conversation answers its id and removes it from the conversations
        clearMenu(rows, 1);
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(details.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        assertEquals(1002, shadowOf(details).getResultIntent().getIntExtra(
                ChatStorageDetailsFragment.Companion.getEXTRA_RESULT_DELETED_CONVERSATION(), -1));
        TestApp.waitFor(() -> TestApp.app().getConversationDb().getConversation(1002, false) == null);
    }

    private static File file(String folder, int size) throws Exception {
        File file = new File(folder, "photo.jpg");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /** The clear row opens the two options; option 0 clears the files, 1 deletes the conversation. */
    private static void clearMenu(RecyclerView rows, int option) {
        row(rows, 1).performClick();
        TestApp.idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, option, option);
        TestApp.idle();
    }

    private static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        TestApp.idle();
    }

    private static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }
}
