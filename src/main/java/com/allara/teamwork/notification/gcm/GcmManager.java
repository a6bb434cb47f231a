/*
 * Registers the device with GCM on a background thread and reports the registration token to the
 * server, retrying with exponential backoff. registerGcm first checks that Play Services is
 * enabled and that an account is given, then reuses a stored registration ID or requests a new one
 * with the static sender id, which setGcmSenderId must set beforehand. The ID is stored locally
 * only after the server accepts it.
 */
package com.allara.teamwork.notification.gcm;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.HashMap;

import unnamed.AccountInfo;
import unnamed.ApiClient;
import unnamed.ApiEndpoints;
import unnamed.DeviceInfo;
import unnamed.HttpResponse;
import unnamed.Logger;
import unnamed.PlayServicesChecker;
import unnamed.SessionPreferences;

public class GcmManager {

	/**
	 * Shared static state, read by the registration thread when no stored registration ID exists.
	 */
	public static String gcmSenderId;

	public static void setGcmSenderId(String gcmSenderId) {
		GcmManager.gcmSenderId = gcmSenderId;
	}

	public static void registerGcm(final Context context, final AccountInfo accountInfo) {
		PlayServicesChecker.GcmStatus status = PlayServicesChecker.checkPlayServices(context);
		if (status != PlayServicesChecker.GcmStatus.Enabled) {
			Logger.error("GCMManager", "Register GCM to server fail: GooglePlayService not enabled");
			return;
		}
		if (accountInfo == null) {
			Logger.error("GCMManager", "Register GCM to server fail: Session Data null");
			return;
		}

		// Network calls run on a new thread, so registerGcm returns before registration finishes
		// and reports no result.
		Thread subThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// reuse the stored registration ID if there is one
				String gcmRegId = SessionPreferences.getValidGcmRegistrationId(context);

				int backoff = INITIAL_BACKOFF_MS;
				// At most MAX_RETRY_COUNT (3) attempts; after each failure the thread sleeps 2000,
				// 4000 and then 8000 ms in turn.
				for (int i = 0; i < MAX_RETRY_COUNT; i++) {
					boolean failed = false;
					try {
						GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
						if (TextUtils.isEmpty(gcmRegId)) {
							gcmRegId = gcm.register(gcmSenderId);
						}

						// The ID is saved only after the server accepts it, so a rejected ID is
						// not reused from preferences on the next call.
						if (!registerToken(context, accountInfo, gcmRegId)) {
							failed = true;
						} else {
							Logger.info("GCMManager", "Register GCM id success");
							// save current registration ID
							SessionPreferences.setGcmRegistrationId(context, gcmRegId);
						}

					} catch (Exception ex) {
						Logger.error("GCMManager", "Register GCM id fail");
						failed = true;
					}
					if (!failed) {
						break;
					}
					if (i == MAX_RETRY_COUNT) {
						break;
					}
					// Increase backoff exponentially
					try {
						Thread.sleep(backoff);
					} catch (InterruptedException e1) {
						// Restores the interrupt flag; the loop still goes on to the next attempt.
						Thread.currentThread().interrupt();
					}
					backoff *= 2;
				}
			}
        });
        subThread.start();
	}

	/**
	 * Posts the app key, device UUID and token to the registration endpoint; returns true only for
	 * a non-null successful response.
	 */
	private static boolean registerToken(Context context, AccountInfo accountInfo, String token) {
		HashMap<String, String> params = new HashMap<>();
		params.put("appKey", accountInfo.getAppKey());
		params.put("udid", DeviceInfo.getDeviceUuid(context));
		params.put("token", token);
		HttpResponse response = ApiClient.post(ApiEndpoints.buildUrl("api/android_push/registerToken"), params);
		return (response != null && response.isSuccess());
	}

	private static final int MAX_RETRY_COUNT = 3;
	private static final int INITIAL_BACKOFF_MS = 2000;
}
