package com.allara.teamwork.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.TestApp;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.module.blast2.HABWebViewActivity;
import com.allara.teamwork.ui.module.organization.OrganizationInfoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;

import unnamed.AccountInfo;
import unnamed.SessionPreferences;
import unnamed.UrlOpener;
import unnamed.WebUrlParams;

/**
 * The organisation's pages (P18), the in-app browser (P19), workflows (P22) and the blast page
 * (P21), from the app's start: alice logs in, then each screen is opened the way the app opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebModulesTest {

    private MainActivity main;

    @BeforeClass
    public static void trust() {
        TestApp.trustServer();
    }

    @Before
    public void start() {
        TestApp.start();
        main = TestApp.login("NORTH", "alice", "alice-pass");
    }

    @After
    public void stop() {
        TestApp.stop();
    }

    static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void organisationGridOpensTheDepartmentPage() {
        main.startActivity(new Intent(main, OrganizationInfoActivity.class));
        OrganizationInfoActivity info = TestApp.follow(OrganizationInfoActivity.class);
        RecyclerView grid = info.findViewById(R.id.recyclerView);
        TestApp.waitFor(() -> grid.getAdapter().getItemCount() == 1);

        View department = row(grid, 0);
        assertEquals("About us", ((TextView) department.findViewById(R.id.title)).getText().toString());
        department.performClick();
        HABWebViewActivity page = TestApp.follow(HABWebViewActivity.class);
        assertEquals("https://localhost/about", page.getIntent().getStringExtra(HABWebViewActivity.KEY_WEB_URL));
        assertEquals("About us", ((TextView) page.findViewById(R.id.hab_title_view)).getText().toString());
    }

    /**
     * Opens a page in the in-app browser as the app's links do, with the session in its query and
     * headers; the screen is created and started (the page is loaded), not yet resumed.
     */
    static ActivityController<HABWebViewActivity> openPage(MainActivity main, String url) {
        HashMap<String, String> params = new HashMap<>();
        params.put("appKey", "");
        params.put("appToken", "");
        UrlOpener.openHabWebView(main, url, "Home", params, WebUrlParams.buildXtwKeyParams("", ""));
        Intent next = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(HABWebViewActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(HABWebViewActivity.class, next).create().start();
    }

    static WebView webView(HABWebViewActivity page) {
        return (WebView) ((ViewGroup) page.findViewById(R.id.video_container)).getChildAt(0);
    }

    @Test
    public void browserLoadsWithTheSessionAndCopiesAndSharesWithoutIt() {
        ActivityController<HABWebViewActivity> controller = openPage(main, "https://localhost/home/app?mode=hybrid");
        HABWebViewActivity page = controller.get();
        ShadowWebView web = shadowOf(webView(page));
        String token = SessionPreferences.getCurrentSessionInfo(page).getAccessTokenValue();
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().contains("appToken=" + token));
        assertEquals(token, web.getLastAdditionalHttpHeaders().get("x-tw-appToken"));

        page.getWebFragment().copyUrl();
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://localhost/home/app?mode=hybrid", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        page.getWebFragment().shareUrl();
        Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://localhost/home/app?mode=hybrid", share.getStringExtra(Intent.EXTRA_TEXT));

        controller.postCreate(null).resume().visible();
        assertEquals("javascript: _TW.AppContext.triggerEvent('refresh')", web.getLastLoadedUrl());
        web.setCanGoBack(true);
        page.findViewById(R.id.hab_back_view).performClick();
        page.onBackPressed();
        assertEquals(2, web.getGoBackInvocations());
        assertFalse(page.isFinishing());

        web.getWebViewClient().onPageFinished(webView(page), "https://localhost/home/app?mode=hybrid");
        assertTrue(web.getLastLoadedUrl().contains("window._TW=TW"));
        LocalBroadcastManager.getInstance(page).sendBroadcast(new Intent("BROADCAST_EVENT_HOME"));
        TestApp.idle();
        assertEquals("javascript: _TW.AppContext.triggerEvent('refresh')", web.getLastLoadedUrl());
    }
}
