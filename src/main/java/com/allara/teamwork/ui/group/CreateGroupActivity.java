/*
 * Runs the screen that creates a group. The user sets a name, an optional photo and the group's
 * custom field values, and picks members; a background task then posts all of it to the server as
 * one multipart request. A single listItems list backs the GroupAdapter in a fixed order: field
 * items, the section header, the add-member footer, then member contacts. headerPositions holds
 * the last index of each section for the divider decoration, so every change to the list must
 * update it too. Photo capture, gallery pick, crop, field editing and contact selection all return
 * through onActivityResult. A loaded photo sets a palette-derived themeColor that recolors the app
 * bar, the title and the navigation icon.
 */
package com.allara.teamwork.ui.group;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;
import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.profile.FieldEditActivity;
import com.allara.teamwork.ui.profile.PhotoSource;
import com.allara.teamwork.ui.view.CircularImageView;
import com.allara.teamwork.ui.view.SectionDividerDecoration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountInfo;
import unnamed.AnniversaryDatePickerDialog;
import unnamed.ApiClient;
import unnamed.ApiEndpoints;
import unnamed.BitmapUtils;
import unnamed.ByteFilePart;
import unnamed.ColorUtils;
import unnamed.Contact;
import unnamed.CustomField;
import unnamed.DeviceInfo;
import unnamed.FileUtils;
import unnamed.HttpResponse;
import unnamed.ImageLoadCallback;
import unnamed.ImageLoader2;
import unnamed.OptionsSheet;
import unnamed.PermissionHelper;
import unnamed.ServiceLocator;
import unnamed.SessionPreferences;
import unnamed.StatusBarTintManager;
import unnamed.StoragePaths;
import unnamed.UrlOpener;
import unnamed.UserConfig;
import unnamed.ViewUtils;

public class CreateGroupActivity extends BaseActivity implements AppBarLayout.OnOffsetChangedListener, ImageLoadCallback {
    /**
     * Passed only to the runtime permission request, so its result comes back through
     * onRequestPermissionsResult. That is a separate channel from onActivityResult, which is why
     * reusing the value 1 from REQUEST_GALLERY causes no clash.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    /**
     * Bundle key under which tempPhotoPath is saved. After recreation it is read back into
     * restoredPhotoPath, so a photo captured before the activity was destroyed is not lost.
     */
    public static final String RESTORE_TEMP_PHOTO_PATH_KEY = "RESTORE_TEMP_PHOTO_PATH";

    /**
     * Request codes for onActivityResult. They must stay distinct from each other and from
     * Crop.REQUEST_CROP, because one switch routes all of them.
     */
    private final static int REQUEST_CAMERA = 0;
    private final static int REQUEST_GALLERY = 1;
    private final static int REQUEST_FIELD_EDIT = 2;
    private final static int REQUEST_SELECT_CONTACTS = 3;

    private FloatingActionButton fabCreate;
    private AppBarLayout appBar;
    private View titleDivider;
    private CollapsingToolbarLayout collapsingToolbar;
    private LinearLayout avatarContainer;
    private CircularImageView avatarView;
    private TextView groupNameView;
    private RecyclerView recyclerView;
    private GroupAdapter adapter;
    private SectionDividerDecoration spacingDecoration;

    /**
     * Absolute path of the temp file created just before the camera or gallery intent is launched.
     * onActivityResult needs it to find the capture and to name the crop output; it is cleared by
     * deleteTempFiles.
     */
    private String tempPhotoPath;
    /**
     * Temp photo path recovered from the saved instance state. restoreTempPhoto consumes it once
     * in onStart and then nulls it.
     */
    private String restoredPhotoPath;

    private AccountInfo account;
    /**
     * The current group photo as either a URI string or a file path. Null means no photo, and
     * refreshGroupPhoto then shows the placeholder.
     */
    private PhotoSource photoSource;
    /**
     * Set only through the field editor result with id "groupName". createGroup refuses to submit
     * while it is empty.
     */
    private String groupName;

    /**
     * Backing list shared with the adapter. LoadMembersTask replaces the reference with a rebuilt
     * list, so code must not keep an older reference to it.
     */
    private ArrayList<GroupItem> listItems;
    /**
     * Custom field rows in display order. They are reused when the list is rebuilt and read back
     * when the group is submitted.
     */
    private ArrayList<GroupMemberItem> fieldItems;
    /**
     * Contact ids of the members, always including the current user, which is added in onCreate
     * and cannot be removed. It is passed to the contact picker as a filter and sent as the member
     * list.
     */
    private ArrayList<Integer> selectedMemberIds;
    private GroupContactItem pendingMember;
    /**
     * Pixel values cached in initViews and interpolated in onOffsetChanged as the app bar
     * collapses.
     */
    private int expandedBottomMargin;
    private int expandedLeftMargin;
    private int collapsedLeftMargin;
    private int expandedRightMargin;
    private int avatarSize;
    private GroupHeaderItem headerItem = new GroupHeaderItem();
    private FooterItem addMemberItem = new FooterItem();
    private Handler handler = new Handler();
    /**
     * End index of each list section, given to SectionDividerDecoration. The first entry is the
     * last field row, when fields exist; the final entry is always the last member row and is
     * replaced whenever membership changes.
     */
    private ArrayList<Integer> headerPositions = new ArrayList<Integer>();
    /**
     * Title text size in sp at full expansion; onOffsetChanged scales it down to 70% as the bar
     * collapses.
     */
    private int titleTextSize = 26;
    /**
     * Color.WHITE works as the marker for no palette color picked yet; applyPalette and
     * refreshGroupName both branch on it.
     */
    private int themeColor = Color.WHITE;

    // #region Activity Lifecycle

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the camera path asks for permissions, so a grant here continues the capture that
        // showPhotoSourceDialog started. A denial simply does nothing.
        switch (requestCode) {
            case REQUEST_PERMISSIONS:
                // Resume camera capture once the permissions are granted
                if (PermissionHelper.hasPermissions(this, PermissionHelper.getCameraPermissions())) {
                    startCameraCapture();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reset the last active time
        SessionPreferences.setLastActiveTime(getApp(), -1L);

        switch (requestCode) {
            case REQUEST_CAMERA:
                if (resultCode == Activity.RESULT_OK) {
                    // Crop reads and writes the same file, so the captured photo is replaced in
                    // place by its square crop.
                    if (!TextUtils.isEmpty(tempPhotoPath)) {
                        Uri input = Uri.fromFile(new File(tempPhotoPath));
                        Uri output = Uri.fromFile(new File(tempPhotoPath));
                        Crop.of(input, output).asSquare().start(CreateGroupActivity.this);
                    }
                } else {
                    // On cancel or failure the unused capture file and any restored file are
                    // removed.
                    deleteTempFiles();
                }
                break;

            case REQUEST_GALLERY:
                // The gallery result is the picked image's URI. The crop is written into the temp
                // file prepared by startGalleryPick, so the original gallery image is left
                // untouched.
                if (resultCode == Activity.RESULT_OK && data != null && !TextUtils.isEmpty(tempPhotoPath)) {
                    Uri input = data.getData();
                    Uri output = Uri.fromFile(new File(tempPhotoPath));
                    Crop.of(input, output).asSquare().start(CreateGroupActivity.this);
                }
                break;

            case REQUEST_FIELD_EDIT:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String json = data.getStringExtra("EXTRA_FIELD");

                    if (!TextUtils.isEmpty(json)) {
                        CustomField customField = ServiceLocator.getJsonHelper().fromJson(json, CustomField.class);

                        if (customField != null) {
                            // The group name is edited through the same editor as custom fields,
                            // marked by the id "groupName" built in initViews. It is stored in
                            // groupName instead of being matched to a field row.
                            if (customField.getId().equals("groupName")) {
                                groupName = customField.getValue();
                                refreshGroupName();
                            } else {
                                updateField(customField);
                            }
                        }
                    }
                }
                break;

            case REQUEST_SELECT_CONTACTS:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The picker returns only the newly chosen ids. LoadMembersTask merges them
                    // with the current members and rebuilds the whole list.
                    ArrayList<Integer> contactIds = data.getIntegerArrayListExtra("RESULT_SELECTED_CONTACT_IDS");
                    loadMembers(contactIds);
                }
                break;

            case Crop.REQUEST_CROP:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Delete old temp file, if we have one
                    if (photoSource != null) {
                        if (photoSource.type.equals(PhotoSource.PhotoSourceType.URI)) {
                            Uri oldTempUri = Uri.parse(photoSource.value);
                            FileUtils.deleteFile(new File(oldTempUri.getPath()));

                        } else if (photoSource.type.equals(PhotoSource.PhotoSourceType.FILE)) {
                            FileUtils.deleteFile(new File(photoSource.value));
                        }
                    }

                    Uri output = Crop.getOutput(data);
                    // The crop output is stored as a URI source; refreshGroupPhoto loads it, and a
                    // successful load triggers the palette recolor.
                    photoSource = new PhotoSource(output.toString(), PhotoSource.PhotoSourceType.URI);
                    refreshGroupPhoto();

                } else {
                    deleteTempFiles();
                }
                break;
        }
    }

    // #endregion

    // #region Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_group, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;

        switch (item.getItemId()) {
            case R.id.action_done:
                // Assemble custom fields
                ArrayList<CustomField> customFields = new ArrayList<CustomField>();
                // Field values go out in fieldItems order, the same order in which the rows are
                // shown.
                for (GroupMemberItem groupMemberItem : fieldItems) {
                    customFields.add(groupMemberItem.getMember());
                }

                // createGroup validates the name and member count before it starts the upload, so
                // this click may only show a prompt.
                createGroup(groupName, photoSource, customFields, selectedMemberIds);

                break;

            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    // #endregion

    // #region Activity Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup is skipped when the base class has already finished the activity during its own
        // onCreate.
        if (!isFinishing()) {
            // Read saved instance data
            if (savedInstanceState != null) {
                // Only the path is restored here; it becomes the photo source in onStart through
                // restoreTempPhoto.
                restoredPhotoPath = savedInstanceState.getString(RESTORE_TEMP_PHOTO_PATH_KEY);
            }

            account = SessionPreferences.getCurrentSessionInfo(getApplicationContext());

            // Enable full screen
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setTranslucentStatusBar(true);
            }

            // Set tinted status bar
            StatusBarTintManager tintManager = new StatusBarTintManager(this);
            tintManager.setTintEnabled(true);
            tintManager.setTintColor(Color.parseColor("#1A000000"));

            // Build the layout
            setContentView(R.layout.activity_create_group);

            // Add a custom toolbar so we can show a title
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_chevron_left_white_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            // Clear the activity title so we can display our own
            setActivityTitle("");

            // The list must exist before buildFieldItems runs, because that method appends the
            // field rows to it.
            listItems = new ArrayList<GroupItem>();
            selectedMemberIds = new ArrayList<Integer>();

            // Build the field section first
            buildFieldItems();

            // Add the section break item and footer item
            listItems.add(headerItem);
            listItems.add(addMemberItem);

            // Add the current user
            UserConfig userConfig = getApp().getConfigStore().getUserConfig(account.getTbId());
            Contact currentContact = getApp().getUserStore().getContact(account, userConfig, account.getTbId(), false);
            GroupContactItem currentItem = new GroupContactItem(currentContact);
            currentItem.setFlagged(true);
            listItems.add(currentItem);

            selectedMemberIds.add(account.getTbId());

            // Calculate header position
            int headerPosition = listItems.indexOf(currentItem);
            headerPositions.add(headerPosition);

            // Add adapter
            adapter = new GroupAdapter(this, account, listItems, 0);
            adapter.setShowDividers(true);
            // The adapter's selection limit follows the member count and is reset each time
            // members are added or removed.
            adapter.setMaxSelection(selectedMemberIds.size());
            adapter.setListener(new GroupAdapter.OnItemClickListener() {

                @Override
                public void onItemClick(View view, int position, String tag) {
                    GroupItem item = listItems.get(position);

                    // Rows are dispatched by class. Field rows open a date picker or the text
                    // editor according to their type, and unsupported types do nothing. The footer
                    // opens the contact picker, and contact rows open the member actions menu.
                    if (item instanceof GroupMemberItem) {
                        CustomField field = ((GroupMemberItem) item).getMember();
                        switch (field.getType()) {
                            case "FIELD_ANNIVERSARY":
                            case "FIELD_DATE":
                                pickDateOrAnniversary(field);
                                break;

                            case "FIELD_TEXT":
                            case "FIELD_LONGTEXT":
                            case "FIELD_URL":
                            case "FIELD_EMAIL":
                            case "FIELD_PHONE":
                            case "FIELD_ADDRESS":
                                openFieldEditor(field, true);
                                break;

                            default:
                                break;
                        }

                    } else if (item instanceof FooterItem) {
                        // Add member button
                        openContactSelector();

                    } else if (item instanceof GroupContactItem) {
                        GroupContactItem contactItem = (GroupContactItem) item;
                        showMemberMenu(contactItem);
                    }
                }
            });

            // Set up the views
            initViews();
        }
    }

    @Override
    public void onBackPressed() {
        // While the adapter is in selection mode, Back only leaves that mode and redraws every
        // row; a second Back closes the screen.
        if (adapter.isSelectable()) {
            adapter.setSelectable(false);
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());

        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the in-flight capture path so a capture that was interrupted by activity
        // recreation can still be shown in onStart.
        outState.putString(RESTORE_TEMP_PHOTO_PATH_KEY, tempPhotoPath);
    }

    @Override
    public void onStart() {
        super.onStart();

        // refreshGroupPhoto runs before restoreTempPhoto, so a restored photo path, when present,
        // takes over as the source and triggers a second load.
        onStartLoad();
        refreshGroupName();
        refreshGroupPhoto();
        restoreTempPhoto();
    }

    // #endregion

    // #region UI

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Fraction of the collapse: 0 when fully expanded, 1 when fully collapsed.
        final float percentage = (float) Math.abs(verticalOffset) / appBarLayout.getTotalScrollRange();

        // Shrink the avatar
        final float avatarScale = (float) ((0.5 - (0.5 * percentage)) + 0.5);

        // Shrink the title text
        final float titleTextScale = (float) ((0.3 - (0.3 * percentage)) + 0.7);

        Runnable task = new Runnable() {

            public void run() {
                // The left margin runs from expandedLeftMargin at percentage 0 to
                // collapsedLeftMargin at percentage 1. The bottom margin falls from
                // expandedBottomMargin to 0.
                CollapsingToolbarLayout.LayoutParams layoutParams = (CollapsingToolbarLayout.LayoutParams)
                        avatarContainer.getLayoutParams();

                // Align left
                layoutParams.leftMargin = (int) (expandedLeftMargin + (collapsedLeftMargin - expandedLeftMargin) * percentage);

                // Center vertical
                layoutParams.bottomMargin = (int) (expandedBottomMargin * (1.0f - percentage));

                // The right margin stays 0 for the first half of the collapse and then jumps to
                // more than half of expandedRightMargin. For example, at a percentage of 0.6 it is
                // 60% of the margin.
                if (percentage > 0.5) {
                    layoutParams.rightMargin = (int) (expandedRightMargin * percentage);
                } else {
                    layoutParams.rightMargin = 0;
                }

                LinearLayout.LayoutParams avatarLayoutParams = (LinearLayout.LayoutParams)
                        avatarView.getLayoutParams();
                avatarLayoutParams.width = (int) (avatarSize * avatarScale);
                avatarLayoutParams.height = (int) (avatarSize * avatarScale);

                // Title text
                groupNameView.setTextSize(titleTextSize * titleTextScale);

                // Before Lollipop the divider under the title appears only when the bar is almost
                // fully collapsed, at 90% or more.
                if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
                    if (percentage >= 0.9) {
                        titleDivider.setVisibility(View.VISIBLE);
                    } else {
                        titleDivider.setVisibility(View.GONE);
                    }
                }
            }
        };

        // The layout changes are posted to the main-thread handler and applied on a later loop
        // pass instead of inside the offset callback.
        handler.post(task);
    }

    private void initViews() {
        // Capture floating button
        fabCreate = (FloatingActionButton) findViewById(R.id.fabCreate);
        fabCreate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The camera button opens the photo source chooser rather than capturing directly.
                showPhotoSourceDialog();
            }
        });
        fabCreate.setImageDrawable(
                ViewUtils.getTintedDrawable(this, R.drawable.ic_camera_grey_24dp, R.color.primary)
        );

        // Capture avatar container
        avatarContainer = (LinearLayout) findViewById(R.id.avatarContainer);

        // Capture avatar view reference
        avatarView = (CircularImageView) findViewById(R.id.avatarView);

        // Capture group name
        groupNameView = (TextView) findViewById(R.id.groupNameView);
        groupNameView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A temporary field with the reserved id "groupName" reuses the generic field
                // editor. onActivityResult recognises that id and stores the result as the group
                // name.
                CustomField customField = new CustomField("groupName",
                        "Group Name",
                        "FIELD_TEXT",
                        false,
                        groupName);

                // Edit the group name
                openFieldEditor(customField, false);
            }
        });

        // Cache the layout margins
        expandedBottomMargin = getResources().getDimensionPixelSize(R.dimen.fab_margin);
        expandedLeftMargin = getResources().getDimensionPixelSize(R.dimen.card_and_list_margin);
        collapsedLeftMargin = getResources().getDimensionPixelSize(R.dimen.avatar_collapsed_left_margin);
        expandedRightMargin = getResources().getDimensionPixelSize(R.dimen.avatar_collapsed_right_margin);

        // Cache the avatar size
        avatarSize = getResources().getDimensionPixelSize(R.dimen.avatar_image_size);

        // Sets the starting size that onOffsetChanged scales from.
        groupNameView.setTextSize(titleTextSize);

        // Listen for app bar offset changed callbacks
        appBar = (AppBarLayout) findViewById(R.id.app_bar);
        // From here on, onOffsetChanged receives every scroll change of the app bar and resizes
        // the avatar and title.
        appBar.addOnOffsetChangedListener(this);

        // Capture a reference to the title divider for button bar
        titleDivider = findViewById(R.id.titleDivider);

        // Capture title
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);

        // Make the content scrim transparent
        collapsingToolbar.setContentScrimColor(Color.parseColor("#00000000"));

        // Make the status bar scrim transparent
        collapsingToolbar.setStatusBarScrimColor(Color.parseColor("#00000000"));

        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Add consistent dividers
        spacingDecoration = new SectionDividerDecoration(
                this,
                1,
                getResources().getDimensionPixelSize(R.dimen.card_margin),
                headerPositions);
        recyclerView.addItemDecoration(spacingDecoration);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();

        // Disable change animations
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        recyclerView.setItemAnimator(itemAnimator);

        // Apply the theme color if one was picked
        if (themeColor != Color.WHITE) {
            appBar.setBackgroundColor(themeColor);

            Toolbar toolbar = initToolbar();

            // Dark theme colors get light navigation icons and title text, and light colors get
            // dark ones, to keep contrast.
            if (ColorUtils.isDarkColor(getApplicationContext(), themeColor)) {
                if (toolbar != null) {
                    toolbar.setNavigationIcon(R.drawable.ic_chevron_left_white_24dp);
                }

                groupNameView.setTextColor(ContextCompat.getColor(this, R.color.actionTitleLight));
            } else {
                if (toolbar != null) {
                    toolbar.setNavigationIcon(R.drawable.ic_chevron_left_dark_24dp);
                }

                groupNameView.setTextColor(ContextCompat.getColor(this, R.color.actionTitleDark));
            }
        }
    }

    private void onStartLoad() {
    }

    private void refreshGroupName() {
        // An empty name shows the prompt label in the default title color. A set name uses white
        // while no theme color exists, and otherwise a color chosen for contrast with the theme.
        if (TextUtils.isEmpty(groupName)) {
            groupNameView.setText(R.string.label_enter_group_name);
            groupNameView.setTextColor(ContextCompat.getColor(this, R.color.actionTitle));
        } else {
            groupNameView.setText(groupName);

            if (themeColor == Color.WHITE) {
                groupNameView.setTextColor(Color.WHITE);
            } else if (ColorUtils.isDarkColor(getApplicationContext(), themeColor)) {
                groupNameView.setTextColor(ContextCompat.getColor(this, R.color.actionTitleLight));
            } else {
                groupNameView.setTextColor(ContextCompat.getColor(this, R.color.actionTitleDark));
            }
        }
    }

    private void refreshGroupPhoto() {
        if (photoSource != null && !TextUtils.isEmpty(photoSource.value)) {
            // The image is requested at the avatar's full expanded size and center-cropped square,
            // so scaling during collapse has enough pixels.
            int size = getResources().getDimensionPixelSize(R.dimen.avatar_image_size);

            // Create new load request
            switch (photoSource.type) {
                case URI:
                    Uri uri = Uri.parse(photoSource.value);
                    // The activity itself is the load target; the result arrives in onLoadSuccess
                    // or onLoadFailed.
                    ServiceLocator.getImageLoader(this)
                            .load(uri)
                            .resize(size, size)
                            .centerCrop()
                            .into(this);
                    break;

                case FILE:
                    File file = new File(photoSource.value);
                    ServiceLocator.getImageLoader(this)
                            .load(file)
                            .resize(size, size)
                            .centerCrop()
                            .into(this);
                    break;

                default:
                    break;
            }

        } else {
            // Show placeholder
            avatarView.setImageDrawable(
                    ViewUtils.createTintedBitmap(this,
                            R.drawable.ic_placeholder_group_white_288dp,
                            R.color.actionIconGrey)
            );
        }
    }

    @Override
    public void onLoadSuccess(final Bitmap bitmap, ImageLoader2.LoadedFrom loadedFrom) {
        // Show the loaded photo
        avatarView.setImageBitmap(bitmap);

        // Apply colors
        applyPalette(bitmap, false);
    }

    @Override
    public void onLoadStarted(Drawable drawable) {

    }

    @Override
    public void onLoadFailed(Drawable drawable) {

    }

    private void applyPalette(final Bitmap bitmap, final boolean recycleBitmap) {
        // Generate palette and update UI
        Palette.generateAsync(bitmap, new Palette.PaletteAsyncListener() {

            public void onGenerated(final Palette palette) {
                Runnable task = new Runnable() {

                    public void run() {
                        int currentColor;

                        // When no theme color exists yet, the animation starts from the app's
                        // primary color, which is presumably what the bar shows by default.
                        if (themeColor == Color.WHITE) {
                            currentColor = ContextCompat.getColor(CreateGroupActivity.this, R.color.primary);
                        } else {
                            currentColor = themeColor;
                        }

                        int newColor = ColorUtils.pickAccentColor(CreateGroupActivity.this, palette);

                        // The recolor runs only when the accent differs from the current color, so
                        // reloading the same photo causes no flicker or menu rebuild.
                        if (currentColor != newColor) {
                            // themeColor is set before the animation starts, so the contrast
                            // checks and refreshGroupName below already use the new color while
                            // the bar is still fading to it over 1000 ms.
                            themeColor = newColor;

                            ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(),
                                    currentColor, newColor);
                            colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    appBar.setBackgroundColor((Integer) animation.getAnimatedValue());
                                }
                            });
                            colorAnim.setDuration(1000);
                            colorAnim.start();

                            Toolbar toolbar = initToolbar();

                            if (ColorUtils.isDarkColor(getApplicationContext(), themeColor)) {
                                if (toolbar != null) {
                                    toolbar.setNavigationIcon(R.drawable.ic_chevron_left_white_24dp);
                                }
                            } else {
                                if (toolbar != null) {
                                    toolbar.setNavigationIcon(R.drawable.ic_chevron_left_dark_24dp);
                                }
                            }

                            // Refresh text color and menu
                            refreshGroupName();
                            // Forces the options menu to be rebuilt after the recolor.
                            invalidateOptionsMenu();
                        }

                        if (bitmap != null && recycleBitmap) {
                            bitmap.recycle();
                        }
                    }
                };

                handler.post(task);
            }
        });
    }

    private void updateField(CustomField customField) {
        // Rows are matched by field id. Every matching row gets the new field object and is
        // redrawn individually; an id with no row changes nothing.
        for (int i = 0; i < listItems.size(); i++) {
            GroupItem item = listItems.get(i);

            if (item instanceof GroupMemberItem) {
                GroupMemberItem memberItem = (GroupMemberItem) item;
                if (memberItem.getMember().getId().equals(customField.getId())) {
                    memberItem.setMember(customField);
                    adapter.notifyItemChanged(i);
                }
            }
        }
    }

    private void showPhotoSourceDialog() {
        OptionsSheet options = new OptionsSheet();
        options.setListener(new OptionsSheet.OptionsListener() {

            @Override
            public void onFirstOption() {
                // When the permissions are already available the capture starts at once. Otherwise
                // the result arrives in onRequestPermissionsResult under REQUEST_PERMISSIONS,
                // which starts the capture if the permissions were granted.
                if (PermissionHelper.requestPermissions(CreateGroupActivity.this,
                        PermissionHelper.getCameraPermissions(),
                        REQUEST_PERMISSIONS,
                        true)) {

                    startCameraCapture();
                }
            }

            @Override
            public void onSecondOption() {
                startGalleryPick();
            }
        });

        options.show(getSupportFragmentManager(), options.getTag());
    }

    private void openFieldEditor(CustomField customField, boolean canBeEmpty) {
        // Protected fields are ignored silently; tapping them opens nothing.
        if (!customField.isProtected()) {
            Intent intent = new Intent(CreateGroupActivity.this,
                    FieldEditActivity.class);
            // The field travels to the editor as JSON under "EXTRA_FIELD", and the edited copy
            // comes back under the same key.
            intent.putExtra("EXTRA_FIELD",
                    ServiceLocator.getJsonHelper().toJson(customField));
            intent.putExtra("EXTRA_FIELD_CAN_EMPTY", canBeEmpty);
            startActivityForResult(intent, REQUEST_FIELD_EDIT);
        }
    }

    private void showMemberMenu(final GroupContactItem item) {
        // The current user has no member menu and so cannot remove themself from the new group.
        if (item.getContact().getTbId() != account.getTbId()) {
            final GroupMemberActionDialog memberMenu = new GroupMemberActionDialog(
                    this,
                    item.getContact(),
                    item,
                    false,
                    false,
                    true,
                    false,
                    false);
            // Of the actions, only Remove does anything on this screen, because the group does not
            // exist yet.
            memberMenu.setListener(new GroupMemberActionDialog.OnActionSelectedListener() {

                @Override
                public void onView(Contact contact) {

                }

                @Override
                public void onMessage(Contact contact) {

                }

                @Override
                public void onRemove(Contact contact) {
                    // Removes the item held by the dialog, which was passed in as the same item.
                    removeMember(memberMenu.getItem());
                }

                @Override
                public void onMakeAdmin(Contact contact) {

                }
            });

            memberMenu.show(getSupportFragmentManager(), "MemberMenu");
        }
    }

    private void pickDateOrAnniversary(final CustomField customField) {
        // FIELD_DATE values are stored as yyyy-MM-dd. An empty or unparsable value opens the
        // picker on today's date.
        if (customField.getType().equals("FIELD_DATE")) {
            int year;
            int month;
            int day;

            if (!TextUtils.isEmpty(customField.getValue())) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                try {
                    Date date = sdf.parse(customField.getValue());

                    // Set date fields
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);

                    year = cal.get(Calendar.YEAR);
                    // Calendar months count from 0, the same as DatePickerDialog expects, so the
                    // parsed value is passed to it unchanged.
                    month = cal.get(Calendar.MONTH);
                    day = cal.get(Calendar.DAY_OF_MONTH);

                } catch (ParseException pe) {
                    pe.printStackTrace();

                    Calendar cal = Calendar.getInstance();
                    year = cal.get(Calendar.YEAR);
                    month = cal.get(Calendar.MONTH);
                    day = cal.get(Calendar.DAY_OF_MONTH);
                }
            } else {
                Calendar cal = Calendar.getInstance();
                year = cal.get(Calendar.YEAR);
                month = cal.get(Calendar.MONTH);
                day = cal.get(Calendar.DAY_OF_MONTH);
            }

            DatePickerDialog startDateDialog = new DatePickerDialog(CreateGroupActivity.this,
                    new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    DecimalFormat yearFormat = new DecimalFormat("0000", DecimalFormatSymbols.getInstance(Locale.US));
                    DecimalFormat twoDigitFormat = new DecimalFormat("00", DecimalFormatSymbols.getInstance(Locale.US));
                    // The month from the picker counts from 0 and is raised by 1. The year is
                    // padded to four digits and the month and day to two, so year 987, monthOfYear
                    // 0 and day 7 give "0987-01-07".
                    String birthday = yearFormat.format(year) + "-"
                            + twoDigitFormat.format((monthOfYear + 1)) + "-"
                            + twoDigitFormat.format(dayOfMonth);
                    // The field object in the row is changed in place; updateField then finds the
                    // row by id and redraws it.
                    customField.setValue(birthday);

                    updateField(customField);
                }
            }, year, month, day);

            startDateDialog.show();

        } else if (customField.getType().equals("FIELD_ANNIVERSARY")) {
            AnniversaryDatePickerDialog anniversaryDialog;

            // FIELD_ANNIVERSARY values are stored as "MM-dd" without a year. A value that does not
            // split into exactly two parts uses month 1 and day 1, and a part that is not a number
            // keeps its default of 1.
            if (!TextUtils.isEmpty(customField.getValue())) {
                String[] dateParts = customField.getValue().split("-");

                int month = 1;
                int day = 1;

                if (dateParts != null && dateParts.length == 2) {
                    try {
                        month = Integer.valueOf(dateParts[0]);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        day = Integer.valueOf(dateParts[1]);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                anniversaryDialog = new AnniversaryDatePickerDialog(month, day);
            } else {
                anniversaryDialog = new AnniversaryDatePickerDialog();
            }

            anniversaryDialog.setListener(new AnniversaryDatePickerDialog.DatePickedListener() {

                @Override
                public void onDateSet(int month, int day) {
                    DecimalFormat twoDigitFormat = new DecimalFormat("00", DecimalFormatSymbols.getInstance(Locale.US));
                    // The month and day from the dialog are written back with two digits each,
                    // without any offset. For example, month 3 and day 9 give "03-09", which is
                    // the form parsed above.
                    String anniversary = twoDigitFormat.format(month) + "-"
                            + twoDigitFormat.format(day);
                    customField.setValue(anniversary);

                    updateField(customField);
                }

                @Override
                public void onCancel() {
                }
            });

            anniversaryDialog.show(getSupportFragmentManager(), "AnniversaryDatePickerDialog");
        }
    }

    private void restoreTempPhoto() {
        // Runs once per restore. Clearing the path afterwards stops later onStart calls from
        // reloading the file over a newer photo.
        if (!TextUtils.isEmpty(restoredPhotoPath)) {
            photoSource = new PhotoSource(restoredPhotoPath, PhotoSource.PhotoSourceType.FILE);
            refreshGroupPhoto();
            restoredPhotoPath = null;
        }
    }
    /**
     * Removes both possible temp files and clears their paths. It is called after a cancelled
     * capture or crop, and after a successful submit.
     */
    private void deleteTempFiles() {
        if (!TextUtils.isEmpty(tempPhotoPath)) {
            FileUtils.deleteFile(new File(tempPhotoPath));
            tempPhotoPath = null;
        }

        // Delete the restored photo, if it exists
        if (!TextUtils.isEmpty(restoredPhotoPath)) {
            FileUtils.deleteFile(new File(restoredPhotoPath));
            restoredPhotoPath = null;
        }
    }

    // #endregion

    // #region Action Methods

    private void startCameraCapture() {
        // Create a temporary photo file
        File tempFile = null;

        try {
            tempFile = StoragePaths.createTempPhotoFile(getApplicationContext());
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        // Continue only if the file was successfully created
        if (tempFile != null) {
            // Remember the path of the temporary file
            tempPhotoPath = tempFile.getAbsolutePath();

            // Request capture
            UrlOpener.captureImage(this, tempFile, REQUEST_CAMERA);

        } else {
            showMessage(getString(R.string.message_photo_capture_failed), Toast.LENGTH_SHORT);
        }
    }

    private void startGalleryPick() {
        // Create a temporary photo file
        File tempFile = null;

        try {
            // The gallery flow also needs a temp file, which serves as the crop output for the
            // picked image.
            tempFile = StoragePaths.createTempPhotoFile(getApplicationContext());
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        // Continue only if the File was successfully created
        if (tempFile != null) {
            // Remember the path of the temporary file
            tempPhotoPath = tempFile.getAbsolutePath();

            // Request pick
            UrlOpener.pickImage(this, tempFile, REQUEST_GALLERY);
        } else {
            showMessage(getString(R.string.message_photo_capture_failed), Toast.LENGTH_SHORT);
        }
    }

    private void openContactSelector() {
        Intent intent = new Intent(this, SelectContactsActivity.class);
        intent.putExtra("EXTRA_TITLE",
                getString(R.string.label_add_member));
        // Passing the current member ids makes the picker leave out people who are already
        // members, so it returns only new ids.
        intent.putExtra("EXTRA_LIST_TYPE", 2);

        // Exclude existing contacts
        if (selectedMemberIds != null) {
            intent.putExtra("EXTRA_FILTER_CONTACT_IDS", selectedMemberIds);
        }

        startActivityForResult(intent, REQUEST_SELECT_CONTACTS);
    }

    private void buildFieldItems() {
        // Reads the account's group custom field config and arranges it as phone, email, address,
        // then everything else, each category sorted by field name. Types not listed are dropped.
        // The rows are appended to listItems and the last field's index is recorded in
        // headerPositions.
        fieldItems = new ArrayList<GroupMemberItem>();
        ArrayList<CustomField> customFields =
                getApp().getConfigStore().getGroupConfig(account.getTbId()).getCustomFields();

        ArrayList<GroupMemberItem> phoneFields = new ArrayList<GroupMemberItem>();
        ArrayList<GroupMemberItem> emailFields = new ArrayList<GroupMemberItem>();
        ArrayList<GroupMemberItem> locationFields = new ArrayList<GroupMemberItem>();
        ArrayList<GroupMemberItem> otherFields = new ArrayList<GroupMemberItem>();

        for (CustomField customField : customFields) {
            GroupMemberItem memberItem = new GroupMemberItem(customField);
            // Every field row starts selected.
            memberItem.setSelected(true);

            switch (customField.getType()) {
                case "FIELD_PHONE":
                    phoneFields.add(memberItem);
                    break;

                case "FIELD_EMAIL":
                    emailFields.add(memberItem);
                    break;

                case "FIELD_ADDRESS":
                    locationFields.add(memberItem);
                    break;

                case "FIELD_LONGTEXT":
                case "FIELD_TEXT":
                case "FIELD_URL":
                case "FIELD_DATE":
                case "FIELD_ANNIVERSARY":
                    otherFields.add(memberItem);
                    break;

                default:
                    break;
            }
        }

        // Sort each group
        Collections.sort(phoneFields, new Comparator<GroupMemberItem>() {

            @Override
            public int compare(GroupMemberItem item1, GroupMemberItem item2) {
                // String.compareTo sorts by character code, so upper-case names come before
                // lower-case ones.
                return item1.getMember().getName().compareTo(item2.getMember().getName());
            }
        });

        Collections.sort(emailFields, new Comparator<GroupMemberItem>() {

            @Override
            public int compare(GroupMemberItem item1, GroupMemberItem item2) {
                return item1.getMember().getName().compareTo(item2.getMember().getName());
            }
        });

        Collections.sort(locationFields, new Comparator<GroupMemberItem>() {

            @Override
            public int compare(GroupMemberItem lhs, GroupMemberItem rhs) {
                return lhs.getMember().getName().compareTo(rhs.getMember().getName());
            }
        });

        Collections.sort(otherFields, new Comparator<GroupMemberItem>() {

            @Override
            public int compare(GroupMemberItem lhs, GroupMemberItem rhs) {
                return lhs.getMember().getName().compareTo(rhs.getMember().getName());
            }
        });

        // True until a category has taken the single removable flag. Only the first row of the
        // first non-empty category is made removable.
        boolean addAdminFields = true;

        // Put the first one in each category as admin
        if (phoneFields.size() > 0) {
            // The first row of each non-empty category is flagged admin.
            phoneFields.get(0).setAdmin(true);
            phoneFields.get(0).setRemovable(true);

            // Flag the last phone field, if we have other field types
            if (emailFields.size() > 0 || locationFields.size() > 0 || otherFields.size() > 0) {
                // The last row of a category gets setCanMessage only when a later category follows
                // it, which marks the boundary between categories. For example, with phones [A, B]
                // and emails [C], A is admin and removable, B gets setCanMessage, and C is admin.
                phoneFields.get(phoneFields.size() - 1).setCanMessage(true);
            }

            fieldItems.addAll(phoneFields);
            addAdminFields = false;
        }

        if (emailFields.size() > 0) {
            emailFields.get(0).setAdmin(true);

            if (addAdminFields) {
                emailFields.get(0).setRemovable(true);
                addAdminFields = false;
            }

            if (locationFields.size() > 0 || otherFields.size() > 0) {
                emailFields.get(emailFields.size() - 1).setCanMessage(true);
            }

            fieldItems.addAll(emailFields);
        }

        if (locationFields.size() > 0) {
            locationFields.get(0).setAdmin(true);

            if (addAdminFields) {
                locationFields.get(0).setRemovable(true);
                addAdminFields = false;
            }

            if (otherFields.size() > 0) {
                locationFields.get(locationFields.size() - 1).setCanMessage(true);
            }

            fieldItems.addAll(locationFields);
        }

        if (otherFields.size() > 0) {
            otherFields.get(0).setAdmin(true);

            if (addAdminFields) {
                otherFields.get(0).setRemovable(true);
            }

            fieldItems.addAll(otherFields);
        }

        // Update header positions
        if (phoneFields.size() > 0
                || emailFields.size() > 0
                || locationFields.size() > 0
                || otherFields.size() > 0) {

            // Mark the last field item
            fieldItems.get(fieldItems.size() - 1).setCanView(true);

            headerPositions.add(fieldItems.size() - 1);
        }

        listItems.addAll(fieldItems);
    }

    private void loadMembers(ArrayList<Integer> contactIds) {
        // Loading runs on an AsyncTask because the contacts come from the user store. The list is
        // replaced when it finishes.
        LoadMembersTask task = new LoadMembersTask(contactIds);
        task.execute();
    }

    private void removeMember(GroupContactItem item) {
        // Do nothing if the item is not in the list
        int index = listItems.indexOf(item);
        // Contacts always come after the header and footer, so a member found in the list has an
        // index of at least 2, while -1 means it was not found.
        if (index > 0) {
            // The id is boxed so that ArrayList.remove(Object) is called; remove(int) would treat
            // the contact id as an index.
            selectedMemberIds.remove(Integer.valueOf(item.getContact().getTbId()));

            // Remove the item
            listItems.remove(index);

            adapter.setMaxSelection(selectedMemberIds.size());

            // Notify adapter
            adapter.notifyItemRemoved(index);
            // The header row is redrawn so it can reflect the new member count.
            adapter.notifyItemChanged(listItems.indexOf(headerItem));

            // Update header positions
            if (headerPositions.size() > 0) {
                headerPositions.remove(headerPositions.size() - 1);
            }

            // The member section now ends at the new last row; at least the current user always
            // remains.
            headerPositions.add(listItems.size() - 1);

            // Refresh the list
            adapter.notifyDataSetChanged();
        }
    }

    private void createGroup(String groupName, PhotoSource photoSource,
                             ArrayList<CustomField> customFields, ArrayList<Integer> memberIds) {

        // A missing name is checked first. A member list holding only the current user counts as
        // no members.
        if (TextUtils.isEmpty(groupName)) {
            new AlertDialog.Builder(CreateGroupActivity.this)
                    .setMessage(getString(R.string.prompt_set_group_name, getString(R.string.label_enter_group_name)))
                    .setPositiveButton(R.string.button_ok, null)
                    .show();

        } else if (selectedMemberIds.size() <= 1) {
            new AlertDialog.Builder(CreateGroupActivity.this)
                    .setMessage(getString(R.string.prompt_add_members))
                    .setPositiveButton(R.string.button_ok, null)
                    .show();

        } else {
            // Every value is handed to the task at construction time, so later edits on screen do
            // not change the request already being sent.
            CreateGroupTask createGroupTask = new CreateGroupTask(
                    groupName,
                    photoSource,
                    customFields,
                    memberIds);
            createGroupTask.execute();
        }
    }

    // #endregion

    // #region Nested Types

    class LoadMembersTask extends AsyncTask<Void, Void, ArrayList<GroupItem>> {
        /**
         * Ids returned by the contact picker; it may contain only new contacts.
         */
        private ArrayList<Integer> contactIds;
        private ArrayList<Integer> currentMemberIds;
        private ArrayList<Integer> mergedMemberIds;
        /**
         * Index of the last contact in the rebuilt list, or -1 when no contacts were loaded.
         * showMembers uses it as the new end of the member section.
         */
        private int lastContactPosition = -1;

        public LoadMembersTask(ArrayList<Integer> contactIds) {
            this.contactIds = contactIds;
            // The current members are copied on the UI thread at construction, so the background
            // merge never reads selectedMemberIds while it might be changing.
            this.currentMemberIds = new ArrayList<Integer>(selectedMemberIds);
        }

        @Override
        protected ArrayList<GroupItem> doInBackground(Void... params) {
            return queryMembers(params);
        }

        /**
         * Runs on the background thread. It builds a new item list from scratch in the same order
         * as onCreate and the merged member ids; showMembers applies them on the UI thread.
         */
        protected ArrayList<GroupItem> queryMembers(Void... params) {
            // Add our field items first
            ArrayList<GroupItem> listItems = new ArrayList<GroupItem>();
            // The field rows and the header and footer objects are the same instances the activity
            // already holds, so the field values are kept across the rebuild.
            listItems.addAll(fieldItems);

            // Add the section break item and footer item
            listItems.add(headerItem);
            listItems.add(addMemberItem);

            // Merge the member IDs and select those contacts
            Set<Integer> uniqueMembers = new HashSet<Integer>(currentMemberIds);
            uniqueMembers.addAll(new HashSet<Integer>(contactIds));
            mergedMemberIds = new ArrayList<Integer>(uniqueMembers);

            if (mergedMemberIds.size() > 0) {
                UserConfig userConfig = getApp().getConfigStore().getUserConfig(account.getTbId());

                // Load member info
                ArrayList<Contact> contacts =
                        getApp().getUserStore().getContacts(account, userConfig, mergedMemberIds, false);

                // Sort by name
                Collections.sort(contacts, new Comparator<Contact>() {

                    @Override
                    public int compare(Contact contact, Contact contact2) {
                        return contact.getDisplayName().compareTo(contact2.getDisplayName());
                    }
                });

                for (int i = 0; i < contacts.size(); i++) {
                    Contact contact = contacts.get(i);
                    GroupContactItem item = new GroupContactItem(contact);
                    listItems.add(item);

                    // Only the last contact is flagged. For example, 3 field rows, header, footer
                    // and 2 contacts put the contacts at indexes 5 and 6, so lastContactPosition
                    // is 6.
                    if (i == contacts.size() - 1) {
                        item.setFlagged(true);

                        // Record the last item in section for showMembers
                        lastContactPosition = listItems.indexOf(item);
                    }
                }
            }

            return listItems;
        }

        @Override
        protected void onPostExecute(ArrayList<GroupItem> result) {
            showMembers(result);
        }

        protected void showMembers(ArrayList<GroupItem> groupItems) {
            // Runs on the UI thread through onPostExecute. It refers to the activity's listItems
            // field, not the local list inside queryMembers, and replaces it with the rebuilt
            // list.
            listItems = groupItems;
            selectedMemberIds = mergedMemberIds;

            // With no contacts loaded, the existing member section end is left as it was.
            if (lastContactPosition >= 0) {
                if (headerPositions.size() > 0) {
                    headerPositions.remove(headerPositions.size() - 1);
                }

                // The last entry, the member section end, is swapped for the new last contact
                // index; the field section entry stays.
                headerPositions.add(lastContactPosition);
            }

            // The adapter gets the new list reference explicitly, because the old list it was
            // holding is no longer updated.
            adapter.setItems(listItems);
            adapter.setMaxSelection(selectedMemberIds.size());
            adapter.notifyDataSetChanged();
        }
    }

    class CreateGroupTask extends AsyncTask<Void, Void, HttpResponse> {
        private String groupName;
        private PhotoSource photo;
        private ArrayList<CustomField> fields;
        private ArrayList<Integer> memberIds;

        public CreateGroupTask(String groupName, PhotoSource photo,
                               ArrayList<CustomField> fields, ArrayList<Integer> memberIds) {
            this.groupName = groupName;
            this.photo = photo;
            this.fields = fields;
            this.memberIds = memberIds;
        }

        protected void onPreExecute() {
            // Shown on the UI thread before the upload; onGroupCreated hides it after the
            // response.
            showProgress();
        }

        @Override
        protected HttpResponse doInBackground(Void... params) {
            return submitGroup(params);
        }

        protected HttpResponse submitGroup(Void... params) {
            // Photo bytes
            byte[] photoData = null;

            // Add form fields
            Map<String, String> parts = new HashMap<String, String>();
            // Every request carries the account's app key and access token as ordinary form fields
            // next to the group data.
            parts.put("appKey", account.getAppKey());
            parts.put("clientType", "1");
            parts.put("token", account.getAccessTokenValue());

            // Attach fields
            if (!TextUtils.isEmpty(groupName)) {
                // Not attached when empty, although createGroup has already rejected an empty
                // name.
                parts.put("groupName", groupName);
            }

            // Attach photo
            if (photo != null && !TextUtils.isEmpty(photo.value)) {
                switch (photo.type) {
                    case URI:
                        try {
                            Uri imageUri = Uri.parse(photo.value);
                            // The URI photo is decoded, requesting 256 x 256, then rotated by the
                            // orientation read from the file at the URI's path, which works
                            // because the crop output is stored as a file URI.
                            Bitmap bitmap = BitmapUtils.decodeUri(getApplicationContext(),
                                    imageUri, 256, 256);

                            if (bitmap != null) {
                                int rotation = BitmapUtils.readOrientation(new File(imageUri.getPath()).getAbsolutePath());
                                Bitmap rotatedBitmap = BitmapUtils.rotateBitmap(bitmap, rotation);

                                // Recycle the original bitmap, unless they were the same
                                if (rotatedBitmap != bitmap) {
                                    bitmap.recycle();
                                }

                                // Resize the final image
                                if (rotatedBitmap.getWidth() != rotatedBitmap.getHeight()) {
                                    rotatedBitmap = ThumbnailUtils.extractThumbnail(rotatedBitmap,
                                            256,
                                            256,
                                            ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                                }

                                // Update the source and bytes
                                photoData = BitmapUtils.toBytes(rotatedBitmap);
                            }

                        } catch (FileNotFoundException fnfe) {
                            fnfe.printStackTrace();
                        }
                        break;

                    case FILE:
                        // A FILE source comes from a restored capture. It goes through the same
                        // decode, rotate and square steps as the URI case.
                        Bitmap bitmap = BitmapUtils.decodeFile(photo.value, 256, 256);

                        if (bitmap != null) {
                            int rotation = BitmapUtils.readOrientation(photo.value);
                            Bitmap rotatedBitmap = BitmapUtils.rotateBitmap(bitmap, rotation);

                            // Recycle the original bitmap, unless they were the same
                            if (rotatedBitmap != bitmap) {
                                bitmap.recycle();
                            }

                            // Resize the final image
                            if (rotatedBitmap.getWidth() != rotatedBitmap.getHeight()) {
                                rotatedBitmap = ThumbnailUtils.extractThumbnail(rotatedBitmap, 256, 256,
                                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                            }

                            // Update the source and bytes
                            photoData = BitmapUtils.toBytes(rotatedBitmap);
                        }

                        // The temporary file is no longer needed
                        if (!TextUtils.isEmpty(photo.value)) {
                            // The FILE source is deleted after it has been read, whether or not
                            // decoding worked. The URI source's file is left in place.
                            FileUtils.deleteFile(new File(photo.value));
                        }
                        break;

                    default:
                        break;
                }
            }

            // Add custom field data
            if (fields != null && fields.size() > 0) {
                JSONObject jsonFields = new JSONObject();

                for (CustomField customField : fields) {
                    try {
                        // We still need an empty value
                        jsonFields.put(customField.getId(),
                                customField.getValue() == null ? "" : customField.getValue());
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }

                parts.put("customFieldsJson", jsonFields.toString());
            }

            // Add group properties
            JSONObject jsonProperties = new JSONObject();

            JSONArray jsonAdminIds = new JSONArray();

            try {
                // Add current user to admin list
                jsonAdminIds.put(account.getTbId());
                jsonProperties.put("groupAdminIDs", jsonAdminIds);

                // Allow members to leave the group
                jsonProperties.put("allowLeaveGroup", "Y");
            } catch (JSONException je) {
                je.printStackTrace();
            }

            parts.put("propertiesJson", jsonProperties.toString());

            // Attach member IDs
            String membersValue = "";

            if (memberIds != null && memberIds.size() > 0) {
                // The ids are joined with commas in list order; for example, [7, 12, 30] becomes
                // "7,12,30". An empty or null list sends an empty string.
                for (int i = 0; i < memberIds.size(); i++) {
                    if (i == 0) {
                        membersValue += String.valueOf(memberIds.get(i));
                    } else {
                        membersValue += "," + String.valueOf(memberIds.get(i));
                    }
                }
            }

            parts.put("tbId", membersValue);

            // Attach the photo part, if any
            ByteFilePart photoPart = null;
            String photoName = "dummy.jpg";

            // The "logo" part is attached only when photo bytes exist; otherwise a null part is
            // passed.
            if (photoData != null) {
                photoPart = new ByteFilePart("logo", photoName, "image/jpeg", photoData);
            }

            // Runs on the background thread and returns the response for onPostExecute; a null
            // response counts as failure in onGroupCreated.
            return ApiClient.postFileBytes(ApiEndpoints.buildUrl("api/group/add"), parts, photoPart);
        }

        protected void onGroupCreated(final HttpResponse response) {
            // The outcome is applied 500 ms later through the main-thread handler. On success the
            // temp files are deleted and the screen closes; on failure or a null response an error
            // toast is shown and the screen stays open so the user can submit again.
            Runnable task = new Runnable() {

                public void run() {
                    hideProgress();

                    if (response != null && response.isSuccess()) {
                        deleteTempFiles();

                        finish();
                    } else {
                        showMessage(getString(R.string.create_group_error_message), Toast.LENGTH_SHORT);
                    }
                }
            };

            // Run after a short delay
            handler.postDelayed(task, 500);
        }

        @Override
        protected void onPostExecute(HttpResponse httpResponse) {
            onGroupCreated(httpResponse);
        }
    }

    // #endregion
}
