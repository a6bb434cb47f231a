/*
 * Sends an album of images picked by the user. The first image is uploaded from index 0's temp
 * image and preview paths as they stand, while each later image is compressed here into its own
 * temp image and preview files and appended to the message's album meta. After status 8, the
 * preparation loop builds per-index form fields and upload parts. Then status 3 is reported,
 * encrypted parts are decrypted into separate copies, everything is posted in one request and the
 * copies are deleted. A parsed reply gives the server id and meta, each index's temp files move to
 * cache paths, and the message is saved. The static helpers newUploadCopy and deleteUploadCopies
 * also serve the other sending tasks.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;

import com.allara.teamwork.base.service.TeamworkService;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageListSendingTask extends BaseSendingTask {


    /*要发送的图片列表*/
    private ArrayList<FileInfo> images;

    /**
     * 构造发送任务对象，<br>
     *
     * @param images
     * @param myCtx
     * @param myUserInfo
     * @param myMsg
     * @param consvId
     * @param service
     * @param adpt
     * @param callback 收到发送完成回调
     * @param taskEventListener 收到任务事件回调
     */
    public ImageListSendingTask(ArrayList<FileInfo> images, Context myCtx, AccountInfo myUserInfo, StarredMessage myMsg, ConversationId consvId, TeamworkService service
            , ConversationDatabaseAdapter adpt, SendingCallback callback, TaskEventListener taskEventListener) {
        super(myCtx, myUserInfo, myMsg, consvId, service, adpt, callback, taskEventListener);
        this.images = images;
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
            urlParams.put("receiverType", String.valueOf(message.isEncrypted() ? 1 : 0));
            urlParams.put("pushContent", message.getMeta().getPushContent());
            // A reply is sent as a meta field holding {"reply": ...}; a JSONException is only
            // printed, leaving an empty object.
            if (message.getMeta().getReply() != null){
                JSONObject metaObject = new JSONObject();
                try {
                    metaObject.put("reply",message.getMeta().getReply());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                urlParams.put("meta", metaObject.toString());
            }
            ArrayList<UploadPart> arrayList = new ArrayList<>();
            // The same index i names the temp paths, the form fields and the parts, so all three
            // stay aligned per image.
            for (int i = 0; i < images.size(); i++) {
                FileInfo fileInfo = images.get(i);
                String fileSourcePath = fileInfo.getFilePath();
                // Temp paths for index i are built from the message before any server id is known;
                // the rename after sending asks for them again with the same index.
                String fileCachePath = FilePaths.getTempImagePath(appContext, accountInfo.getTbId(), message, i);
                String previewCachePath = FilePaths.getTempPreviewPath(appContext, accountInfo.getTbId(), message, i);

                // Index 0 gets no compression and no new meta item; its image and preview are
                // uploaded from the temp paths as they are.
                if (i == 0){
                    String imageMimeType = "image/" + ImageConstants.IMAGE_COMPRESS_FORMAT.name().toLowerCase();

                    if (!TextUtils.isEmpty(fileInfo.getPreviewName())){
                        urlParams.put("previewName_" + i, fileInfo.getPreviewName());
                    }
                    if (!TextUtils.isEmpty(fileInfo.getPreviewDescription())){
                        urlParams.put("previewDescription_"  +i, fileInfo.getPreviewDescription());
                    }
                    arrayList.add(new UploadPart("file_" + i, "image.jpg"
                            , imageMimeType, fileCachePath, FeatureFlags.cacheEnabled));
                    arrayList.add(new UploadPart("previewFile_" + i, "preview_image.jpg"
                            , imageMimeType, previewCachePath, FeatureFlags.cacheEnabled));
                } else {
                    boolean succ = false;
                    // The image is compressed only when the source path is set, and the preview
                    // only after the image succeeded, both from the same source file.
                    if (!TextUtils.isEmpty(fileSourcePath) && compressImage(fileSourcePath, fileCachePath) && compressPreview(fileSourcePath, previewCachePath)){
                        succ = true;
                        /*压缩后删除临时目录下的图片*/
                        if (fileSourcePath.substring(fileSourcePath.lastIndexOf("/") + 1,fileSourcePath.length()).startsWith("_teamwork_temp_")){
                            FileUtils.deleteFile(new File(fileSourcePath));
                        }
                    }

                    /* 处理图片失败 */
                    if (!succ) {
                        Logger.error("ImageSendingTask", "Image Send Fail: Data processing fail");
                        // A failed image is skipped but its index is not reused, so the parts have
                        // gaps: with three images where index 1 fails, the request holds file_0,
                        // previewFile_0, file_2 and previewFile_2, and only index 2 is appended to
                        // the meta.
                        continue;
                    }

                    // Falls back to image_<i>.jpg when no file name was given, e.g. image_2.jpg
                    // for the third image.
                    String fileName = TextUtils.isEmpty(fileInfo.getFileName()) ? "image_" + i + ".jpg" : fileInfo.getFileName();
                    String mimeType = "image/" + ImageConstants.IMAGE_COMPRESS_FORMAT.name().toLowerCase();
                    // The size is the compressed temp file's length on disk, cast to int;
                    // File.length gives 0 for a missing file.
                    int fileSize = (int) new File(fileCachePath).length();
                    String previewName = fileInfo.getPreviewName();
                    String previewDescription = fileInfo.getPreviewDescription();
                    // The new item points at the temp image and preview paths and is appended to
                    // the message's live meta, which the server's meta replaces after a successful
                    // send.
                    AlbumMeta.AttachmentItem item = new AlbumMeta.AttachmentItem(fileName, mimeType, fileCachePath,
                            fileSize, previewCachePath, null, previewName, previewDescription, true);
                    AlbumMeta m = (AlbumMeta) message.getMeta();
                    m.getItems().add(item);

                    if (!TextUtils.isEmpty(fileInfo.getPreviewName())){
                        urlParams.put("previewName_" + i, fileInfo.getPreviewName());
                    }
                    if (!TextUtils.isEmpty(fileInfo.getPreviewDescription())){
                        urlParams.put("previewDescription_"  +i, fileInfo.getPreviewDescription());
                    }
                    // The part is always named image.jpg; the chosen fileName goes only into the
                    // meta item.
                    arrayList.add(new UploadPart("file_" + i, "image.jpg"
                            , mimeType, fileCachePath, FeatureFlags.cacheEnabled));
                    arrayList.add(new UploadPart("previewFile_" + i, "preview_image.jpg"
                            , mimeType, previewCachePath, FeatureFlags.cacheEnabled));
                }
            }

            /* update message status */
            message.setStatus(3);
            taskEventListener.onTaskCancel(conversationId, message);


            // Each encrypted part is decrypted into its own copy from newUploadCopy, so an image
            // and its preview never share a copy file.
            ArrayList<File> decryptedCopies = new ArrayList<>();
            for (UploadPart part : arrayList) {
                if (part.isEncrypted()) {
                    File decryptSourceFile = new File(part.getFilePath());
                    File decryptFile = newUploadCopy(appContext);
                    decryptedCopies.add(decryptFile);
                    SecureFileCrypto.decryptFile(decryptSourceFile, decryptFile);
                    part.setFilePath(decryptFile.getPath());
                }
            }

            /* 发送图片组消息 */
            ApiResponse response = ApiClient.postFiles(ApiEndpoints.buildUrl("api/message/sendFile"), urlParams
                    , arrayList);

            // Deletes this upload's decrypted copies, whatever the response is.
            deleteUploadCopies(decryptedCopies);

            if (response != null && response.isSuccess()
                    && response.getData() != null) {
                /* return message id */
                Pair pair = ApiJsonParser.parseMessage(response.getData());
                if (pair != null) {
                    /* update message id to database */
                    BigInteger m_id = (BigInteger) pair.first;
                    AlbumMeta mt = (AlbumMeta) pair.second;

                    ArrayList<AlbumMeta.AttachmentItem> result = mt
                            .getItems();

                    // The local reply is copied onto the server meta when the server meta has
                    // none.
                    if (mt.getReply() == null)
                        mt.setReply(message.getMeta().getReply());

                    message.setMeta(mt);
                    message.setStatus(1);
                    int cid = message.getIdType();
                    message.setMessageId(new Message.MessageId(m_id, cid));
                    /* rename temp file path to cache path after sending*/
                    for (int i = 0; i < result.size(); i++) {

                        String tempPath = FilePaths.getTempImagePath(appContext, accountInfo.getTbId(), message, i);
                        String cachePath = FilePaths.getCacheImagePath(appContext, accountInfo.getTbId(), message, i);
                        if (!renameFile(tempPath, cachePath)) {
                            Logger.error("ImageSendingTask", "Rename File Error: " + message.getIdType() + "/" + message.getId() + "/" + i);
                        }
                        /* rename temp preview file path to cache preview file path after sending*/
                        String tempPreviewPath = FilePaths.getTempPreviewPath(appContext, accountInfo.getTbId(), message, i);
                        String cachePreviewPath = FilePaths.getCachePreviewPath(appContext, accountInfo.getTbId(), message, i);
                        if (!renameFile(tempPreviewPath, cachePreviewPath)) {
                            Logger.error("ImageSendingTask", "Rename Preview File Error: " + message.getIdType() + "/" + message.getId() + "/" + i);
                        }

                        result.get(i).setUploaded(true);
                    }
                    if (databaseAdapter.updateMessage(conversationId, message)) {
                        taskEventListener.onTaskCancel(conversationId, message);
                        finished.set(true);
                        active.set(false);
                        cleanup();
                        sendingCallback.onTaskFinished(this);
                    } else {
                        // On a failed save, the message returns to a local id of the same type
                        // with status 0, and the task still finishes through the callback.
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

    /**
     * Returns false without trying when the source is missing; otherwise it returns the result of
     * File.renameTo.
     */
    private boolean renameFile(String oldFilePath, String newFilePath) {
        boolean result = false;
        File oldFile = new File(oldFilePath);
        File newFile = new File(newFilePath);
        if (oldFile.exists()) {
            result = oldFile.renameTo(newFile);
        }
        return result;
    }

    /**
     * 压缩图片
     *
     * @param sourcePath
     * @param targetPath
     * @return
     */
    public static boolean compressImage(String sourcePath, String targetPath) {
        // Returns false for a missing or undecodable source. Otherwise the image is scaled with
        // 1600 by 1600 limits, turned by its stored rotation and saved at quality 80 with
        // cacheEnabled passed to saveBitmap, and the save result is returned.
        if (!new File(sourcePath).exists()) {
            /* 发送失败，文件不存在 */
            Logger.error("ImageSendingTask", "Compress Image Fail: File not exist");
            return false;
        }

        /* 缩略图并压缩 */
        Bitmap tempBitmap = null, scaledBitmap = null;
        // Decoding and scaling at 1600 may run out of memory; the catch frees any bitmap already
        // made and repeats both steps at 1024.
        try {
            tempBitmap = BitmapUtils.decodeBitmap(sourcePath, 1600, 1600);
            if (tempBitmap == null) {
                Logger.error("ImageSendingTask", "Compress Image Fail: Bitmap cannot be decoded");
                return false;
            }
            if (tempBitmap.getWidth() > tempBitmap.getHeight()) {
                scaledBitmap = BitmapUtils.scaleBitmap(tempBitmap, 1600, 1600);
            } else {
                scaledBitmap = BitmapUtils.scaleBitmap(tempBitmap, 1600, 1600);
            }
            if (scaledBitmap != tempBitmap){
                tempBitmap.recycle();
            }
        } catch (OutOfMemoryError err){
            if (tempBitmap != null){
                tempBitmap.recycle();
            }
            if (scaledBitmap != null){
                scaledBitmap.recycle();
            }
            tempBitmap = BitmapUtils.decodeBitmap(sourcePath, 1024, 1024);
            if (tempBitmap == null) {
                Logger.error("ImageSendingTask", "Compress Image Fail: Bitmap cannot be decoded");
                return false;
            }
            if (tempBitmap.getWidth() > tempBitmap.getHeight()) {
                scaledBitmap = BitmapUtils.scaleBitmap(tempBitmap, 1024, 1024);
            } else {
                scaledBitmap = BitmapUtils.scaleBitmap(tempBitmap, 1024, 1024);
            }
            if (scaledBitmap != tempBitmap){
                tempBitmap.recycle();
            }

        }
        // scaledBitmap now comes from whichever pass succeeded; it is recycled only when rotation
        // produced a new bitmap.
        Bitmap rotatedBitmap = BitmapUtils.rotateBitmap(scaledBitmap, BitmapUtils.readRotation(sourcePath));

        if (rotatedBitmap != scaledBitmap){
            scaledBitmap.recycle();
        }

        boolean succ = SecureFileCrypto.saveBitmap(rotatedBitmap, targetPath, ImageConstants.IMAGE_COMPRESS_FORMAT, 80,FeatureFlags.cacheEnabled);
        return succ;
    }


    /**
     * A new, empty file of its own in the temp directory for the decrypted copy of an upload part:
     * a name from the clock alone is shared by two parts decrypted in the same millisecond (the
     * preview then overwrote the image) and by uploads running at the same time.
     */
    static File newUploadCopy(Context context) {
        try {
            // createTempFile both picks a name not yet taken and creates the empty file, e.g.
            // upload_ followed by generated digits and .temp.
            return File.createTempFile("upload_", ".temp", new File(FilePaths.getTempDirPath(context)));
        } catch (java.io.IOException e) {
            // If creation throws, the fallback only names a file in the temp directory from
            // System.nanoTime and does not create it.
            return new File(FilePaths.getTempDirPath(context), System.nanoTime() + ".temp");
        }
    }

    /**
     * Deletes an upload's decrypted copies once its request returned. Only these: the whole temp
     * directory also held the copies of other uploads still running (a photo and a file sent one
     * after the other: the first to finish removed the other's parts while they were being sent).
     */
    static void deleteUploadCopies(ArrayList<File> copies) {
        for (File copy : copies) {
            FileUtils.deleteFile(copy);
        }
    }

    /**
     * Follows the same steps as compressImage, but with 720 by 720 limits and no out-of-memory
     * retry: it returns false for a missing or undecodable source and otherwise returns the result
     * of saving at quality 80.
     */
    public static boolean compressPreview(String sourcePath, String targetPath) {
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
