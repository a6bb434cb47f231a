package com.allara.teamwork.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.TestApp;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.contact.ContactDetailActivity;
import com.allara.teamwork.ui.module.blast2.HABWebViewActivity;
import com.allara.teamwork.ui.module.payment.PaymentPendingActivity;
import com.allara.teamwork.ui.multimedia.AlbumPickerActivity;
import com.allara.teamwork.ui.qrcode.BarcodeCaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import unnamed.BarcodeResult;
import unnamed.WebAppBridge;

/**
 * The web page's native actions, called through the bridge as the page's script calls it
 * (no JavaScript runs under Robolectric): each reaches the app's screen or the page, and the page
 * hears back through _TW.WebContext.
 */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest extends TestApp.Case {

    private MainActivity main;
    private HABWebViewActivity page;
    private ShadowWebView web;
    private WebAppBridge bridge;

    @Before
    public void openThePage() {
        main = TestApp.loginAlice();
        ActivityController<HABWebViewActivity> controller = WebModulesTest.openPage(main, "https://localhost/home/app?mode=hybrid");
        controller.postCreate(null).resume().visible();
        page = controller.get();
        web = shadowOf(WebModulesTest.webView(page));
        bridge = (WebAppBridge) web.getJavascriptInterface("AndroidNativeApp");
    }

    private Intent call(String function, String args) {
        bridge.callFunction(function, args);
        TestApp.waitFor(() -> shadowOf(TestApp.app()).peekNextStartedActivity() != null);
        return shadowOf(TestApp.app()).getNextStartedActivity();
    }

    @Test
    public void pageActionsOpenTheAppsScreens() {
        Intent profile = call("viewProfile", "{\"tbId\":1002,\"category\":\"user\",\"callback\":\"onProfile\"}");
        assertEquals(ContactDetailActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(web.getLastLoadedUrl().startsWith("javascript: _TW.WebContext.callFunction('onProfile'"));

        Intent internal = call("openWebView", "{\"value\":\"https://localhost/form\",\"type\":\"internal\"}");
        assertEquals(HABWebViewActivity.class.getName(), internal.getComponent().getClassName());
        assertEquals("https://localhost/form", internal.getStringExtra(HABWebViewActivity.KEY_WEB_URL));

        bridge.callFunction("redirectTo", "{\"url\":\"https://localhost/next\"}");
        TestApp.idle();
        assertEquals("https://localhost/next", web.getLastLoadedUrl());
        assertNotNull(web.getLastAdditionalHttpHeaders().get("x-tw-appToken"));

        Intent picker = call("pickImage", "{\"params\":{\"maxFileSize\":500000,\"maxImageCount\":3}}");
        assertEquals(AlbumPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(3, picker.getIntExtra("EXTRA_MAX_MEDIA_COUNT", 0));

        bridge.callFunction("sendPaymentFormStatus",
                "{\"params\":{\"isEditMode\":false,\"transaction\":{\"paid\":false,\"payable\":true,\"purchaseId\":501}}}");
        TestApp.idle();
        ViewGroup bar = page.findViewById(R.id.footerLayout).findViewWithTag("payNowButton");
        TextView payNow = (TextView) ((ViewGroup) bar.getChildAt(0)).getChildAt(0);
        payNow.performClick();
        Intent pay = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(PaymentPendingActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(501, pay.getIntExtra(PaymentPendingActivity.Companion.getEXTRA_PAYMENT_PURCHASE_ID(), 0));

        // a link to another host: that page gets neither the bridge script nor its calls
        String loaded = web.getLastLoadedUrl();
        WebView view = WebModulesTest.webView(page);
        web.getWebViewClient().onPageStarted(view, "https://example.com/", null);
        web.getWebViewClient().onPageFinished(view, "https://example.com/");
        bridge.callFunction("redirectTo", "{\"url\":\"https://localhost/other\"}");
        TestApp.idle();
        assertEquals(loaded, web.getLastLoadedUrl());
    }

    /** The camera's preview frame showing a code with the given text (NV21: luminance first). */
    private static byte[] frameWithCode(String text, int width, int height) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, Math.min(width, height), Math.min(width, height));
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean dark = x < code.getWidth() && y < code.getHeight() && code.get(x, y);
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }

    /** Opens the scanner from the page, shows the camera a code, and returns the scanner's answer. */
    private Intent scan(String verifyDomain, String code) throws Exception {
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.CAMERA);
        bridge.callFunction("openQRcodeScanner", verifyDomain == null ? "" : "{\"verifyDomain\":\"" + verifyDomain + "\"}");
        TestApp.idle();
        BarcodeCaptureActivity scanner = TestApp.follow(BarcodeCaptureActivity.class);
        SurfaceView preview = scanner.findViewById(R.id.barcode_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frameWithCode(code, size.width, size.height));
        assertTrue(scanner.isFinishing());
        assertEquals(0, shadowOf(scanner).getResultCode());
        return shadowOf(scanner).getResultIntent();
    }

    @Test
    public void scannedCodeOnlyCountsOnTheVerifiedDomain() throws Exception {
        Intent elsewhere = scan("localhost", "https://example.com/product/7");
        assertNull(elsewhere.getParcelableExtra("Barcode"));

        String product = TestApp.server().getBaseUrl() + "organization/api/school/info";
        Intent scanned = scan("localhost", product);
        BarcodeResult result = scanned.getParcelableExtra("Barcode");
        assertEquals(product, result.contents);

        // the page's handler posts the session to the scanned address and reloads the page
        page.getWebFragment().onActivityResult(3001, 0, scanned);
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(1, web.getReloadInvocations());

        // a code scanned with no domain to check is posted without the session, which the server refuses
        String refused = page.getString(R.string.label_scan_code_fail);
        page.getWebFragment().onActivityResult(3001, 0, scan(null, product));
        TestApp.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()) || web.getReloadInvocations() > 1);
        assertEquals(1, web.getReloadInvocations());
    }
}
