/*
 * Uploads one video and its preview image as a message. run copies both files to pending paths,
 * builds form parameters and two upload parts, decrypts encrypted parts into temporary copies, and
 * posts everything to the sendFile endpoint. The response supplies the message id and album meta;
 * the pending files are then renamed to their final paths and the message row is updated. A failed
 * video copy, request or parse calls fail and stops the task. The static helpers convert a video,
 * encrypting the result when caching is enabled, and save a thumbnail.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import com.allara.teamwork.base.service.TeamworkService;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.android.MediaController;
import org.telegram.messenger.android.video.VideoEditedInfo;

public class VideoSendingTask extends BaseSendingTask {

    /**
     * Source of the upload: its file path holds the video and its mime-type field holds the
     * preview image path. run rewrites both to the pending copies.
     */
    private FileInfo videoFiles;

    public VideoSendingTask(FileInfo videoFiles, Context context, AccountInfo accountInfo, StarredMessage message, ConversationId conversationId, TeamworkService service, ConversationDatabaseAdapter messageDatabase, SendingCallback callback, TaskEventListener taskEventListener) {
        super(context, accountInfo, message, conversationId, service, messageDatabase, callback, taskEventListener);
        this.videoFiles = videoFiles;
    }

    /**
     * Returns at once if the task is no longer active. Status goes to 8 while files are prepared
     * and to 3 before the request, and each change is published through onTaskCancel.
     */
    @Override
    public void run() {
        if (!active.get()) return;

        message.setStatus(8);
        taskEventListener.onTaskCancel(conversationId, message);

        int clientType = 1;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("appKey", accountInfo.getAppKey());
        params.put("token", accountInfo.getAccessTokenValue());
        params.put("clientType", String.valueOf(clientType));
        params.put("receiverId", String.valueOf(message.getReceiverId()));
        // receiverType is 1 for an encrypted message and 0 otherwise.
        params.put("receiverType",
                String.valueOf(message.isEncrypted() ? 1 : 0));
        params.put("pushContent", message.getMeta().getPushContent());
        // The reply is sent as a JSON object under meta only when one exists. A JSONException
        // leaves the object without it, but meta is still sent.
        if (message.getMeta().getReply() != null) {
            JSONObject meta = new JSONObject();
            try {
                meta.put("reply", message.getMeta().getReply());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            params.put("meta", meta.toString());
        }

        // index is always 0 here, so path helpers and form names use the suffix _0, for example
        // file_0 and previewFile_0.
        int index = 0;
        String sourceFilePath = videoFiles.getFilePath();
        String sourcePreviewPath = videoFiles.getMimeType();
        String desFilePath = FilePaths.getPendingVideoPath(appContext,  accountInfo.getTbId(), message, index);
        String desPreviewPath =  FilePaths.getPendingVideoPreviewPath(appContext, accountInfo.getTbId(), message, index);

        File desFile = new File(desFilePath);
        // A failed copy fails the task and leaves the source in place.
        try {
            FileUtils.copyFile(new File(sourceFilePath), desFile);
        } catch (IOException e) {
            e.printStackTrace();
            fail();
            return;
        }
        // A source whose name after the last slash starts with _teamwork_temp_ is deleted once
        // copied; for example, /x/_teamwork_temp_1.mp4 is removed and /x/clip.mp4 is kept.
        if (sourceFilePath.substring(sourceFilePath.lastIndexOf("/")+1).startsWith("_teamwork_temp_")) {
            FileUtils.deleteFile(new File(sourceFilePath));
        }
        File desPreviewFile = new File(desPreviewPath);
        // A failed preview copy is only printed, and the task continues with the pending preview
        // path.
        try {
            FileUtils.copyFile(new File(sourcePreviewPath), desPreviewFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (sourcePreviewPath.substring(sourcePreviewPath.lastIndexOf("/")+1).startsWith("_teamwork_temp_")) {
            FileUtils.deleteFile(new File(sourcePreviewPath));
        }

        videoFiles.setFilePath(desFile.getAbsolutePath());
        videoFiles.setMimeType(desPreviewFile.getAbsolutePath());
        if (!TextUtils.isEmpty(videoFiles.getPreviewName())) {
            params.put("previewName" + "_" + index, videoFiles.getPreviewName());
        }
        if (!TextUtils.isEmpty(videoFiles.getPreviewDescription())) {
            params.put("previewDescription" + "_" + index, videoFiles.getPreviewDescription());
        }

        // Evaluates to video/mp4.
        String videoType = "video/" + ".mp4".replace(".", "");
        // The enum name lower-cased, so a format named JPEG gives image/jpeg.
        String previewType = "image/" + ImageConstants.IMAGE_COMPRESS_FORMAT.name().toLowerCase();
        ArrayList<UploadPart> prepareFiles = new ArrayList<UploadPart>();

        prepareFiles.add(new UploadPart("file" + "_" + index, "video.mp4", videoType, videoFiles.getFilePath(), FeatureFlags.cacheEnabled));
        prepareFiles.add(new UploadPart("previewFile" + "_" + index, "preview_video.jpg", previewType, videoFiles.getMimeType(), FeatureFlags.cacheEnabled));

        // send out the request
        message.setStatus(3);
        taskEventListener.onTaskCancel(conversationId, message);

        // Local parts are decrypted into files of their own in the temp directory. The upload
        // then sends these decrypted copies instead of the stored files.
        ArrayList<File> decryptedCopies = new ArrayList<>();
        for(UploadPart file : prepareFiles) {
            if(file.isEncrypted()) {
                File src = new File(file.getFilePath());
                File dst = ImageListSendingTask.newUploadCopy(appContext);
                decryptedCopies.add(dst);
                SecureFileCrypto.decryptFile(src, dst);
                file.setFilePath(dst.getPath());
            }
        }

        // Posts the params and parts as one request; where copies were made, the parts now point
        // at the decrypted copies.
        HttpResponse response = ApiClient.postFiles(ApiUrls.resolve("api/message/sendFile"), params, prepareFiles);

        // The decrypted copies are removed on both failure and success.
        ImageListSendingTask.deleteUploadCopies(decryptedCopies);
        // A null response, a non-success response or one without data all end the task through
        // fail.
        if(response == null || !response.isSuccess() || response.getData() == null) {
            fail();
            return;
        }

        // receive response
        Pair<BigInteger, AlbumMeta> info = ApiJsonParser.parseMessage(response.getData());
        // parseMessage yields the server message id and the album meta; a null result fails the
        // task.
        if(info == null) {
            fail();
            return;
        }

        BigInteger messageId = info.first;
        AlbumMeta meta = info.second;

        ArrayList<AlbumMeta.AttachmentItem> attachments = meta.getItems();
        // A reply missing from the server meta is carried over from the local message.
        if(meta.getReply() == null)
            meta.setReply(message.getMeta().getReply());

        message.setMeta(meta);
        message.setStatus(1);
        // The server id is combined with the message's existing id type.
        int idType = message.getIdType();
        message.setMessageId(new Message.MessageId(messageId, idType));

        // rename video and preview files
        if(!renameFile(
                FilePaths.getPendingVideoPath(appContext,  accountInfo.getTbId(), message, index),
                FilePaths.getVideoPath(appContext,  accountInfo.getTbId(), message, index)
        )) {
            // A failed rename is only logged; the message is still saved even if a file keeps its
            // pending name.
            Logger.error("VideoSendingTask", "Rename File Error: " + message.getIdType() + "/" + message.getId() + "/" + index);
        }
        if(!renameFile(
                FilePaths.getPendingVideoPreviewPath(appContext, accountInfo.getTbId(), message, index),
                FilePaths.getVideoPreviewPath(appContext, accountInfo.getTbId(), message, index)
        )) {
            Logger.error("VideoSendingTask", "Rename Preview File Error: " + message.getIdType() + "/" + message.getId() + "/" + index);
        }

        // Marks the first parsed attachment uploaded before the row is saved. An empty item list
        // throws IndexOutOfBoundsException here.
        AlbumMeta.AttachmentItem attachment = attachments.get(index);
        attachment.setUploaded(true);

        // On success, the task is marked finished and inactive. On failure, the id drops back to
        // the type alone, status goes to 0, and the task is marked finished while active is left
        // as it was.
        boolean result = databaseAdapter.updateMessage(conversationId, message);
        if(result) {
            taskEventListener.onTaskCancel(conversationId, message);
            finished.set(true); active.set(false);
            cleanup();
            sendingCallback.onTaskFinished(this);
        } else {
            message.setMessageId(Message.MessageId.ofType(idType));
            message.setStatus(0);
            taskEventListener.onTaskCancel(conversationId, message);

            finished.set(true);
            cleanup();
            sendingCallback.onTaskFinished(this);
        }
    }

    /**
     * Returns false when the source is missing or the rename fails; the destination is not checked
     * first.
     */
    private static boolean renameFile(String src, String dest) {
        File srcFile = new File(src);
        File destFile = new File(dest);
        if (srcFile.exists()) {
            return srcFile.renameTo(destFile);
        } else {
            return false;
        }
    }

    /**
     * Converts the edited video into cacheFile. When caching is enabled and conversion succeeds,
     * the output is encrypted into a temporary file named by the current millisecond time under
     * the app's external files directory; if that file exists, it replaces cacheFile. The return
     * value reports only the conversion, not the encryption or rename.
     */
    public static boolean convertVideo(Context context, VideoEditedInfo editedInfo, File cacheFile) {
        boolean result = false;
        if (FeatureFlags.cacheEnabled) {
            result = MediaController.convertVideo(editedInfo, cacheFile);
            if (result) {
                String tmp = context.getExternalFilesDir(null) + File.separator + System.currentTimeMillis() + ".temp";
                File dst = new File(tmp);
                SecureFileCrypto.encryptFile(cacheFile, dst);
                if (dst.exists()) {
                    renameFile(dst.getPath(), cacheFile.getPath());
                }
            }
        } else {
            result = MediaController.convertVideo(editedInfo, cacheFile);
        }
        return result;
    }

    /**
     * Makes a MINI_KIND thumbnail from the video and saves it at savePath in the shared compress
     * format at quality 100, passing the cache flag on. Returns the save result.
     */
    public static boolean createVideoThumbnail(String videoPath, String savePath) {
        Bitmap videoShot = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
        return SecureFileCrypto.saveBitmap(videoShot, savePath, ImageConstants.IMAGE_COMPRESS_FORMAT, 100, FeatureFlags.cacheEnabled);
    }
}
