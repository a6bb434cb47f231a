package com.allara.teamwork.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.TestApp;
import com.allara.teamwork.TestServer;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.setting.SettingActivity;
import com.allara.teamwork.ui.setting.device.DeviceDetailActivity;
import com.allara.teamwork.ui.setting.device.DeviceRecyclerViewAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account's devices, this one first and the others by last activity, and the
 * actions of a device's page (block, unblock, wipe, unlink) against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DevicesTest extends TestApp.Case {

    @Test
    public void listsDevicesAndActsOnThem() throws Exception {
        MainActivity main = TestApp.login("NORTH", "alice", "alice-pass");
        long now = System.currentTimeMillis();
        Store.Device laptop = device("laptop-1", "Laptop", now - 60000);
        // the last minute of the day before yesterday, less than two days ago
        Calendar late = Calendar.getInstance();
        late.set(Calendar.HOUR_OF_DAY, 0);
        late.set(Calendar.MINUTE, 0);
        late.set(Calendar.SECOND, 0);
        late.set(Calendar.MILLISECOND, 0);
        late.add(Calendar.MILLISECOND, -1);
        late.add(Calendar.DAY_OF_MONTH, -1);
        Store.Device tablet = device("tablet-1", "Tablet", late.getTimeInMillis());

        SettingActivity devices = SettingsTest.open(main, R.id.devicesButton);
        RecyclerView list = devices.findViewById(R.id.deviceRecyclerView);
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("Alice North", text(list, 0, R.id.displayNameView));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.currentView).getVisibility());
        assertEquals("Laptop", text(list, 2, R.id.deviceNameView));
        assertEquals("Tablet", text(list, 3, R.id.deviceNameView));
        assertEquals(new SimpleDateFormat("MMMM dd, h:mm a", Locale.getDefault()).format(late.getTime()),
                text(list, 3, R.id.deviceLastActivityDateView));

        // block the laptop: its page is closed with RESULT_OK and the list reloads
        DeviceDetailActivity detail = openDevice(devices, list, 2);
        assertEquals(detail.getString(R.string.device_block_title), ((TextView) detail.findViewById(R.id.deviceBlockTitleView)).getText().toString());
        assertTrue(detail.findViewById(R.id.deviceWipeButton).isEnabled());
        act(devices, detail, R.id.deviceBlockButton);
        assertTrue(laptop.block);
        reloaded(list);

        // the blocked laptop offers unblock and cannot be unlinked
        detail = openDevice(devices, list, 2);
        assertEquals(detail.getString(R.string.device_unblock_title), ((TextView) detail.findViewById(R.id.deviceBlockTitleView)).getText().toString());
        assertFalse(detail.findViewById(R.id.deviceUnlinkButton).isEnabled());
        act(devices, detail, R.id.deviceBlockButton);
        assertFalse(laptop.block);
        reloaded(list);

        // wipe the tablet, unlink the laptop; this phone's own page offers neither wipe nor unlink
        detail = openDevice(devices, list, 3);
        act(devices, detail, R.id.deviceWipeButton);
        assertTrue(tablet.block && tablet.wiped);
        reloaded(list);
        detail = openDevice(devices, list, 2);
        act(devices, detail, R.id.deviceUnlinkButton);
        assertTrue(laptop.loggedOut);
        reloaded(list);
        detail = openDevice(devices, list, 1);
        assertFalse(detail.findViewById(R.id.deviceWipeButton).isEnabled());
        assertFalse(detail.findViewById(R.id.deviceUnlinkButton).isEnabled());

        // unblocking the wiped tablet lets it sign in again (a refused sign-in answers no data and throws)
        detail = openDevice(devices, list, 3);
        act(devices, detail, R.id.deviceBlockButton);
        TestServer.signIn("alice", "tablet-1");
    }

    private static Store.Device device(String udId, String name, long lastActivity) {
        Store.Device device = new Store.Device();
        device.id = TestApp.server().getStore().devices.size() + 100;
        device.tbId = 1001;
        device.udId = udId;
        device.name = name;
        device.createDate = lastActivity - 86400000L;
        device.lastActivity = lastActivity;
        TestApp.server().getStore().devices.add(device);
        return device;
    }

    /** The list loads again 2 s after a device page returned RESULT_OK. */
    private static void reloaded(RecyclerView list) {
        DeviceRecyclerViewAdapter adapter = (DeviceRecyclerViewAdapter) list.getAdapter();
        Object before = adapter.getItems();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestApp.waitFor(() -> adapter.getItems() != before && adapter.getItemCount() == 4);
    }

    private static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static Intent opened;

    private static DeviceDetailActivity openDevice(SettingActivity devices, RecyclerView list, int position) {
        row(list, position).performClick();
        opened = shadowOf(TestApp.app()).peekNextStartedActivity();
        return TestApp.follow(DeviceDetailActivity.class);
    }

    /** Taps the action, confirms, waits for the page to close and hands its result back. */
    private static void act(SettingActivity devices, DeviceDetailActivity detail, int action) {
        detail.findViewById(action).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        shadowOf(devices).receiveResult(opened, Activity.RESULT_OK, null);
        TestApp.idle();
    }
}
