/*
 * Opens message attachments for the user, or downloads them in the background without opening
 * them. The open methods work out a MIME type, extension, display name and local path from the
 * message metadata and pass them to OpenFileTask. That task shows progress and downloads the file
 * if the path holds none. It then decrypts the file into a named temporary copy and opens that
 * copy in the in-app PDF viewer or in another app. openFileFromMessage and openBlastFromMessage
 * start a DownloadManager2 task instead, and cancelFileDownload stops one by its task id.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.BaseFragment;
import com.allara.teamwork.ui.pdf.PDFViewerActivity;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FileOpener {
    /**
     * Written under the key "type" into a manager download's info, so listeners reading
     * task.getInfo() can tell a plain file download from a blast attachment.
     */
    public static class AttachmentTypes {
        public static final String FILE_TYPE = "Teamwork_File";
        public static final String BLAST_ATTACHMENT_TYPE = "Teamwork_BlastV2_Attachment";
    }

    /**
     * Downloads the file from [String fileName] to a fresh temporary path and opens it.
     */
    public static void openDocument(Object callerFragment, String fileName, int requestCode) {
        // callerFragment must be a BaseFragment or a BaseActivity; any other object fails the
        // cast.
        Context context;
        if (callerFragment instanceof BaseFragment) {
            context = ((BaseFragment) callerFragment).getContext();
        } else {
            context = ((BaseActivity) callerFragment).getApplicationContext();
        }

        String fileExtension = FileHelper.resolveExtension(null, fileName);
        String mimeType = FileHelper.getMimeTypeOrPlain(fileExtension);
        String fileFolder = context.getString(R.string.chat_space);
        String filePath = null;
        // A fresh temp path is reserved and then deleted, so OpenFileTask finds no file there and
        // downloads into it.
        try {
            filePath = StoragePaths.createTempFile(context.getApplicationContext(), "." + fileExtension).getPath();
            FileUtils.deleteFile(new File(filePath));    // we need an empty file here
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }

        // fileName fills the url parameter, so it must be a full URL; otherwise nothing downloads
        // and the user sees the error toast.
        new OpenFileTask(callerFragment, context, requestCode, mimeType, fileExtension, fileFolder, fileName, filePath)
                .execute();
    }


    // Blast Methods

    /**
     * @param messageDB will be used to update the message after the filePath is added to the blast meta data.
     * indexOfLastSelectedAttachment determines which attachment in a message atttachment list should be opened.
     */
    public static void openBlastDocument(Object callerFragment, int requestCode, Message message, String filePath,
                                         ConversationDatabaseAdapter messageDB, int indexOfLastSelectedAttachment) {

        if (message.getMeta().getType() == 7) {
            Context context;
            if (callerFragment instanceof BaseFragment) {
                context = ((BaseFragment) callerFragment).getContext();
            } else {
                //it's kinda gross to cast to something like this...
                context = ((BaseActivity) callerFragment).getApplicationContext();
            }

            // store the file path in the blast meta data and save the message
            ((BlastMetaData) message.getMeta()).setFilePath(filePath);
            // The path is saved to the message before opening starts, so the database keeps it
            // even if opening later fails.
            messageDB.updateMessage(new ConversationId(message.getSenderType(), message.isEncrypted()), message);
            String fileExtension = FileHelper.resolveExtension(null, filePath);
            String mimeType = FileHelper.getMimeTypeOrPlain(fileExtension);
            String fileFolder = context.getString(R.string.chat_space);
            // The saved filePath becomes the download source and filePath2 the local destination.
            String filePath2 = FilePaths.getDocumentPath(context.getApplicationContext(), requestCode, message, fileExtension);

            // indexOfLastSelectedAttachment fills OpenFileTask's requestCode slot, so the viewer's
            // result comes back with that index as its request code; requestCode itself only
            // shapes the local path.
            new OpenFileTask(callerFragment, context, indexOfLastSelectedAttachment, mimeType, fileExtension, fileFolder, filePath, filePath2).execute();
        }
    }

    /**
     * Gets the url and file name from a blast attachment and starts download
     * indexOfLastSelectedAttachment determines which attachment in a message atttachment list should be opened.
     */
    public static void openBlastAttachment(Object callerFragment, int requestCode, Message message, int indexOfAttachment, int indexOfLastSelectedAttachment)  {
        //if the clicked message is of blast type open that file
        if ((message.getMeta().getType() == 7) && (((BlastMetaData) message.getMeta()).getAttachmentType() == 2)) {
            Context context;
            if (callerFragment instanceof BaseFragment) {
                context = ((BaseFragment) callerFragment).getContext();
            } else {
                //it's kinda gross to cast to something like this
                context = ((BaseActivity) callerFragment).getApplicationContext();
            }
            // indexOfAttachment must be a valid index into the attachment list, or get throws.
            BlastMetaData.MessageAttachment attachment = ((BlastMetaData) message.getMeta()).getAttachments().get(indexOfAttachment);
            String url = attachment.getUrl();
            String fileExtension = FileHelper.resolveExtension(url, attachment.getName());
            String fileFolder = attachment.getLabel();
            String filePath = FilePaths.getBlastAttachmentPath(context.getApplicationContext(), requestCode, message, fileExtension, indexOfAttachment);

            // As in openBlastDocument, indexOfLastSelectedAttachment travels as the result request
            // code.
            new OpenFileTask(callerFragment, context, indexOfLastSelectedAttachment, attachment.getMimeType(), fileExtension, fileFolder, url, filePath).execute();
        }
    }

    /**
     * Used to download multiple attachments of a message in a single message.
     */
    public static void openMessageAttachment(Object callerFragment, int requestCode, Message message, int indexOfAttachment, int indexOfLastSelectedAttachment) {
        // -1 is what indexOfFileAttachment returns when nothing matches, so an unmatched id opens
        // nothing.
        if (message.getMeta().getType() == 3 && indexOfAttachment != -1) {
            Context context;
            if (callerFragment instanceof BaseFragment) {
                context = ((BaseFragment) callerFragment).getContext();
            } else {
                //it's kinda gross to cast to something like this
                context = ((BaseActivity) callerFragment).getApplicationContext();
            }
            AlbumMeta.AttachmentItem attachment = ((AlbumMeta) message.getMeta()).getItems().get(indexOfAttachment);
            String fileFolder = attachment.getFolder();
            String mimeType = attachment.getMimeType();
            String fileExtension = FileHelper.resolveExtension(mimeType, attachment.getUrl());
            String fileName = attachment.getUrl();
            // The destination follows the MIME prefix: video/mp4, for example, gets a video path
            // for indexOfAttachment. Any image/ type and text/vcard ask for index 0 whatever
            // indexOfAttachment is. Every other type gets an attachment path with the extension.
            String filePath = mimeType.startsWith("image") ? FilePaths.getImagePath(context.getApplicationContext(), requestCode, message, 0) :
                              mimeType.startsWith("video") ? FilePaths.getVideoPath(context.getApplicationContext(), requestCode, message, indexOfAttachment) :
                              mimeType.startsWith("text/vcard") ? FilePaths.getContactPath(context.getApplicationContext(), requestCode, message, 0) :
                              FilePaths.getAttachmentPath(context.getApplicationContext(), requestCode, message, fileExtension, indexOfAttachment);

            new OpenFileTask(callerFragment, context, indexOfLastSelectedAttachment, mimeType, fileExtension, fileFolder, fileName, filePath).execute();
        }
    }


    /**
     * Runs the download and decryption on a background thread and the progress and open steps on
     * the UI thread; each instance can be executed only once.
     */
    static class OpenFileTask extends AsyncTask<Void, Void, File> {

        int requestCode;
        String fileExtension;
        String  mimeType;
        String  fileFolder;
        String  sourceUrl;
        String  filePath;

        /**
         * The calling BaseFragment or BaseActivity; it provides the activity for the progress
         * indicator and starts the viewer for a result.
         */
        Object host;
        Context  context;

        public OpenFileTask(Object host, Context context, int requestCode, String mimeType, String fileExtension, String fileFolder, String url, String filePath) {
            this.host = host;
            this.context = context;
            this.requestCode = requestCode;
            this.mimeType = mimeType;
            this.fileExtension = fileExtension;
            this.fileFolder = fileFolder;
            this.sourceUrl = url;
            this.filePath = filePath;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground and is matched by hideProgress at the
            // start of openFile.
            getActivity(host).showProgress();
        }

        @Override
        protected File doInBackground(Void... params) {
            return downloadFile();
        }

        /**
         * Returns the decrypted copy, or null when no file exists at filePath after the download
         * attempt. A file already at filePath is reused without downloading.
         */
        protected File downloadFile() {
            //let's check it's existence first
            File tmpFile = new File(filePath);
            if (!tmpFile.exists()) {
                //it's not here download it
                URL url = null;
                try {
                    // A malformed sourceUrl is printed and skipped; the method then returns null
                    // because nothing appears at filePath.
                    url = new URL(sourceUrl);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                if (url != null) {
                    // Whether the download worked is judged afterwards only by whether filePath
                    // exists.
                    FileUtils.downloadFile(url, filePath, true);
                }
            }

            if (tmpFile.exists()) {
                //file was already here or we've completed the download successfully
                //we need to create a false path to add to it's name. This path will be used to display it's name to the user.
                File fileOut;
                try {
                    // The copy's name part is FileUtils.stripExtension(fileFolder) and its suffix
                    // is "." plus fileExtension.
                    fileOut = StoragePaths.createNamedTempFile(context.getApplicationContext(), FileUtils.stripExtension(fileFolder), "." + fileExtension);
                } catch (IOException e) {
                    fileOut = null;
                    e.printStackTrace();
                }
                //decrypt the downloaded file into the false path
                SecureFileCrypto.decryptFile(tmpFile, fileOut);
                // The stored file stays encrypted; only this temporary copy holds plain content,
                // and that copy is what gets opened.
                return fileOut;
            }

            return null;
        }

        protected void openFile(File file) {
            try {
                // Hidden first so the progress indicator goes away on every outcome, including
                // failure.
                getActivity(host).hideProgress();
                Context ctx = host instanceof BaseFragment ? ((BaseFragment) host).getContext() : (Context) host;
                //If the file is downloaded without any error open it.
                if (file != null && file.exists()) {
                    // Only the exact type application/pdf goes to the in-app viewer, which is
                    // started without a result, unlike the other branches.
                    if ("application/pdf".equals(mimeType)) {
                        // PDFs open in the app's own viewer, which offers saving and other apps.
                        Intent intent = new Intent(ctx, PDFViewerActivity.class);
                        intent.putExtra(PDFViewerActivity.EXTRA_PDF_TITLE, file.getName());
                        intent.putExtra(PDFViewerActivity.EXTRA_PDF_FILE_PATH, file.getPath());
                        intent.putExtra(PDFViewerActivity.EXTRA_MIME_TYPE, mimeType);
                        ctx.startActivity(intent);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".provider", file);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent.setDataAndType(uri, mimeType);
                        try {
                            if (host instanceof BaseFragment) {
                                ((BaseFragment) host).startActivityForResult(intent, requestCode);
                            } else {
                                ((BaseActivity) host).startActivityForResult(intent, requestCode);
                            }
                        } catch (ActivityNotFoundException e) {
                            // No installed app handles this MIME type, so the user gets a short
                            // toast instead of a crash.
                            Toast.makeText(ctx, ctx.getString(R.string.app_error_no_app_available_for_this_file), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(file), mimeType);
                        try {
                            if (host instanceof BaseFragment) {
                                ((BaseFragment) host).startActivityForResult(intent, requestCode);
                            } else {
                                ((BaseActivity) host).startActivityForResult(intent, requestCode);
                            }
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(ctx, ctx.getString(R.string.app_error_no_app_available_for_this_file), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                //we couldn't download the file the first time
                else {
                    // A null or missing file shows the same message as a missing viewer app.
                    Toast.makeText(ctx, ctx.getString(R.string.app_error_no_app_available_for_this_file), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(File result) {
            openFile(result);
        }

        private BaseActivity getActivity(Object callerFragment) {
            if (callerFragment instanceof BaseFragment) {
                return (BaseActivity) ((BaseFragment) callerFragment).getActivity();
            }else {
                return (BaseActivity) callerFragment;
            }
        }
    }

    public static void openFileFromMessage(Context context, int requestCode, Message message, int indexOfAttachment) {
        if (message.getMeta().getType() == 3){
            AlbumMeta.AttachmentItem attachment  = ((AlbumMeta) message.getMeta()).getItems().get(indexOfAttachment);

            // Downloads without opening: the attachment URL serves as both taskId and source, and
            // the message travels as the task's extra.
            String fileKey = attachment.getUrl();
            String fileExtension = FileHelper.resolveExtension(attachment.getMimeType(), fileKey);

            // Video gets the video path; every other type, images included, uses the attachment
            // path with the resolved extension.
            String filePath = attachment.getMimeType().startsWith("video") ?
                    FilePaths.getVideoPath(context.getApplicationContext(), requestCode, message, indexOfAttachment)
                    : FilePaths.getAttachmentPath(context.getApplicationContext(), requestCode, message, fileExtension, indexOfAttachment);

            JSONObject spec = new JSONObject();
            try {
                spec.put("type", AttachmentTypes.FILE_TYPE);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // If the URL is malformed, startDownload returns quietly and no listener hears about
            // this attachment.
            DownloadManager2.startDownload(fileKey, fileKey, filePath, message, spec);
        }
    }

    public static void openBlastFromMessage(Context context, int requestCode, Message message, int indexOfAttachment) {
        if (message.getMeta().getType() == 7) {
            BlastMetaData.MessageAttachment attachment = ((BlastMetaData) message.getMeta()).getAttachments().get(indexOfAttachment);

            String attachmentKey = attachment.getName();
            String fileExtension = FileHelper.resolveExtension(attachment.getUrl(), attachmentKey);

            String filePath =  FilePaths.getBlastAttachmentPath(context.getApplicationContext(), requestCode, message, fileExtension, indexOfAttachment);

            JSONObject spec = new JSONObject();
            try {
                spec.put("type", AttachmentTypes.BLAST_ATTACHMENT_TYPE);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The attachment name is the taskId, and the attachment url is the download source.
            DownloadManager2.startDownload(attachmentKey, attachment.getUrl(), filePath, message, spec);
        }
    }

    /**
     * The id must match the one used at start: the attachment URL for openFileFromMessage, the
     * attachment name for openBlastFromMessage. An id with no active task does nothing.
     */
    public static void cancelFileDownload(String taskId) {
        DownloadManager2.cancelDownload(taskId);
    }

    public static int indexOfFileAttachment(String fileId, ArrayList<AlbumMeta.AttachmentItem> fileAttachment) {
        int index = -1;

        // Returns the first attachment whose URL equals fileId, or -1; a fileId equal to the third
        // item's URL gives 2.
        for (int i=0; i<fileAttachment.size(); i++) {
            String id = fileAttachment.get(i).getUrl();
            if (id.equals(fileId)) {
                index = i;
                break;
            }
        }

        return index;
    }

    public static int indexOfBlastAttachment(String fileId, ArrayList<BlastMetaData.MessageAttachment> blastAttachments) {
        int index = -1;

        for (int i=0; i<blastAttachments.size(); i++) {
            // Matches on getName(), the value openBlastFromMessage uses as taskId, so a task id
            // maps back to its attachment position.
            String id = blastAttachments.get(i).getName();
            if (id.equals(fileId)) {
                index = i;
                break;
            }
        }

        return index;
    }

    public static boolean hasDownloadedFile(String filePath) {
        // True while the marker exists. DownloadTask creates it when the worker reports its idle
        // starting state and deletes it only on a finished download, so a cancelled or failed
        // download leaves it in place.
        return DownloadTask.getMarkerFile(filePath).exists();
    }
}
