package com.allara.teamwork.account;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.allara.teamwork.R;
import com.allara.teamwork.TestApp;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.disclaimer.DisclaimerActivity;
import com.allara.teamwork.ui.landing.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.SessionPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Terms of use newer than the accepted ones open after login; Agree works once the page
 * has loaded, and the same version is not asked again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TermsTest extends TestApp.Case {

    @Test
    public void acceptsNewTermsOnce() {
        Map<String, Object> tnc = new LinkedHashMap<>();
        tnc.put("url", TestApp.server().getBaseUrl() + "tnc");
        tnc.put("version", "2");
        TestApp.server().getStore().organisations.get("NORTH").info.put("tnc", tnc);

        TestApp.launch();
        LoginActivity login = TestApp.follow(LoginActivity.class);
        TestApp.pickOrganisation(login, "NORTH");
        ((EditText) login.findViewById(R.id.login_editor_username)).setText("alice");
        ((EditText) login.findViewById(R.id.login_editor_password)).setText("alice-pass");
        login.findViewById(R.id.login_editor_submit_container).performClick();
        TestApp.waitFor(() -> shadowOf(TestApp.app()).peekNextStartedActivity() != null);
        Intent shown = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(DisclaimerActivity.class.getName(), shown.getComponent().getClassName());
        ActivityController<DisclaimerActivity> controller = Robolectric.buildActivity(DisclaimerActivity.class, shown).setup();
        assertFalse(controller.get().findViewById(R.id.agreeButton).isEnabled());
        // The screen is turned before the page has loaded: Agree is still offered.
        DisclaimerActivity terms = controller.recreate().get();
        TestApp.idle();

        View agree = terms.findViewById(R.id.agreeButton);
        assertEquals(View.VISIBLE, agree.getVisibility());
        assertFalse(agree.isEnabled());
        WebView page = (WebView) ((ViewGroup) terms.findViewById(R.id.webContainer)).getChildAt(0);
        assertEquals(tnc.get("url"), shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, (String) tnc.get("url"));
        assertTrue(agree.isEnabled());
        agree.performClick();
        TestApp.follow(MainActivity.class);
        assertEquals(2.0, SessionPreferences.getDisclaimerAgreeVersion(TestApp.app()), 0);

        TestApp.launch();
        assertEquals(null, shadowOf(TestApp.app()).peekNextStartedActivity());
    }

    @Test
    public void termsWithNoVersionLetTheLoginThrough() {
        Map<String, Object> tnc = new LinkedHashMap<>();
        tnc.put("url", TestApp.server().getBaseUrl() + "tnc");
        TestApp.server().getStore().organisations.get("NORTH").info.put("tnc", tnc);

        TestApp.login("NORTH", "alice", "alice-pass");
        assertEquals(null, SessionPreferences.getDisclaimerUrl(TestApp.app()));
    }
}
