/*
 * Runs without TestApp.Case, so it does its own setup. TestApp.trustServer runs once for the
 * class. Each test starts the app with Play Services reported available, and afterwards puts the
 * missing status back and stops the app. The single test logs alice in and drains the activities
 * the login started. It then runs DeviceCompatibilityActivity and checks that it goes to login
 * with the attestation result stored as passed. Finally it opens RootDeviceLockActivity and reads
 * the codes in its status text.
 */
package com.allara.teamwork.audit;

import android.content.Intent;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.TestApp;
import com.allara.teamwork.ui.landing.LoginActivity;
import com.allara.teamwork.ui.restriction.DeviceCompatibilityActivity;
import com.allara.teamwork.ui.restriction.RootDeviceLockActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.SessionPreferences;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device checks. Nothing in the app starts these two screens (DeviceCompatibilityActivity
 * has no caller; RootDeviceLockActivity follows the DeviceUnsafe state, which getAccountState never
 * returns), so they are started directly, on a device with Play Services, alice logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceChecksTest {

    @BeforeClass
    public static void trust() {
        TestApp.trustServer();
    }

    @Before
    public void start() {
        TestApp.start();
        // Set after the app starts, and set back to SERVICE_MISSING in stop, so the available
        // status holds only within this class's test.
        GoogleApiAvailability.setStatus(ConnectionResult.SUCCESS);
    }

    @After
    public void stop() {
        GoogleApiAvailability.setStatus(ConnectionResult.SERVICE_MISSING);
        TestApp.stop();
    }

    /**
     * The attestation service refuses (no answer), which the check stores as a passed profile
     * before it goes to the login screen; the lock screen then lists only the root checks' codes.
     */
    @Test
    public void compatibilityCheckStoresTheAttestationAndTheLockScreenListsTheCodes() {
        TestApp.login("NORTH", "alice", "alice-pass");
        // Stored as failed first, so the true value read below can only come from the
        // compatibility check.
        SessionPreferences.setLastCtsResult(TestApp.app(), false);
        // Each call removes one queued intent. Emptying the queue leaves the next intent read as
        // the one the check starts.
        while (shadowOf(TestApp.app()).getNextStartedActivity() != null) {
            // what the login started is not followed
        }

        Robolectric.buildActivity(DeviceCompatibilityActivity.class).setup();
        TestApp.waitFor(() -> shadowOf(TestApp.app()).peekNextStartedActivity() != null);
        Intent next = shadowOf(TestApp.app()).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName().equals(LoginActivity.class.getName()));
        assertTrue(SessionPreferences.isLastCtsResult(TestApp.app()));

        RootDeviceLockActivity lock = Robolectric.buildActivity(RootDeviceLockActivity.class).setup().get();
        String codes = ((TextView) lock.findViewById(R.id.statusText)).getText().toString();
        // The codes text is passed as the assertion message, so a failure shows what the screen
        // listed.
        assertTrue(codes, codes.startsWith("Error:"));
        assertFalse(codes, codes.contains("[100]"));
    }
}
