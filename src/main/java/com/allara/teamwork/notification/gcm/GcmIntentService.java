/*
 * Handles incoming GCM push messages handed over by the wakeful receiver and turns them into
 * in-app local broadcasts and system notifications. onHandleIntent checks the push setting, reads
 * the JSON eventType array and resolves the target account from tbId, then handles each event in
 * turn: home, payment and workflow events are broadcast locally when the signed-in account is the
 * target and are also shown as system notifications, messageStateChange goes to recall handling,
 * and anything else becomes a chat or system notification depending on senderId. Chat and recall
 * notifications are written to the application's notification queue before they are displayed. The
 * early returns and the normal end each release the wake lock through completeWakefulIntent.
 */
package com.allara.teamwork.notification.gcm;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.notification.NotificationHelper;
import com.allara.teamwork.notification.NotificationRecord;
import com.allara.teamwork.notification.PushTextFormatter;
import com.allara.teamwork.ui.MainActivity;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.allara.teamwork.R;

import unnamed.Account;
import unnamed.AccountInfo;
import unnamed.Contact;
import unnamed.DeepLinks;
import unnamed.DeviceInfo;
import unnamed.Group;
import unnamed.GroupConfig;
import unnamed.Logger;
import unnamed.SessionPreferences;
import unnamed.UserConfig;

/**
 * As an IntentService, onHandleIntent runs on a worker thread and handles queued intents one at a
 * time.
 */
public class GcmIntentService extends IntentService {

	/**
	 * Actions for LocalBroadcastManager broadcasts, which stay inside this process; listeners read
	 * the event's JSON text from BROADCAST_DATA_EXTRA.
	 */
	public static final String HOME_BROADCAST_ACTION = "BROADCAST_EVENT_HOME";
	public static final String WORKFLOW_BROADCAST_ACTION = "BROADCAST_EVENT_WORKFLOW";
	public static final String PAYMENT_BROADCAST_ACTION = "BROADCAST_EVENT_PAYMENT";
	public static final String BROADCAST_DATA_EXTRA = "EXTRA_BROADCAST_EVENT_DATA";
	private static final String TAG = "GcmIntentService";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if(!SessionPreferences.isGcmEnableSetting(getApplicationContext())) {
			// if gcm option set to disabled, do not handle gcm messages
			GcmBroadcastReceiver.completeWakefulIntent(intent);
			return;
		}
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// For a regular downstream data message, GoogleCloudMessaging reports the type "gcm";
		// other types skip all handling.
		String messageType = gcm.getMessageType(intent);

		// Messages with empty extras, or with a type other than "gcm", go straight to releasing
		// the wake lock.
		if (!extras.isEmpty()) {
			// has effect of unparcelling Bundle
			if ("gcm".equals(messageType))
			{
				ArrayList<String> eventTypeList = new ArrayList<String>();

				// eventType holds a JSON array as text, e.g. ["home","payment"], which yields two
				// entries that are handled in that order; malformed JSON is printed and leaves the
				// list empty, so the senderId rule below applies.
				String eventType = extras.getString("eventType");
				if (!TextUtils.isEmpty(eventType)) {
					try {
						JSONArray eventTypeArray = new JSONArray(eventType);
						for (int i = 0; i < eventTypeArray.length(); i++) {
							eventTypeList.add(eventTypeArray.optString(i));
						}
					}
					catch (JSONException ex) {
						ex.printStackTrace();
					}
				}

				// events are only broadcast in-app when the signed-in account is the push target
				AccountInfo currentAccount = SessionPreferences.getCurrentSessionInfo(getApplicationContext());
				// A missing or empty tbId becomes 0, which is then looked up in the accounts map
				// like any other key.
				int tbId = TextUtils.isEmpty(extras.getString("tbId")) ? 0 : Integer.valueOf(extras.getString("tbId"));
				Account currentSession = SessionPreferences.getAccountsMap(getApplicationContext()).get(tbId);
				// Pushes aimed at an account that is not stored on this device are dropped without
				// a notification.
				if (currentSession == null) {
					Logger.info(TAG, "Notification By GCM Abort: TargetAccount == null");
					GcmBroadcastReceiver.completeWakefulIntent(intent);
					return;
				}
				if (eventTypeList.size() > 0) {
					// Each event is handled on its own with its own try block, so one push can
					// raise several notifications, and a failure in one event does not stop the
					// rest.
					for (String ev : eventTypeList) {
						switch (ev) {
						case "home":
							try {
								String eventData = extras.getString("home");
								JSONObject obj = new JSONObject(eventData);
								// optInt and optString fall back to 0 and "" when a key is
								// missing, so a home event with no url still builds a deep link.
								int instanceId = obj.optInt("instanceId", 0);
								String instanceName = obj.optString("instanceName", "");
								String navigationUrl = obj.optString("url", "");
								// The in-app broadcast goes out only when the signed-in account is
								// the push target, but the system notification below is shown
								// either way.
								if (currentAccount != null && currentAccount.getTbId() == tbId) {
									Intent broadcast = new Intent(HOME_BROADCAST_ACTION);
									broadcast.putExtra(BROADCAST_DATA_EXTRA, obj.toString());
									LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
								}
								// show notification
								TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
								HashMap<String, String> habWebView = new HashMap<>();
								// The target URL is percent-encoded so it travels as a single
								// deep-link parameter; the checked encoding exception is caught by
								// the catch below.
								habWebView.put("habWebViewActivityUrl", URLEncoder.encode(navigationUrl, "utf-8"));
								String navigationLink = DeepLinks.buildNavigationLink(tbId, "HABWebViewActivity", habWebView);
								Intent intentNavigation = new Intent(getApplicationContext(), MainActivity.class);
								intentNavigation.putExtra("EXTRA_SECTION", "HOME");
								intentNavigation.putExtra("EXTRA_DEEP_LINK_NAVIGATION", navigationLink);
								stackBuilder.addNextIntentWithParentStack(intentNavigation);
								// Request code 0 with FLAG_UPDATE_CURRENT: PendingIntents for
								// MainActivity with the same request code are one and the same, so
								// a later home, payment or default system notification replaces
								// the deep-link extras behind earlier ones.
								PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
								String title;
								// The title falls back to the app name when the event has no
								// instanceName, e.g. "" gives R.string.app_name.
								if (!TextUtils.isEmpty(instanceName)) {
									title = instanceName;
								}
								else {
									title = getString(R.string.app_name);
								}
								showSystemNotification(extras, currentSession, title, resultPendingIntent);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							break;
						case "payment":
							try {
								String eventData = extras.getString("payment");
								JSONArray obj = new JSONArray(eventData);
								for (int i = 0; i < obj.length(); i++) {
									JSONObject payObj = obj.optJSONObject(i);
									if(payObj != null) {
										int purchaseId = payObj.optInt("purchaseId", 0);
										int transactionId = payObj.optInt("transactionId", 0);
										break;
									}
								}
								if (currentAccount != null && currentAccount.getTbId() == tbId) {
									Intent broadcast = new Intent(PAYMENT_BROADCAST_ACTION);
									// The whole array is broadcast as JSON text, not just its
									// first entry.
									broadcast.putExtra(BROADCAST_DATA_EXTRA, obj.toString());
									LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
								}
								// show notification
								TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
								Intent intentNavigation = new Intent(getApplicationContext(), MainActivity.class);
								// A MainActivity link with no parameters for the target account,
								// opened on the RECENTS section.
								String navigationLink = DeepLinks.buildNavigationLink(currentSession.getAccountInfo().getTbId(), "MainActivity", new HashMap<String, String>());
								intentNavigation.putExtra("EXTRA_SECTION", "RECENTS");
								intentNavigation.putExtra("EXTRA_DEEP_LINK_NAVIGATION", navigationLink);
								stackBuilder.addNextIntentWithParentStack(intentNavigation);
								PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
								showSystemNotification(extras, currentSession, getString(R.string.payment_title), resultPendingIntent);

							} catch (Exception ex) {
								ex.printStackTrace();
							}
							break;
						case "workflow":
							try {
								String eventData = extras.getString("workflow");
								JSONArray obj = new JSONArray(eventData);
								for (int i = 0; i < obj.length(); i++) {
									JSONObject workflowObj = obj.optJSONObject(i);
									if(workflowObj != null) {
										int workFlowId = workflowObj.optInt("workflowId", 0);
									}
								}
								if (currentAccount != null && currentAccount.getTbId() == tbId) {
									Intent broadcast = new Intent(WORKFLOW_BROADCAST_ACTION);
									broadcast.putExtra(BROADCAST_DATA_EXTRA, obj.toString());
									LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
								}
								// show notification
								showSystemNotification(extras, currentSession, getString(R.string.workflow_title), null);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							break;
						case "messageStateChange":
							try {
								String eventData = extras.getString("messageStateChange");
								JSONObject obj = new JSONObject(eventData);
								String messageIdStr = obj.optString("messageId");
								// Message ids are parsed as BigInteger because they can exceed the
								// int range; an empty id becomes zero, and a missing state becomes
								// 0, which showRecallNotification ignores.
								BigInteger messageId = TextUtils.isEmpty(messageIdStr) ? BigInteger.ZERO : new BigInteger(messageIdStr);
								int state = obj.optInt("state");
								showRecallNotification(extras, currentAccount, currentSession, messageId, state);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							break;
						default:
							// A positive senderId marks a chat message from a user; a missing,
							// empty or non-positive one is treated as a system message with the
							// default (null) title.
							if ((TextUtils.isEmpty(extras.getString("senderId")) ? 0 : Integer.valueOf(extras.getString("senderId"))) > 0) {
								showNormalMessageNotification(extras, currentAccount, currentSession);
							}
							else {
								showSystemNotification(extras, currentSession, null, null);
							}
							break;
						}
					}
				}
				else if ((TextUtils.isEmpty(extras.getString("senderId")) ? 0 : Integer.valueOf(extras.getString("senderId"))) > 0) {
					showNormalMessageNotification(extras, currentAccount, currentSession);
				}
				else {
					showSystemNotification(extras, currentSession, null, null);
				}
			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Shows pushContent, localized for the target account, as a system notification; when the
	 * caller passes no pending intent, tapping it opens MainActivity on the RECENTS section for
	 * that account.
	 */
	private void showSystemNotification(Bundle extras, Account notifyTargetAccount, String title, PendingIntent resultPendingIntent)
	{
		String rawText = extras.getString("pushContent");
		// The raw pushContent is formatted together with the other extras into display text for
		// the target account's tbId.
		String pushContent = PushTextFormatter.formatLocalizedText(getApplicationContext(), notifyTargetAccount.getAccountInfo().getTbId(), extras, rawText);
		if(resultPendingIntent == null) {
			String recentTabsLink = DeepLinks.buildNavigationLink(notifyTargetAccount.getAccountInfo().getTbId(), "MainActivity", new HashMap<String, String>());
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
			Intent intentNavigation = new Intent(getApplicationContext(), MainActivity.class);
			intentNavigation.putExtra("EXTRA_SECTION", "RECENTS");
			intentNavigation.putExtra("EXTRA_DEEP_LINK_NAVIGATION", recentTabsLink);
			stackBuilder.addNextIntentWithParentStack(intentNavigation);
			resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		NotificationHelper.showSystemNotification((TeamworkApplication) getApplication(),
			notifyTargetAccount.getAccountInfo().getTbId(),
			resultPendingIntent,
			title,
			pushContent);

		Logger.info(TAG, "Notification[GCM][SystemMessage][" + notifyTargetAccount.getAccountInfo().getTbId() + "]: " + pushContent);
	}

	/**
	 * Stores a chat message in the notification queue and shows it with a tap action that opens
	 * the matching chat; accountInfo is the signed-in account and may differ from the target
	 * account or be null.
	 */
	private void showNormalMessageNotification(Bundle extras,AccountInfo accountInfo, Account notifyTargetAccount)
	{
		int senderUserId = TextUtils.isEmpty(extras.getString("senderId")) ? 0 : Integer.valueOf(extras.getString("senderId"));
		int receiverUserGroupId = TextUtils.isEmpty(extras.getString("receiverId")) ? 0 : Integer.valueOf(extras.getString("receiverId"));
		boolean chatSessionIsGroup = false;
		String messageType = extras.getString("messageType");
		if(!TextUtils.isEmpty(messageType) && messageType.equals("group")) {
			chatSessionIsGroup = true;
		}
		// The chat session is the sender for one-to-one messages and the receiving group for group
		// ones: senderId "12", receiverId "30" and messageType "group" give session 30, any other
		// messageType gives 12.
		int chatSessionId = senderUserId;
		if(chatSessionIsGroup) {
			chatSessionId = receiverUserGroupId;
		}
		String senderUserName = extras.getString("senderName");
		String chatSessionName = extras.getString("groupName");
		String messageIdStr = extras.getString("messageId");
		BigInteger messageId = TextUtils.isEmpty(messageIdStr) ? BigInteger.ZERO : new BigInteger(messageIdStr);

		String pushQueueKey = extras.getString("pushContent");
		// An empty pushContent aborts before anything is stored or shown; the text shown comes
		// from buildPushText, not from this raw value.
		if(TextUtils.isEmpty(pushQueueKey)) {
			Logger.info(TAG, "Notification[GCM]: #Abort:{PushKey == null}");
			return;
		}
		String pushContent = PushTextFormatter.buildPushText(getApplicationContext(), notifyTargetAccount.getAccountInfo(), extras);

		TeamworkApplication TeamworkApplication = (TeamworkApplication) getApplication();

		JSONObject state = new JSONObject();
		try {
			state.put("messageContent", pushContent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The record is stamped with the current time in milliseconds and a message state of -1,
		// while recall records carry their server state.
		NotificationRecord notificationRecord = new NotificationRecord(
			notifyTargetAccount.getAccountInfo().getTbId(),
			senderUserId,
			chatSessionId,
			chatSessionIsGroup,
			senderUserName,
			chatSessionName,
			(new Date()).getTime(),
			state,
			messageId,
			-1
		);
		// The record is queued before the notification is shown, so the helper can work from the
		// stored queue.
		TeamworkApplication.getNotificationQueue().saveNotification(notificationRecord);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("chatActivityChatSessionTbId", Integer.toString(chatSessionId));
		paramsMap.put("chatActivityChatSessionIsGroup", Boolean.toString(chatSessionIsGroup));
		String navigationLink = DeepLinks.buildNavigationLink(notifyTargetAccount.getAccountInfo().getTbId(), "ChatActivity", paramsMap);
		Intent intentNavigation = new Intent(getApplicationContext(), MainActivity.class);
		intentNavigation.putExtra("EXTRA_DEEP_LINK_NAVIGATION", navigationLink);
		stackBuilder.addNextIntentWithParentStack(intentNavigation);
		// Using the notification id as request code keeps pending intents for records with
		// different ids separate instead of letting them overwrite one another.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(notificationRecord.getNotificationId(), PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationHelper.showMessageNotification(TeamworkApplication, accountInfo, notificationRecord, resultPendingIntent);

		Logger.info(TAG, "Notification[GCM][NormalMessage][" + notifyTargetAccount.getAccountInfo().getTbId() + "][" + senderUserId + "/" + senderUserName + "/" + chatSessionName + "][" + notificationRecord.getChatSessionId() + "/" + notificationRecord.isChatSessionIsGroup() + "]: " + pushContent);
	}
	/**
	 * Handles a message state change; only state 4 (recall) changes anything, and it updates the
	 * queued notification for messageId with recall text and shows it again.
	 */
	private void showRecallNotification(Bundle extras, AccountInfo currentUserInfo, Account notifyTargetAccount, BigInteger messageId, int messageState)
	{
		int senderUserId = TextUtils.isEmpty(extras.getString("senderId")) ? 0 : Integer.valueOf(extras.getString("senderId"));
		int receiverUserGroupId = TextUtils.isEmpty(extras.getString("receiverId")) ? 0 : Integer.valueOf(extras.getString("receiverId"));
		// Here group membership comes from receiverType == 1, not from messageType as in ordinary
		// chat messages.
		boolean chatSessionIsGroup = Integer.valueOf(extras.getString("receiverType")) == 1;

		// state 4: the message was recalled
		if (messageState == 4) {
			TeamworkApplication TeamworkApplication = (TeamworkApplication) getApplication();
			String senderUserName = null;
			String chatSessionName = null;
			// Sender and group names come from the local stores; when a lookup returns null, the
			// name stays null.
			UserConfig userConfig = TeamworkApplication.getConfigStore().getUserConfig(notifyTargetAccount.getAccountInfo().getTbId());
			Contact contact = TeamworkApplication.getUserStore().getContact(notifyTargetAccount.getAccountInfo(), userConfig, senderUserId, true);
			if (contact != null) {
				senderUserName = contact.getDisplayName();
			}
			if (chatSessionIsGroup) {
				GroupConfig groupConfig = TeamworkApplication.getConfigStore().getGroupConfig(notifyTargetAccount.getAccountInfo().getTbId());
				Group group = TeamworkApplication.getGroupStore().fetchGroup(notifyTargetAccount.getAccountInfo(), groupConfig, receiverUserGroupId, true);
				if (group != null) {
					chatSessionName = group.getName();
				}
			}
			String notificationContent;
			// On SDK 24 and above the text is the plain recall string; below it, group recalls are
			// prefixed with the sender's name, e.g. "<sender>: <recall text>".
			if (DeviceInfo.getSdkVersion() >= 24) {
				notificationContent = getString(R.string.item_message_recall_notification);
			}
			else {
				notificationContent = getString(R.string.item_message_recall_notification);
				if (chatSessionIsGroup) {
					notificationContent = senderUserName + ": " + notificationContent;
				}
			}
			JSONObject state = new JSONObject();
			try {
				state.put("messageContent", notificationContent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			int chatSessionId = chatSessionIsGroup ? receiverUserGroupId : senderUserId;
			// The timestamp is 0 and the real message state is kept, so the record marks the
			// recalled message rather than a new arrival.
			NotificationRecord notificationRecord = new NotificationRecord(
				notifyTargetAccount.getAccountInfo().getTbId(),
				senderUserId,
				chatSessionId,
				chatSessionIsGroup,
				senderUserName,
				chatSessionName,
				0L,
				state,
				messageId,
				messageState
			);
			// updateNotification is used instead of saveNotification, so the queue's existing
			// entry is changed rather than a new record added.
			TeamworkApplication.getNotificationQueue().updateNotification(notificationRecord);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
			HashMap<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("chatActivityChatSessionTbId", Integer.toString(chatSessionId));
			paramsMap.put("chatActivityChatSessionIsGroup", Boolean.toString(chatSessionIsGroup));
			String navigationLink = DeepLinks.buildNavigationLink(notifyTargetAccount.getAccountInfo().getTbId(), "ChatActivity", paramsMap);
			Intent intentNavigation = new Intent(getApplicationContext(), MainActivity.class);
			intentNavigation.putExtra("EXTRA_DEEP_LINK_NAVIGATION", navigationLink);
			stackBuilder.addNextIntentWithParentStack(intentNavigation);
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(notificationRecord.getNotificationId(), PendingIntent.FLAG_UPDATE_CURRENT);

			// Below SDK 24 the notification is shown again only when the newest queued
			// notification is the recalled message, e.g. a recall for id 900 while 900 is the
			// latest; a recall of an older message changes only the stored record.
			if (DeviceInfo.getSdkVersion() < 24) {
				NotificationRecord notiRecord = TeamworkApplication.getNotificationQueue().getLatestNotification();
				if (notiRecord != null && notiRecord.getMessageId().longValue() == messageId.longValue()) {
					NotificationHelper.showMessageNotification(TeamworkApplication,
						currentUserInfo,
						notificationRecord,
						resultPendingIntent);
				}
			} else {
				NotificationHelper.showMessageNotification(TeamworkApplication,
					currentUserInfo,
					notificationRecord,
					resultPendingIntent);
			}

			Logger.info(TAG, "Notification[GCM][RecallMessage][" + notifyTargetAccount.getAccountInfo().getTbId() + "][" + senderUserId + "/" + senderUserName + "/" + chatSessionName + "][" + notificationRecord.getChatSessionId() + "/" + notificationRecord.isChatSessionIsGroup() + "]: " + notificationContent);
		}
	}
}
