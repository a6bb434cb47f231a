/*
 * Turns message data into the short text shown in a notification, from either a push payload
 * Bundle or a Message object. The push path maps known pushContent types to fixed strings. Any
 * other type goes through a per-account template from ConfigManager, whose localized text has
 * :{name} placeholders filled from Bundle keys of the same form. Below API 24 both paths prefix
 * group texts with the sender or chat name, since NotificationHelper names senders separately only
 * from API 24 on.
 */
package com.allara.teamwork.notification;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import com.allara.teamwork.R;

import unnamed.AccountInfo;
import unnamed.AlbumMeta;
import unnamed.BlastMetaData;
import unnamed.ConfigManager;
import unnamed.ConversationId;
import unnamed.DeviceInfo;
import unnamed.Message;
import unnamed.SessionPreferences;
import unnamed.TextContent;

public class PushTextFormatter {

    /**
     * Returns null when the payload has no pushContent. senderId and receiverId must be numeric
     * when present, since Integer.valueOf throws otherwise; empty values leave them at 0.
     */
    public static String buildPushText(Context context, AccountInfo accountInfo, Bundle data) {
        String senderIdStr = data.getString("senderId");
        int senderId = 0;
        if (!TextUtils.isEmpty(senderIdStr)) {
            senderId = Integer.valueOf(senderIdStr);
        }
        String receiverIdStr = data.getString("receiverId");
        int receiverId = 0;
        if (!TextUtils.isEmpty(receiverIdStr)) {
            receiverId = Integer.valueOf(receiverIdStr);
        }
        String messageType = data.getString("messageType");
        // Only a messageType of exactly "group" marks a group message.
        boolean isGroupMessage = !TextUtils.isEmpty(messageType) && messageType.equals("group");
        String senderName = data.getString(":{sender}");
        String groupName = data.getString(":{groupName}");
        String pushText = "";
        String pushType = data.getString("pushContent");
        if (TextUtils.isEmpty(pushType)) {
            pushText = null;
        } else {
            if (DeviceInfo.getSdkVersion() >= 24) {
                pushText = getTextByType(context, accountInfo, pushType, data);
            } else {
                pushText = getTextByType(context, accountInfo, pushType, data);
                // Below API 24 a group message becomes "sender: text".
                if (isGroupMessage) {
                    pushText = senderName + ": " + pushText;
                }
            }
        }
        return pushText;
    }

    /**
     * Each plain type and its _gp group variant map to the same text. Only text messages can show
     * their content, and only while the text preview preference is on. Any other type goes to
     * formatLocalizedText, which needs a non-null accountInfo for its account id.
     */
    private static String getTextByType(Context context, AccountInfo accountInfo, String pushType, Bundle data) {
        String pushText = "";
        switch (pushType) {
            case "tb_text":
            case "tb_text_gp":
                if (SessionPreferences.isNotificationTextPreview(context)) {
                    pushText = data.getString(":{content}");
                } else {
                    pushText = context.getString(R.string.push_text);
                }
                break;
            case "tb_img":
            case "tb_img_gp":
                pushText = context.getString(R.string.push_image);
                break;
            case "tb_voice":
            case "tb_voice_gp":
                pushText = context.getString(R.string.push_voice);
                break;
            case "tb_video":
            case "tb_video_gp":
                pushText = context.getString(R.string.push_video);
                break;
            case "tb_location":
            case "tb_location_gp":
                pushText = context.getString(R.string.push_location);
                break;
            case "tb_contact":
            case "tb_contact_gp":
                pushText = context.getString(R.string.push_contact);
                break;
            case "tb_file":
            case"tb_file_gp":
                pushText = context.getString(R.string.push_file);
                break;
            default:
                pushText =  formatLocalizedText(context, accountInfo.getTbId(), data, pushType);
        }
        return pushText;
    }

    /**
     * Message counterpart of buildPushText: same API 24 rule for the group prefix, with
     * chatEntityName as the prefix.
     */
    public static String buildMessageText(Context context, Message message, ConversationId cid, String chatEntityName) {
        String messageText = "";
        if (DeviceInfo.getSdkVersion() >= 24) {
            messageText = getMessageTypeText(context, message);
        } else {
            messageText = getMessageTypeText(context, message);
            if (cid.isGroup()) {
                messageText = chatEntityName + ": " + messageText;
            }
        }
        return messageText;
    }

    /**
     * Returns null for meta types not listed. Each case casts getMeta to the class matching its
     * type, so the type code and the meta object must agree.
     */
    private static String getMessageTypeText(Context context, Message message) {
        String messageText = null;
        switch (message.getMetaType()) {
            case 1:
                if (SessionPreferences.isNotificationTextPreview(context)) {
                    TextContent meta = (TextContent) message.getMeta();
                    messageText =  meta.getText();
                } else {
                    messageText =  context.getString(R.string.push_text);
                }
                break;
            case 2:
                messageText = context.getString(R.string.push_voice);
                break;
            case 3:
                AlbumMeta albumMeta = (AlbumMeta) message.getMeta();
                // Only the first attachment decides the label, checked by MIME prefix: image, then
                // video, then text/vcard as a contact, and anything else as a file. The attachment
                // list must not be empty.
                AlbumMeta.AttachmentItem item = albumMeta.getItems().get(0);
                if (item.getMimeType().startsWith("image")) {
                    messageText = context.getString(R.string.push_image);
                } else if (item.getMimeType().startsWith("video")) {
                    messageText = context.getString(R.string.push_video);
                } else if (item.getMimeType().startsWith("text/vcard")) {
                    messageText = context.getString(R.string.push_contact);
                } else {
                    messageText = context.getString(R.string.push_file);
                }
                break;
            case 6:
                messageText = context.getString(R.string.push_location);
                break;
            case 7: {
                BlastMetaData metaData = (BlastMetaData) message.getMeta();
                // Blast messages show their title regardless of the preview setting.
                messageText = metaData.getTitle();
                break;
            }
        }
        return messageText;
    }

    /**
     * Returns null when the account has no mapping; a type without a template uses the type string
     * itself as the text. Example: mapping {"join": {"en": ":{sender} joined"}} on a French locale
     * with no "fr" entry falls back to "en". A Bundle with ":{sender}" = "Lead" then yields "Lead
     * joined". On any exception, the text found so far is returned without its placeholders
     * filled.
     */
    public static String formatLocalizedText(Context context, int tbId, Bundle data, String pushType) {
        String source = null;
        try {
            JSONObject mapping = loadTemplateJson(context, tbId);
            if(mapping == null) {
                return source;
            }
            JSONObject template = mapping.optJSONObject(pushType);
            if(template != null) {
                source = template.optString(Locale.getDefault().getLanguage());
                if(TextUtils.isEmpty(source)) {
                    source = template.optString("en");
                }
            }
            else {
                // Without a template for this type, the push type itself is used as the text
                source = pushType;
            }
            return fillPlaceholders(source, data);
        }
        catch (Exception e) {
            e.printStackTrace();
            return source;
        }
    }

    /**
     * An empty or null source is returned as is. Placeholders are matched lazily, so ":{a} and
     * :{b}" yields two keys rather than one spanning both.
     */
    private static String fillPlaceholders(String source, Bundle data) {
        if(!TextUtils.isEmpty(source)) {
            Pattern p = Pattern.compile(":\\{.*?\\}");
            Matcher m = p.matcher(source);
            // The matcher scans the original text while source is rewritten; each found key
            // replaces its first remaining occurrence. A key with no Bundle value stays in the
            // text unchanged.
            while (m.find()) {
                String key = m.group(0);
                String value = data.getString(key);
                if (!TextUtils.isEmpty(value)) {
                    // A "$" or "\" in the replacement would be read specially, so the value is
                    // quoted first.
                    value = Matcher.quoteReplacement(value);
                    // head and tail strip the leading ":{" and the trailing "}", so ":{sender}"
                    // gives the name sender for the replacement pattern.
                    int head = 2;
                    int tail = key.length() - 1;
                    source = source.replaceFirst(":\\{" + key.substring(head, tail) + "?\\}", value);
                }
            }
        }
        return source;
    }

    /**
     * The mapping is per account; formatLocalizedText reads it keyed by push type and then by
     * language code.
     */
    private static JSONObject loadTemplateJson(Context context, int tbId) {
        return ConfigManager.getPushMapping(context, tbId);
    }
}
