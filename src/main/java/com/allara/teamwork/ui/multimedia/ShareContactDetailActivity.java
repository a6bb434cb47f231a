/*
 * Loads a vCard into card, then lets one button act on it. In export mode ExportTask copies the
 * source card and photo into new cache-form files off the main thread, then shows the result. In
 * view mode the card file is shown directly, or after DownloadManager2 reports it finished.
 * showCard is the common end: it reads the file through SecureFileCrypto, parses it with
 * Card.parse, fills the views and only then enables the button. Every failure ends in
 * failAndFinish, a toast and finish.
 */
package com.allara.teamwork.ui.multimedia;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import unnamed.DownloadManager2;
import unnamed.DownloadTask;
import unnamed.FeatureFlags;
import unnamed.FileUtils;
import unnamed.ImageConstants;
import unnamed.SecureFileCrypto;
import unnamed.StoragePaths;

/**
 * A contact card (vCard), in two modes.
 * Export (export_mode=true): the card of the device contact at the URI in "contacts", or the vcf
 * at dest_path when IS_FILE_TYPE is set, is shown; Send returns it as a one-item list of
 * MultimediaItem under EXTRA_CONTACT_MESSAGE_FILE_ITEMS (the card file, the contact's photo, its
 * name). The files are written the way the media cache keeps them (encrypted when
 * FeatureFlags.cacheEnabled), because the sending tasks read them so.
 * View (export_mode=false): the card of a received message, downloaded from download_path into
 * dest_path when it is not there yet, is shown; Save hands its name, phones and emails to the
 * contacts app.
 */
public class ShareContactDetailActivity extends BaseActivity {

    public static final String EXTRA_EXPORT_MODE = "export_mode";
    public static final String EXTRA_CONTACTS = "contacts";
    public static final String EXTRA_IS_FILE_TYPE = "IS_FILE_TYPE";
    public static final String EXTRA_DEST_PATH = "dest_path";
    public static final String EXTRA_DOWNLOAD_PATH = "download_path";
    public static final String EXTRA_CONTACT_MESSAGE_FILE_ITEMS = "EXTRA_CONTACT_MESSAGE_FILE_ITEMS";

    private boolean exportMode;
    private String cardPath;
    private String photoPath;
    private Card card;

    private ImageView photoView;
    private TextView nameView;
    private TextView detailsView;
    private Button actionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_contact_detail);
        Intent intent = getIntent();
        exportMode = intent.getBooleanExtra(EXTRA_EXPORT_MODE, false);
        setActivityTitle(getString(exportMode ? R.string.media_send_contact : R.string.media_contact_card));
        setupActionBar();

        photoView = (ImageView) findViewById(R.id.contact_photo);
        nameView = (TextView) findViewById(R.id.contact_name);
        detailsView = (TextView) findViewById(R.id.contact_details);
        actionButton = (Button) findViewById(R.id.contact_action);
        actionButton.setText(exportMode ? R.string.media_send : R.string.media_save_contact);
        // Disabled until showCard has parsed a card with a name, which returnCard and
        // saveToContacts rely on.
        actionButton.setEnabled(false);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (exportMode) {
                    returnCard();
                } else {
                    saveToContacts();
                }
            }
        });

        if (exportMode) {
            new ExportTask(intent.getBooleanExtra(EXTRA_IS_FILE_TYPE, false),
                    intent.getStringExtra(EXTRA_CONTACTS), intent.getStringExtra(EXTRA_DEST_PATH)).execute();
        } else {
            cardPath = intent.getStringExtra(EXTRA_DEST_PATH);
            String url = intent.getStringExtra(EXTRA_DOWNLOAD_PATH);
            if (new File(cardPath).exists()) {
                showCard();
            } else if (!TextUtils.isEmpty(url)) {
                // The listener is added before the download starts, and it matches the completed
                // task by cardPath.
                getApp().getNetworkListener().addListener(downloadListener);
                DownloadManager2.startDownload(url, url, cardPath, null, null);
            } else {
                // With no local file and no URL there is nothing to show.
                failAndFinish();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getApp().getNetworkListener().removeListener(downloadListener);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void returnCard() {
        // photoPath stays null when the contact had no photo or it could not be saved; the card
        // name becomes the item's display name.
        MultimediaItem item = new MultimediaItem(null, cardPath, photoPath, null, false, false);
        item.setDisplayName(card.name);
        ArrayList<MultimediaItem> items = new ArrayList<>();
        items.add(item);
        Intent data = new Intent();
        data.putExtra(EXTRA_CONTACT_MESSAGE_FILE_ITEMS, items);
        setResult(RESULT_OK, data);
        finish();
    }

    private void saveToContacts() {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, card.name);
        // Only the first two phones and the first two emails fit the insert extras, and further
        // ones are dropped; three numbers pass just the first two.
        if (card.phones.size() > 0) intent.putExtra(ContactsContract.Intents.Insert.PHONE, card.phones.get(0));
        if (card.phones.size() > 1) intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, card.phones.get(1));
        if (card.emails.size() > 0) intent.putExtra(ContactsContract.Intents.Insert.EMAIL, card.emails.get(0));
        if (card.emails.size() > 1) intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL, card.emails.get(1));
        // Without an app that handles the insert action, startActivity throws and a toast is shown
        // instead.
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.cannot_open_file_description, Toast.LENGTH_SHORT).show();
        }
    }

    private void showCard() {
        // The card is read back in the same form writeCacheFile used, following
        // FeatureFlags.cacheEnabled; null data counts as a failure.
        byte[] data = SecureFileCrypto.readFile(new File(cardPath), FeatureFlags.cacheEnabled);
        card = data != null ? Card.parse(new String(data, StandardCharsets.UTF_8)) : null;
        // A card with neither FN nor N has no name and is rejected like an unreadable file.
        if (card == null || TextUtils.isEmpty(card.name)) {
            failAndFinish();
            return;
        }
        nameView.setText(card.name);
        // Phones, then emails, one per line, then the organization. trim drops the trailing
        // newline, so one phone and no organization gives just the number.
        StringBuilder details = new StringBuilder();
        for (String line : card.phones) details.append(line).append('\n');
        for (String line : card.emails) details.append(line).append('\n');
        if (!TextUtils.isEmpty(card.organization)) details.append(card.organization);
        detailsView.setText(details.toString().trim());
        if (card.photo != null) {
            photoView.setImageBitmap(card.photo);
        }
        actionButton.setEnabled(true);
    }

    private void failAndFinish() {
        Toast.makeText(this, R.string.multimedia_exception, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Writes the card (and the contact's photo, when it has one) into temp files in the cache's
     * form, then shows it.
     */
    private class ExportTask extends AsyncTask<Void, Void, Boolean> {
        private final boolean fromFile;
        private final String contactUri;
        private final String sourcePath;

        ExportTask(boolean fromFile, String contactUri, String sourcePath) {
            this.fromFile = fromFile;
            this.contactUri = contactUri;
            this.sourcePath = sourcePath;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ContentResolver resolver = getContentResolver();
            InputStream in = null;
            try {
                // A fresh temp file each run; cardPath is set only once the card has been written.
                File cardFile = StoragePaths.createTempContactFile(getApplicationContext());
                if (fromFile) {
                    in = new java.io.FileInputStream(sourcePath);
                } else {
                    Uri uri = Uri.parse(contactUri);
                    String lookupKey = null;
                    // The lookup key is needed to ask the contacts provider for the contact's
                    // vCard; a contact that yields no row aborts the export.
                    Cursor cursor = resolver.query(uri, new String[]{ContactsContract.Contacts.LOOKUP_KEY}, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) lookupKey = cursor.getString(0);
                        cursor.close();
                    }
                    if (lookupKey == null) return false;
                    in = resolver.openInputStream(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey));
                }
                // The whole card is read into memory and written in cache form, whichever source
                // it came from.
                writeCacheFile(FileUtils.readStreamBytes(in), cardFile);
                cardPath = cardFile.getPath();

                // Only device contacts have a photo to copy; a vcf file source keeps just its
                // inline photo, if it has one.
                if (!fromFile) {
                    InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(resolver, Uri.parse(contactUri));
                    if (photo != null) {
                        Bitmap bitmap = BitmapFactory.decodeStream(photo);
                        photo.close();
                        if (bitmap != null) {
                            File photoFile = StoragePaths.createTempPhotoFile(getApplicationContext());
                            // Saved at quality 90 in the cache's image format. A failed save only
                            // leaves photoPath null and does not fail the export.
                            if (SecureFileCrypto.saveBitmap(bitmap, photoFile.getPath(), ImageConstants.IMAGE_COMPRESS_FORMAT, 90, FeatureFlags.cacheEnabled)) {
                                photoPath = photoFile.getPath();
                            }
                        }
                    }
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Writes the bytes plainly first. With cacheEnabled the plain copy is moved to the
         * target's path plus ".plain" and encrypted back into the target, then deleted: c.vcf goes
         * via c.vcf.plain.
         */
        private void writeCacheFile(byte[] data, File target) throws IOException {
            OutputStream out = new FileOutputStream(target);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            if (FeatureFlags.cacheEnabled) {
                File plain = new File(target.getPath() + ".plain");
                // If the rename fails the export fails, rather than leaving an unencrypted card
                // where an encrypted one is expected.
                if (!target.renameTo(plain)) throw new IOException("rename failed");
                SecureFileCrypto.encryptFile(plain, target);
                plain.delete();
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the main thread, so showCard and failAndFinish may touch the views.
            if (success) {
                showCard();
            } else {
                failAndFinish();
            }
        }
    }

    private DownloadManager2.DownloadListener2 downloadListener = new DownloadManager2.DownloadListener2() {
        @Override
        public void onTaskStarted(DownloadTask task) {
        }

        @Override
        public void onTaskPaused(DownloadTask task) {
        }

        @Override
        public void onTaskProgress(DownloadTask task) {
        }

        @Override
        public void onTaskCompleted(DownloadTask task) {
            // Only the download for this card's path counts; the UI work is posted through
            // handler.
            if (cardPath.equals(task.getFilePath())) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showCard();
                    }
                });
            }
        }

        @Override
        public void onTaskCanceled(DownloadTask task) {
        }

        @Override
        public void onTaskFailed(DownloadTask task) {
            // A failed download of this card closes the screen with the error toast.
            if (cardPath.equals(task.getFilePath())) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        failAndFinish();
                    }
                });
            }
        }

        @Override
        public void onTaskRecycled(DownloadTask task) {
        }
    };

    /**
     * The fields of a vCard this screen shows: FN (or N), TEL, EMAIL, ORG and an inline PHOTO.
     */
    static class Card {
        String name;
        String organization;
        Bitmap photo;
        ArrayList<String> phones = new ArrayList<>();
        ArrayList<String> emails = new ArrayList<>();

        static Card parse(String text) {
            Card card = new Card();
            // Folded lines continue with a leading space or tab.
            String unfolded = text.replace("\r\n", "\n").replaceAll("\n[ \t]", "");
            String structuredName = null;
            // After unfolding, "NOTE:ab\r\n cd" has become "NOTE:abcd" before the split into
            // lines.
            String[] lines = unfolded.split("\n");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                int colon = line.indexOf(':');
                // Lines without a colon, such as blank or stray lines, are skipped.
                if (colon < 0) continue;
                // The head (property name and parameters) is upper-cased for matching; the value
                // keeps its case but loses surrounding spaces.
                String head = line.substring(0, colon).toUpperCase();
                String value = line.substring(colon + 1).trim();
                if (head.contains("QUOTED-PRINTABLE")) {
                    // Quoted-printable soft line breaks end with '='.
                    while (value.endsWith("=") && i + 1 < lines.length) {
                        // Each joined line advances i, so the outer loop does not read it again:
                        // "FN;ENCODING=QUOTED-PRINTABLE:J=" followed by "ohn" gives "John".
                        value = value.substring(0, value.length() - 1) + lines[++i].trim();
                    }
                    value = decodeQuotedPrintable(value, head);
                }
                // Parameters after the first ';' and a group prefix before '.' are dropped, so
                // "ITEM1.TEL;TYPE=CELL" yields TEL.
                String property = head.split(";")[0];
                int dot = property.indexOf('.');
                if (dot >= 0) property = property.substring(dot + 1);
                // Repeated FN, N or ORG lines keep the last value, every TEL and EMAIL line is
                // collected, and other properties are ignored.
                switch (property) {
                    case "FN":
                        card.name = value;
                        break;
                    case "N":
                        // Components are joined with spaces in card order, so "Doe;John;;;"
                        // becomes "Doe John".
                        structuredName = value.replace(";", " ").trim();
                        break;
                    case "TEL":
                        card.phones.add(value);
                        break;
                    case "EMAIL":
                        card.emails.add(value);
                        break;
                    case "ORG":
                        card.organization = value.replace(";", " ").trim();
                        break;
                    case "PHOTO":
                        // Only inline base64 photos are decoded; a PHOTO that points elsewhere
                        // leaves photo null.
                        if (head.contains("ENCODING=B") || head.contains("ENCODING=BASE64")) {
                            byte[] bytes = android.util.Base64.decode(value, android.util.Base64.DEFAULT);
                            card.photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        }
                        break;
                }
            }
            // N is the fallback only when FN is missing or empty.
            if (TextUtils.isEmpty(card.name)) card.name = structuredName;
            return card;
        }

        private static String decodeQuotedPrintable(String value, String head) {
            Charset cs = StandardCharsets.UTF_8;
            // The charset comes from the CHARSET= parameter, up to the next ';'. UTF-8 is the
            // default, and an unknown name falls back to it.
            int at = head.indexOf("CHARSET=");
            if (at >= 0) {
                try {
                    cs = Charset.forName(head.substring(at + 8).split(";")[0]);
                } catch (Exception e) {
                    cs = StandardCharsets.UTF_8;
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                // An '=' counts as an escape only when two hex digits follow: "=C3=A9" writes the
                // bytes C3 A9, which UTF-8 reads as é. Any other character is written as its bytes
                // in that charset.
                if (c == '=' && i + 2 < value.length()
                        && Character.digit(value.charAt(i + 1), 16) >= 0
                        && Character.digit(value.charAt(i + 2), 16) >= 0) {
                    out.write(Character.digit(value.charAt(i + 1), 16) * 16 + Character.digit(value.charAt(i + 2), 16));
                    i += 2;
                } else {
                    byte[] b = String.valueOf(c).getBytes(cs);
                    out.write(b, 0, b.length);
                }
            }
            return new String(out.toByteArray(), cs);
        }
    }
}
