package com.allara.teamwork.notification.operation;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import java.math.BigInteger;
import java.util.HashMap;

import org.json.JSONObject;

import unnamed.AccountInfo;
import unnamed.ApiClient;
import unnamed.ApiEndpoints;
import unnamed.HttpResponse;
import unnamed.MessageContent;

public class NotificationReplyIntentService extends IntentService {
    private static final String TAG = "NotificationReplyIntentService";

    public NotificationReplyIntentService() {
        super("NotificationReplyIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    private BigInteger parseMessageId(HttpResponse response) {
        BigInteger messageId = null;
        if (response != null && response.isSuccess() && response.getResponseJson() != null) {
            JSONObject data = response.getResponseJson().optJSONObject("data");

            if (data != null) {
                String sentMessageId = data.optString("messageId");
                if (!TextUtils.isEmpty(sentMessageId)) {
                    messageId = new BigInteger(sentMessageId);
                }
            }
        }

        return messageId;
    }

    private HttpResponse sendReplyMessage(AccountInfo accountInfo,
                                          int receiverId, boolean isGroupChat,
                                          MessageContent content) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("clientType", "1");
        params.put("appKey", accountInfo.getAppKey());
        params.put("token", accountInfo.getAccessTokenValue());
        params.put("receiverId", Integer.toString(receiverId));
        params.put("receiverType", Integer.toString(isGroupChat ? 1 : 0));
        params.put("dataType", Integer.toString(1));
        params.put("meta", content.toJson().toString());

        String url = ApiEndpoints.buildUrl("api/message/sendMsg");
        return ApiClient.post(url, params);
    }
}
