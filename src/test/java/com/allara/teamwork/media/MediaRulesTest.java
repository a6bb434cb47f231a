/*
 * Runs the app under Robolectric as alice, while a second signed-in client, bob, sends to her or
 * receives from her. Each test first sets up state: user properties in the test server's store,
 * rows in GalleryProvider, or documents offered through DocumentProvider. It then clicks through
 * the UI and picks up each started activity with TestApp.follow. TestApp.waitFor polls until the
 * asynchronous sends and loads have settled. bob signs in before every test and is closed
 * afterwards, and the static gallery entries are cleared so they cannot leak into the next test.
 */
package com.allara.teamwork.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.TestApp;
import com.allara.teamwork.chat.ChatPeer;
import com.allara.teamwork.chat.ChatScreen;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.multimedia.AlbumPickerActivity;
import com.allara.teamwork.ui.multimedia.ImagePickerActivity;
import com.allara.teamwork.ui.multimedia.ImagePreviewActivity;
import com.allara.teamwork.ui.multimedia.VideoEditorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AlbumMeta;

/**
 * The attachment rules, from the app's start: the organisation's no-save / watermark policy on
 * full-screen photos, at most 10 gallery items per send, and a picked file routed by its MIME
 * type (images as photos, videos through the editor, cards through the contact picker).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest extends TestApp.Case {
    /**
     * User ids: ALICE keys the server store's users map, and BOB is the peer whose chat alice
     * opens.
     */
    static final int ALICE = 1001, BOB = 1002;

    ChatPeer bob;

    @Before
    public void signInBob() throws Exception {
        // Uses the same first argument that alice() passes to TestApp.login, so both users sign in
        // under "NORTH".
        bob = ChatPeer.signIn("bob", "NORTH");
    }

    @After
    public void signOffBob() {
        bob.close();
        // ENTRIES is static, so without this the gallery test's 11 rows would still be there in
        // later tests.
        GalleryProvider.ENTRIES.clear();
    }

    static MainActivity alice() {
        return TestApp.login("NORTH", "alice", "alice-pass");
    }

    @Test
    public void noSavePolicyHidesSaveAndMarksPhotosWithTheViewersName() throws Exception {
        // Both policy flags go into the store before alice() signs in at the next step.
        TestApp.server().getStore().users.get(ALICE).properties.put("disallowSavePhotoToLocal", "Y");
        TestApp.server().getStore().users.get(ALICE).properties.put("showPhotoWithWatermark", "Y");
        MainActivity main = alice();
        java.util.ArrayList<unnamed.FileInfo> files = new java.util.ArrayList<>();
        files.add(new unnamed.FileInfo("image/jpeg", MediaJobsTest.photo("bob.jpg").getPath(), null, null, null, null));
        bob.sender.sendFiles(0, MediaJobsTest.TO_ALICE, files, null);
        ChatScreen chat = ChatScreen.open(main, BOB, false);
        // Delivery is asynchronous, so this polls until exactly one message has arrived and its
        // status has reached 1.
        TestApp.waitFor(() -> chat.messages().size() == 1 && chat.messages().get(0).getStatus() == 1);

        chat.row(chat.fragment().getChatItems().size() - 1).findViewById(R.id.photo).performClick();
        ImagePreviewActivity preview = TestApp.follow(ImagePreviewActivity.class);
        // Polled rather than asserted at once, because the save button is hidden only after the
        // preview has applied the policy.
        TestApp.waitFor(() -> preview.findViewById(R.id.saveButton).getVisibility() == View.GONE);
        TextView caption = preview.findViewById(R.id.user_input_caption_label);
        assertEquals(View.VISIBLE, caption.getVisibility());
        // The caption carries the viewer's name, "alice", not the sender's name.
        assertEquals("alice", caption.getText().toString());
    }

    @Test
    public void galleryPickerStopsAtTenItems() throws Exception {
        MainActivity main = alice();
        Robolectric.setupContentProvider(GalleryProvider.class, "media");
        for (int i = 0; i < 11; i++) {
            // 11 rows, one more than the limit, with ids 20 to 30, all in bucket 7 named "Camera".
            GalleryProvider.ENTRIES.add(new GalleryProvider.Entry(20 + i, 7, "Camera", MediaJobsTest.photo("p" + i + ".jpg").getPath(), false));
        }
        ChatScreen chat = ChatScreen.open(main, BOB, false);
        chat.activity.findViewById(R.id.gallery).performClick();
        AlbumPickerActivity albums = TestApp.follow(AlbumPickerActivity.class);
        RecyclerView albumList = albums.findViewById(R.id.album_recycler_view);
        // Two album rows appear for this single bucket, and the test opens the one at position 1.
        TestApp.waitFor(() -> albumList.getAdapter().getItemCount() == 2);
        MediaJobsTest.laidOut(albumList, 1).findViewById(R.id.image_view).performClick();
        ImagePickerActivity picker = TestApp.follow(ImagePickerActivity.class);
        RecyclerView grid = picker.findViewById(R.id.recycler_view);
        TestApp.waitFor(() -> grid.getAdapter().getItemCount() == 11);

        // Taps all 11 rows, so the last tap goes past the limit.
        for (int i = 0; i < 11; i++) {
            MediaJobsTest.laidOut(grid, i).findViewById(R.id.checkbox_container).performClick();
        }
        // the 11th tap only shows the limit
        assertTrue(ChatScreen.texts(picker).contains(picker.getString(R.string.th_media_select_limit)));
        // After 11 taps the title still counts 10, so the extra tap selected nothing.
        assertEquals(picker.getString(R.string.th_selected, "10"), picker.getSupportActionBar().getTitle().toString());
        shadowOf(picker).clickMenuItem(R.id.action_done);
        // Results are handed back one level at a time: first from the picker to the album list,
        // then from the album list to the chat.
        MediaJobsTest.deliver(albums, picker);
        MediaJobsTest.deliver(chat.activity, albums);

        TestApp.waitFor(() -> bob.db.getLastMessage(MediaJobsTest.TO_ALICE) != null);
        // The album message that arrives for bob holds exactly the 10 accepted items.
        assertEquals(10, ((AlbumMeta) bob.db.getLastMessage(MediaJobsTest.TO_ALICE).getMeta()).getItems().size());
    }

    @Test
    public void pickedFileGoesByItsMimeType() throws Exception {
        MainActivity main = alice();
        // Grants the contacts permissions so that the vCard case can go on to the contact picker.
        shadowOf(TestApp.app()).grantPermissions(android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS);
        Robolectric.setupContentProvider(DocumentProvider.class, DocumentProvider.AUTHORITY);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // Encodes a real 32x32 PNG so that the image path has decodable bytes to build a preview
        // from.
        android.graphics.Bitmap.createBitmap(32, 32, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        ChatScreen chat = ChatScreen.open(main, BOB, false);

        // an image: sent as a photo
        chat.fragment().getAttachmentSender().sendUri(DocumentProvider.offer("shot.png", "image/png", png.toByteArray(), png.size()), null);
        TestApp.waitFor(() -> bob.db.getLastMessage(MediaJobsTest.TO_ALICE) != null);
        AlbumMeta photo = (AlbumMeta) bob.db.getLastMessage(MediaJobsTest.TO_ALICE).getMeta();
        assertTrue(photo.getItems().get(0).getMimeType().startsWith("image/"));
        assertTrue("an image has its preview", !photo.getItems().get(0).getPreviewUrl().isEmpty());

        // a video: the editor opens first
        chat.fragment().getAttachmentSender().sendUri(DocumentProvider.offer("clip.mp4", "video/mp4", "video".getBytes(), 5), null);
        // peek waits without consuming the intent; getNext then removes it, so the vCard check
        // below sees only the next started activity.
        TestApp.waitFor(() -> shadowOf(chat.activity).peekNextStartedActivity() != null);
        assertEquals(VideoEditorActivity.class.getName(), shadowOf(chat.activity).getNextStartedActivity().getComponent().getClassName());

        // a contact card: the phone's contact picker opens
        chat.fragment().getAttachmentSender().sendUri(DocumentProvider.offer("dana.vcf", "text/vcard", "BEGIN:VCARD\nEND:VCARD\n".getBytes(), 22), null);
        TestApp.waitFor(() -> shadowOf(chat.activity).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_PICK, shadowOf(chat.activity).getNextStartedActivity().getAction());
        // Only the photo became a message; the video and the card both stopped at the activity
        // they opened.
        assertEquals(1, bob.db.countMessages(MediaJobsTest.TO_ALICE));
    }
}
