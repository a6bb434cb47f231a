/*
 * Computes the file paths of a message from the account id, a conversation key and a per-message
 * file key. Every public getter goes through helpers that call mkdirs. Three key rules decide file
 * names: key() names the kept file, localKey() names files written before the server answers, and
 * cacheKey() names the file they are renamed to afterwards. The message's getSenderType() and
 * isEncrypted() are passed as the conversation id and group flag to choose the conversation
 * folder.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.math.BigInteger;

/**
 * Where the files of a message live:
 * {@code <files>/accounts/<tbId>/<GPnn|INnn>/<folder>/<key>_<index>...}, with one folder per kind
 * (text, sticker for voice, image, video, other for files, vcard, reply, forwardedTapp,
 * forwardedMessage, event for blasts). The key is the server id once the message has one, else
 * "L" and its local id. "Temp" and "pending" paths always use the local key: a sending task writes
 * there and renames to the "cache" path (the server id) when the server has answered. Every
 * method creates the parent folders of the path it returns.
 */
public class FilePaths {

    private static String folder(String path) {
        // The result of mkdirs is not checked, so the path is returned even when the folder could
        // not be made.
        new File(path).mkdirs();
        return path;
    }

    /**
     * The root of the app's own files.
     */
    public static String getAppRootDir(Context context) {
        return folder(context.getFilesDir().getAbsolutePath());
    }

    /**
     * The root of one account's files.
     */
    public static String getAppRootDir(Context context, int tbId) {
        // An alias of getAccountPath, so both give the same account folder.
        return getAccountPath(context, tbId);
    }

    public static String getAccountPath(Context context, int tbId) {
        return folder(getAppRootDir(context) + File.separator + "accounts" + File.separator + tbId);
    }

    /**
     * Files made for a moment (photos being taken, exported cards, notification images), kept
     * out of the media scanner.
     */
    public static String getNotificationDir(Context context) {
        String dir = folder(getAppRootDir(context) + File.separator + "Notification");
        try {
            // createNewFile returns false when the marker already exists, so repeated calls leave
            // it in place. An IOException is only printed, and the folder is still returned.
            new File(dir, ".nomedia").createNewFile();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        return dir;
    }

    public static String getConversationPath(Context context, int tbId, int conversationId, boolean isGroup) {
        // The conversation folder's name comes from ConversationId.keyOf.
        return folder(getAccountPath(context, tbId) + File.separator + ConversationId.keyOf(conversationId, isGroup));
    }

    public static String getFolderText(Context context, int tbId, int conversationId, boolean isGroup) {
        return folder(getConversationPath(context, tbId, conversationId, isGroup) + File.separator + "text");
    }

    public static String getFolderSticker(Context context, int tbId, int conversationId, boolean isGroup) {
        return folder(getConversationPath(context, tbId, conversationId, isGroup) + File.separator + "sticker");
    }

    public static String getFolderImage(Context context, int tbId, int conversationId, boolean isGroup) {
        return folder(getConversationPath(context, tbId, conversationId, isGroup) + File.separator + "image");
    }

    public static String getFolderVideo(Context context, int tbId, int conversationId, boolean isGroup) {
        return folder(getConversationPath(context, tbId, conversationId, isGroup) + File.separator + "video");
    }

    public static String getFolderOther(Context context, int tbId, int conversationId, boolean isGroup) {
        return folder(getConversationPath(context, tbId, conversationId, isGroup) + File.separator + "other");
    }

    public static String getFolderVcard(Context context, int tbId, int conversationId, boolean isGroup) {
        return folder(getConversationPath(context, tbId, conversationId, isGroup) + File.separator + "vcard");
    }

    public static String getFolderReply(Context context, int tbId, int conversationId, boolean isGroup) {
        return folder(getConversationPath(context, tbId, conversationId, isGroup) + File.separator + "reply");
    }

    public static String getFolderForwardedTapp(Context context, int tbId, int conversationId, boolean isGroup) {
        return folder(getConversationPath(context, tbId, conversationId, isGroup) + File.separator + "forwardedTapp");
    }

    public static String getFolderForwardedMessage(Context context, int tbId, int conversationId, boolean isGroup) {
        return folder(getConversationPath(context, tbId, conversationId, isGroup) + File.separator + "forwardedMessage");
    }

    public static String getFolderEvent(Context context, int tbId, int conversationId, boolean isGroup) {
        return folder(getConversationPath(context, tbId, conversationId, isGroup) + File.separator + "event");
    }

    /**
     * Scratch files of an upload (decrypted copies); the senders delete the whole folder when the
     * upload is done.
     */
    public static String getTempDirPath(Context context) {
        // This folder lies under the cache dir, not the files dir, so Android may also clear it
        // when storage runs low.
        return folder(context.getCacheDir().getAbsolutePath() + File.separator + "teamwork_temp");
    }

    private static String key(Message message) {
        BigInteger id = message.getId();
        // A server id of 517 gives "517". A null, zero or negative id falls back to the local key,
        // so idType 3 gives "L3".
        return (id != null && id.compareTo(BigInteger.ZERO) > 0) ? id.toString() : localKey(message);
    }

    private static String localKey(Message message) {
        // The "L" prefix keeps a local key from matching a numeric server id.
        return "L" + message.getIdType();
    }

    private static String cacheKey(Message message) {
        // Unlike key(), this takes any non-null id, including 0 or negative ones. For id 0 and
        // idType 3, cacheKey gives "0" while key gives "L3".
        return message.getId() != null ? message.getId().toString() : localKey(message);
    }

    /**
     * "pdf", ".pdf" and "report.pdf" all give "pdf".
     */
    private static String extension(String nameOrExtension) {
        // A null or empty value gives "file", so a nameless attachment ends in ".file".
        // "archive.tar.gz" gives "gz" and "name." gives an empty extension.
        if (nameOrExtension == null || nameOrExtension.length() == 0) {
            return "file";
        }
        int dot = nameOrExtension.lastIndexOf('.');
        return dot >= 0 ? nameOrExtension.substring(dot + 1) : nameOrExtension;
    }

    private static String image(Context c, int tbId, Message m, String key, String name) {
        // The file name is the key followed by the suffix: key "517" with "_0.jpg" gives 517_0.jpg
        // in the conversation's image folder.
        return getFolderImage(c, tbId, m.getSenderType(), m.isEncrypted()) + File.separator + key + name;
    }

    private static String video(Context c, int tbId, Message m, String key, String name) {
        return getFolderVideo(c, tbId, m.getSenderType(), m.isEncrypted()) + File.separator + key + name;
    }

    private static String vcard(Context c, int tbId, Message m, String key, String name) {
        return getFolderVcard(c, tbId, m.getSenderType(), m.isEncrypted()) + File.separator + key + name;
    }

    private static String other(Context c, int tbId, Message m, String key, String name) {
        return getFolderOther(c, tbId, m.getSenderType(), m.isEncrypted()) + File.separator + key + name;
    }

    private static String voice(Context c, int tbId, Message m, String key) {
        return getFolderSticker(c, tbId, m.getSenderType(), m.isEncrypted()) + File.separator + key + ".opus";
    }

    private static String event(Context c, int tbId, Message m, String name) {
        // Blast files always use key(m); no temp or cache variant exists for them.
        return getFolderEvent(c, tbId, m.getSenderType(), m.isEncrypted()) + File.separator + key(m) + name;
    }

    // images of an album: image i and its preview

    public static String getImagePath(Context context, int tbId, Message message, int index) {
        // Image 2 of message 517 is 517_2.jpg in the image folder.
        return image(context, tbId, message, key(message), "_" + index + ".jpg");
    }

    /**
     * The chat bubble's own scaled and cropped copy of image i; the photo itself is getImagePath.
     */
    public static String buildPath(Context context, int tbId, Message message, int index) {
        // The "_bubble" suffix lets the scaled copy sit beside the photo without overwriting it.
        return image(context, tbId, message, key(message), "_" + index + "_bubble.jpg");
    }

    public static String getTempImagePath(Context context, int tbId, Message message, int index) {
        // While sending, image 0 is written as L3_0.jpg. Once the server gives id 517, it is
        // renamed to the cache path 517_0.jpg, which getImagePath returns from then on.
        return image(context, tbId, message, localKey(message), "_" + index + ".jpg");
    }

    public static String getCacheImagePath(Context context, int tbId, Message message, int index) {
        // With a positive id, this is the same path getImagePath gives.
        return image(context, tbId, message, cacheKey(message), "_" + index + ".jpg");
    }

    public static String getImageCompressedPath(Context context, int tbId, Message message, int index) {
        // The preview sits beside image i, with "_preview" added before the extension.
        return image(context, tbId, message, key(message), "_" + index + "_preview.jpg");
    }

    public static String getTempPreviewPath(Context context, int tbId, Message message, int index) {
        return image(context, tbId, message, localKey(message), "_" + index + "_preview.jpg");
    }

    public static String getCachePreviewPath(Context context, int tbId, Message message, int index) {
        return image(context, tbId, message, cacheKey(message), "_" + index + "_preview.jpg");
    }

    // the video of an album and its preview image

    public static String getVideoPath(Context context, int tbId, Message message, int index) {
        return video(context, tbId, message, key(message), "_" + index + ".mp4");
    }

    public static String getPendingVideoPath(Context context, int tbId, Message message, int index) {
        // The pending video uses the local key, so it keeps one name until the server id exists.
        return video(context, tbId, message, localKey(message), "_" + index + ".mp4");
    }

    public static String getVideoPreviewPath(Context context, int tbId, Message message, int index) {
        // The video's preview is a jpg in the video folder, beside the mp4 of the same index.
        return video(context, tbId, message, key(message), "_" + index + "_preview.jpg");
    }

    public static String getPendingVideoPreviewPath(Context context, int tbId, Message message, int index) {
        return video(context, tbId, message, localKey(message), "_" + index + "_preview.jpg");
    }

    // a contact card and the contact's picture

    public static String getContactPath(Context context, int tbId, Message message, int index) {
        // Card i ends in .vcf, and the contact's picture sits beside it as _avatar.png.
        return vcard(context, tbId, message, key(message), "_" + index + ".vcf");
    }

    public static String getContactAvatarPath(Context context, int tbId, Message message, int index) {
        return vcard(context, tbId, message, key(message), "_" + index + "_avatar.png");
    }

    // a file (by its extension, or a name to take it from) and its preview image

    public static String getAttachmentPath(Context context, int tbId, Message message, String extension, int index) {
        // For message 517 and index 1, "report.pdf" gives 517_1.pdf in the "other" folder.
        return other(context, tbId, message, key(message), "_" + index + "." + extension(extension));
    }

    public static String getTempFilePath(Context context, int tbId, Message message, String extension, int index) {
        // This temp name and the cache name below form the same rename pair as the images.
        return other(context, tbId, message, localKey(message), "_" + index + "." + extension(extension));
    }

    public static String getCacheFilePath(Context context, int tbId, Message message, String extension, int index) {
        return other(context, tbId, message, cacheKey(message), "_" + index + "." + extension(extension));
    }

    public static String getFilePreviewPath(Context context, int tbId, Message message, int index) {
        // A file's preview image is a jpg in the "other" folder under the same key and index.
        return other(context, tbId, message, key(message), "_" + index + "_preview.jpg");
    }

    // voice: recorded or streamed under the local key, then kept under the server id

    public static String getVoicePath(Context context, int tbId, Message message) {
        // Voice has no index, so there is one .opus file per message, kept in the "sticker"
        // folder.
        return voice(context, tbId, message, key(message));
    }

    public static String getPendingVoicePath(Context context, int tbId, Message message) {
        return voice(context, tbId, message, localKey(message));
    }

    // the static map of a location, and the link preview image of a text

    public static String getMapImagePath(Context context, int tbId, Message message) {
        // There is no index, so each message has one map image, stored in the image folder.
        return image(context, tbId, message, key(message), "_map.png");
    }

    public static String getMediaPath(Context context, int tbId, Message message) {
        // The link preview image lives in the "text" folder, one per message.
        return getFolderText(context, tbId, message.getSenderType(), message.isEncrypted()) + File.separator + key(message) + "_link.jpg";
    }

    /**
     * The link preview image of a text being sent, saved under the local key until the server
     * gives the id, then moved to the cache path (which getMediaPath gives from then on).
     */
    public static String getTempContentPath(Context context, int tbId, Message message) {
        return getFolderText(context, tbId, message.getSenderType(), message.isEncrypted()) + File.separator + localKey(message) + "_link.jpg";
    }

    public static String getCacheContentPath(Context context, int tbId, Message message) {
        return getFolderText(context, tbId, message.getSenderType(), message.isEncrypted()) + File.separator + cacheKey(message) + "_link.jpg";
    }

    /**
     * The thumbnail a reply shows of the message it quotes.
     */
    public static String getDownloadPath(Context context, int tbId, Message message) {
        // The reply thumbnail is the key plus ".jpg" in the "reply" folder, with no index.
        return getFolderReply(context, tbId, message.getSenderType(), message.isEncrypted()) + File.separator + key(message) + ".jpg";
    }

    // blasts: the cover, the article image, the blast's document and its attachments

    public static String getCoverImagePath(Context context, int tbId, Message message) {
        return event(context, tbId, message, "_cover.jpg");
    }

    public static String getArticleImagePath(Context context, int tbId, Message message) {
        return event(context, tbId, message, "_article.jpg");
    }

    public static String getDocumentPath(Context context, int tbId, Message message, String extension) {
        // The document has no index, so it is 517.pdf, while attachments are 517_0.pdf, 517_1.pdf
        // and so on.
        return event(context, tbId, message, "." + extension(extension));
    }

    public static String getBlastAttachmentPath(Context context, int tbId, Message message, String extension, int index) {
        return event(context, tbId, message, "_" + index + "." + extension(extension));
    }

    /**
     * A message forwarded from elsewhere whose voice file is copied before it is sent: the
     * pending path of the new message.
     */
    public static String getForwardVoicePath(Context context, int tbId, Message message) {
        // This is the same file as getPendingVoicePath for that message, so the sender finds a
        // copied voice file where a recorded one would be.
        return getPendingVoicePath(context, tbId, message);
    }
}
