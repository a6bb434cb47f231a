/*
 * Drives the settings tab of the main screen. settings selects tab 4 and returns the visible
 * fragment that contains the about row; open taps a row in it and follows into SettingActivity,
 * and DevicesTest uses open too. Toggle checks read each preference before the click and expect
 * the opposite after it, so they hold whatever the starting value is. The menu-row test sets
 * preferences directly and relaunches main, so the menu is rebuilt from them.
 */
package com.allara.teamwork.account;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.TestApp;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.disclaimer.DisclaimerActivity;
import com.allara.teamwork.ui.setting.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.Domain;
import unnamed.SessionPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings menu of the main screen, message settings, notification settings and about.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SettingsTest extends TestApp.Case {

    @Test
    public void settingsPagesChangeTheirSettings() {
        MainActivity main = TestApp.login("NORTH", "alice", "alice-pass");

        // Voice autoplay and in-app sounds
        SettingActivity messages = open(main, R.id.messageSettingButton);
        View page = messages.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        boolean autoplay = SessionPreferences.isMessageAutoplayVoice(TestApp.app());
        page.findViewById(R.id.autoPlayVoiceButton).performClick();
        assertEquals(!autoplay, SessionPreferences.isMessageAutoplayVoice(TestApp.app()));
        // The description follows the new state: if autoplay was true, the click turns it off and
        // the off description must show.
        assertEquals(messages.getString(autoplay ? R.string.autoplay_voice_off_description : R.string.autoplay_voice_on_description),
                ((TextView) page.findViewById(R.id.autoPlayVoiceDescription)).getText().toString());
        boolean sound = SessionPreferences.isMessageInAppSound(TestApp.app());
        page.findViewById(R.id.inAppMessageSoundEffectButton).performClick();
        assertEquals(!sound, SessionPreferences.isMessageInAppSound(TestApp.app()));
        // The floating menu row must be hidden on the message settings page.
        assertEquals(View.GONE, page.findViewById(R.id.floatingMenuSettingButton).getVisibility());

        // Pop-up and text preview; push needs Play Services, which the device lacks
        SettingActivity notifications = open(main, R.id.notificationSettingButton);
        page = notifications.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        boolean popup = SessionPreferences.isNotificationPopup(TestApp.app());
        page.findViewById(R.id.popupNotificationButton).performClick();
        assertEquals(!popup, SessionPreferences.isNotificationPopup(TestApp.app()));
        assertEquals(!popup, ((SwitchCompat) page.findViewById(R.id.popupNotificationSwitch)).isChecked());
        boolean preview = SessionPreferences.isNotificationTextPreview(TestApp.app());
        page.findViewById(R.id.textPreviewSettingButton).performClick();
        assertEquals(!preview, SessionPreferences.isNotificationTextPreview(TestApp.app()));
        // The push row must be disabled and its switch unchecked on this device.
        assertFalse(page.findViewById(R.id.gcmNotificationButton).isEnabled());
        assertFalse(((SwitchCompat) page.findViewById(R.id.gcmNotificationSwitch)).isChecked());

        // The version
        SettingActivity about = open(main, R.id.aboutButton);
        assertEquals("v3.0.0", ((TextView) about.findViewById(R.id.aboutVersion)).getText().toString());
    }

    /** Terms, update and privacy rows show only when there is something to show. */
    @Test
    public void menuRowsFollowWhatTheServerSent() {
        MainActivity main = TestApp.login("NORTH", "alice", "alice-pass");
        View menu = settings(main).getView();
        // After a fresh login none of the three rows has anything to show, so all are hidden.
        assertEquals(View.GONE, menu.findViewById(R.id.disclaimerLayout).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.updateLayout).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.securityLayout).getVisibility());

        SessionPreferences.setDisclaimerUrl(TestApp.app(), TestApp.server().getBaseUrl() + "tnc");
        SessionPreferences.setLatestVersionInfo(TestApp.app(), new Domain("3.1.0", "https://localhost/app.apk", ""));
        // Main is relaunched so the menu is built from the preferences just set; the security row
        // is not checked again.
        main = TestApp.launch();
        menu = settings(main).getView();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.disclaimerLayout).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.updateLayout).getVisibility());

        // the terms open without Agree; the update row opens the download link
        menu.findViewById(R.id.disclaimerButton).performClick();
        // The terms row starts SettingActivity first, and that in turn starts DisclaimerActivity,
        // so both are followed in order.
        TestApp.follow(SettingActivity.class);
        DisclaimerActivity terms = TestApp.follow(DisclaimerActivity.class);
        assertEquals(View.GONE, terms.findViewById(R.id.agreeButton).getVisibility());
        // The browser is registered before the tap so the app's VIEW intent for this URL resolves.
        browser("https://localhost/app.apk");
        menu.findViewById(R.id.updateButton).performClick();
        TestApp.follow(SettingActivity.class);
        // getNextStartedActivity consumes the download intent started by the update row.
        Intent download = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals("https://localhost/app.apk", download.getDataString());
        assertTrue(SessionPreferences.isUserAcknowledgeLatestVersion(TestApp.app()));
    }

    /** A browser on the device for this address. */
    static void browser(String url) {
        // The ResolveInfo is registered for exactly a VIEW intent on this URL, so it matches only
        // when the app sends that same address.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(TestApp.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
    }

    static Fragment settings(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.main_tabs);
        // The settings menu must be on tab 4; idle lets its fragment attach and show.
        tabs.getTabAt(4).select();
        TestApp.idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Several fragments can be attached at once, so the one chosen is visible, has a view
            // and contains the about row.
            if (fragment.isVisible() && fragment.getView() != null && fragment.getView().findViewById(R.id.aboutButton) != null) {
                return fragment;
            }
        }
        throw new AssertionError("no settings menu");
    }

    static SettingActivity open(MainActivity main, int row) {
        // Any row id in the settings menu works, as long as tapping it starts SettingActivity.
        settings(main).getView().findViewById(row).performClick();
        return TestApp.follow(SettingActivity.class);
    }
}
