package com.allara.teamwork.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.allara.teamwork.R;
import com.allara.teamwork.TestApp;
import com.allara.teamwork.chat.ChatPeer;
import com.allara.teamwork.chat.ChatScreen;
import com.allara.teamwork.ui.messagelibrary.MessageLibraryActivity;
import com.allara.teamwork.ui.multimedia.AlbumPickerActivity;
import com.allara.teamwork.ui.multimedia.ImagePickerActivity;
import com.allara.teamwork.ui.multimedia.ImagePreviewActivity;
import com.allara.teamwork.ui.multimedia.ShareContactDetailActivity;
import com.allara.teamwork.ui.multimedia.VideoEditorActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import unnamed.AlbumMeta;
import unnamed.Message;

/**
 * One short test per attachment job, from the app's start: alice signs in through the app
 * (TestApp) and uses the chat's attachment screens; bob is the other user on his own device
 * (ChatPeer), through the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest extends ChatPeer.Case {

    @After
    public void emptyTheGallery() {
        GalleryProvider.ENTRIES.clear();
    }

    /** Hands the finished screen's result to the screen that started it. */
    static void deliver(Activity from, Activity finished) {
        ShadowActivity done = shadowOf(finished);
        shadowOf(from).receiveResult(finished.getIntent(), done.getResultCode(), done.getResultIntent());
        TestApp.idle();
    }

    static File photo(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The newest message bob has from alice, once it is there. */
    Message bobReceives() {
        TestApp.waitFor(() -> bob.db.getLastMessage(TO_ALICE) != null);
        return bob.db.getLastMessage(TO_ALICE);
    }

    static View laidOut(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void galleryPhotosArePickedAndReachBob() throws Exception {
        Robolectric.setupContentProvider(GalleryProvider.class, "media");
        GalleryProvider.ENTRIES.add(new GalleryProvider.Entry(11, 7, "Holiday", photo("beach.jpg").getPath(), false));
        GalleryProvider.ENTRIES.add(new GalleryProvider.Entry(12, 7, "Holiday", photo("sea.jpg").getPath(), false));
        ChatScreen chat = ChatScreen.open(main, BOB, false);

        chat.activity.findViewById(R.id.gallery).performClick();
        AlbumPickerActivity albums = TestApp.follow(AlbumPickerActivity.class);
        assertEquals(10, albums.getIntent().getIntExtra("EXTRA_MAX_MEDIA_COUNT", 0));
        RecyclerView albumList = albums.findViewById(R.id.album_recycler_view);
        TestApp.waitFor(() -> albumList.getAdapter().getItemCount() == 2);
        // "All images" first, then the Holiday album
        laidOut(albumList, 1).findViewById(R.id.image_view).performClick();
        ImagePickerActivity picker = TestApp.follow(ImagePickerActivity.class);
        RecyclerView grid = picker.findViewById(R.id.recycler_view);
        TestApp.waitFor(() -> grid.getAdapter().getItemCount() == 2);
        laidOut(grid, 0).findViewById(R.id.image_view).performClick();
        laidOut(grid, 1).findViewById(R.id.checkbox_container).performClick();
        shadowOf(picker).clickMenuItem(R.id.action_done);
        deliver(albums, picker);
        deliver(chat.activity, albums);

        Message photos = bobReceives();
        AlbumMeta album = (AlbumMeta) photos.getMeta();
        assertEquals(2, album.getItems().size());
        assertTrue(album.getItems().get(0).getMimeType().startsWith("image/"));
    }

    /** The external screen (camera, picker) the chat asked for; the app's queue moves past it. */
    static Intent externalRequest(ChatScreen chat, String action) {
        Intent request = shadowOf(chat.activity).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadowOf(TestApp.app()).getNextStartedActivity();
        return request;
    }

    @Test
    public void takenPhotoIsPreviewedAndReachesBob() throws Exception {
        shadowOf(TestApp.app()).grantPermissions(android.Manifest.permission.CAMERA);
        ChatScreen chat = ChatScreen.open(main, BOB, false);

        chat.activity.findViewById(R.id.photo).performClick();
        Intent camera = externalRequest(chat, android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // the camera writes the photo into the file behind EXTRA_OUTPUT
        assertNotNull(camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT));
        File shot = new File((String) org.robolectric.util.ReflectionHelpers.getField(chat.fragment(), "tempPhotoPath"));
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(chat.activity).receiveResult(camera, Activity.RESULT_OK, null);
        TestApp.idle();
        ImagePreviewActivity preview = TestApp.follow(ImagePreviewActivity.class);
        assertEquals(ImagePreviewActivity.Mode.CAPTURE, preview.getIntent().getIntExtra("EXTRA_MODE", -1));
        preview.findViewById(R.id.sendButton).performClick();
        deliver(chat.activity, preview);

        AlbumMeta album = (AlbumMeta) bobReceives().getMeta();
        assertEquals(1, album.getItems().size());
        assertTrue(album.getItems().get(0).getMimeType().startsWith("image/"));
    }

    @Test
    public void pickedDocumentIsSentAsAFile() throws Exception {
        Robolectric.setupContentProvider(DocumentProvider.class, DocumentProvider.AUTHORITY);
        android.net.Uri doc = DocumentProvider.offer("minutes.pdf", "application/pdf", "%PDF-1.4 minutes".getBytes(), 16);
        ChatScreen chat = ChatScreen.open(main, BOB, false);

        chat.activity.findViewById(R.id.document).performClick();
        Intent picker = externalRequest(chat, Intent.ACTION_GET_CONTENT);
        shadowOf(chat.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(doc));

        AlbumMeta.AttachmentItem file = ((AlbumMeta) bobReceives().getMeta()).getItems().get(0);
        assertEquals("application/pdf", file.getMimeType());
        assertEquals("minutes.pdf", file.getFileName());
    }

    static android.app.AlertDialog confirm() {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d instanceof android.app.AlertDialog && d.isShowing()) {
                return (android.app.AlertDialog) d;
            }
        }
        return null;
    }

    @Test
    public void fileOver10MiBAsksFirstWithoutWifiAndGoesOnlyWhenConfirmed() throws Exception {
        Robolectric.setupContentProvider(DocumentProvider.class, DocumentProvider.AUTHORITY);
        byte[] data = "%PDF-1.4 big".getBytes();
        android.net.Uri exactly = DocumentProvider.offer("exactly.pdf", "application/pdf", data, 10485760L);
        android.net.Uri over = DocumentProvider.offer("over.pdf", "application/pdf", data, 10485761L);
        ChatScreen chat = ChatScreen.open(main, BOB, false);

        chat.fragment().getAttachmentSender().sendUri(exactly, null);
        TestApp.waitFor(() -> bob.db.getLastMessage(TO_ALICE) != null);
        chat.fragment().getAttachmentSender().sendUri(over, null);
        // ChatAttachmentSender's confirm is a platform AlertDialog
        TestApp.waitFor(() -> confirm() != null);
        assertEquals(1, bob.db.countMessages(TO_ALICE));
        confirm().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> bob.db.countMessages(TO_ALICE) == 2);
    }

    @Test
    public void pickedPlaceIsSentAsALocation() throws Exception {
        ChatScreen chat = ChatScreen.open(main, BOB, false);

        chat.activity.findViewById(R.id.location).performClick();
        Intent picker = shadowOf(chat.activity).getNextStartedActivityForResult().intent;
        Intent place = com.google.android.gms.location.places.ui.PlacePicker.putPlace(new Intent(),
                new com.google.android.gms.location.places.Place("Harbour Office", "1 Pier Road", "+852 2000 0000",
                        new com.google.android.gms.maps.model.LatLng(22.28, 114.16)));
        shadowOf(chat.activity).receiveResult(picker, Activity.RESULT_OK, place);

        unnamed.LocationMetaData location = (unnamed.LocationMetaData) bobReceives().getMeta();
        assertEquals("Harbour Office", location.getTitle());
        assertEquals("1 Pier Road", location.getAddress());
        assertEquals(22.28f, location.getLocation().latitude, 0.0001f);
    }

    @Test
    public void recordedVideoGoesThroughTheEditorToBob() throws Exception {
        shadowOf(TestApp.app()).grantPermissions(android.Manifest.permission.CAMERA);
        ChatScreen chat = ChatScreen.open(main, BOB, false);

        chat.activity.findViewById(R.id.video).performClick();
        Intent camera = externalRequest(chat, android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
        String recorded = org.robolectric.util.ReflectionHelpers.getField(chat.fragment(), "tempVideoPath");
        try (FileOutputStream out = new FileOutputStream(recorded)) {
            out.write("recorded video".getBytes());
        }
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(recorded, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(recorded, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(recorded, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // the preview is the frame in the middle of the video
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(recorded, 1000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        shadowOf(chat.activity).receiveResult(camera, Activity.RESULT_OK, null);
        TestApp.idle();
        VideoEditorActivity editor = TestApp.follow(VideoEditorActivity.class);
        editor.findViewById(R.id.send_button).performClick();
        TestApp.waitFor(editor::isFinishing);
        deliver(chat.activity, editor);

        AlbumMeta.AttachmentItem video = ((AlbumMeta) bobReceives().getMeta()).getItems().get(0);
        assertEquals("video/mp4", video.getMimeType());
        assertTrue(video.getPreviewUrl().startsWith("https://"));
    }

    /** The phone's address book (authority com.android.contacts) with one contact, Dana Lam. */
    public static class PhoneContacts extends GalleryProvider {
        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            if (projection.length == 1 && android.provider.ContactsContract.Contacts.LOOKUP_KEY.equals(projection[0])) {
                cursor.addRow(new Object[]{"dana"});
            }
            return cursor;
        }
    }

    @Test
    public void phoneContactIsSentAsACardAndACardReceivedOpens() throws Exception {
        shadowOf(TestApp.app()).grantPermissions(android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS);
        Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
        shadowOf(TestApp.app().getContentResolver()).registerInputStreamSupplier(
                android.net.Uri.withAppendedPath(android.provider.ContactsContract.Contacts.CONTENT_VCARD_URI, "dana"),
                () -> new java.io.ByteArrayInputStream("BEGIN:VCARD\nVERSION:3.0\nFN:Dana Lam\nTEL:+852 5555 0199\nEND:VCARD\n".getBytes()));
        ChatScreen chat = ChatScreen.open(main, BOB, false);

        chat.activity.findViewById(R.id.contact).performClick();
        Intent picker = externalRequest(chat, Intent.ACTION_PICK);
        shadowOf(chat.activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.parse("content://com.android.contacts/contacts/7")));
        ShareContactDetailActivity export = TestApp.follow(ShareContactDetailActivity.class);
        TestApp.waitFor(() -> export.findViewById(R.id.contact_action).isEnabled());
        assertEquals("Dana Lam", ((android.widget.TextView) export.findViewById(R.id.contact_name)).getText().toString());
        export.findViewById(R.id.contact_action).performClick();
        deliver(chat.activity, export);

        Message card = bobReceives();
        assertEquals("text/vcard", ((AlbumMeta) card.getMeta()).getItems().get(0).getMimeType());
        assertEquals("Dana Lam", ((AlbumMeta) card.getMeta()).getItems().get(0).getPreviewName());

        // bob sends it back; alice opens the card from her chat and saves it to her contacts
        java.util.ArrayList<unnamed.FileInfo> files = new java.util.ArrayList<>();
        files.add(new unnamed.FileInfo("text/vcard", export.getIntent() != null ? cachedCard() : null, null, null, "Dana Lam", null));
        bob.sender.sendFiles(2, TO_ALICE, files, null);
        TestApp.waitFor(() -> chat.messages().size() == 2);
        chat.row(chat.fragment().getChatItems().size() - 1).findViewById(R.id.bubble_layout).performClick();
        ShareContactDetailActivity view = TestApp.follow(ShareContactDetailActivity.class);
        TestApp.waitFor(() -> view.findViewById(R.id.contact_action).isEnabled());
        assertEquals("Dana Lam", ((android.widget.TextView) view.findViewById(R.id.contact_name)).getText().toString());
        view.findViewById(R.id.contact_action).performClick();
        Intent save = shadowOf(view).getNextStartedActivity();
        assertEquals(android.provider.ContactsContract.Intents.Insert.ACTION, save.getAction());
        assertEquals("Dana Lam", save.getStringExtra(android.provider.ContactsContract.Intents.Insert.NAME));
    }

    /** A card file as the app keeps it (encrypted), for bob to send. */
    static String cachedCard() throws Exception {
        File plain = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card.vcf");
        try (FileOutputStream out = new FileOutputStream(plain)) {
            out.write("BEGIN:VCARD\nVERSION:3.0\nFN:Dana Lam\nEND:VCARD\n".getBytes());
        }
        File cached = new File(plain.getParent(), "_teamwork_temp_CON_bob.vcf");
        unnamed.SecureFileCrypto.encryptFile(plain, cached);
        return cached.getPath();
    }

    /** Lets real time pass while the main thread keeps running what is due. */
    static void hold(long ms) {
        long end = System.currentTimeMillis() + ms;
        TestApp.waitFor(() -> System.currentTimeMillis() >= end);
    }

    static android.view.MotionEvent touch(View button, int action) {
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        return android.view.MotionEvent.obtain(0, 0, action, at[0] + button.getWidth() / 2f, at[1] + button.getHeight() / 2f, 0);
    }

    @Test
    public void heldRecordButtonSendsAVoiceMessage() {
        shadowOf(TestApp.app()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        ChatScreen chat = ChatScreen.open(main, BOB, false);
        chat.activity.findViewById(R.id.fragment_chat_mode_voice).performClick();
        ChatScreen.texts(chat.activity);
        View record = chat.activity.findViewById(R.id.fragment_chat_record);

        record.dispatchTouchEvent(touch(record, android.view.MotionEvent.ACTION_DOWN));
        hold(1500);
        record.dispatchTouchEvent(touch(record, android.view.MotionEvent.ACTION_UP));

        Message voice = bobReceives();
        assertEquals(2, voice.getMetaType());
        // the voice streams: the duration comes with its last part
        TestApp.waitFor(() -> ((unnamed.AudioContent) bob.db.getLastMessage(TO_ALICE).getMeta()).getDuration() > 0);
    }

    @Test
    public void receivedVoiceMessagePlaysAndCountsAsPlayed() {
        unnamed.StarredMessage recording = bob.sender.sendVoice(TO_ALICE, null);
        hold(1500);
        bob.sender.stopVoice(TO_ALICE, recording);
        ChatScreen chat = ChatScreen.open(main, BOB, false);
        TestApp.waitFor(() -> chat.messages().size() == 1 && chat.messages().get(0).getStatus() == 1 && new File(
                unnamed.FilePaths.getVoicePath(TestApp.app(), ALICE, chat.messages().get(0))).length() > 0);
        Message voice = chat.messages().get(0);
        // opening the chat does not count it played; playing it tells bob
        java.util.Map<Integer, Integer> states = TestApp.server().getStore().messages.get(voice.getId().longValue()).state;
        assertTrue(states.get(ALICE) < 3);

        chat.row(chat.fragment().getChatItems().size() - 1).findViewById(R.id.btn_play).performClick();

        assertNotNull(chat.fragment().getChatSender().getPlayer());
        // the row shows the playing progress, then "finished" (not loading, no frames left)
        unnamed.PagingState progress = (unnamed.PagingState) ((unnamed.MessageItem) chat.fragment().getChatItems()
                .get(chat.fragment().getChatItems().size() - 1)).getState();
        TestApp.waitFor(progress::isLoading);
        TestApp.waitFor(() -> !progress.isLoading() && progress.getTotalPages() == 0);
        assertTrue(((unnamed.FlaggedMessage) voice).isFlagged());
        TestApp.waitFor(() -> states.get(ALICE) == 3);
    }

    /** bob sends one photo to alice. */
    void bobSendsAPhoto() throws Exception {
        java.util.ArrayList<unnamed.FileInfo> files = new java.util.ArrayList<>();
        files.add(new unnamed.FileInfo("image/jpeg", photo("bob.jpg").getPath(), null, null, null, null));
        bob.sender.sendFiles(0, TO_ALICE, files, null);
    }

    View lastRow(ChatScreen chat) {
        return chat.row(chat.fragment().getChatItems().size() - 1);
    }

    @Test
    public void receivedPhotoOpensFullScreenIsFetchedAndSaved() throws Exception {
        bobSendsAPhoto();
        ChatScreen chat = ChatScreen.open(main, BOB, false);
        TestApp.waitFor(() -> chat.messages().size() == 1 && chat.messages().get(0).getStatus() == 1);

        lastRow(chat).findViewById(R.id.photo).performClick();
        ImagePreviewActivity preview = TestApp.follow(ImagePreviewActivity.class);
        Message photo = chat.messages().get(0);
        File cached = new File(unnamed.FilePaths.getImagePath(TestApp.app(), ALICE, photo, 0));
        TestApp.waitFor(() -> cached.exists() && !unnamed.FileOpener.hasDownloadedFile(cached.getPath()));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.saveButton).getVisibility());

        preview.findViewById(R.id.saveButton).performClick();
        File[] saved = new File(unnamed.StoragePaths.getTeamworkDir(TestApp.app())).listFiles((d, n) -> n.startsWith("IMG_"));
        assertEquals(1, saved.length);
        assertTrue("saved decrypted, as a JPEG", new String(java.nio.file.Files.readAllBytes(saved[0].toPath()), "ISO-8859-1").startsWith("\u00ff\u00d8"));
        assertEquals("the whole photo, not the bubble's crop", 64, android.graphics.BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
    }

    @Test
    public void sharedLocationOpensDirectionsAndTheMap() {
        bob.sender.sendLocation(TO_ALICE, "Harbour Office", "1 Pier Road", null, 22.28f, 114.16f, null);
        ChatScreen chat = ChatScreen.open(main, BOB, false);
        TestApp.waitFor(() -> chat.messages().size() == 1);

        lastRow(chat).findViewById(R.id.direction_button).performClick();
        Intent directions = shadowOf(chat.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertTrue(directions.getDataString(), directions.getDataString().contains("daddr=22.28,114.16"));
        lastRow(chat).findViewById(R.id.map_button).performClick();
        assertTrue(shadowOf(chat.activity).getNextStartedActivity().getDataString().contains("q=loc:22.28,114.16"));
    }

    /** bob's device posts a message with this meta through the server (as a blast service would). */
    void bobPosts(org.json.JSONObject meta) throws Exception {
        java.util.HashMap<String, String> send = new java.util.HashMap<>();
        send.put("clientType", "1");
        send.put("appKey", bob.account.getAppKey());
        send.put("token", bob.account.getAccessTokenValue());
        send.put("receiverId", Integer.toString(ALICE));
        send.put("receiverType", "0");
        send.put("dataType", "1");
        send.put("meta", meta.toString());
        assertTrue(unnamed.ApiClient.post(unnamed.ApiEndpoints.buildUrl("api/message/sendMsg"), send).isSuccess());
    }

    /** The chat list position of the blast with this title. */
    static int blastRow(ChatScreen chat, String title) {
        java.util.List<unnamed.ChatItem> items = chat.fragment().getChatItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof unnamed.MessageItem && ((unnamed.MessageItem) items.get(i)).getMessage().getMeta() instanceof unnamed.BlastMetaData
                    && title.equals(((unnamed.BlastMetaData) ((unnamed.MessageItem) items.get(i)).getMessage().getMeta()).getTitle())) {
                return i;
            }
        }
        throw new AssertionError("no blast " + title);
    }

    static org.json.JSONObject blastCard() throws Exception {
        return new org.json.JSONObject().put("type", 7).put("blastType", 1).put("title", "Sports day")
                .put("body", "All classes meet at the field.").put("url", "https://localhost/blast/31")
                .put("cover", new org.json.JSONObject().put("url", "https://localhost/files/cover.jpg").put("width", 640).put("height", 360));
    }

    static org.json.JSONObject botForm() throws Exception {
        return new org.json.JSONObject().put("type", 7).put("blastType", 2).put("title", "Lunch order")
                .put("body", "Pick one.")
                .put("attachments", new org.json.JSONArray().put(new org.json.JSONObject().put("name", "Menu")
                        .put("mimeType", "application/tw-form").put("url", "https://localhost/forms/menu")))
                .put("options", new org.json.JSONArray()
                        .put(new org.json.JSONObject().put("label", "Noodles").put("value", "n1"))
                        .put(new org.json.JSONObject().put("label", "Rice").put("value", "r2")));
    }

    /** The document the app opened last in its PDF viewer, as the viewer reads it. */
    static String openedPdf() throws Exception {
        TestApp.waitFor(() -> shadowOf(TestApp.app()).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(TestApp.app()).getNextStartedActivity();
        return new String(java.nio.file.Files.readAllBytes(new File(viewer.getStringExtra(
                com.allara.teamwork.ui.pdf.PDFViewerActivity.EXTRA_PDF_FILE_PATH)).toPath()));
    }

    @Test
    public void blastCardsAndBotFormsOpenAndAnswer() throws Exception {
        // a PDF on the server (bob shares it), attached to the form and opened by the card's page
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "site-plan.pdf");
        java.nio.file.Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF plan\n".getBytes());
        java.util.ArrayList<unnamed.FileInfo> files = new java.util.ArrayList<>();
        files.add(new unnamed.FileInfo("application/pdf", pdf.getPath(), "site-plan.pdf", null, null, null));
        bob.sender.sendFiles(3, TO_ALICE, files, null);
        TestApp.waitFor(() -> bob.db.getLastMessage(TO_ALICE) != null && bob.db.getLastMessage(TO_ALICE).getStatus() == 1);
        String plan = ((AlbumMeta) bob.db.getLastMessage(TO_ALICE).getMeta()).getItems().get(0).getUrl();
        bobPosts(blastCard());
        org.json.JSONObject bot = botForm();
        bot.getJSONArray("attachments").put(new org.json.JSONObject().put("name", "Site plan.pdf").put("mimeType", "application/pdf").put("url", plan));
        for (String name : new String[] {"Rota", "Map"}) {
            bot.getJSONArray("attachments").put(new org.json.JSONObject().put("name", name).put("mimeType", "application/tw-form").put("url", "https://localhost/forms/" + name));
        }
        bobPosts(bot);
        ChatScreen chat = ChatScreen.open(main, BOB, false);
        TestApp.waitFor(() -> chat.messages().size() == 3);
        assertTrue(ChatScreen.texts(chat.activity).contains("Sports day"));

        // the card: the cover opens full screen, "read more" the blast's page
        chat.row(blastRow(chat, "Sports day")).findViewById(R.id.image_view).performClick();
        Intent cover = shadowOf(chat.activity).getNextStartedActivity();
        assertEquals(com.allara.teamwork.ui.multimedia.QuickImagePreviewActivity.class.getName(), cover.getComponent().getClassName());
        chat.row(blastRow(chat, "Sports day")).findViewById(R.id.read_more_label).performClick();
        Intent page = shadowOf(chat.activity).getNextStartedActivity();
        assertEquals(com.allara.teamwork.ui.module.blast.BlastV1WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The page opens the blast's attachment in the viewer, as the server has it
        android.view.ViewGroup web = Robolectric.buildActivity(com.allara.teamwork.ui.module.blast.BlastV1WebViewActivity.class, page).setup().get().findViewById(R.id.video_container);
        ((unnamed.WebAppBridge) shadowOf((android.webkit.WebView) web.getChildAt(0)).getJavascriptInterface("AndroidNativeApp"))
                .callFunction("openAttachment", new org.json.JSONObject().put("url", plan).toString());
        assertEquals("%PDF-1.4\n%%EOF plan\n", openedPdf());

        // the form: its attachment opens as a web form; an option answers bob with its value
        View form = chat.row(blastRow(chat, "Lunch order"));
        ChatScreen.tapText(chat.activity, "Menu");
        Intent menu = shadowOf(chat.activity).getNextStartedActivity();
        assertEquals("https://localhost/forms/menu", menu.getStringExtra("EXTRA_WEB_URL"));
        // a file of the form opens in the viewer
        ChatScreen.tapText(chat.activity, "Site plan.pdf");
        assertEquals("%PDF-1.4\n%%EOF plan\n", openedPdf());
        ChatScreen.tapText(chat.activity, "Rice");
        TestApp.waitFor(() -> bob.db.getLastMessage(TO_ALICE).getMetaType() == 1);
        Message answer = bobReceives();
        assertEquals("Rice", ChatPeer.text(answer));
        assertEquals("r2", answer.getMeta().toJson().optString("value"));
        assertTrue(form.isShown());

        // both are in the library's blasts tab
        shadowOf(chat.activity).clickMenuItem(R.id.menu_chat_library);
        MessageLibraryActivity library = TestApp.follow(MessageLibraryActivity.class);
        ((android.support.v4.view.ViewPager) library.findViewById(R.id.m_viewpager)).setCurrentItem(4);
        TestApp.waitFor(() -> ChatScreen.texts(library).contains("Lunch order") && ChatScreen.texts(library).contains("Sports day"));

        // the form's other attachments are in a sheet, which closes when the chat is turned
        java.util.ArrayList<View> more = new java.util.ArrayList<>();
        chat.row(blastRow(chat, "Lunch order")).findViewsWithText(more, "2 more", View.FIND_VIEWS_WITH_TEXT);
        more.get(0).performClick();
        TestApp.idle();
        assertTrue(chat.activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof unnamed.AttachmentSheet));
        com.allara.teamwork.ui.chat.ChatActivity turned = chat.controller.recreate().get();
        TestApp.idle();
        assertFalse(turned.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof unnamed.AttachmentSheet));
    }

    /** The chat list position of the first file message. */
    static int fileRow(ChatScreen chat) {
        java.util.List<unnamed.ChatItem> items = chat.fragment().getChatItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof unnamed.MessageItem && ((unnamed.MessageItem) items.get(i)).getMessage().getMetaType() == 3) {
                return i;
            }
        }
        throw new AssertionError("no file row");
    }

    @Test
    @org.robolectric.annotation.Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
    public void receivedPdfDownloadsAndOpensInTheViewer() throws Exception {
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "agenda.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write("%PDF-1.4\n1 0 obj << /Type /Page >>\n2 0 obj << /Type /Page >>\n3 0 obj << /Type /Pages >>\n%%EOF".getBytes());
        }
        java.util.ArrayList<unnamed.FileInfo> files = new java.util.ArrayList<>();
        files.add(new unnamed.FileInfo("application/pdf", pdf.getPath(), "agenda.pdf", null, null, null));
        bob.sender.sendFiles(3, TO_ALICE, files, null);
        ChatScreen chat = ChatScreen.open(main, BOB, false);
        TestApp.waitFor(() -> chat.messages().size() == 1);

        // first tap: the download; the row then shows it as downloaded
        chat.row(fileRow(chat)).findViewById(R.id.message_contact_anchor).performClick();
        unnamed.MessageItem item = (unnamed.MessageItem) chat.fragment().getChatItems().get(fileRow(chat));
        TestApp.waitFor(() -> ((unnamed.TransferState) item.getState()).getTransferState() == unnamed.TransferState.TransferStatus.Completed);
        // second tap: the app's PDF viewer
        chat.row(fileRow(chat)).findViewById(R.id.message_contact_anchor).performClick();
        TestApp.waitFor(() -> shadowOf(chat.activity).peekNextStartedActivity() != null);
        com.allara.teamwork.ui.pdf.PDFViewerActivity viewer = TestApp.follow(com.allara.teamwork.ui.pdf.PDFViewerActivity.class);
        assertTrue(viewer.getIntent().getStringExtra(com.allara.teamwork.ui.pdf.PDFViewerActivity.EXTRA_PDF_TITLE).startsWith("agenda_"));
        android.widget.TextView page = viewer.findViewById(R.id.pdf_viewer_page_number);
        assertEquals("1/2", page.getText().toString());
        viewer.findViewById(R.id.pdf_viewer_next_button).performClick();
        assertEquals("2/2", page.getText().toString());
        assertTrue(!viewer.findViewById(R.id.pdf_viewer_next_button).isEnabled());

        // "save" copies the decrypted document into the Download folder
        shadowOf(viewer).clickMenuItem(R.id.menu_pdf_viewer_save_file);
        File saved = new File(unnamed.StoragePaths.getDownloadDir(viewer), viewer.getIntent().getStringExtra(com.allara.teamwork.ui.pdf.PDFViewerActivity.EXTRA_PDF_TITLE));
        assertTrue(new String(java.nio.file.Files.readAllBytes(saved.toPath())).startsWith("%PDF-1.4"));
    }

    @Test
    @org.robolectric.annotation.Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
    public void pdfSaveKeepsToTheDownloadFolder() throws Exception {
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plan.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write("%PDF-1.4\n1 0 obj << /Type /Page >>\n%%EOF".getBytes());
        }
        String download = unnamed.StoragePaths.getDownloadDir(TestApp.app());
        Intent open = new Intent(TestApp.app(), com.allara.teamwork.ui.pdf.PDFViewerActivity.class)
                .putExtra(com.allara.teamwork.ui.pdf.PDFViewerActivity.EXTRA_PDF_FILE_PATH, pdf.getPath())
                .putExtra(com.allara.teamwork.ui.pdf.PDFViewerActivity.EXTRA_MIME_TYPE, "application/pdf")
                .putExtra(com.allara.teamwork.ui.pdf.PDFViewerActivity.EXTRA_PDF_TITLE, "../escaped.pdf");
        com.allara.teamwork.ui.pdf.PDFViewerActivity viewer = Robolectric.buildActivity(com.allara.teamwork.ui.pdf.PDFViewerActivity.class, open).setup().get();
        shadowOf(viewer).clickMenuItem(R.id.menu_pdf_viewer_save_file);
        assertTrue(!new File(new File(download).getParentFile(), "escaped.pdf").exists());

        // a title without a folder is saved
        open.putExtra(com.allara.teamwork.ui.pdf.PDFViewerActivity.EXTRA_PDF_TITLE, "plan.pdf");
        viewer = Robolectric.buildActivity(com.allara.teamwork.ui.pdf.PDFViewerActivity.class, open).setup().get();
        shadowOf(viewer).clickMenuItem(R.id.menu_pdf_viewer_save_file);
        assertTrue(new File(download, "plan.pdf").exists());
    }

    /** bob shares a photo, a document, a place and a link with alice. */
    void bobSharesOneOfEach() throws Exception {
        bobSendsAPhoto();
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "agenda.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write("%PDF-1.4 agenda".getBytes());
        }
        java.util.ArrayList<unnamed.FileInfo> files = new java.util.ArrayList<>();
        files.add(new unnamed.FileInfo("application/pdf", pdf.getPath(), "agenda.pdf", null, null, null));
        bob.sender.sendFiles(3, TO_ALICE, files, null);
        bob.sender.sendLocation(TO_ALICE, "Harbour Office", "1 Pier Road", null, 22.28f, 114.16f, null);
        org.json.JSONObject tags = new org.json.JSONObject().put("og:title", "Team site").put("og:description", "News");
        bob.sender.sendText(TO_ALICE, "see https://team.example/news",
                new unnamed.TextContent.LinkPreview("https://team.example/news", tags), null, null);
        TestApp.waitFor(() -> TestApp.app().getConversationDb().countMessages(TO_BOB) == 4);
    }

    /** A browser on the device that opens this address. */
    static void browserFor(String url) {
        android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "test.browser";
        browser.activityInfo.name = "test.browser.Browser";
        shadowOf(TestApp.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)), browser);
    }

    static int count(Activity activity, int listId) {
        ChatScreen.texts(activity);
        RecyclerView list = activity.findViewById(listId);
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    @Test
    public void libraryListsEachKindInItsTabAndOpensThem() throws Exception {
        bobSharesOneOfEach();
        ChatScreen chat = ChatScreen.open(main, BOB, false);
        shadowOf(chat.activity).clickMenuItem(R.id.menu_chat_library);
        MessageLibraryActivity library = TestApp.follow(MessageLibraryActivity.class);
        android.support.v4.view.ViewPager tabs = library.findViewById(R.id.m_viewpager);
        assertEquals("media, files, locations, links and blasts", 5, tabs.getAdapter().getCount());

        // each tab: a month header and the one item
        TestApp.waitFor(() -> count(library, R.id.recycler_item_list) == 2);
        TestApp.waitFor(() -> count(library, R.id.messagesList) == 2);
        TestApp.waitFor(() -> count(library, R.id.library_list) == 2);
        TestApp.waitFor(() -> count(library, R.id.recycler_view) == 2);
        assertTrue(ChatScreen.texts(library).contains("agenda.pdf"));

        tabs.setCurrentItem(0);
        laidOut(library.findViewById(R.id.recycler_item_list), 1).performClick();
        assertEquals(ImagePreviewActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
        tabs.setCurrentItem(3);
        browserFor("https://team.example/news");
        laidOut(library.findViewById(R.id.recycler_view), 1).performClick();
        assertEquals("https://team.example/news", shadowOf(library).getNextStartedActivity().getDataString());

        // a long press selects the link; "collect" keeps its key in the account's collection
        RecyclerView links = library.findViewById(R.id.recycler_view);
        Message link = ((unnamed.Attachment) ((com.allara.teamwork.ui.messagelibrary.MessageLibraryAdapter2) links.getAdapter()).getItem(1)).getMessage();
        assertTrue(ChatPeer.text(link).contains("https://team.example/news"));
        laidOut(library.findViewById(R.id.recycler_view), 1).performLongClick();
        assertTrue(library.isSelectionActive());
        android.support.v7.view.ActionMode selection = org.robolectric.util.ReflectionHelpers.getField(library, "selectionMode");
        selection.getMenu().performIdentifierAction(R.id.action_collect, 0);
        TestApp.idle();
        assertTrue(!library.isSelectionActive());
        assertEquals("[\"" + link.getMessageId() + "\"]", TestApp.app().getSharedPreferences("collections_" + ALICE, 0).getString("IN" + BOB, null));
        // and the tab drops it
        assertTrue(((com.allara.teamwork.ui.messagelibrary.MessageLibraryAdapter2) links.getAdapter()).getItems().stream()
                .noneMatch(i -> i instanceof unnamed.Attachment && ((unnamed.Attachment) i).getMessage().getMessageId().equals(link.getMessageId())));
    }

    @Test
    public void libraryOpensFromTheContactScreen() {
        unnamed.UrlOpener.openDetails(main, TestApp.app(), BOB, false, true);
        TestApp.waitFor(() -> shadowOf(TestApp.app()).peekNextStartedActivity() != null);
        com.allara.teamwork.ui.contact.ContactDetailActivity detail = TestApp.follow(com.allara.teamwork.ui.contact.ContactDetailActivity.class);
        TestApp.waitFor(() -> count(detail, R.id.detailsList) > 0);

        laidOut(detail.findViewById(R.id.detailsList), 0).findViewById(R.id.divider).performClick();
        MessageLibraryActivity library = TestApp.follow(MessageLibraryActivity.class);
        assertEquals(TO_BOB.getId(), ((unnamed.ConversationId) org.robolectric.util.ReflectionHelpers.getField(library, "chatSession")).getId());
    }

    @Test
    public void messagesKeptInTheCloudAreFetchedFromTheLibrary() throws Exception {
        // alice's phone is offline while bob sends 45 texts: the newest 40 come whole, the rest as placeholders
        // (connected first, so the chat starts no reconnect of its own after she goes offline)
        TestApp.waitFor(() -> TestApp.app().getConnection() != null && TestApp.app().getConnection().isConnected());
        ChatScreen chat = ChatScreen.open(main, BOB, false);
        TestApp.app().getConnection().handleError(null);
        for (int i = 1; i <= 45; i++) {
            bob.sender.sendText(TO_ALICE, "kept " + i, null, null, null);
            int sent = i;
            TestApp.waitFor(() -> TestApp.server().getStore().messages.size() == sent);
        }
        chat.activity.findViewById(R.id.connection_banner).performClick();
        unnamed.ConversationDatabaseAdapter db = TestApp.app().getConversationDb();
        TestApp.waitFor(() -> db.countMessages(TO_BOB) == 45);
        chat.close();
        unnamed.UrlOpener.openMessageLibrary(main, TO_BOB, 0);
        MessageLibraryActivity library = TestApp.follow(MessageLibraryActivity.class);

        shadowOf(library).clickMenuItem(R.id.cloud_message);
        com.allara.teamwork.ui.messagelibrary.CloudMessageActivity cloud = TestApp.follow(com.allara.teamwork.ui.messagelibrary.CloudMessageActivity.class);
        assertEquals(cloud.getString(R.string.tx_total_unsent_message, 5), ((android.widget.TextView) cloud.findViewById(R.id.count_text)).getText().toString());
        cloud.findViewById(R.id.main_layout).performClick();
        TestApp.waitFor(() -> cloud.findViewById(R.id.done_layout).getVisibility() == View.VISIBLE);
        assertEquals(45, db.countMessagesByType(TO_BOB, 1));

        cloud.findViewById(R.id.done_layout).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cloud).getResultCode());
    }
}
