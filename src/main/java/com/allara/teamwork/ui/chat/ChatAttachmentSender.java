/*
 * Turns chat attachments into sends through the app's message sender for the chat that a
 * ChatFragment holds. There are three inputs: a list of multimedia items, a geocoded location, or
 * a single picked content Uri. Location and Uri work runs in AsyncTasks, which show the hosting
 * BaseActivity's progress indicator before the background step and hide it once the result is back
 * on the main thread. A Uri is read into an AttachmentInfo and then routed by prefix to a direct
 * send, the video editor, a contact pick, or a size-checked file send. Bad input is reported with
 * a toast instead of a send.
 */
package com.allara.teamwork.ui.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.multimedia.MultimediaItem;

import unnamed.AttachmentInfo;
import unnamed.FileHelper;
import unnamed.FileInfo;
import unnamed.FileUtils;
import unnamed.ImageConstants;
import unnamed.NetworkUtils;
import unnamed.PermissionHelper;
import unnamed.ServiceLocator;
import unnamed.UrlOpener;

/**
 * 附件发送管理器
 * 负责处理各种多媒体消息的发送逻辑
 */
public class ChatAttachmentSender {

    /**
     * The fragment supplies the context, strings, activity, chat key and the app's message sender
     * for every operation, each looked up at the time of use.
     */
    private ChatFragment chat;

    public ChatAttachmentSender(ChatFragment chat) {
        this.chat = chat;
    }

    /**
     * 发送多媒体列表（图片、视频等）
     */
    public void sendMultimediaList(ArrayList<MultimediaItem> multimediaList, JSONObject extras) {
        // A null or empty list takes the else branch and shows the bad-select toast; nothing is
        // sent.
        if(multimediaList != null && multimediaList.size() != 0) {
            // Every item must have a non-empty video path. The first empty one stops the scan, and
            // then the whole list is rejected, not just that item.
            boolean allHavePaths = true;

            for (MultimediaItem mediaItem : multimediaList) {
                if(TextUtils.isEmpty(mediaItem.getVideoPath())){
                    allHavePaths = false;
                    break;
                }
            }

            if(!allHavePaths){
                Toast.makeText(chat.getContext(),chat.getString(R.string.multimedia_unknow_type),Toast.LENGTH_SHORT).show();
                return;
            }
            ArrayList<FileInfo> files = new ArrayList<>();
            for(MultimediaItem mediaItem : multimediaList) {
                // Each FileInfo takes its MIME type from the lowercased name of
                // ImageConstants.IMAGE_COMPRESS_FORMAT, looked up as a file extension, so all
                // items share one MIME type whatever their own path is; the last four fields stay
                // null.
                files.add(new FileInfo(MimeTypeMap.getSingleton().getMimeTypeFromExtension(ImageConstants.IMAGE_COMPRESS_FORMAT.name().toLowerCase()), mediaItem.getVideoPath(), null, null, null, null));
            }

            // The whole list goes out in one sendFiles call with type code 0 and the caller's
            // extras.
            chat.getApp().getMessageSender().sendFiles(0,chat.getChatKey(), files, extras);
        } else {
            Toast.makeText(chat.getContext(),chat.getString(R.string.multimedia_bad_select),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 发送位置信息
     */
    public void sendLocation(final double latitude, final double longitude, final JSONObject extras) {
        // Reverse geocoding runs off the main thread, while onPreExecute and onPostExecute run on
        // the main thread so they can touch the progress UI.
        new AsyncTask<Void, Void, List<Address>>() {
            @Override
            protected void onPreExecute() {
                // A failing cast or a missing activity is caught here, so the lookup still runs
                // without the spinner.
                try {
                    ((BaseActivity)chat.getActivity()).showProgress();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected List<Address> doInBackground(Void... params) {
                List<Address> addresses = null;
                try {
                    Geocoder geocoder = ServiceLocator.getGeocoder(chat.getContext());
                    // Only the first match is requested. Any exception leaves addresses null,
                    // which later yields a location message with a null name and address but still
                    // with the coordinates.
                    addresses = geocoder.getFromLocation(latitude, longitude, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return addresses;
            }

            @Override
            protected void onPostExecute(List<Address> addresses) {
                showAddresses(addresses);
            }

            // Hides the progress, builds the texts and sends; an exception anywhere in here is
            // printed and no message goes out.
            protected void showAddresses(List<Address> addresses) {
                try {
                    ((BaseActivity)chat.getActivity()).hideProgress();
                    String location = null, address = null;
                    if ((addresses != null) && (addresses.size() > 0)) {
                        Address adi = addresses.get(0);
                        location = adi.getFeatureName();
                        address = "";
                        // Address lines are joined with single spaces from index 0 through
                        // getMaxAddressLineIndex inclusive. For example, lines "A" and "B" give "
                        // A B", which is trimmed to "A B". A max index of -1 skips the loop and
                        // leaves an empty string.
                        int maxLines = adi.getMaxAddressLineIndex();
                        for (int index = 0; index <= maxLines; index++) {
                            address += ' ' + adi.getAddressLine(index);
                        }
                        address = address.trim();
                    }
                    // The doubles are narrowed to float through their decimal string, so 48.8566
                    // becomes "48.8566" and then the nearest float, because the sender takes float
                    // coordinates.
                    float latit = Float.parseFloat(Double.toString(latitude));
                    float longit = Float.parseFloat(Double.toString(longitude));

                    chat.getApp().getMessageSender().sendLocation(chat.getChatKey(), location, address, null, latit, longit, extras);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * 发送文件URI
     */
    public void sendUri(final Uri uri, final JSONObject extras) {
        // A null Uri only shows a long toast, and no task starts.
        if (uri == null) {
            Toast.makeText(chat.getContext(), chat.getString(R.string.multimedia_bad_select), Toast.LENGTH_LONG).show();
        } else {
            new AsyncTask<Void, Void, AttachmentInfo>() {
                @Override
                protected void onPreExecute() {
                    try {
                        ((BaseActivity)chat.getActivity()).showProgressMessage(chat.getString(R.string.multimedia_attach_single_progress));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                protected AttachmentInfo doInBackground(Void... params) {
                    return loadAttachment();
                }

                @Override
                protected void onPostExecute(AttachmentInfo attachment) {
                    showAttachment(attachment);
                }

                protected AttachmentInfo loadAttachment() {
                    AttachmentInfo attachment = null;
                    try {
                        // Reading happens on the worker thread with the application context. Any
                        // exception gives null, which showAttachment reports with the multimedia
                        // exception toast.
                        attachment = FileHelper.readAttachment(chat.getContext().getApplicationContext(), uri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return attachment;
                }

                protected void showAttachment(final AttachmentInfo attachment) {
                    try {
                        ((BaseActivity)chat.getActivity()).hideProgress();
                        if (attachment != null) {
                            // Details and metadata from the attachment are carried into the
                            // FileInfo, unlike in the list path above.
                            FileInfo fi = new FileInfo(attachment.getMimeType(), attachment.getPath(), attachment.getFileName(),  attachment.getDetails(), null, attachment.getMetadata());
                            final ArrayList<FileInfo> files = new ArrayList<>();
                            files.add(fi);
                            // The branch is picked by the prefix of getOriginalPath(): image sends
                            // directly with type code 0, video opens the video editor, text/vcard
                            // asks for contacts permissions and opens a contact pick once they are
                            // granted, and anything else goes down the generic file path.
                            if (fi.getOriginalPath().startsWith("image")) {
                                chat.getApp().getMessageSender().sendFiles(0,chat.getChatKey(), files, extras);

                            } else if (fi.getOriginalPath().startsWith("video")) {
                                UrlOpener.openVideoEditor(chat, fi.getFilePath(), 9);

                            } else if (fi.getOriginalPath().startsWith("text/vcard")) {
                                // If requestPermissions returns false, nothing more happens here.
                                // Request code 2 and pick code 5 are passed on to the helpers for
                                // their results.
                                if (PermissionHelper.requestPermissions(chat, PermissionHelper.getContactsPermissions(), 2, true)) {
                                    UrlOpener.pickContact(chat, 5);
                                }

                            } else {
                                // Files up to 10485760 bytes (10 MiB) send at once, and larger
                                // ones send at once only on Wi-Fi. For example, a 12 MiB file on
                                // mobile data brings up the confirm dialog, while on Wi-Fi it
                                // sends without asking.
                                if (NetworkUtils.isWifiConnected(chat.getContext().getApplicationContext()) || attachment.getSize() <= 10485760L) {
                                    // this is a file attachment
                                    chat.getApp().getMessageSender().sendFiles(3,chat.getChatKey(), files, extras);

                                } else {
                                    // The dialog shows the formatted limit. Only the positive
                                    // button sends, with the same type code 3 and list; the
                                    // negative button just dismisses.
                                    new AlertDialog.Builder(chat.getContext())
                                            .setMessage(chat.getString(R.string.multimedia_wrong_size, FileUtils.formatByteSize(10485760L)))
                                            .setPositiveButton(R.string.multimedia_cancel_dialog_yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    chat.getApp().getMessageSender().sendFiles(3,chat.getChatKey(), files, extras);
                                                }
                                            })
                                            .setNegativeButton(R.string.multimedia_cancel_dialog_no, null)
                                            .show();
                                }
                            }
                        } else {
                            Toast.makeText(chat.getContext(), R.string.multimedia_exception, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.execute();
        }
    }
}
