/*
 * Turns an incoming GCM push, handed over by GcmBroadcastReceiver with a wake lock held, into a
 * posted notification for the current session. Numeric ids come from string extras and stay 0 when
 * missing or empty. A messageType of "group" targets the team keyed by receiverId; anything else
 * targets the private chat keyed by senderId. The text comes from NotificationContentBuilder when
 * AccountManager allows content, otherwise from the sender and group names plus a fixed string.
 */
package com.allara.teamwork.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.allara.teamwork.TeamworkApplication;
import com.allara.teamwork.notification.NotificationContentBuilder;
import com.allara.teamwork.notification.NotificationPoster;
import com.allara.teamwork.R;

import unnamed.AccountManager;
import unnamed.GcmRouter;
import unnamed.MessageTarget;
import unnamed.Session;

public class GcmIntentService extends IntentService {

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GcmRouter router = GcmRouter.getInstance( this );
		String gcmMessageType = router.getMessageType(intent);

		if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
			// Only regular GCM messages are handled; other message types are ignored.
			if ("gcm".equals(gcmMessageType)) {
				Session session = AccountManager
						.getCurrentSession(getApplicationContext());
				// Without a session there is no account to post under, so the wake lock is
				// released here before returning, because the release at the end is skipped.
				if (session == null) {
					GcmBroadcastReceiver.completeWakefulIntent(intent);
					return;
				}
				String messageContent = extras.getString("pushContent");
				// Each id stays 0 when its extra is absent or an empty string.
				int tbId = 0;
				int receiverId=0;
				int senderId=0;
				if( !TextUtils.isEmpty(extras.getString("tbId"))){
					tbId = Integer.valueOf(extras.getString("tbId"));
				}

				if( !TextUtils.isEmpty(extras.getString("receiverId"))){
					receiverId = Integer.valueOf( extras.getString("receiverId"));
				}
				if( !TextUtils.isEmpty(extras.getString("senderId"))){
					senderId = Integer.valueOf( extras.getString("senderId"));
				}

				String messageType = extras.getString("messageType");
				boolean isGroup = false;
				if( !TextUtils.isEmpty(messageType)){
					isGroup = messageType.equals("group");
				}
				MessageTarget simpleTarget;

				// For example, messageType "group" with receiverId "42" gives MessageTarget(42,
				// true), while a missing or other type uses senderId with false.
				if( isGroup ){
					//teams chat
					simpleTarget = new MessageTarget(receiverId, true );
				}else{
					//private chat
					simpleTarget = new MessageTarget(senderId, false );
				}

				String message;
				if (AccountManager.shouldShowContent(getApplicationContext())) {
					message = NotificationContentBuilder.build(
							getApplicationContext(), tbId, extras, messageContent);
				} else {
					// Hidden-content text reads like "Ann @ Design: " plus Sent_Message_To_You for
					// groups; a missing sender or group extra appears as "null" through string
					// concatenation.
					String sender = extras.getString(":{sender}");
					if (isGroup) {
						String team = extras
								.getString(":{groupName}");
						message = sender
								+ " @ "
								+ team
								+ ": "
								+ getApplicationContext()
										.getString(
												R.string.Sent_Message_To_You);
					} else {
						message = sender
								+ ": "
								+ getApplicationContext()
										.getString(
												R.string.Sent_Message_To_You);
					}
				}
				// Posting happens only for "gcm" pushes with a live session; every other case
				// falls through to the wake lock release below.
				NotificationPoster.post(getApplicationContext(),
						(TeamworkApplication) getApplication(),
						session.getAccount(), tbId, simpleTarget, message);
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
