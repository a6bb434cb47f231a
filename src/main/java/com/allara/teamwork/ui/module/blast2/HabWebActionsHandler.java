package com.allara.teamwork.ui.module.blast2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.BaseFragment;
import com.allara.teamwork.ui.module.payment.PaymentPendingActivity;
import com.allara.teamwork.ui.multimedia.MultimediaItem;
import com.allara.teamwork.ui.qrcode.BarcodeCaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountInfo;
import unnamed.SessionPreferences;
import unnamed.WebUrlParams;
import unnamed.BridgeHandler;
import unnamed.WebAppBridge;
import unnamed.UrlOpener;
import unnamed.ViewUtils;
import unnamed.FileHelper;
import unnamed.FileOpener;
import unnamed.StoragePaths;
import unnamed.BarcodeResult;
import unnamed.BitmapUtils;
import unnamed.Logger;
import unnamed.FileUtils;
import unnamed.HttpResponse;
import unnamed.ApiClient;

public class HabWebActionsHandler extends BridgeHandler {

    private static final String LOG_TAG = "HABWebActionsHandler";
    public static final int REQUEST_SCAN_QRCODE = 3001;
    public static final int REQUEST_IMAGE_PICK = 4001;
    public static final int REQUEST_OPEN_ATTACHMENT = 5001;

    final private String EXTRA_APP_CALLBACK_NAME = "EXTRA_APP_CALLBACK_NAME";
    final private String EXTRA_OPTIONS = "EXTRA_OPTIONS";
    final private String EXTRA_MAX_FILE_SIZE = "EXTRA_MAX_FILE_SIZE";
    protected Object host;
    protected Handler handler;

    public HabWebActionsHandler(Object host, Handler handler,WebAppBridge webAppBridge) {
        super(webAppBridge);
        this.host = host;
        this.handler = handler;
    }

    /**
     * Open user profile.
     * @param options the payload data how the method to process.
     */
    public void viewProfile(final JSONObject options) {
        if (this.host == null || options == null) {
            return;
        }

        try {
            Logger.info(LOG_TAG, "HAB Call: viewProfile(JSONObject options)\n" + options.toString(3));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    TeamworkApplication app = null;
                    if (host instanceof BaseFragment) {
                        app = ((BaseFragment) host).getApp();
                    } else if (host instanceof BaseActivity) {
                        app = ((BaseActivity) host).getApp();
                    }

                    AccountInfo sessionData = SessionPreferences.getCurrentSessionInfo(getContext(host).getApplicationContext());
                    if (app == null || sessionData == null) {
                        return;
                    }

                    int tbId = options.optInt("tbId");
                    String category = options.optString("category");
                    boolean isGroup = false;
                    if (!TextUtils.isEmpty(category) && category.equals("group")) {
                        isGroup = true;
                    }

                    UrlOpener.openDetails(getBaseActivity(host), app, tbId, isGroup, false);

                    // We send back the payload that we get and also a result.
                    // The data to send back to the WebView goes in the data parameter.
                    String callbackName = options.optString("callback");
                    getWebAppBridge().callWebContextFunction(callbackName, options, 0, new JSONObject(), null);

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Open url in webView.
     * @param options the payload data how the method to process.
     */
    public void openWebView(final JSONObject options) {
        if (this.host == null || options == null) {
            return;
        }

        try {
            Logger.info(LOG_TAG, "HAB Call: openWebView(JSONObject options)\n" + options.toString(3));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    String url = options.optString("value");
                    String type = options.optString("type");
                    boolean isRedirect = options.optBoolean("isRedirect");

                    if (TextUtils.isEmpty(type)) {
                        type = "external";
                    }

                    switch (type) {
                        case "internal":
                            AccountInfo sessionInfo = SessionPreferences.getCurrentSessionInfo(getActivity().getApplicationContext());
                            if (sessionInfo == null) {
                                return;
                            }

                            if (isRedirect) {
                                String redirectUrl = null;
                                try {
                                    redirectUrl = URLDecoder.decode(url, "utf-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                if (!TextUtils.isEmpty(redirectUrl)) {
                                    getWebAppBridge().getWebView().loadUrl(redirectUrl,  WebUrlParams.buildXtwAppParams(sessionInfo));
                                }

                            } else {
                                UrlOpener.openHabWebView((BaseActivity) getActivity(), url,
                                        null,
                                        WebUrlParams.buildHideHeaderParams(HabWebActionsHandler.this.getContext(host)),
                                        WebUrlParams.buildXtwAppParams(sessionInfo)
                                );
                            }
                            break;
                        case "external":
                            UrlOpener.openBrowser(getActivity(), url);
                            break;
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Open QRcode scanner.
     */
    public void openQRcodeScanner() {
        Logger.info(LOG_TAG, "HAB Call: openQRcodeScanner()");

        handler.post(new Runnable() {
            @Override
            public void run() {
                UrlOpener.openBarcodeScanner(host, (String) null, REQUEST_SCAN_QRCODE);
            }
        });
    }

    /**
     * Open QRcode scanner.
     * @param options the payload data how the method to process.
     */
    public void openQRcodeScanner(final JSONObject options) {
        if (this.host == null || options == null) {
            return;
        }

        try {
            Logger.info(LOG_TAG, "HAB Call: openQRcodeScanner(JSONObject options)\n" + options.toString(3));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String verifyDomain = options.optString("verifyDomain");
                    UrlOpener.openBarcodeScanner(host, verifyDomain, REQUEST_SCAN_QRCODE);

                    String callbackName = options.optString("callback");
                    getWebAppBridge().callWebContextFunction(callbackName, options, 0, new JSONObject(), null);
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Redirect url of current WebView.
     * @param options the payload data how the method to process.
     */
    public void redirectTo(final JSONObject options) {
        if (this.host == null || options == null) {
            return;
        }

        try {
            Logger.info(LOG_TAG, "HAB Call: redirectTo(JSONObject options)\n" + options.toString(3));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AccountInfo sessionInfo = SessionPreferences.getCurrentSessionInfo(getContext(host).getApplicationContext());
                    if (sessionInfo == null) {
                        return;
                    }

                    String url = options.optString("url");
                    getWebAppBridge().getWebView().loadUrl(url, WebUrlParams.buildXtwAppParams(sessionInfo));

                    // We send back the payload that we get and also a result.
                    // The data to send back to the WebView goes in the data parameter.
                    String callbackName = options.optString("callback");
                    getWebAppBridge().callWebContextFunction(callbackName, options, 0, new JSONObject(), null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Load payNow button in WebView.
     * @param options the payload data how the method to process.
     */
    public void sendPaymentFormStatus(final JSONObject options) {
        if (host == null || options == null) {
            return;
        }

        try {
            Logger.info(LOG_TAG, "HAB Call: sendPaymentFormStatus(JSONObject options)\n" + options.toString(3));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    JSONObject params = options.optJSONObject("params");
                    if (params == null) {
                        return;
                    }
                    boolean isEditMode = params.optBoolean("isEditMode");
                    final JSONObject transaction = params.optJSONObject("transaction");
                    if (transaction == null) {
                        return;
                    }
                    boolean paid = transaction.optBoolean("paid");
                    boolean payable = transaction.optBoolean("payable");
                    int purchaseId = transaction.optInt("purchaseId");
                    int transactionId = transaction.optInt("transactionId");
                    Logger.info(LOG_TAG, "paid: " + paid + ", payable: " + payable + ", purchaseId: " + purchaseId + ", transactionId: " + transactionId);

                    ViewGroup footerLayout = (ViewGroup) getWebAppBridge().getWebView().getRootView().findViewById(R.id.footerLayout);

                    if (!isEditMode) {
                        if (!paid && payable && footerLayout != null) {
                            int buttonPadding = (int) ViewUtils.dpToPx(getContext(host), 15);
                            int buttonMargin = (int) ViewUtils.dpToPx(getContext(host), 5);
                            int size = (int) ViewUtils.dpToPx(getContext(host), 18);

                            final FrameLayout container = new FrameLayout(getContext(host));
                            FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            container.setTag("payNowButton");
                            containerLayoutParams.gravity = Gravity.BOTTOM;
                            container.setLayoutParams(containerLayoutParams);

                            FrameLayout buttonContentFrame = new FrameLayout(getContext(host));
                            ViewUtils.setBackgroundCompat(buttonContentFrame, ContextCompat.getDrawable(getContext(host), R.color.custom_border_white));
                            TextView payNowButton = new TextView(getContext(host));
                            payNowButton.setGravity(Gravity.CENTER);
                            payNowButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Pays the form's purchase on the pending payment screen.
                                    Intent intent = new Intent(getContext(host), PaymentPendingActivity.class);
                                    intent.putExtra(PaymentPendingActivity.Companion.getEXTRA_PAYMENT_PURCHASE_ID(), purchaseId);
                                    startActivity(host, intent);
                                }
                            });
                            ViewCompat.setBackground(payNowButton, ViewUtils.getSelectableItemBackground(getContext(host)));
                            payNowButton.setText(getContext(host).getString(R.string.title_pay_now).toUpperCase());
                            payNowButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
                            payNowButton.setTextColor(ContextCompat.getColor(getContext(host), R.color.theme_primary_100));
                            payNowButton.setTextSize(16);
                            payNowButton.setTypeface(Typeface.DEFAULT_BOLD);

                            // dismiss button
                            FrameLayout closeButton = new FrameLayout(getContext(host));
                            FrameLayout.LayoutParams dismissLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            dismissLayoutParams.gravity = Gravity.RIGHT;
                            closeButton.setLayoutParams(dismissLayoutParams);

                            FrameLayout dismissButton = new FrameLayout(getContext(host));
                            FrameLayout.LayoutParams dismissButtonLayoutParams = new FrameLayout.LayoutParams(size, size);
                            dismissButtonLayoutParams.topMargin = buttonMargin;
                            dismissButtonLayoutParams.leftMargin = buttonMargin;
                            dismissButtonLayoutParams.rightMargin = buttonMargin;
                            dismissButton.setLayoutParams(dismissButtonLayoutParams);

                            ImageView dismissIcon = new ImageView(getContext(host));
                            dismissIcon.setImageDrawable(ContextCompat.getDrawable(getContext(host), R.drawable.ic_close));
                            ViewUtils.setBackgroundCompat(dismissIcon, ViewUtils.getTintedDrawableFromResources(getContext(host).getResources(), R.drawable.shape_circle_filled, Color.parseColor("#FFFFFF")));

                            dismissButton.addView(dismissIcon);

                            // Slide the pay now bar out of view.
                            closeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    container.animate()
                                            .translationY(container.getHeight());
                                }
                            });

                            closeButton.addView(dismissButton);

                            //Set layout add view(s)
                            buttonContentFrame.addView(payNowButton);
                            container.addView(buttonContentFrame);
                            container.addView(closeButton);
                            footerLayout.addView(container);

                            container.setVisibility(View.INVISIBLE);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Animation showAnimation = AnimationUtils.loadAnimation(getContext(host), R.anim.show_up_from_bottom);
                                    showAnimation.setFillAfter(true);
                                    showAnimation.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                            container.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });

                                    container.startAnimation(showAnimation);
                                }
                            }, 300);

                        }

                    } else {
                        // Remove pay now button when it is edit page
                        if (footerLayout != null) {
                            final View v = footerLayout.findViewWithTag("payNowButton");
                            if (v != null) {
                                footerLayout.removeView(v);
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Pick image. (JPEG, PNG)
     * @param options the payload data how the method to process.
     */
    public void pickImage(final JSONObject options) {
        if (this.host == null || options == null) {
            return;
        }

        try {
            Logger.info(LOG_TAG, "HAB Call: pickImage(JSONObject options)\n" + options.toString(3));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    JSONObject params = options.optJSONObject("params");
                    if (params == null) {
                        return;
                    }
                    int max = params.optInt("maxFileSize");
                    int maxImageCount = params.optInt("maxImageCount");

                    Bundle bundle = new Bundle();
                    bundle.putInt(EXTRA_MAX_FILE_SIZE, max);
                    bundle.putString(EXTRA_OPTIONS, options.toString());
                    bundle.putString(EXTRA_APP_CALLBACK_NAME, "pickImage");

                    UrlOpener.openAlbumPickerWithOptions(host, getContext(host).getString(R.string.label_select_picture),
                            false, maxImageCount, bundle, REQUEST_IMAGE_PICK);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Open attachment file.
     * @param options the payload data how the method to process.
     */
    public void openAttachment(final JSONObject options) {
        if (this.host == null || options == null) {
            return;
        }

        try {
            Logger.info(LOG_TAG, "HAB Call: openAttachment(JSONObject options)\n" + options.toString(3));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        handler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    String url = options.optString("url");
                    FileOpener.openDocument(host, url, REQUEST_OPEN_ATTACHMENT);
                    String callbackName = options.optString("callback");
                    getWebAppBridge().callWebContextFunction(callbackName, options, 0, new JSONObject(), null);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SCAN_QRCODE:
                // The scanner reports a successful scan with result code 0.
                if (resultCode == 0 && data != null) {
                    BarcodeResult barcode = data.getParcelableExtra("Barcode");
                    boolean isBarcodeNotNull = barcode != null;

                    if (isBarcodeNotNull) {

                        final String url = barcode.contents;
                        // Only a code checked against the page's domain gets the session.
                        final boolean onVerifiedDomain = !TextUtils.isEmpty(data.getStringExtra(BarcodeCaptureActivity.EXTRA_VERIFY_DOMAIN));
                        new AsyncTask<Void, Void, HttpResponse>() {
                            @Override
                            protected HttpResponse doInBackground(Void... voids) {
                                return checkBarcode(voids);
                            }

                            @Override
                            protected void onPreExecute() {
                                getBaseActivity(host).showProgress();
                            }

                            @Override
                            protected void onPostExecute(HttpResponse httpResponse) {
                                showResult(httpResponse);
                            }

                            protected HttpResponse checkBarcode(Void... voids) {
                                HttpResponse httpResponse = null;
                                try {
                                    AccountInfo sInfo = SessionPreferences.getCurrentSessionInfo(getContext(host).getApplicationContext());

                                    HashMap<String, String> postData = new HashMap<String, String>();
                                    if (onVerifiedDomain) {
                                        postData.put("appKey", sInfo.getAppKey());
                                        postData.put("appToken", sInfo.getAccessTokenValue());
                                    }

                                    // Post to the scanned url, with the session credentials when it was on the verified domain.
                                    httpResponse = ApiClient.post(url, postData);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                return httpResponse;
                            }

                            protected void showResult(HttpResponse httpResponse) {
                                try {

                                    getBaseActivity(host).hideProgress();

                                    boolean success = (httpResponse != null && httpResponse.isSuccess());

                                    if (success) {
                                        // Refresh page on success.
                                        if (host instanceof BrowserFragment) {
                                            BrowserFragment fragment = (BrowserFragment) host;
                                            new AlertDialog.Builder(fragment.getContext())
                                                    .setMessage(fragment.getString(R.string.label_add_product_success))
                                                    .setPositiveButton(R.string.label_confirmative_ok, null)
                                                    .show();

                                            ((BrowserFragment) host).reload();
                                        } else {
                                            HABWebViewActivity activity = (HABWebViewActivity) host;
                                            new AlertDialog.Builder(activity)
                                                    .setMessage(activity.getString(R.string.label_add_product_success))
                                                    .setPositiveButton(R.string.label_confirmative_ok, null)
                                                    .show();

                                            ((HABWebViewActivity) host).getWebFragment().reload();
                                        }

                                    } else {
                                        Toast.makeText(getContext(host), R.string.label_scan_code_fail, Toast.LENGTH_SHORT).show();
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }.execute();


                    } else {
                        Toast.makeText(getContext(host), R.string.label_scan_code_fail, Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case REQUEST_IMAGE_PICK:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Bundle extendsBundle = data.getBundleExtra("EXTRA_BUNDLE");
                    ArrayList<MultimediaItem> pickedList = (ArrayList<MultimediaItem>) data.getSerializableExtra("EXTRA_IMAGE_PICKER_ITEMS");

                    sendImagePickResponse(pickedList, extendsBundle);
                }
                break;

            case REQUEST_OPEN_ATTACHMENT:

                String cachePath = StoragePaths.getAttachmentDir(getContext(host).getApplicationContext());
                FileUtils.deleteRecursively(new File(cachePath));

                break;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void sendImagePickResponse(final ArrayList<MultimediaItem> pickedList, final Bundle data) {
        if (pickedList == null || data == null) {
            Logger.error(LOG_TAG, "Pick Image Error");
            return;
        }

        final int maxFileSize = data.getInt(EXTRA_MAX_FILE_SIZE);
        JSONObject requestOptions = null;
        try {
            requestOptions = new JSONObject(data.getString(EXTRA_OPTIONS));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        if (requestOptions == null) {
            Logger.error(LOG_TAG, "Pick Image Error");
            return;
        }

        final ArrayList<Integer> failedIndexes = new ArrayList<>();

        final JSONObject finalRequestOptions = requestOptions;
        new AsyncTask<Void, String, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void[] objects) {
                return compressAll(objects);
            }

            @Override
            protected void onPreExecute() {
                getBaseActivity(host).showProgressMessage(getContext(host).getString(R.string.label_reading_progress_with_step, "0/" + pickedList.size()));
            }

            @Override
            protected void onProgressUpdate(String[] values) {
                showProgressStep(values);
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                sendResult(jsonObject);
            }

            protected JSONObject compressAll(Void[] objects) {
                JSONArray jsonArray = new JSONArray();

                for (int i = 0; i < pickedList.size(); i++) {
                    MultimediaItem mediaItem = pickedList.get(i);
                    String imagePath = mediaItem.getVideoPath();

                    try {
                        publishProgress(Integer.toString(i+1));

                        boolean fileExist = new File(imagePath).exists();
                        if (!fileExist) {
                            Logger.error(LOG_TAG, "Compress Image Fail: File not exist");
                        } else {
                            Pair<Integer, Integer> size = BitmapUtils.getImageSize(imagePath);

                            int orgWidth = size.first;
                            int orgHeight = size.second;

                            String ext = FileHelper.resolveExtension(null, imagePath);
                            Logger.info(LOG_TAG, "extension: " + ext);

                            ByteArrayOutputStream outputStream;
                            if (ext.equalsIgnoreCase("png")) {
                                outputStream = compressImage(imagePath, Bitmap.CompressFormat.PNG, maxFileSize, 1600, 1600);
                            } else {
                                ext = "jpeg";
                                outputStream = compressImage(imagePath, Bitmap.CompressFormat.JPEG, maxFileSize, orgWidth, orgHeight);
                            }

                            if (outputStream != null) {
                                int fileSize = outputStream.size();
                                byte[] data = outputStream.toByteArray();
                                String base64 = Base64.encodeToString(data, Base64.NO_WRAP);

                                String prefix = "data:image/" + ext + ";base64,";

                                JSONObject file = new JSONObject();
                                try {
                                    file.put("name", "image-" + (i + 1) + "." + ext);
                                    file.put("data", prefix + base64);
                                    file.put("size", fileSize);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                jsonArray.put(file);
                            } else {
                                failedIndexes.add(i);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("data", jsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return jsonObject;
            }

            protected void showProgressStep(String... contents) {
                getBaseActivity(host).updateProgressMessage(getContext(host).getString(R.string.label_reading_progress_with_step, contents[0] + "/" + pickedList.size()));
            }

            protected void sendResult(final JSONObject jsonObject) {

                getBaseActivity(host).hideProgress();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String callbackName = finalRequestOptions.optString("callback");
                        String appCallback = data.getString(EXTRA_APP_CALLBACK_NAME);

                        getWebAppBridge().invokeWebContextFunction(callbackName, finalRequestOptions, 0, jsonObject, appCallback);
                    }
                });

                if (failedIndexes.size() > 0) {
                    String msg = getContext(host).getResources().getQuantityString(R.plurals.label_count_of_images_unable_to_process, failedIndexes.size(), failedIndexes.size());
                    showErrorMessage(msg);
                }
            }

        }.execute();

    }

    private ByteArrayOutputStream compressImage(String imagePath, Bitmap.CompressFormat format, int maxFileSize, int maxWidthSize, int maxHeightSize) {

        ByteArrayOutputStream outputStream = null;
        int desiredWidth = maxWidthSize;
        int desiredHeight = maxHeightSize;

        Bitmap bitmap = null;
        Bitmap scaledBitmap = null;
        try {
            bitmap = BitmapUtils.decodeSampledBitmap(imagePath, desiredWidth, desiredHeight);

            if (bitmap != null) {
                if (bitmap.getWidth() > bitmap.getHeight()) {// Landscape
                    scaledBitmap = BitmapUtils.scaleBitmap(bitmap, maxWidthSize, maxHeightSize);
                } else {// portrait
                    scaledBitmap = BitmapUtils.scaleBitmap(bitmap, maxHeightSize, maxWidthSize);
                }

                if (scaledBitmap != bitmap) {
                    bitmap.recycle();
                }

                outputStream = new ByteArrayOutputStream();

                int quality = 80;
                int fileSize = maxFileSize;

                while (fileSize >= maxFileSize && quality >= 50) {
                    try {
                        outputStream.flush();
                        outputStream.reset();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    scaledBitmap.compress(format, quality, outputStream);
                    fileSize = outputStream.size();
                    Logger.info(LOG_TAG, "Bitmap quality: " + quality + ", Bitmap stream size: " + fileSize);
                    quality -= 10;

                    if (format == Bitmap.CompressFormat.PNG) {
                        // PNG format doesn't support the quality parameter, so there is no need to reduce it.
                        break;
                    }
                }

                if (fileSize > maxFileSize) {
                    bitmap.recycle();
                    scaledBitmap.recycle();

                    if (maxWidthSize > 1600 || maxHeightSize > 1600) {
                        desiredWidth = 1600;
                        desiredHeight = 1600;
                    } else if (maxWidthSize == 1024 || maxHeightSize == 1024) {
                        // Lowest resolution has been reached, unable to process.
                        outputStream = null;
                        return outputStream;
                    } else {
                        desiredWidth = 1024;
                        desiredHeight = 1024;
                    }

                    outputStream = compressImage(imagePath, format, maxFileSize, desiredWidth, desiredHeight);
                }

            } else {
                Logger.error(LOG_TAG, "Compress Image Fail: Bitmap cannot be decoded");
            }
        } catch (OutOfMemoryError e) {
            if (bitmap != null) {
                bitmap.recycle();
            }

            if (scaledBitmap != null) {
                scaledBitmap.recycle();
            }

            if (maxWidthSize > 1600 || maxHeightSize > 1600) {
                desiredWidth = 1600;
                desiredHeight = 1600;
            } else if (maxWidthSize == 1024 || maxHeightSize == 1024) {
                // Lowest resolution has been reached, unable to process.
                outputStream = null;
                return outputStream;
            } else {
                desiredWidth = 1024;
                desiredHeight = 1024;
            }

            outputStream = compressImage(imagePath, format, maxFileSize, desiredWidth, desiredHeight);
        }

        return outputStream;
    }

    private void showErrorMessage(String msg) {
        new AlertDialog.Builder(getContext(host))
                .setMessage(msg)
                .setPositiveButton(getContext(host).getString(R.string.label_confirmative_ok), null)
                .show();
    }


    protected Context getContext(Object host) {
        Context context = null;
        if (host instanceof BaseFragment) {
            context = ((BaseFragment) host).getContext();
        } else if (host instanceof BaseActivity) {
            context = (Context) host;
        }

        return context;
    }

    protected BaseActivity getBaseActivity(Object host) {
        BaseActivity baseActivity = null;
        if (host instanceof BaseFragment) {
            baseActivity = (BaseActivity) ((BaseFragment) host).getActivity();
        } else if (host instanceof BaseActivity) {
            baseActivity = (BaseActivity) host;
        }

        return baseActivity;
    }

    protected void startActivity(Object host, Intent intent) {
        if (host instanceof BaseFragment) {
            ((BaseFragment) host).startActivity(intent);
        } else if (host instanceof BaseActivity) {
            ((BaseActivity) host).startActivity(intent);
        }
    }

    protected void startActivityForResult(Object host, Intent intent, int resultCode) {
        if (host instanceof BaseFragment) {
            ((BaseFragment) host).startActivityForResult(intent, resultCode);
        } else if (host instanceof BaseActivity) {
            ((BaseActivity) host).startActivityForResult(intent, resultCode);
        }
    }
}
