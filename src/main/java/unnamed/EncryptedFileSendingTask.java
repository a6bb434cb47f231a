/*
 * Sends a single file message. The picked file is encrypted or copied into the path of the
 * message's first album attachment, and the picked file is then handed to deleteTempFile. That
 * attachment and its optional preview are uploaded in one multipart POST to the sendFile endpoint.
 * run drives the whole sequence on one thread, reports each status change through
 * taskEventListener, and ends either in fail() or by setting finished, calling cleanup() and
 * notifying sendingCallback. When FeatureFlags.cacheEnabled is set, the stored files are
 * encrypted, so each upload part is first decrypted into a temp copy of its own, and those copies
 * are deleted once the request returns. The server's reply supplies the message id and meta that
 * are saved to the database.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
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

public class EncryptedFileSendingTask extends BaseSendingTask {

    /*要发送的file路径*/
    private FileInfo fileInfo;

    /**
     * 构造发送任务对象，<br>
     *
     * @param fileInfo
     * @param myCtx
     * @param myUserInfo
     * @param myMsg
     * @param consvId
     * @param service
     * @param adpt
     * @param callback 收到发送完成回调
     * @param taskEventListener 收到任务事件回调
     */
    public EncryptedFileSendingTask(FileInfo fileInfo, Context myCtx, AccountInfo myUserInfo, StarredMessage myMsg, ConversationId consvId, TeamworkService service
            , ConversationDatabaseAdapter adpt, SendingCallback callback, TaskEventListener taskEventListener) {
        super(myCtx, myUserInfo, myMsg, consvId, service, adpt, callback, taskEventListener);
        this.fileInfo = fileInfo;
    }

    @Override
    public void run() {

        // Nothing happens unless the task is still active; in this method the flag is cleared only
        // after a saved success.
        if (active.get()) {
            /* update message status */
            message.setStatus(8);
            taskEventListener.onTaskCancel(conversationId, message);

            // Form fields sent with the multipart request; receiverType is 1 for an encrypted
            // message and 0 otherwise.
            HashMap<String, String> urlParams = new HashMap<String, String>();
            urlParams.put("appKey", accountInfo
                    .getAppKey());
            urlParams.put("token", accountInfo
                    .getAccessTokenValue());
            urlParams.put("clientType", "1");
            urlParams.put("receiverId", String.valueOf(message.getReceiverId()));
            urlParams.put("receiverType", String.valueOf(message.isEncrypted() ? 1 : 0));
            urlParams.put("pushContent", message.getMeta().getPushContent());
            // A reply, when present, is wrapped as {"reply": ...} in the meta field; if put
            // throws, the exception is only printed and an empty object is sent.
            if (message.getMeta().getReply() != null) {
                JSONObject metaObject = new JSONObject();
                try {
                    metaObject.put("reply", message.getMeta().getReply());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                urlParams.put("meta", metaObject.toString());
            }
            // The meta must be an AlbumMeta with at least one item. The first item's file path is
            // where the processed file is written, and later the upload source.
            AlbumMeta m = (AlbumMeta) message.getMeta();
            AlbumMeta.AttachmentItem item = m.getItems().get(0);

            /* 加密文件 */
            boolean succ = encryptFile(fileInfo.getFilePath(), item.getFilePath());

            /* 处理文件失败 */
            if (!succ){
                // On failure the message is marked failed and nothing is uploaded. The source file
                // is deleted only after encryptFile reported success.
                Logger.error("FileSendingTask", "File Send Fail: Data processing fail");
                fail();
            } else {
                /*处理后删除源文件*/
                TeamworkMessageSender.deleteTempFile(fileInfo.getFilePath());
            }
            if (succ) {

                ArrayList<UploadPart> arrayList = new ArrayList<>();
                // The last argument flags the part as encrypted exactly when cacheEnabled is set,
                // which is also when encryptFile encrypted it, so the decrypt loop below reverses
                // that step.
                arrayList.add(new UploadPart("file_0", item.getFileName(), item.getMimeType(), item.getFilePath(), FeatureFlags.cacheEnabled));
                // A preview part, with its name and description fields, is added only when the
                // item has a preview path; the preview file's existence is not checked. The MIME
                // type is "image/" plus the lowercased format name, e.g. a format named JPEG gives
                // image/jpeg.
                if (!TextUtils.isEmpty(item.getPreviewPath())) {

                    arrayList.add(new UploadPart("previewFile_0", "preview_image.jpg"
                            , "image/" + ImageConstants.IMAGE_COMPRESS_FORMAT.name().toLowerCase(), item.getPreviewPath(), FeatureFlags.cacheEnabled));

                    if (!TextUtils.isEmpty(item.getPreviewName()))
                        urlParams.put("previewName_0", item.getPreviewName());
                    if (!TextUtils.isEmpty(item.getPreviewDescription()))
                        urlParams.put("previewDescription_0", item.getPreviewDescription());
                }
                /* update message status */
                message.setStatus(3);
                taskEventListener.onTaskCancel(conversationId, message);

                // Each encrypted part is decrypted into a fresh file from newUploadCopy and
                // repointed at it, so the stored encrypted file is left as it is. Every copy is
                // listed for deletion after the request.
                ArrayList<File> decryptedCopies = new ArrayList<>();
                for (UploadPart part : arrayList) {
                    if (part.isEncrypted()) {
                        File decryptSourceFile = new File(part.getFilePath());
                        File decryptFile = ImageListSendingTask.newUploadCopy(appContext);
                        decryptedCopies.add(decryptFile);
                        SecureFileCrypto.decryptFile(decryptSourceFile, decryptFile);
                        part.setFilePath(decryptFile.getPath());
                    }
                }
                /* send message */
                ApiResponse response = ApiClient.postFiles(ApiEndpoints.buildUrl("api/message/sendFile"), urlParams
                        , arrayList);

                // Deletes this upload's decrypted copies, whatever the response is.
                ImageListSendingTask.deleteUploadCopies(decryptedCopies);

                // Success needs a non-null response that reports success and carries data. Any
                // other response, or a payload that parseMessage cannot turn into a pair, goes to
                // fail().
                if (response != null && response.isSuccess()
                        && response.getData() != null) {
                    /* return message id */
                    Pair pair = ApiJsonParser.parseMessage(response.getData());
                    if (pair != null) {
                        /* update message id to database */
                        BigInteger m_id = (BigInteger) pair.first;
                        // m now holds the server's meta, while item still refers to the local
                        // first attachment whose file key names the temp and cache paths below.
                        m = (AlbumMeta) pair.second;
                        AlbumMeta.AttachmentItem item1 = m.getItems().get(0);

                        item1.setUploaded(true);

                        // The local reply is carried over when the server meta lacks one, so the
                        // saved message keeps it.
                        if (m.getReply() == null)
                            m.setReply(message.getMeta().getReply());
                        message.setMeta(m);
                        message.setStatus(1);
                        // The id type is kept so that a failed save can fall back to a local id of
                        // the same type.
                        int cid = message.getIdType();
                        message.setMessageId(new Message.MessageId(m_id, cid));
                        /* rename temp file path to cache path after sending*/
                        String tempPath = FilePaths.getTempFilePath(appContext, accountInfo.getTbId(), message, item
                                .getFileKey(), 0);
                        String cachePath = FilePaths.getCacheFilePath(appContext, accountInfo.getTbId(), message, item
                                .getFileKey(), 0);
                        // A failed rename is only logged; the message is still saved as sent.
                        if (!FileUtils.renameFile(tempPath, cachePath)) {
                            Logger.error("FileSendingTask", "Rename File Error: " + tempPath + " / " + cachePath);
                        }
                        // After a saved update, the listener gets the final message, the task is
                        // marked finished and inactive, and the callback is told it ended.
                        if (databaseAdapter.updateMessage(conversationId, message)) {
                            taskEventListener.onTaskCancel(conversationId, message);
                            finished.set(true);
                            active.set(false);
                            cleanup();
                            sendingCallback.onTaskFinished(this);
                        } else {
                            // If the database write fails, the server id is replaced by a local id
                            // of the same type and status 0 is reported, but the task still
                            // finishes through the callback.
                            message.setMessageId(Message.MessageId.ofType(cid));
                            message.setStatus(0);
                            taskEventListener.onTaskCancel(conversationId, message);
                            finished.set(true);
                            cleanup();
                            sendingCallback.onTaskFinished(this);
                        }
                    } else {
                        fail();
                    }
                } else {
                    /* send fail */
                    fail();
                }
            }
        }
    }

    /**
     * 加密或复制文件到目标路径
     * @param sourcePath
     * @param targetPath
     * @return
     */
    public static boolean encryptFile(String sourcePath, String targetPath) {
        // Encrypts the source into targetPath when FeatureFlags.cacheEnabled is set, and otherwise
        // copies it unchanged. It returns false when the source file is missing or the copy
        // fails with an IOException.
        File file = new File(sourcePath);
        if (!file.exists()) {
            Logger.error("FileSendingTask", "Encrypt File Fail: old file not exist.");
            return false;
        }

        if(FeatureFlags.cacheEnabled)
            SecureFileCrypto.encryptFile(file, new File(targetPath));
        else{
            try {
                FileUtils.copyFile(file, new File(targetPath));
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }


    /**
     * Writes a downscaled, rotation-corrected copy of an image. The source is decoded and scaled
     * with 720 by 720 limits, turned by the angle readRotation reports, and saved in the compress
     * format at quality 80, with cacheEnabled passed to saveBitmap. Returns false when the source
     * is missing or cannot be decoded, and otherwise returns the save result.
     */
    public static boolean compressImage(String sourcePath, String targetPath) {
        if (!new File(sourcePath).exists()) {
            /* 发送失败，文件不存在 */
            Logger.error("ImageSendingTask", "Compress Image Fail: File not exist");
            return false;
        }

        /* 缩略图并压缩 */

        Bitmap tempBitmap = BitmapUtils.decodeBitmap(sourcePath, 720, 720);
        if (tempBitmap == null) {
            Logger.error("ImageSendingTask", "Compress Image Fail: Bitmap cannot be decoded");
            return false;
        }
        Bitmap scaledBitmap;
        if (tempBitmap.getWidth() > tempBitmap.getHeight()) {
            scaledBitmap = BitmapUtils.scaleBitmap(tempBitmap, 720, 720);
        } else {
            scaledBitmap = BitmapUtils.scaleBitmap(tempBitmap, 720, 720);
        }
        // Each intermediate bitmap is recycled only when the next step returned a new object,
        // because recycling a bitmap that is passed on would break the following step.
        if (scaledBitmap != tempBitmap){
            tempBitmap.recycle();
        }

        Bitmap rotatedBitmap = BitmapUtils.rotateBitmap(scaledBitmap, BitmapUtils.readRotation(sourcePath));

        if (rotatedBitmap != scaledBitmap){
            scaledBitmap.recycle();
        }

        boolean succ = SecureFileCrypto.saveBitmap(rotatedBitmap, targetPath, ImageConstants.IMAGE_COMPRESS_FORMAT, 80,FeatureFlags.cacheEnabled);
        return succ;
    }
}
