/*
 * Sends every image of an album message whose image and preview files are already prepared at the
 * paths stored in its items. run goes straight to status 3 and adds one image part and one preview
 * part per item, plus optional per-index preview name and description fields. It then decrypts
 * encrypted parts into temp copies of their own, posts all parts in one request and deletes the
 * copies. On a parsed reply it takes the server id and meta, moves each index's temp image and
 * preview to their cache paths, marks the server items uploaded and saves the message. An empty or
 * null item list, a failed request or an unparsable reply ends in fail().
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.allara.teamwork.base.service.TeamworkService;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;

public class ImageBatchSendingTask extends BaseSendingTask {

    /**
     * 构造发送任务对象，<br>
     * @param myCtx
     * @param myUserInfo
     * @param myMsg
     * @param consvId
     * @param service
     * @param adpt
     * @param callback 收到发送完成回调
     * @param taskEventListener 收到任务事件回调
     */
    public ImageBatchSendingTask(Context myCtx, AccountInfo myUserInfo, StarredMessage myMsg, ConversationId consvId, TeamworkService service
            , ConversationDatabaseAdapter adpt, SendingCallback callback, TaskEventListener taskEventListener) {
        super(myCtx, myUserInfo, myMsg, consvId, service, adpt, callback, taskEventListener);
    }
    @Override
    public void run() {
        // No status 8 step comes first here; the message goes straight to status 3.
        if (active.get()) {
            /* update message status */
            message.setStatus(3);
            taskEventListener.onTaskCancel(conversationId, message);

            HashMap<String, String> urlParams = new HashMap<>();
            urlParams.put("appKey", accountInfo
                    .getAppKey());
            urlParams.put("token", accountInfo
                    .getAccessTokenValue());
            urlParams.put("clientType", "1");
            urlParams.put("receiverId", String.valueOf(message.getReceiverId()));
            urlParams.put("receiverType", String.valueOf(message.isEncrypted() ? 1 : 0));
            urlParams.put("pushContent", message.getMeta().getPushContent());

            ArrayList<UploadPart> arrayList = new ArrayList<>();
            ArrayList<AlbumMeta.AttachmentItem> itemArrayList = ((AlbumMeta) message.getMeta()).getItems();
            // With no items there is nothing to upload, so the task fails in the else branch below
            // without making any request.
            if (itemArrayList != null && itemArrayList.size() > 0) {
                // Index i numbers the fields and parts, so each image, preview and text shares its
                // item's index, e.g. two items give file_0, previewFile_0, file_1 and
                // previewFile_1.
                for (int i = 0; i < itemArrayList.size(); i++) {
                    AlbumMeta.AttachmentItem item = itemArrayList.get(i);
                    if (!TextUtils.isEmpty(item.getPreviewName()))
                        urlParams.put("previewName_" + i, item.getPreviewName());
                    if (!TextUtils.isEmpty(item.getPreviewDescription()))
                        urlParams.put("previewDescription_" + i, item.getPreviewDescription());

                    // Every image part is named image.jpg, with a MIME type built from the
                    // compress format's name, e.g. a format named PNG gives image/png.
                    String mimeType = "image/" + ImageConstants.IMAGE_COMPRESS_FORMAT.name().toLowerCase();
                    arrayList.add(new UploadPart("file_" + i, "image.jpg"
                            , mimeType, item.getFilePath(), FeatureFlags.cacheEnabled));
                    // The preview part is added for every item, without checking that its path is
                    // set or that the file exists.
                    arrayList.add(new UploadPart("previewFile_" + i, "preview_image.jpg"
                            , mimeType, item.getPreviewPath(), FeatureFlags.cacheEnabled));
                }

                // Encrypted parts are decrypted into temp copies of their own and repointed,
                // leaving the stored files encrypted; the copies are listed for deletion.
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

                /* 发送图片组消息 */
                ApiResponse response = ApiClient.postFiles(ApiEndpoints.buildUrl("api/message/sendFile"), urlParams
                        , arrayList);

                // The copies are deleted as soon as the request returns, whatever the response is.
                ImageListSendingTask.deleteUploadCopies(decryptedCopies);

                if (response != null && response.isSuccess()
                        && response.getData() != null) {
                    /* return message id */
                    Pair pair = ApiJsonParser.parseMessage(response.getData());
                    if (pair != null) {
                        /* update message id to database */
                        BigInteger m_id = (BigInteger) pair.first;
                        AlbumMeta mt = (AlbumMeta) pair.second;

                        // The rename loop runs over the server's item list, using the same index
                        // scheme as the temp and cache path helpers.
                        ArrayList<AlbumMeta.AttachmentItem> result = mt
                                .getItems();
                        message.setMeta(mt);
                        message.setStatus(1);
                        int cid = message.getIdType();
                        message.setMessageId(new Message.MessageId(m_id, cid));
                        /* rename temp file path to cache path after sending*/
                        for (int i = 0; i < result.size(); i++) {

                            String tempPath = FilePaths.getTempImagePath(appContext, accountInfo.getTbId(), message, i);
                            String cachePath = FilePaths.getCacheImagePath(appContext, accountInfo.getTbId(), message, i);
                            // Each rename goes through the private renameFile, so a missing temp
                            // file counts as a failure; failures are logged with the message's id
                            // type, id and index.
                            if (!renameFile(tempPath, cachePath)) {
                                Logger.error("ImageSendingTask", "Rename File Error: " + message.getIdType() + "/" + message.getId() + "/" + i);
                            }
                            /* rename temp preview file path to cache preview file path after sending*/
                            String tempPreviewPath = FilePaths.getTempPreviewPath(appContext, accountInfo.getTbId(), message, i);
                            String cachePreviewPath = FilePaths.getCachePreviewPath(appContext, accountInfo.getTbId(), message, i);
                            if (!renameFile(tempPreviewPath, cachePreviewPath)) {
                                Logger.error("ImageSendingTask", "Rename Preview File Error: " + message.getIdType() + "/" + message.getId() + "/" + i);
                            }

                            // Items are marked uploaded on the server meta, which is now the
                            // message's meta, so the flag is saved with it.
                            result.get(i).setUploaded(true);
                        }
                        if (databaseAdapter.updateMessage(conversationId, message)) {
                            taskEventListener.onTaskCancel(conversationId, message);
                            finished.set(true);
                            active.set(false);
                            cleanup();
                            sendingCallback.onTaskFinished(this);
                        } else {
                            // On a failed save, the id reverts to a local one of the same type
                            // with status 0, yet the task is still marked finished and handed to
                            // the callback.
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
            } else {
                /* 图片列表为空，图片组发送失败 */
                fail();
            }
        }
    }

    /**
     * Moves oldFilePath to newFilePath with File.renameTo. It returns false without trying when
     * the source does not exist, and otherwise returns whatever renameTo reports.
     */
    private boolean renameFile(String oldFilePath, String newFilePath){
        boolean result = false;
        File oldFile = new File(oldFilePath);
        File newFile = new File(newFilePath);
        if (oldFile.exists()){
            result = oldFile.renameTo(newFile);
        }
        return result;
    }
}
