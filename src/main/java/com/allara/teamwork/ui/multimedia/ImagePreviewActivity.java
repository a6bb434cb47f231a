/*
 * Shows a list of images full screen in a swipeable pager, with a grid of thumbnails below it, in
 * one of three modes: viewing a chat message's images, reviewing picked images, or reviewing
 * camera captures. The pager, the thumbnail grid and the counter all index the same imageItems
 * list, so any add or removal must update all three in step. In pick and capture modes the edited
 * list goes back to the caller as a result extra. In view mode missing images are downloaded, and
 * the user's profile settings control the save button and a username caption on each page. The
 * bars fade in on start and hide after a delay unless the image is tapped.
 */
package com.allara.teamwork.ui.multimedia;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.ui.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AccountInfo;
import unnamed.Connection;
import unnamed.Contact;
import unnamed.DownloadManager2;
import unnamed.DownloadTask;
import unnamed.FileUtils;
import unnamed.FilePaths;
import unnamed.Message;
import unnamed.PermissionHelper;
import unnamed.PreviewCallback;
import unnamed.SecureFileCrypto;
import unnamed.ServiceLocator;
import unnamed.SessionPreferences;
import unnamed.StoragePaths;
import unnamed.UriUtils;
import unnamed.UrlOpener;
import unnamed.User;
import unnamed.ViewUtils;

public class ImagePreviewActivity extends BaseActivity
        implements ImagePreviewFragment.DismissListener, PreviewCallback, uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener {
    /**
     * Callback for file paths passed to notifyPathListeners; here that happens with the path of
     * each completed download.
     */
    public interface PathListener {
        void onPathSelected(String path);
    }

    /**
     * Both codes are 1, but they never meet: one only reaches onRequestPermissionsResult and the
     * other only reaches onActivityResult.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final int REQUEST_CAPTURE_IMAGE = 1;
    /**
     * Values read from EXTRA_MODE_KEY. A missing extra means VIEW, and the top-bar buttons are
     * chosen by mode at the end of onCreate.
     */
    public static class Mode {
        public static final int VIEW = 0;
        public static final int PICK = 1;
        public static final int CAPTURE = 2;
    }

    /**
     * The list shared with ImagePagerAdapter. The pager page, grid child and list entry at the
     * same index all stand for the same image.
     */
    private ArrayList<MultimediaItem> imageItems;
    /**
     * Index of the highlighted thumbnail and shown page. highlightThumbnail reads it as the
     * previous index before it overwrites it.
     */
    private int currentPosition;

    /**
     * Extra keys for the incoming intent. The result intents write the literal
     * "EXTRA_IMAGE_PICKER_ITEMS", which equals the first key's value.
     */
    public static final String EXTRA_IMAGE_PICKER_ITEMS_KEY = "EXTRA_IMAGE_PICKER_ITEMS";
    public static final String EXTRA_IMAGE_CURRENT_POSITION_KEY = "EXTRA_IMAGE_CURRENT_POSITION";
    public static final String EXTRA_MODE_KEY = "EXTRA_MODE";
    public static final String EXTRA_TBID_KEY = "EXTRA_TBID";
    public static final String EXTRA_CHATSESSION_IS_GROUP_KEY = "EXTRA_CHATSESSION_IS_GROUP";
    public static final String EXTRA_MESSAGE_ID_KEY = "EXTRA_MESSAGE_ID";

    private int mode;
    /**
     * Set only when the intent carries a message id that findMessage resolves. When null, the info
     * bar is hidden and deleteCurrentImage skips its message handling.
     */
    private Message chatMessage;

    private AccountInfo account;
    /**
     * Reloaded in refreshWatermarkSettings. The pager adapter reads it for each new page to decide
     * the caption.
     */
    private User userProfile;

    // Wait one and a half seconds before hiding the buttons
    private static final int HIDE_DELAY_MS = 1500;

    /**
     * Pixel sizes computed once in onCreate and reused for every thumbnail, including those added
     * later by addImageItem.
     */
    private int thumbMargin;
    private int borderWidth;
    private int thumbSize;
    private int cornerRadius;

    /**
     * Absolute path of the file the camera writes to. It is saved and restored through the
     * instance state bundle because the activity can be recreated while the camera app is in
     * front.
     */
    private String cameraImagePath;
    /**
     * Consumed once by applyPendingImage on each onStart, then cleared.
     */
    private String pendingImagePath;
    /**
     * Iteration runs over a snapshot, so a listener can add or remove listeners from inside
     * onPathSelected.
     */
    private CopyOnWriteArrayList<PathListener> pathListeners;

    private PhotoViewViewPager viewPager;
    private ImagePagerAdapter pagerAdapter;
    private RelativeLayout topBar;
    private ImageView backButton, actionButton, sendButton, saveButton, moreButton;
    private RoundedImageView addImageButton;

    private TextView counterText;
    private LinearLayout bottomBar;

    private LinearLayout infoBar;
    private TextView senderText;
    private TextView dateText;

    private GridLayout thumbnailGrid;
    /**
     * Tracks whether the bars are shown or being shown. It flips together with each showBars or
     * hideBars call.
     */
    private boolean barsVisible = false;

    /**
     * Becomes true on the first tap and stays true, which stops the delayed auto-hide from onStart
     * from ever hiding the bars.
     */
    private boolean userInteracted = false;

    /**
     * 5 in portrait and 10 in landscape. It sets both the grid column count and the thumbSize
     * division.
     */
    private int gridColumns = 5;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Reached after the user answers the prompt raised by the plus button. The camera launches
        // only if every camera permission is now granted; a denial does nothing.
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION: {
                if (PermissionHelper.hasPermissions(this, PermissionHelper.getCameraPermissions())) {
                    launchCamera();
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every result, before the request code is checked.
        SessionPreferences.setLastActiveTime(getApplicationContext(), -1L);

        switch (requestCode) {
            case REQUEST_CAPTURE_IMAGE:
                // cameraImagePath was set in launchCamera, or restored in onCreate, before the
                // capture started. A cancelled capture adds nothing.
                if (resultCode == RESULT_OK) {
                    addImageItem(cameraImagePath);
                }
                break;
        }
    }

    /**
     * Appends a new item for a local file path and keeps the grid, pager and counter aligned with
     * the list. The same path is stored as both the original URI and the video path. That makes
     * the thumbnail and deleteTempFiles look at the file itself.
     */
    private void addImageItem(String path) {
        // At most 10 items are allowed. With 9 items, adding the tenth removes the plus button so
        // no more captures can start. onItemDismissed puts it back when the count drops.
        if (imageItems.size() + 1 == 10) {
            // Remove the plus button if total number of items now equals max selection count
            thumbnailGrid.removeView(addImageButton);
        }

        MultimediaItem item = new MultimediaItem(null, path, null, path, false, false);
        imageItems.add(item);
        // Create a thumbnail of the newly added image, inserting it into the grid last,
        // before the plus button
        RoundedImageView thumbnail = (RoundedImageView)createThumbnailView(item);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = thumbSize;
        params.height = thumbSize;
        params.leftMargin = thumbMargin;
        params.bottomMargin = thumbMargin;
        // The plus button sits last in the grid, so inserting at its index keeps the new thumbnail
        // at the same index as the new list entry. Example: with 3 thumbnails and the button at
        // index 3, the new thumbnail goes to index 3 and the button moves to 4. If the button is
        // at index 0 or was removed (-1), the thumbnail is appended.
        int plusButtonIndex = thumbnailGrid.indexOfChild(addImageButton);
        if (plusButtonIndex > 0) {
            thumbnailGrid.addView(thumbnail, plusButtonIndex, params);
        }
        else {
            thumbnailGrid.addView(thumbnail, params);
        }

        // Need this for the ViewPager to create the new fragment here
        pagerAdapter.notifyDataSetChanged();

        // Also display the added image and highlight the thumbnail
        int index = imageItems.indexOf(item);
        // setCurrentItem may also fire onPageSelected. highlightThumbnail is called directly as
        // well, so the border and currentPosition are right either way.
        viewPager.setCurrentItem(index);
        highlightThumbnail(index);

        // Update totals
        counterText.setText((currentPosition + 1) + "/" + imageItems.size());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before super.onCreate and setContentView add
        // content to the window.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the pending camera output path so a capture result that arrives after
            // recreation can still be added.
            cameraImagePath = savedInstanceState.getString("cameraImagePath");
        }

        Intent intent = getIntent();
        // The items extra is required. Later code calls imageItems.size() without a null check.
        imageItems = (ArrayList<MultimediaItem>)intent.getSerializableExtra(EXTRA_IMAGE_PICKER_ITEMS_KEY);
        currentPosition = intent.getIntExtra(EXTRA_IMAGE_CURRENT_POSITION_KEY, 0);
        int tbId = intent.getIntExtra(EXTRA_TBID_KEY, -1);
        boolean isGroup = intent.getBooleanExtra(EXTRA_CHATSESSION_IS_GROUP_KEY, false);
        String chatMessageId = intent.getStringExtra(EXTRA_MESSAGE_ID_KEY);
        BigInteger messageId = null;
        // The message id comes as a decimal string. A non-numeric value makes the BigInteger
        // constructor throw NumberFormatException.
        if (!TextUtils.isEmpty(chatMessageId)) {
            messageId = new BigInteger(chatMessageId);
        }

        if (messageId != null) {
            chatMessage = getApp().getConversationDb().findMessage(tbId, isGroup, messageId);
        }

        account = SessionPreferences.getCurrentSessionInfo(this);
        // Needs a current session: account.getTbId() is dereferenced with no null check.
        userProfile = ((TeamworkApplication)getApplication()).getMessageStore().loadUser(account.getTbId());
        mode = intent.getIntExtra(EXTRA_MODE_KEY, 0);

        // Hide the status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        pathListeners = new CopyOnWriteArrayList<>();

        setContentView(R.layout.activity_imagepreview);

        thumbMargin = (int)getResources().getDimensionPixelSize(R.dimen.message_photo_thumbnailpreview_margin);
        borderWidth = (int)getResources().getDimensionPixelSize(R.dimen.miscellaneous_imagepicker_thumbnail_border_width);
        if (isPortrait()) {
            gridColumns = 5;
        }
        else {
            gridColumns = 10;
        }
        // Splits the screen width into gridColumns equal squares after leaving gridColumns + 1
        // margins. Example: 1080 px wide, margin 12, 5 columns gives (1080 - 6*12) / 5 = 201.6,
        // truncated to 201 px.
        thumbSize = (int)(((ViewUtils.dpToPx(getApplicationContext(), getResources().getConfiguration().screenWidthDp) -
                (gridColumns + 1) * thumbMargin)) /
                gridColumns);
        cornerRadius = getResources().getDimensionPixelSize(R.dimen.miscellaneous_imagepicker_thumbnail_corner_radius);

        pagerAdapter =  new ImagePagerAdapter(getSupportFragmentManager(), imageItems);
        viewPager = (PhotoViewViewPager)findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);

        viewPager.setPageMargin((int)ViewUtils.dpToPx(this, 5.0F));
        // Keeps pages up to two positions from the current one alive. Only those pages have
        // entries in the adapter's fragments map, so getFragmentAt returns null for the rest.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setPageTransformer(true, new ScalePageTransformer());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swiping also moves the thumbnail border and updates the counter, since
                // highlightThumbnail sets both.
                highlightThumbnail(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        topBar = (RelativeLayout)findViewById(R.id.topBar);

        backButton = (ImageView)findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In pick mode, back still returns the list, possibly edited by dismissals, but
                // marked RESULT_CANCELED.
                if (mode == Mode.PICK) {
                    Intent data = new Intent();
                    data.putExtra("EXTRA_IMAGE_PICKER_ITEMS", imageItems);
                    setResult(RESULT_CANCELED, data);
                    finish();
                }
                else if (mode == Mode.CAPTURE) {
                    // File deletion runs off the main thread, and finish() does not wait for it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            deleteTempFiles();
                        }
                    }).start();
                    finish();
                }
                else {
                    finish();
                }
            }
        });

        actionButton = (ImageView)findViewById(R.id.actionButton);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = viewPager.getCurrentItem();
                // Null when the current page's fragment is not instantiated, in which case the tap
                // does nothing. Removal of the item itself happens in onItemDismissed, the
                // DismissListener callback.
                Fragment fragment = pagerAdapter.getFragmentAt(index);
                if (fragment != null) {
                    ((ImagePreviewFragment)fragment).dismissWithAnimation();
                }
            }
        });

        sendButton = (ImageView)findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageItems.size() == 0) {
                    finish();
                }
                // Pick and capture modes return the current list with RESULT_OK. In view mode this
                // button is hidden.
                if (mode == Mode.PICK) {
                    Intent data = new Intent();
                    data.putExtra("EXTRA_IMAGE_PICKER_ITEMS", imageItems);
                    setResult(RESULT_OK, data);
                    finish();
                }
                else if (mode == Mode.CAPTURE) {
                    Intent data = new Intent();
                    data.putExtra("EXTRA_IMAGE_PICKER_ITEMS", imageItems);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });

        // Built in code rather than inflated because it is added to and removed from the grid as
        // the 10-item limit is reached and left. It uses the same corner radius and white border
        // as thumbnails.
        addImageButton = new RoundedImageView(this);
        addImageButton.setScaleType(ImageView.ScaleType.CENTER);
        addImageButton.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.miscellaneous_imagepicker_thumbnail_corner_radius));
        addImageButton.setBorderWidth((float) borderWidth);
        addImageButton.setBorderColor(Color.WHITE);
        addImageButton.setImageResource(R.drawable.imagepicker_camera_button);
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If requestPermissions returns true the camera launches at once. Otherwise
                // onRequestPermissionsResult launches it after the user grants access.
                if (PermissionHelper.requestPermissions(ImagePreviewActivity.this,
                        PermissionHelper.getCameraPermissions(), REQUEST_CAMERA_PERMISSION, true)) {
                    launchCamera();
                }
            }
        });

        counterText = (TextView)findViewById(R.id.counterText);
        counterText.setText((currentPosition + 1) + "/" + imageItems.size());

        bottomBar = (LinearLayout)findViewById(R.id.bottomBar);
        infoBar = (LinearLayout)findViewById(R.id.infoBar);
        senderText = (TextView)findViewById(R.id.senderText);
        dateText = (TextView)findViewById(R.id.dateText);

        thumbnailGrid = (GridLayout)findViewById(R.id.thumbnailGrid);

        // bindMessageInfo and populateThumbnails need the views found above. highlightThumbnail
        // needs the grid filled so it can border the starting index.
        bindMessageInfo();
        populateThumbnails();
        highlightThumbnail(currentPosition);

        moreButton = (ImageView)findViewById(R.id.moreButton);
        final PopupMenu moreMenu = new PopupMenu(this, moreButton, Gravity.NO_GRAVITY,
                android.support.design.R.attr.actionOverflowMenuStyle, 0);
        moreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_deleteImage:
                        deleteCurrentImage();
                        break;
                }

                // Returning false reports the click as not consumed, even after a deletion.
                return false;
            }
        });
        moreMenu.getMenuInflater().inflate(R.menu.imagepreview_more, moreMenu.getMenu());
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreMenu.show();
            }
        });

        saveButton = (ImageView)findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImageToGallery();
            }
        });

        // Pick and capture modes show the dismiss and send actions. View mode shows save and more.
        // refreshWatermarkSettings may later hide save again in view mode.
        if (mode == Mode.PICK || mode == Mode.CAPTURE) {
            actionButton.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
        }
        else {
            actionButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.imagepreview, menu);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate. Without it a capture finishing after recreation
        // would call addImageItem with a null path.
        outState.putString("cameraImagePath", cameraImagePath);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // In capture mode, leaving by back also clears this activity's temp files on a background
        // thread.
        if (mode == Mode.CAPTURE) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    deleteTempFiles();
                }
            }).start();
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Show the bars, then hide them after a delay unless the user has tapped the image
        if (!barsVisible) {
            showBars();
            barsVisible = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!userInteracted && barsVisible) {
                        hideBars();
                        barsVisible = false;
                    }
                }
            }, 1500L);
        }

        if (mode == Mode.VIEW) {
            // Only view mode has remote images. Picked and captured items are local files.
            downloadMissingImages();
        }

        // Check to see if we need to hide the save button
        refreshWatermarkSettings();

        // Registered here and removed in onStop, so download completions are forwarded to path
        // listeners only while the activity is started.
        getApp().getNetworkListener().addListener(downloadListener);

        IntentFilter filter = new IntentFilter();
        filter.addAction("CONFIG_UPDATE_ACTION");
        filter.addAction("USER_UPDATE_ACTION");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(configReceiver, filter);

        // Runs after the views and adapter exist, since addImageItem touches the grid, pager and
        // counter.
        applyPendingImage();
    }

    @Override
    public void onStop() {
        super.onStop();
        getApp().getNetworkListener().removeListener(downloadListener);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(configReceiver);
    }

    @Override
    public void onStateChanged(Connection c, Connection.ConnectionState newState, Exception ex) {

    }

    /**
     * Listener that toggles the top and bottom bars upon single tap of the image area
     */
    @Override
    public void onViewTap(View view, float x, float y) {
        // Each tap flips the bars. The first tap also marks user interaction, which cancels the
        // pending auto-hide from onStart.
        if (barsVisible) {
            hideBars();
            barsVisible = false;
        }
        else {
            showBars();
            barsVisible = true;
        }

        if (!userInteracted) {
            userInteracted = true;
        }
    }

    private void showBars() {
        // The top bar slides back to its resting offset, and the bottom bar fades in. Both become
        // visible as soon as the animation starts so they can be seen while they move.
        topBar.animate()
                .translationY(0.0F)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        topBar.setVisibility(View.VISIBLE);
                    }
                });
        bottomBar.animate()
                .alpha(1.0F)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationEnd(animation);
                        bottomBar.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void hideBars() {
        // The top bar slides up by its own height and the bottom bar fades out. Each is set to
        // GONE only when its animation ends.
        topBar.animate().
                translationY(-topBar.getHeight())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        topBar.setVisibility(View.GONE);
                    }
                });
        bottomBar.animate()
                .alpha(0.0F)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        bottomBar.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onItemDismissed(final MultimediaItem item) {
        // Posted to the handler so the list, adapter and grid change together in a later message
        // rather than inside the fragment's dismissal.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int position = imageItems.indexOf(item);
                // indexOf relies on MultimediaItem equality. The item must still be in the list, or
                // position is -1 and remove throws.
                imageItems.remove(position);
                // Every existing page is checked through getItemPosition. A page the adapter
                // reports as POSITION_NONE is recreated at its new index.
                pagerAdapter.notifyDataSetChanged();

                // A captured file was stored under the item's video path, so dismissing it in
                // capture mode deletes the file from disk.
                if (mode == Mode.CAPTURE) {
                    final File videoFile = new File(item.getVideoPath());
                    if (videoFile.exists()) {
                        FileUtils.deleteFile(videoFile);
                    }
                }

                // Delete the corresponding thumbnail
                RoundedImageView thumbnail = (RoundedImageView)thumbnailGrid.getChildAt(position);
                if (thumbnail != null) {
                    thumbnailGrid.removeView(thumbnail);
                }
                // Highlight the previous thumbnail; if there are none left, close the preview
                if (position - 1 >= 0) {
                    highlightThumbnail(position - 1);
                }
                if (mode == Mode.CAPTURE &&
                        imageItems.size() < 10 &&
                        thumbnailGrid.indexOfChild(addImageButton) == -1) {
                    // Show the plus button again if it was hidden due to the
                    // max image selection count
                    thumbnailGrid.addView(addImageButton);
                }
                // Once the last image is gone the counter is hidden and the activity finishes 200
                // ms later. In pick mode the empty list is returned as RESULT_CANCELED.
                if (imageItems.size() == 0) {
                    counterText.setVisibility(View.INVISIBLE);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mode == Mode.PICK) {
                                Intent data = new Intent();
                                data.putExtra("EXTRA_IMAGE_PICKER_ITEMS", imageItems);
                                setResult(RESULT_CANCELED, data);
                                finish();
                            }
                            else if (mode == Mode.CAPTURE) {
                                finish();
                            }
                            else {
                                finish();
                            }
                        }
                    }, 200L);
                }
                else {
                    counterText.setText((currentPosition + 1) + "/" + imageItems.size());
                }
            }
        });
    }

    /**
     * The previous border is cleared by index, using currentPosition before it is overwritten.
     * Calling this with the current index just redraws the white border and the counter.
     */
    private void highlightThumbnail(int index) {
        // Remove the border of the thumbnail that was highlighted before
        if (currentPosition != index) {
            // Skipped when the index is unchanged, so the border is not cleared and then set again
            // on the same view.
            RoundedImageView thumbnail = (RoundedImageView)thumbnailGrid.getChildAt(currentPosition);
            if (thumbnail != null) {
                thumbnail.setBorderColor(Color.TRANSPARENT);
            }
        }
        // Add a border around the thumbnail that corresponds to the current preview item
        RoundedImageView thumbnail = (RoundedImageView)thumbnailGrid.getChildAt(index);
        if (thumbnail != null) {
            thumbnail.setBorderColor(ContextCompat.getColor(this, R.color.white));
        }
        currentPosition = index;
        // The counter is one-based. Index 0 of 3 shows "1/3".
        counterText.setText((currentPosition + 1) + "/" + imageItems.size());
    }

    private void bindMessageInfo() {
        if (chatMessage != null) {
            infoBar.setVisibility(View.VISIBLE);

            // The sender is looked up in the current account's contact map. If it is not found,
            // the bar stays visible with its texts unchanged.
            Contact sender = (Contact)getApp().getUserStore().getContactMap(account.getTbId())
                    .get(chatMessage.getSenderId());
            if (sender != null) {
                senderText.setText(sender.getDisplayName());
                // Pattern output: year, full stand-alone month name in the device locale,
                // two-digit day, then 24-hour time.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy LLLL dd, HH:mm",
                        Locale.getDefault());
                String strDate = sdf.format(chatMessage.getTimestamp());
                dateText.setText(strDate);
            }
        }
        else {
            infoBar.setVisibility(View.GONE);
        }
    }

    /**
     * Adds one thumbnail per item in list order, so child index equals list index. In capture mode
     * the plus button comes last, after every thumbnail.
     */
    private void populateThumbnails() {
        thumbnailGrid.setColumnCount(gridColumns);
        for (int i = 0; i < imageItems.size(); i++) {
            MultimediaItem item = imageItems.get(i);
            View thumbnail = createThumbnailView(item);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = thumbSize;
            params.height = thumbSize;
            params.leftMargin = thumbMargin;
            params.bottomMargin = thumbMargin;
            thumbnailGrid.addView(thumbnail, params);
        }
        if (mode == Mode.CAPTURE) {
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = thumbSize;
            params.height = thumbSize;
            params.leftMargin = thumbMargin;
            params.bottomMargin = thumbMargin;
            thumbnailGrid.addView(addImageButton, params);
        }
    }

    /**
     * Picks a thumbnail source in order: the original file if it exists, then the thumbnail URI
     * for enabled items or the cached file under the video path for others, then a missing-image
     * icon. The activity is passed as the loader callback, so a failed load can reach
     * showPlaceholder.
     */
    private View createThumbnailView(MultimediaItem item) {
        RoundedImageView thumbnail = new RoundedImageView(this);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbnail.setCornerRadius(cornerRadius);
        thumbnail.setBorderWidth((float) borderWidth);
        thumbnail.setBorderColor(Color.TRANSPARENT);

        File file = new File(item.getOriginalUri());
        if (file.exists()) {
            // Enabled items load through a URI built from the path. Disabled items load the File
            // directly.
            if (item.isEnabled()) {
                Uri uri = UriUtils.fromFilePath(item.getOriginalUri());
                ServiceLocator.getImageLoader(this)
                        .load(uri)
                        .resize(thumbSize, thumbSize)
                        .centerCrop()
                        .into(thumbnail, this);
            }
            else {
                ServiceLocator.getImageLoader(this)
                        .load(file)
                        .resize(thumbSize, thumbSize)
                        .centerCrop()
                        .into(thumbnail, this);
            }
        }
        else {
            if (item.isEnabled()) {
                if (!TextUtils.isEmpty(item.getThumbnailUri())) {
                    ServiceLocator.getImageLoader(this)
                            .load(item.getThumbnailUri())
                            .resize(thumbSize, thumbSize)
                            .centerCrop()
                            .into(thumbnail, this);
                }
                else {
                    thumbnail.setImageResource(R.drawable.ic_imagepicker_image_missing);
                }
            }
            else {
                File mediaFile = new File(item.getVideoPath());
                if (mediaFile.exists()) {
                    ServiceLocator.getImageLoader(this)
                            .load(mediaFile)
                            .resize(thumbSize, thumbSize)
                            .centerCrop()
                            .into(thumbnail, this);
                }
                else {
                    thumbnail.setImageResource(R.drawable.ic_imagepicker_image_missing);
                }
            }
        }

        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is read at click time, not captured when the view is built. It stays
                // correct after thumbnails before it are removed or inserted.
                int index = thumbnailGrid.indexOfChild(v);
                viewPager.setCurrentItem(index);
            }
        });

        return thumbnail;
    }

    @Override
    public void getProgressDialog() {

    }

    @Override
    public void showPlaceholder() {
        // Replaces the thumbnail at currentPosition with a centered placeholder, switching away
        // from the center-crop used for loaded images.
        RoundedImageView thumbnail = (RoundedImageView)thumbnailGrid.getChildAt(currentPosition);
        if (thumbnail != null) {
            Drawable placeholderDrawable = ContextCompat.getDrawable(this, R.drawable.placeholder_imagepicker);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER);
            thumbnail.setImageDrawable(placeholderDrawable);
        }
    }

    /**
     * Builds one ImagePreviewFragment per item from the live imageItems list. It also keeps a
     * position-to-fragment map so the activity can reach pages that are currently instantiated.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<MultimediaItem> items;
        /**
         * Filled in instantiateItem and cleared in destroyItem, so it only ever holds pages the
         * pager currently keeps.
         */
        SparseArray<Fragment> fragments = new SparseArray<>();

        public ImagePagerAdapter(FragmentManager fm, ArrayList<MultimediaItem> items) {
            super(fm);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Fragment getItem(int position) {
            // A new page gets the watermark settings from the profile loaded at that moment. The
            // caption is shown only when "showPhotoWithWatermark" is exactly "Y".
            Fragment fragment = ImagePreviewFragment.newInstance(items.get(position));
            if (userProfile != null) {
                boolean hasWatermark = userProfile.getPropertiesMapping().containsKey("showPhotoWithWatermark") &&
                        userProfile.getPropertiesMapping().get("showPhotoWithWatermark").equals("Y");
                String watermarkText = userProfile.getUsername();
                ((ImagePreviewFragment)fragment).setCaptionVisible(hasWatermark);
                ((ImagePreviewFragment)fragment).setCaption(watermarkText);
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The parent may return a fragment it already holds instead of calling getItem.
            // Recording the returned object covers both cases.
            Fragment fragment = (Fragment)super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getItemPosition(Object object) {
            // A page whose object is found in the item list keeps its place. Any other page is
            // reported as POSITION_NONE, which makes notifyDataSetChanged destroy and rebuild it.
            return items.contains(object) ? POSITION_UNCHANGED : POSITION_NONE;
        }

        public Fragment getFragmentAt(int position) {
            return fragments.get(position);
        }
    }

    private void applyPendingImage() {
        // Clearing the path after use keeps a later onStart from adding the same image twice.
        if (!TextUtils.isEmpty(pendingImagePath)) {
            addImageItem(pendingImagePath);
            pendingImagePath = null;
        }
    }

    private void launchCamera() {
        File imageFile = null;
        try {
            Context context = getApplicationContext();
            // On IOException imageFile stays null, and the user sees the error message instead of
            // the camera.
            imageFile = StoragePaths.createTempPhotoFile(context);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (imageFile != null) {
            // Stored before the camera starts so onActivityResult, or a recreated instance, knows
            // where the photo was written.
            cameraImagePath = imageFile.getAbsolutePath();
            UrlOpener.captureImage(this, imageFile, REQUEST_CAPTURE_IMAGE);
        }
        else {
            showMessageWithPersistence(getString(R.string.label_error_permission), Toast.LENGTH_SHORT, false);
        }
    }

    /**
     * Deletes only files whose name begins with "_teamwork_temp_". Example:
     * ".../_teamwork_temp_3.jpg" is deleted, while ".../photo.jpg" is kept. Runs on a background
     * thread from the capture-mode exit paths.
     */
    private void deleteTempFiles() {
        for (MultimediaItem item : imageItems) {
            if (!TextUtils.isEmpty(item.getVideoPath())) {
                String path = item.getVideoPath();
                String fileName = path.substring(path.lastIndexOf("/") + 1);
                if (fileName.startsWith("_teamwork_temp_")) {
                    FileUtils.deleteFile(new File(path));
                }
            }
        }
    }

    public void addPathListener(PathListener listener) {
        // Duplicate registrations are ignored, so each listener is called at most once per path.
        if (!pathListeners.contains(listener)) {
            pathListeners.add(listener);
        }
    }

    public void removePathListener(PathListener listener) {
        pathListeners.remove(listener);
    }

    public void notifyPathListeners(String filePath) {
        for (PathListener listener : pathListeners) {
            listener.onPathSelected(filePath);
        }
    }

    private BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // These actions match the filter registered in onStart. Both reload the profile and
            // re-apply the save and watermark settings.
            if (action.equals("CONFIG_UPDATE_ACTION") ||
                    action.equals("USER_UPDATE_ACTION")) {
                refreshWatermarkSettings();
            }
        }
    };

    /**
     * Checks the user's settings to show or hide the save button and the watermark.
     */
    private void refreshWatermarkSettings() {
        // Posted to the handler so the reload and view changes run after whatever the caller is
        // doing. Both onStart and the broadcast receiver use this entry point.
        handler.post(new Runnable() {
            @Override
            public void run() {
                userProfile = ImagePreviewActivity.this.getApp().getMessageStore().loadUser(account.getTbId());
                final HashMap<String, String> profileConfig = userProfile.getPropertiesMapping();
                // The save button changes only in view mode, so pick and capture modes keep it
                // hidden. It is hidden only when the setting is exactly "Y".
                if (profileConfig.containsKey("disallowSavePhotoToLocal")&&
                        profileConfig.get("disallowSavePhotoToLocal").
                                equals("Y")) {
                    if (mode == Mode.VIEW) {
                        saveButton.setVisibility(View.GONE);
                    }
                }
                else if (mode == Mode.VIEW) {
                    saveButton.setVisibility(View.VISIBLE);
                }

                // Modify the caption and visibility flag first, then update them once
                // we know that the fragment is created
                if (profileConfig.containsKey("showPhotoWithWatermark") &&
                        profileConfig.get("showPhotoWithWatermark").equals("Y")) {
                    // Only instantiated pages can be updated here. Pages created later get the
                    // same settings from getItem, which reads the profile reloaded above.
                    int count = pagerAdapter.getCount();
                    for (int i = 0; i < count; i++) {
                        Fragment fragment = pagerAdapter.getFragmentAt(i);
                        if (fragment != null) {
                            ((ImagePreviewFragment)fragment).setCaption(userProfile.getUsername());
                            ((ImagePreviewFragment)fragment).setCaptionVisible(true);
                            ((ImagePreviewFragment)fragment).updateCaption();
                        }
                    }
                }
                else {
                    int count = pagerAdapter.getCount();
                    for (int i = 0; i < count; i++) {
                        Fragment fragment = pagerAdapter.getFragmentAt(i);
                        if (fragment != null) {
                            ((ImagePreviewFragment)fragment).setCaption(userProfile.getUsername());
                            ((ImagePreviewFragment)fragment).setCaptionVisible(false);
                            ((ImagePreviewFragment)fragment).updateCaption();
                        }
                    }
                }
            }
        });
    }

    private DownloadManager2.DownloadListener2 downloadListener = new DownloadManager2.DownloadListener2() {
        @Override
        public void onTaskRecycled(DownloadTask task) {

        }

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
            // Forwards the downloaded file's path. The other task events are ignored.
            notifyPathListeners(task.getFilePath());
        }

        @Override
        public void onTaskCanceled(DownloadTask task) {

        }

        @Override
        public void onTaskFailed(DownloadTask task) {

        }
    };

    /**
     * Downloads all preview image items in case they may not be found from the data folder.
     */
    private void downloadMissingImages() {
        // For each item whose local file under the video path is missing and whose image URI is
        // set, a download into that path starts. Existing files are left alone.
        for (MultimediaItem item : imageItems) {
            try {
                // The URL is built only to check its form. A malformed URI is logged and the
                // download check below still runs.
                new URL(item.getImageUri());
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
            }
            final File imageFile = new File(item.getVideoPath());
            if (!imageFile.exists() && !TextUtils.isEmpty(item.getImageUri())) {
                DownloadManager2.startDownload(item.getImageUri(), item.getImageUri(), item.getVideoPath(),
                        null, null);
            }
        }
    }

    private void saveImageToGallery() {
        // Uses the pager's current page to choose the item. The cached file at its video path is
        // the download target.
        MultimediaItem imageItem = imageItems.get(viewPager.getCurrentItem());
        File cachedFile = new File(imageItem.getVideoPath());
        if (!cachedFile.exists()) {
            showMessageWithPersistence(getString(R.string.label_error_image_not_available), Toast.LENGTH_SHORT,
                    false);
        }
        else {
            // The name is "IMG_" followed by the current time in epoch milliseconds, so saves made
            // in different milliseconds do not collide.
            String fileName = "IMG_" + System.currentTimeMillis() + ".jpg";
            String targetPath = StoragePaths.getTeamworkDir(getApplicationContext()) + File.separator + fileName;
            File targetFile = new File(targetPath);
            // The cached file is decrypted into the target. Success is judged only by whether the
            // target file exists afterwards.
            SecureFileCrypto.decryptFile(new File(imageItem.getVideoPath()), targetFile);
            if (targetFile.exists()) {
                new MediaScanner(this, targetFile);
                showMessageWithPersistence(getString(R.string.label_notification_image_saved, targetFile.getPath()),
                        Toast.LENGTH_SHORT, false);
            }
            else {
                showMessageWithPersistence(getString(R.string.label_error_image_not_saved), Toast.LENGTH_SHORT, false);
            }
        }
    }

    /**
     * Deletes the cached file of the current image and downloads it again.
     */
    private void deleteCurrentImage() {
        // Removes the current image's cached file and starts a fresh download into the same path.
        // If the file is already missing, only an error message is shown.
        MultimediaItem item = imageItems.get(viewPager.getCurrentItem());
        File imageFile = new File(item.getVideoPath());
        if (!imageFile.exists()) {
            showMessageWithPersistence(getString(R.string.label_error_image_not_available), Toast.LENGTH_SHORT,
                    false);
        }
        else {
            FileUtils.deleteFile(imageFile);

            try {
                new URL(item.getImageUri());
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
            }
            if (!TextUtils.isEmpty(item.getImageUri())) {
                DownloadManager2.startDownload(item.getImageUri(), item.getImageUri(), item.getVideoPath(),
                        null, null);
            }

            if (chatMessage != null) {
                // For the first image of a chat message, the stored image at index 0 for that
                // message is also deleted. RESULT_OK with the message id is then set for the
                // caller.
                if (currentPosition == 0) {
                    // Delete the thumbnail as well
                    final String filePath = FilePaths.getImagePath(this, account.getTbId(), chatMessage, 0);
                    File file = new File(filePath);
                    if (file.exists()) {
                        FileUtils.deleteFile(file);
                    }

                    Intent data = new Intent();
                    data.putExtra(ImagePreviewActivity.EXTRA_MESSAGE_ID_KEY, chatMessage.getMessageId().toString());
                    setResult(RESULT_OK, data);
                }
            }
        }
    }
}
