/*
 * Sends a file attachment that already sits at its recorded local path, with no encrypt or
 * compress step first. run builds the form fields and parts, reports status 8 and then 3, decrypts
 * encrypted parts into temp copies of their own, posts them in one request and deletes the copies.
 * A parsed reply supplies the server id and meta that are saved. The task ends either in fail() or
 * by setting finished, calling cleanup() and notifying sendingCallback; a missing attachment file
 * fails before any upload.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.allara.teamwork.base.service.TeamworkService;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Uploads the first attachment of the message's album meta through the sendFile endpoint, with its
 * preview name and description, and its preview image when one exists on disk. It then stores the
 * returned id and meta.
 */
public class FileSendingTask extends BaseSendingTask {
    /**
     * 构造发送任务对象，<br>
     *
     * @param myCtx
     * @param myUserInfo
     * @param myMsg
     * @param consvId
     * @param service
     * @param adpt
     * @param callback 收到发送完成回调
     * @param taskEventListener 收到任务事件回调
     */
    public FileSendingTask(Context myCtx, AccountInfo myUserInfo, StarredMessage myMsg, ConversationId consvId, TeamworkService service
            , ConversationDatabaseAdapter adpt, SendingCallback callback, TaskEventListener taskEventListener) {
        super(myCtx, myUserInfo, myMsg, consvId, service, adpt, callback, taskEventListener);
    }

    @Override
    public void run() {

        if (active.get()) {
            /* update message status */
            message.setStatus(8);
            taskEventListener.onTaskCancel(conversationId, message);

            HashMap<String, String> urlParams = new HashMap<String, String>();
            urlParams.put("appKey", accountInfo
                    .getAppKey());
            urlParams.put("token", accountInfo
                    .getAccessTokenValue());
            urlParams.put("clientType", "1");
            urlParams.put("receiverId", String.valueOf(message.getReceiverId()));
            // receiverType is 1 for an encrypted message and 0 otherwise; this task sends no reply
            // meta field.
            urlParams.put("receiverType", String.valueOf(message.isEncrypted() ? 1 : 0));
            urlParams.put("pushContent", message.getMeta().getPushContent());

            AlbumMeta am = (AlbumMeta) message.getMeta();
            AlbumMeta.AttachmentItem item = am.getItems().get(0);

            // The attachment must exist at its recorded path; otherwise the task fails and returns
            // before status 3 and before any request.
            File file = new File(item.getFilePath());
            if (!file.exists()) {
                /* 文件不存在，上传失败 */
                fail();
                return;
            }

            ArrayList<UploadPart> uploadParts = new ArrayList<>();
            uploadParts.add(new UploadPart("file_0", item.getFileName(), item.getMimeType(), item.getFilePath(), FeatureFlags.cacheEnabled));
            // Preview name and description go into the form even when no preview image is
            // attached, each only when it is non-empty.
            if (!TextUtils.isEmpty(item.getPreviewName()))
                urlParams.put("previewName_0", item.getPreviewName());
            if (!TextUtils.isEmpty(item.getPreviewDescription()))
                urlParams.put("previewDescription_0", item.getPreviewDescription());

            // The preview part is added only when its path is set and the file exists, so a
            // missing preview is simply left out of the request.
            if (!TextUtils.isEmpty(item.getPreviewPath()) && new File(item.getPreviewPath()).exists()) {
                uploadParts.add(new UploadPart("previewFile_0", "preview_image.jpg",
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(ImageConstants.IMAGE_COMPRESS_FORMAT
                                .name()), item.getPreviewPath(), FeatureFlags.cacheEnabled));
            }

            /* update message status */
            message.setStatus(3);
            taskEventListener.onTaskCancel(conversationId, message);

            // Parts created with the cacheEnabled flag set are decrypted into fresh temp copies
            // and repointed at them, leaving the stored files as they are.
            ArrayList<File> decryptedCopies = new ArrayList<>();
            for (UploadPart part : uploadParts) {
                if (part.isEncrypted()) {
                    File decryptSourceFile = new File(part.getFilePath());
                    File decryptFile = ImageListSendingTask.newUploadCopy(appContext);
                    decryptedCopies.add(decryptFile);
                    SecureFileCrypto.decryptFile(decryptSourceFile, decryptFile);
                    part.setFilePath(decryptFile.getPath());
                }
            }

            /* send message */
            ApiResponse response = ApiClient.postFiles(ApiEndpoints.buildUrl("api/message/sendFile"), urlParams, uploadParts);

            // The copies are removed right after the request returns, before its result is
            // examined, so they go whatever the response is.
            ImageListSendingTask.deleteUploadCopies(decryptedCopies);

            // A null, unsuccessful or empty response, or a payload that parseMessage cannot turn
            // into a pair, ends in fail().
            if (response != null && response.isSuccess()
                    && response.getData() != null) {
                /* return message id */
                Pair pair = ApiJsonParser.parseMessage(response.getData());
                if (pair != null) {
                    /* update message id to database */
                    BigInteger m_id = (BigInteger) pair.first;
                    AlbumMeta sentMeta = (AlbumMeta) pair.second;

                    AlbumMeta.AttachmentItem item1 = am.getItems().get(0);
                    item1.setUploaded(true);

                    // The server meta replaces the local one, and the id becomes the server id
                    // with the message's existing id type.
                    message.setMeta(sentMeta);
                    message.setStatus(1);
                    int cid = message.getIdType();
                    message.setMessageId(new Message.MessageId(m_id, cid));
                    /* rename temp file path to cache path after sending*/
                    String tempPath = FilePaths.getTempFilePath(appContext, accountInfo.getTbId(), message, item1.getFileKey(), 0);
                    String cachePath = FilePaths.getCacheFilePath(appContext, accountInfo.getTbId(), message, item1.getFileKey(), 0);

                    // A failed move from the temp path to the cache path is logged and does not
                    // stop the save.
                    if (!FileUtils.renameFile(tempPath, cachePath)) {
                        Logger.error("FileSendingTask", "Rename File Error: " + tempPath + " / " + cachePath);
                    }
                    if (databaseAdapter.updateMessage(conversationId, message)) {
                        taskEventListener.onTaskCancel(conversationId, message);
                        finished.set(true);
                        active.set(false);
                        cleanup();
                        sendingCallback.onTaskFinished(this);
                    } else {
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
