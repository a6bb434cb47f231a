/*
 * Drives the app's web-based screens under Robolectric, starting from a logged-in main screen: the
 * organisation grid, the in-app browser page, the workflow list and the blast page. Each test
 * opens a screen the way the app does, through an intent from the main activity or a UrlOpener
 * call. It then picks up the started activity with TestApp.follow or an ActivityController and
 * checks the shadowed WebView's loaded URLs, headers, back calls, download listener and custom
 * views. The row, openPage, webView and title helpers lay out lists and reach the WebView, so
 * tests can click rows and read their text. Workflows and messages are seeded into the stub
 * server's store or the conversation database before the screen is opened.
 */
package com.allara.teamwork.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.WebChromeClient;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.TestApp;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.module.blast.BlastV1WebViewActivity;
import com.allara.teamwork.ui.module.blast2.HABWebViewActivity;
import com.allara.teamwork.ui.module.organization.OrganizationInfoActivity;
import com.allara.teamwork.ui.module.workflow.WorkflowListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import unnamed.BlastMetaData;
import unnamed.ConversationId;
import unnamed.Message;
import unnamed.SessionPreferences;
import unnamed.StarredMessage;
import unnamed.WebAppBridge;
import unnamed.UrlOpener;
import unnamed.WebUrlParams;

/**
 * The organisation's pages, the in-app browser, workflows and the blast page, from the app's
 * start: alice logs in, then each screen is opened the way the app opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebModulesTest extends TestApp.Case {

    /**
     * The main activity returned by login, rebuilt before every test; intents and UrlOpener calls
     * in the tests are launched from it.
     */
    private MainActivity main;

    @Before
    public void login() {
        // Runs before each test, so every screen is opened with alice's session already stored;
        // the browser test reads its token back from SessionPreferences.
        main = TestApp.loginAlice();
    }

    /**
     * Gives back the item view bound at a position, so tests can read its text and click it.
     */
    static View row(RecyclerView list, int position) {
        // A RecyclerView binds no view holders until it is measured and laid out, so without these
        // two calls findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        // Every call lays the list out again at 1080 by 1920, which undoes any shorter layout a
        // test applied (the paging test relies on title calling this after its 400-high scroll
        // layout).
        list.layout(0, 0, 1080, 1920);
        // Only positions that fit inside the laid-out area are bound; asking for one further down
        // gets a null holder and a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void organisationGridOpensTheDepartmentPage() {
        main.startActivity(new Intent(main, OrganizationInfoActivity.class));
        OrganizationInfoActivity info = TestApp.follow(OrganizationInfoActivity.class);
        RecyclerView grid = info.findViewById(R.id.recyclerView);
        // The grid fills asynchronously from the server, so the test waits for its single
        // department before reading row 0.
        TestApp.waitFor(() -> grid.getAdapter().getItemCount() == 1);

        View department = row(grid, 0);
        assertEquals("About us", ((TextView) department.findViewById(R.id.title)).getText().toString());
        // Clicking the department starts the browser activity, and follow picks up that started
        // activity.
        department.performClick();
        HABWebViewActivity page = TestApp.follow(HABWebViewActivity.class);
        // The department's link reaches the page unchanged, as the KEY_WEB_URL extra.
        assertEquals("https://localhost/about", page.getIntent().getStringExtra(HABWebViewActivity.KEY_WEB_URL));
        assertEquals("About us", ((TextView) page.findViewById(R.id.hab_title_view)).getText().toString());
    }

    /**
     * Opens a page in the in-app browser as the app's links do, with the session in its query and
     * headers; the screen is created and started (the page is loaded), not yet resumed.
     */
    static ActivityController<HABWebViewActivity> openPage(MainActivity main, String url) {
        // The session values are left blank here, yet the browser test finds the live token in the
        // loaded URL and in the x-tw-appToken header, so the page supplies them from the current
        // session.
        HashMap<String, String> params = new HashMap<>();
        params.put("appKey", "");
        params.put("appToken", "");
        UrlOpener.openHabWebView(main, url, "Home", params, WebUrlParams.buildXtwKeyParams("", ""));
        // UrlOpener only starts an intent; the shadow application records it, and
        // getNextStartedActivity takes it off that record, so each call sees the next launch in
        // order.
        Intent next = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(HABWebViewActivity.class.getName(), next.getComponent().getClassName());
        // The activity stops after create and start so each test chooses when postCreate and
        // resume run; resuming is what loads the refresh script checked later.
        return Robolectric.buildActivity(HABWebViewActivity.class, next).create().start();
    }

    static WebView webView(HABWebViewActivity page) {
        // The page holds its WebView as the first child of video_container, which is where this
        // helper looks for it.
        return (WebView) ((ViewGroup) page.findViewById(R.id.video_container)).getChildAt(0);
    }

    @Test
    public void browserLoadsWithTheSessionAndCopiesAndSharesWithoutIt() {
        ActivityController<HABWebViewActivity> controller = openPage(main, "https://localhost/home/app?mode=hybrid");
        HABWebViewActivity page = controller.get();
        ShadowWebView web = shadowOf(webView(page));
        // The token in the current session is the value the page must have put into both the query
        // and the header.
        String token = SessionPreferences.getCurrentSessionInfo(page).getAccessTokenValue();
        // The loaded URL is passed as the failure message, so a mismatch shows what was actually
        // loaded.
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().contains("appToken=" + token));
        assertEquals(token, web.getLastAdditionalHttpHeaders().get("x-tw-appToken"));

        // Copy and share both use the URL as the caller passed it, without the session query the
        // WebView loaded.
        page.getWebFragment().copyUrl();
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://localhost/home/app?mode=hybrid", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        page.getWebFragment().shareUrl();
        // Sharing starts a chooser; the real share intent is carried inside it as EXTRA_INTENT.
        Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://localhost/home/app?mode=hybrid", share.getStringExtra(Intent.EXTRA_TEXT));

        // Once the page is resumed, the last load is the refresh event script rather than the page
        // URL.
        controller.postCreate(null).resume().visible();
        assertEquals("javascript: _TW.AppContext.triggerEvent('refresh')", web.getLastLoadedUrl());
        // With history available, both the header back button and the system back call goBack,
        // giving 2 calls in total, and the page does not finish.
        web.setCanGoBack(true);
        page.findViewById(R.id.hab_back_view).performClick();
        page.onBackPressed();
        assertEquals(2, web.getGoBackInvocations());
        assertFalse(page.isFinishing());

        // Calling onPageFinished by hand stands in for a finished load; the page answers by
        // loading a script that sets window._TW.
        web.getWebViewClient().onPageFinished(webView(page), "https://localhost/home/app?mode=hybrid");
        assertTrue(web.getLastLoadedUrl().contains("window._TW=TW"));
        LocalBroadcastManager.getInstance(page).sendBroadcast(new Intent("BROADCAST_EVENT_HOME"));
        // Local broadcasts are delivered on the main looper, so it must be idled before the
        // refresh script shows as the last load.
        TestApp.idle();
        assertEquals("javascript: _TW.AppContext.triggerEvent('refresh')", web.getLastLoadedUrl());

        // turned: Back still goes back in the page instead of closing it
        page = controller.recreate().get();
        // recreate builds a new activity and WebView, so the shadow is fetched again and its
        // goBack count starts from zero, giving 1 here.
        web = shadowOf(webView(page));
        web.setCanGoBack(true);
        page.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(page.isFinishing());
    }

    @Test
    public void browserSavesDownloadsAndPlaysVideoFullScreen() {
        // A package named as the downloads provider is installed so the page finds the download
        // manager available; disabling it later tests the other branch.
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        downloads.applicationInfo = new ApplicationInfo();
        downloads.applicationInfo.packageName = downloads.packageName;
        shadowOf(main.getPackageManager()).installPackage(downloads);
        ActivityController<HABWebViewActivity> controller = openPage(main, "https://localhost/home/app?mode=hybrid");
        controller.postCreate(null).resume().visible();
        HABWebViewActivity page = controller.get();
        ShadowWebView web = shadowOf(webView(page));

        // The title is expected to come from the filename in the Content-Disposition value, giving
        // report.pdf, and the MIME type from the last string argument.
        web.getDownloadListener().onDownloadStart("https://localhost/files/report.pdf", "", "attachment; filename=report.pdf", "application/pdf", 120);
        TestApp.idle();
        ShadowDownloadManager manager = shadowOf((DownloadManager) page.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, manager.getRequestCount());
        // The id of the request just enqueued is read from the shadow's static queue counter, so
        // the request can be fetched by that id.
        long last = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter");
        assertEquals("application/pdf", shadowOf(manager.getRequest(last)).getMimeType().toString());
        assertEquals("report.pdf", shadowOf(manager.getRequest(last)).getTitle().toString());

        // With the provider disabled, the same download enqueues nothing (the count stays 1), and
        // an alert with download_approval_request is shown.
        main.getPackageManager().setApplicationEnabledSetting(downloads.packageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        web.getDownloadListener().onDownloadStart("https://localhost/files/report.pdf", "", "attachment; filename=report.pdf", "application/pdf", 120);
        TestApp.idle();
        assertEquals(1, manager.getRequestCount());
        assertEquals(page.getString(R.string.download_approval_request), TestApp.alertMessage());

        View video = new View(page);
        // A plain View stands in for the full-screen video; the hide callback is a no-op because
        // the test calls onHideCustomView itself.
        web.getWebChromeClient().onShowCustomView(video, () -> { });
        TestApp.idle();
        // While the custom view is shown, the header is hidden and the video is attached directly
        // to root_layout.
        assertEquals(View.GONE, page.findViewById(R.id.hab_header_layout).getVisibility());
        assertEquals(page.findViewById(R.id.root_layout), video.getParent());
        web.getWebChromeClient().onHideCustomView();
        TestApp.idle();
        // Hiding the custom view brings the header back and detaches the video, so its parent is
        // null again.
        assertEquals(View.VISIBLE, page.findViewById(R.id.hab_header_layout).getVisibility());
        assertEquals(null, video.getParent());
    }

    /**
     * Builds a workflow map in the form the server store lists; datetime and lastUpdate are a base
     * plus the id, so a higher id is always newer.
     */
    static Map<String, Object> workflow(int id, String label, int applicant) {
        Map<String, Object> w = new HashMap<>();
        w.put("id", id);
        w.put("label", label);
        w.put("status", "ongoing");
        w.put("statusName", "Waiting");
        w.put("datetime", 1700000000000L + id);
        w.put("lastUpdate", 1700000000000L + id);
        w.put("applicant", applicant);
        w.put("detailUrl", "https://localhost/workflow/" + id);
        w.put("requireAction", false);
        // Only the applicant appears in the user access list and the network list is empty; Map.of
        // is immutable, so the outer HashMap gives a mutable copy.
        w.put("access", new HashMap<>(Map.of("user", Arrays.asList(applicant), "network", Arrays.asList())));
        return w;
    }

    private static TextView title(RecyclerView list, int position) {
        // Goes through row, so each call lays the list out again at full height before reading the
        // title.
        return row(list, position).findViewById(R.id.textView_trans_title);
    }

    @Test
    public void workflowTabsListTheUsersRequestsAndOpenOne() {
        main.startActivity(new Intent(main, WorkflowListActivity.class));
        WorkflowListActivity workflows = TestApp.follow(WorkflowListActivity.class);
        RecyclerView access = workflows.findViewById(R.id.recycler_view);
        // The two seeded workflows come back newest first, and clicking the first one starts the
        // browser with workflow 2's detail URL.
        TestApp.waitFor(() -> access.getAdapter().getItemCount() == 2);
        assertEquals("Room booking", title(access, 0).getText().toString());
        assertEquals("Leave request", title(access, 1).getText().toString());
        row(access, 0).performClick();
        Intent detail = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals("https://localhost/workflow/2", detail.getStringExtra(HABWebViewActivity.KEY_WEB_URL));

        ((Spinner) workflows.findViewById(R.id.section_spinner)).setSelection(1);
        // Choosing the second tab puts a new RecyclerView in place, so the view is looked up again
        // on each poll, and it must be a different instance from the first tab's list before its
        // rows are checked.
        TestApp.waitFor(() -> {
            RecyclerView respond = workflows.findViewById(R.id.recycler_view);
            return respond != access && respond.getAdapter().getItemCount() == 1
                    && "Leave request".equals(title(respond, 0).getText().toString());
        });
    }

    @Test
    public void workflowListPagesByTwentyAndStartsOverOnPush() {
        // Adds 25 workflows, ids 10 to 34, for applicant 1001 on top of the two already seeded.
        for (int id = 10; id < 35; id++) {
            TestApp.server().getStore().workflows.add(workflow(id, "Request " + id, 1001));
        }
        main.startActivity(new Intent(main, WorkflowListActivity.class));
        WorkflowListActivity workflows = TestApp.follow(WorkflowListActivity.class);
        RecyclerView list = workflows.findViewById(R.id.recycler_view);
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == 21);   // 20 and the loading row
        // Newest first, so the highest seeded id, 34, is the top row.
        assertEquals("Request 34", title(list, 0).getText().toString());

        list.measure(0, 0);
        // A short 400-high layout lets the large scroll reach the bottom, which makes the list
        // load its next page.
        list.layout(0, 0, 1080, 400);
        list.scrollBy(0, 100000);
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == 27);   // 25 + 2 seeded, no loading row

        // A new workflow followed by the workflow broadcast makes the list start over from page
        // one: 20 rows plus the loading row, with Request 40 on top.
        TestApp.server().getStore().workflows.add(workflow(40, "Request 40", 1001));
        LocalBroadcastManager.getInstance(workflows).sendBroadcast(new Intent("BROADCAST_EVENT_WORKFLOW"));
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == 21
                && "Request 40".equals(title(list, 0).getText().toString()));
    }

    @Test
    public void blastPageOpensTheBlastsAttachment() {
        int bob = 1002;
        ConversationId withBob = new ConversationId(bob, false);
        // The conversation with bob must exist before a message can be inserted into it.
        TestApp.app().getConversationDb().createMessageHistory(withBob);
        // The blast is stored as message 900 from bob, and its metadata holds the blast's URL and
        // title.
        Message blast = new StarredMessage(BigInteger.valueOf(900), 0, bob, 1001, bob, false, 1, (short) 0, new Date(),
                new BlastMetaData("{\"type\":7,\"blastType\":1,\"title\":\"Sports day\",\"url\":\"https://localhost/blast/900\"}"), null, false);
        TestApp.app().getConversationDb().insertMessage(withBob, blast);

        android.os.Bundle extras = new android.os.Bundle();
        // These extras name the chat session and message id; the page uses them to load message
        // 900, as getChatMessage shows.
        extras.putInt(BlastV1WebViewActivity.KEY_CHATSESSION_TBID, bob);
        extras.putBoolean(BlastV1WebViewActivity.KEY_CHATSESSION_IS_GROUP, false);
        extras.putString(BlastV1WebViewActivity.KEY_MESSAGE_ID, "900");
        UrlOpener.openBlastWebView(main, "https://localhost/blast/900", "Sports day", null,
                WebUrlParams.buildXtwKeyParams("", ""), extras);
        BlastV1WebViewActivity page = TestApp.follow(BlastV1WebViewActivity.class);
        assertEquals(900, page.getChatMessage().getId().intValue());
        assertEquals(View.GONE, page.findViewById(R.id.hab_more_view).getVisibility());

        ShadowWebView web = shadowOf(webView(page));
        // The page registers its bridge with the WebView under the name AndroidNativeApp; calling
        // it directly here stands in for the page's script.
        WebAppBridge bridge = (WebAppBridge) web.getJavascriptInterface("AndroidNativeApp");
        // openAttachment takes a JSON argument with the file URL and the name of the script
        // function to call back.
        bridge.callFunction("openAttachment", "{\"url\":\"https://localhost/files/sports.pdf\",\"callback\":\"onOpened\"}");
        TestApp.idle();
        // The page answers by calling the named callback through a javascript: URL.
        assertTrue(web.getLastLoadedUrl().startsWith("javascript: _TW.WebContext.callFunction('onOpened'"));
        Message stored = TestApp.app().getConversationDb().findMessage(bob, false, BigInteger.valueOf(900));
        // Opening the attachment also stores the file URL on the blast's metadata in the
        // conversation database.
        assertEquals("https://localhost/files/sports.pdf", ((BlastMetaData) stored.getMeta()).getFilePath());
    }
}
