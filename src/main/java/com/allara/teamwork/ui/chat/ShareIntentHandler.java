/*
 * Takes content shared in from other apps and turns it into chat actions for a given conversation.
 * isShareIntent screens an intent, and handleShare sends text to a chat opened with the text as an
 * extra and sends a stream on to shareFile. The other entry points handle a single image, up to
 * ten images, a video to edit and a contact to export. Each stream path reads its attachments in
 * an AsyncTask while the activity's progress shows. Back on the main thread it then either
 * schedules a send 1500 ms later on a Timer while opening the chat and finishing the activity, or
 * starts another activity for a result. A missing stream or empty selection finishes the activity
 * after a toast, while an unreadable attachment only shows a toast.
 */
package com.allara.teamwork.ui.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.multimedia.ShareContactDetailActivity;
import com.allara.teamwork.ui.multimedia.VideoEditorActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.AccountInfo;
import unnamed.AttachmentInfo;
import unnamed.ConversationId;
import unnamed.FileHelper;
import unnamed.FileInfo;
import unnamed.UrlOpener;

/**
 * 分享Intent处理器
 * 负责处理从外部分享到聊天的各种类型内容
 */
public class ShareIntentHandler {

    /**
     * 检查是否是分享Intent
     */
    public static boolean isShareIntent(Intent intent) {
        // Both the action and the MIME type must be non-empty, and a null or empty value for
        // either returns false. The intent itself must not be null, since getAction is called on
        // it directly.
        return !TextUtils.isEmpty(intent.getAction()) && !TextUtils.isEmpty(intent.getType());
    }

    /**
     * 处理分享Intent（通用入口）
     */
    public static void handleShare(Intent intent, final BaseActivity activity, final AccountInfo account, final ConversationId conversation) {
        // Text is checked first, so an intent carrying both text and a stream is handled as a text
        // share and the stream is ignored.
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        // With neither text nor a stream, the activity shows a toast and finishes.
        if (TextUtils.isEmpty(text) && stream == null) {
            Toast.makeText(activity, R.string.multimedia_bad_select, Toast.LENGTH_LONG).show();
            activity.finish();
        } else if (!TextUtils.isEmpty(text)) {
            // this is a text share
            Bundle extras = new Bundle();
            extras.putString("EXTRA_SHARE_TEXT", text);
            // The chat for the conversation opens with the text under EXTRA_SHARE_TEXT, and the
            // sharing activity finishes right after.
            UrlOpener.openChatWithExtras(activity, activity.getApp(), conversation.getId(), conversation.isGroup(), extras, true);
            activity.finish();
        } else if (stream != null) {
            // shareFile reads EXTRA_STREAM from the intent again by itself.
            shareFile(intent, activity, account, conversation);
        }
    }

    /**
     * 分享单张图片
     */
    public static void shareImage(Intent intent, final BaseActivity activity, final AccountInfo account, final ConversationId conversation) {
        // A single Uri is expected under EXTRA_STREAM; a null one ends the activity after a toast.
        final Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri == null) {
            Toast.makeText(activity, R.string.multimedia_bad_select, Toast.LENGTH_LONG).show();
            activity.finish();
        } else {
            // onPreExecute shows progress on the main thread, and handleAttachment hides it before
            // any branch, so it is hidden on success and failure alike.
            new AsyncTask<Void, Void, AttachmentInfo>() {
                @Override
                protected void onPreExecute() {
                    activity.showProgress();
                }

                @Override
                protected AttachmentInfo doInBackground(Void... params) {
                    return loadAttachment();
                }

                @Override
                protected void onPostExecute(AttachmentInfo attachment) {
                    handleAttachment(attachment);
                }

                protected AttachmentInfo loadAttachment() {
                    AttachmentInfo attachment = null;
                    try {
                        // The read runs on the worker thread; exceptions are printed and give
                        // null.
                        attachment = FileHelper.readAttachment(activity.getApplicationContext(), uri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return attachment;
                }

                protected void handleAttachment(final AttachmentInfo attachment) {
                    try {
                        activity.hideProgress();
                        if (attachment != null) {
                            // Only the MIME type, path and file name are carried, and the other
                            // three fields stay null.
                            final FileInfo fi = new FileInfo(attachment.getMimeType(), attachment.getPath(), attachment.getFileName(), null, null, null);
                            final ArrayList<FileInfo> files = new ArrayList<>();
                            files.add(fi);

                            // The send runs 1500 ms later on the Timer's own thread, not on the
                            // main thread, while the chat opens and this activity finishes right
                            // away below. The task keeps its references to the conversation and
                            // the file list after finish(). This sendFiles overload takes the
                            // ConversationId instead of a chat key and takes no extras.
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    activity.getApp().getMessageSender().sendFiles(0, conversation, files);
                                }
                            }, 1500);

                            UrlOpener.openChatWithExtras(activity, activity.getApp(), conversation.getId(), conversation.isGroup(), null, true);
                            activity.finish();
                        } else {
                            // An unreadable attachment shows a short toast but leaves the activity
                            // open.
                            Toast.makeText(activity, R.string.multimedia_exception, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.execute();
        }
    }

    /**
     * 分享多张图片
     */
    public static void shareMultipleImages(Intent intent, final BaseActivity activity, final AccountInfo account, final ConversationId conversation) {
        // A multiple share carries a list of Uris under the same EXTRA_STREAM key.
        final ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (uris == null || uris.size() == 0) {
            Toast.makeText(activity, R.string.multimedia_bad_select, Toast.LENGTH_LONG).show();
            activity.finish();
        } else if (uris.size() > 10) {
            String msg = activity.getString(R.string.multimedia_send_multiple_maximum_exceeded, 10);
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            activity.finish();
        } else {
            new AsyncTask<Void, Void, ArrayList<FileInfo>>() {
                @Override
                protected void onPreExecute() {
                    activity.showProgress();
                }

                @Override
                protected ArrayList<FileInfo> doInBackground(Void... params) {
                    return loadAttachments();
                }

                @Override
                protected void onPostExecute(ArrayList<FileInfo> files) {
                    handleAttachments(files);
                }

                protected ArrayList<FileInfo> loadAttachments() {
                    // Uris that read as null are skipped, and an exception stops the loop but
                    // keeps what was already collected. For example, with three Uris where the
                    // second reads null, two files are sent; if the third throws instead, only the
                    // first is sent.
                    ArrayList<FileInfo> attachments = new ArrayList<>();
                    try {
                        for (Uri uri : uris) {
                            AttachmentInfo attachment = FileHelper.readAttachment(activity.getApplicationContext(), uri);
                            if (attachment != null) {
                                FileInfo fi = new FileInfo(attachment.getMimeType(), attachment.getPath(), attachment.getFileName(), null, null, null);
                                attachments.add(fi);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return attachments;
                }

                protected void handleAttachments(final ArrayList<FileInfo> files) {
                    try {
                        activity.hideProgress();

                        // loadAttachments always returns a list, so an empty one, where no Uri
                        // could be read, falls through to the toast.
                        if (files != null && files.size() > 0) {
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // All readable images go in one sendFiles call with type code
                                    // 0, as in shareImage.
                                    activity.getApp().getMessageSender().sendFiles(0, conversation, files);
                                }
                            }, 1500);

                            UrlOpener.openChatWithExtras(activity, activity.getApp(), conversation.getId(), conversation.isGroup(), null, true);
                            activity.finish();
                        } else {
                            Toast.makeText(activity, R.string.multimedia_exception, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.execute();
        }
    }

    /**
     * 编辑视频
     */
    public static void editVideo(Intent intent, final BaseActivity activity, final int requestCode) {
        // Video editing starts another activity for a result instead of sending, so the sharing
        // activity is not finished on success.
        final Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri == null) {
            Toast.makeText(activity, R.string.multimedia_bad_select, Toast.LENGTH_LONG).show();
            activity.finish();
        } else {
            new AsyncTask<Void, Void, AttachmentInfo>() {
                @Override
                protected void onPreExecute() {
                    activity.showProgress();
                }

                @Override
                protected AttachmentInfo doInBackground(Void... params) {
                    return loadAttachment();
                }

                @Override
                protected void onPostExecute(AttachmentInfo attachment) {
                    handleAttachment(attachment);
                }

                protected AttachmentInfo loadAttachment() {
                    AttachmentInfo attachment = null;
                    try {
                        attachment = FileHelper.readAttachment(activity.getApplicationContext(), uri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return attachment;
                }

                protected void handleAttachment(final AttachmentInfo attachment) {
                    try {
                        activity.hideProgress();

                        // Only an extension equal to mp4, ignoring case, passes. Any other
                        // extension, or an unreadable attachment, shows the exception toast.
                        if (attachment != null && attachment.getExtension().equalsIgnoreCase("mp4")) { //mp4 is the only video type supported

                            Intent videoEditorIntent = new Intent(activity, VideoEditorActivity.class);
                            videoEditorIntent.putExtra("EXTRA_VIDEO_PATH", attachment.getPath());
                            // The result comes back to this activity's onActivityResult under the
                            // caller's requestCode.
                            activity.startActivityForResult(videoEditorIntent, requestCode);
                        } else {
                            Toast.makeText(activity, R.string.multimedia_exception, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.execute();
        }
    }

    /**
     * 导出联系人
     */
    public static void exportContact(Intent intent, final BaseActivity activity, final int requestCode) {
        final Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri == null) {
            Toast.makeText(activity, R.string.multimedia_bad_select, Toast.LENGTH_LONG).show();
            activity.finish();
        } else {
            new AsyncTask<Void, Void, AttachmentInfo>() {
                @Override
                protected void onPreExecute() {
                    activity.showProgress();
                }

                @Override
                protected AttachmentInfo doInBackground(Void... params) {
                    return loadAttachment();
                }

                @Override
                protected void onPostExecute(AttachmentInfo attachment) {
                    handleAttachment(attachment);
                }

                protected AttachmentInfo loadAttachment() {
                    AttachmentInfo attachment = null;
                    try {
                        attachment = FileHelper.readAttachment(activity.getApplicationContext(), uri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return attachment;
                }

                protected void handleAttachment(final AttachmentInfo attachment) {
                    try {
                        activity.hideProgress();

                        if (attachment != null) {
                            // The contact detail screen gets the attachment path as dest_path,
                            // with export_mode and IS_FILE_TYPE set to true, and reports back
                            // under requestCode. The intent is built on the application context
                            // but started from the activity.
                            Intent contactDetailActivity = new Intent(activity.getApplicationContext(), ShareContactDetailActivity.class);
                            contactDetailActivity.putExtra("export_mode", true);
                            contactDetailActivity.putExtra("IS_FILE_TYPE", true);
                            contactDetailActivity.putExtra("dest_path", attachment.getPath());
                            activity.startActivityForResult(contactDetailActivity, requestCode);
                        } else {
                            Toast.makeText(activity, R.string.multimedia_exception, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.execute();
        }
    }

    /**
     * 分享文件（通用）
     */
    public static void shareFile(Intent intent, final BaseActivity activity, final AccountInfo account, final ConversationId conversation) {

        // shareFile follows the same steps as shareImage but sends with type code 3 instead of 0.
        final Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri == null) {
            Toast.makeText(activity, R.string.multimedia_bad_select, Toast.LENGTH_LONG).show();
            activity.finish();
        } else {
            new AsyncTask<Void, Void, AttachmentInfo>() {
                @Override
                protected void onPreExecute() {
                    activity.showProgress();
                }

                @Override
                protected AttachmentInfo doInBackground(Void... params) {
                    return loadAttachment();
                }

                @Override
                protected void onPostExecute(AttachmentInfo attachment) {
                    handleAttachment(attachment);
                }

                protected AttachmentInfo loadAttachment() {
                    AttachmentInfo attachment = null;
                    try {
                        attachment = FileHelper.readAttachment(activity.getApplicationContext(), uri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return attachment;
                }

                protected void handleAttachment(final AttachmentInfo attachment) {
                    try {
                        activity.hideProgress();

                        if (attachment != null) {
                            final FileInfo fi = new FileInfo(attachment.getMimeType(), attachment.getPath(), attachment.getFileName(), null, null, null);
                            final ArrayList<FileInfo> fiList = new ArrayList<>();
                            fiList.add(fi);

                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Type code 3 is the same code ChatAttachmentSender.sendUri
                                    // uses for its generic file branch.
                                    activity.getApp().getMessageSender().sendFiles(3, conversation, fiList);
                                }
                            }, 1500);

                            UrlOpener.openChatWithExtras(activity, activity.getApp(), conversation.getId(), conversation.isGroup(), null, true);
                            activity.finish();
                        } else {
                            Toast.makeText(activity, R.string.multimedia_exception, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.execute();
        }
    }
}
