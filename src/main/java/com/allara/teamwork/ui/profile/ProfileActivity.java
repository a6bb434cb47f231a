/*
 * Shows and edits the signed-in user's own profile: a collapsing header with avatar, display name
 * and a configurable title line, then a list of custom fields grouped as phones, emails, addresses
 * and others, with an optional password row on top. LoadProfileTask reads the user and field
 * definitions off the main thread and hands them to bindHeader and the adapter. onStart triggers
 * it, and a local broadcast receiver, registered between onStart and onStop, reruns it on config
 * or user updates. Field edits, date picks and new photos (camera or gallery, cropped square) all
 * end in saveProfile, which sends one update request through ProfileUpdateTask. The header
 * background color is sampled from the avatar with Palette, cached per avatar URL, and decides the
 * foreground colors of the back arrow and header text.
 */
package com.allara.teamwork.ui.profile;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;
import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.view.CircularImageView;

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
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountInfo;
import unnamed.AnniversaryDatePickerDialog;
import unnamed.ApiClient;
import unnamed.ApiEndpoints;
import unnamed.AppConfig;
import unnamed.AvatarColorCache;
import unnamed.BitmapUtils;
import unnamed.ByteFilePart;
import unnamed.ColorUtils;
import unnamed.CustomField;
import unnamed.DeviceInfo;
import unnamed.ErrorMessages;
import unnamed.FieldEntry;
import unnamed.FieldListAdapter;
import unnamed.FileUtils;
import unnamed.HttpResponse;
import unnamed.ImageLoadCallback;
import unnamed.ImageLoader2;
import unnamed.LetterAvatarDrawable;
import unnamed.ListEntry;
import unnamed.OptionsSheet;
import unnamed.PermissionHelper;
import unnamed.PlaceholderEntry;
import unnamed.ServiceLocator;
import unnamed.SessionPreferences;
import unnamed.StatusBarTintManager;
import unnamed.StoragePaths;
import unnamed.UrlOpener;
import unnamed.User;
import unnamed.ViewUtils;

public class ProfileActivity extends BaseActivity implements AppBarLayout.OnOffsetChangedListener, ImageLoadCallback {

    /**
     * Request codes for startActivityForResult and the capture helpers; onActivityResult switches
     * on them alongside Crop.REQUEST_CROP from the cropping library, so these three must stay
     * distinct from each other.
     */
    private static final int REQUEST_CODE_CAMERA = 0;
    private static final int REQUEST_CODE_GALLERY = 1;
    private static final int REQUEST_CODE_EDIT_FIELD = 2;

    /**
     * Only checked in onRequestPermissionsResult; sharing the value 1 with REQUEST_CODE_GALLERY
     * does not clash, because permission results and activity results arrive through different
     * callbacks.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * Bundle key under which onSaveInstanceState stores tempPhotoPath; onCreate reads it back into
     * restoredPhotoPath, not into tempPhotoPath.
     */
    public static final String RESTORE_TEMP_PHOTO_PATH_KEY = "RESTORE_TEMP_PHOTO_PATH";

    private CollapsingToolbarLayout collapsingToolbar;
    private AppBarLayout appBarLayout;
    private LinearLayout headerBackground;
    private LinearLayout headerContainer;
    private TextView nameText;
    private TextView titleText;
    private CircularImageView avatarImage;
    private View scrim;
    private FloatingActionButton editFab;
    private RecyclerView fieldsList;

    /**
     * LoadProfileTask replaces this reference with a freshly built list and hands it to the
     * adapter, so the list passed to the adapter constructor in onCreate is only the initial empty
     * one.
     */
    private ArrayList<ListEntry> items;
    private ProfileAdapter adapter;

    /**
     * Both are read synchronously in onCreate so initViews can use the user's properties and
     * avatar URL; user is later replaced by each LoadProfileTask result.
     */
    private AccountInfo session;
    private User user;

    /**
     * Header geometry in pixels, read from dimension resources in initViews and interpolated by
     * onOffsetChanged between the expanded and collapsed header.
     */
    private int expandedBottomMargin;
    private int collapsedLeftMargin;
    private int expandedLeftMargin;
    private int avatarSize;

    /**
     * Registered in onStart and unregistered in onStop, so updates only trigger a reload while the
     * activity is started; the reload is posted to handler7 rather than run inside onReceive.
     */
    private BroadcastReceiver configUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("CONFIG_UPDATE_ACTION") ||
                    action.equals("USER_UPDATE_ACTION")) {
                handler7.post(new Runnable() {
                    @Override
                    public void run() {
                        reloadProfile();
                    }
                });
            }
        }
    };
    /**
     * Absolute path of the temp file made for the current camera or gallery request; the camera
     * writes into it and the crop writes its output into it, and deleteTempPhotos deletes the file
     * and clears the path.
     */
    private String tempPhotoPath;
    /**
     * Created during field initialization, on the thread that constructs the activity, so its
     * posts run on that thread's looper; palette, broadcast and scroll callbacks use it to queue
     * their view updates.
     */
    private Handler handler7 = new Handler();

    /**
     * Base text sizes in sp for the fully expanded header; onOffsetChanged scales them down as the
     * app bar collapses.
     */
    private int nameTextSize = 26;
    private int titleTextSize = 14;

    /**
     * Current header background color as an ARGB int, with -1 meaning none picked yet; set from
     * the cache in initViews and from the palette in applyPaletteColor, and used as the start
     * color of the next color animation.
     */
    private int primaryColorValue = -1;
    /**
     * Temp photo path recovered from saved instance state; uploadRestoredPhoto sends it from
     * onStart, and deleteTempPhotos deletes the file and clears the path.
     */
    private String restoredPhotoPath;

    /**
     * Ignores grantResults and asks PermissionHelper again whether the camera permissions are
     * held, launching the capture only if so; a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (PermissionHelper.hasPermissions(this, PermissionHelper.getCameraPermissions())) {
                    launchCameraCapture();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Runs for every request and result code, before the switch, cancelled results included.
        SessionPreferences.setLastActiveTime(getApp(), -1);

        switch (requestCode) {
            case REQUEST_CODE_CAMERA:

                // The capture wrote into tempPhotoPath, so the square crop uses that file as both
                // input and output, overwriting it in place; a cancelled or failed capture deletes
                // the temp files instead.
                if (resultCode == RESULT_OK) {
                    if (!TextUtils.isEmpty(tempPhotoPath)) {
                        Uri source = Uri.fromFile(new File(tempPhotoPath));
                        Crop.of(source, source).asSquare().start(this);
                    }
                } else {
                    deleteTempPhotos();
                }
                break;
            // The picked content Uri is the crop input and the temp file is its output; a
            // cancelled pick leaves the temp file in place until deleteTempPhotos runs later, and
            // an empty tempPhotoPath skips the crop entirely.
            case REQUEST_CODE_GALLERY:

                if (resultCode == RESULT_OK) {
                    if (intent != null && !TextUtils.isEmpty(tempPhotoPath)) {
                        Uri source = intent.getData();
                        Crop.of(source, Uri.fromFile(new File(tempPhotoPath))).asSquare().start(this);
                    }
                }
                break;
            // The edited field comes back as JSON under EXTRA_FIELD, the same key editField used
            // to send it, and is parsed and saved at once; a missing extra or an unparsable value
            // saves nothing.
            case REQUEST_CODE_EDIT_FIELD:

                if (resultCode == RESULT_OK) {
                    if (intent != null) {
                        String fieldJson = intent.getStringExtra("EXTRA_FIELD");
                        if (!TextUtils.isEmpty(fieldJson)) {
                            // save field value
                            CustomField field = ServiceLocator.getJsonHelper()
                                    .fromJson(fieldJson, CustomField.class);
                            if (field != null) {
                                saveProfile(session, null, field);
                            }
                        }
                    }
                }
                break;
            // The crop output Uri is the file at tempPhotoPath, which ProfileUpdateTask decodes as
            // a URI source and then deletes after encoding; a cancelled crop deletes the temp
            // files straight away.
            case Crop.REQUEST_CROP:

                if (resultCode == RESULT_OK && intent != null) {
                    Uri src = Crop.getOutput(intent);

                    // upload image
                    saveProfile(session, new PhotoSource(src.toString(), PhotoSource.PhotoSourceType.URI),
                            null);
                } else {
                    deleteTempPhotos();
                }
                break;
        }
    }

    /**
     * Order matters: session and user must be loaded before initViews, which reads the user's
     * properties and avatar URL, and the adapter must exist before initViews attaches it to the
     * list; the list content itself comes later from onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the activity is already finishing after the super call, no data or views are set up.
        if (isFinishing()) {
            return;
        }

        // Only the recovered path is kept; tempPhotoPath stays null, so after a recreation a
        // pending camera or gallery result skips the crop and the photo is uploaded instead by
        // uploadRestoredPhoto in onStart.
        if (savedInstanceState != null) {
            restoredPhotoPath = savedInstanceState.getString(RESTORE_TEMP_PHOTO_PATH_KEY);
        }

        // Read synchronously on the main thread; initViews dereferences user, so a stored user
        // must exist for this session.
        session = SessionPreferences.getCurrentSessionInfo(getApplicationContext());
        user = getApp().getMessageStore().loadUser(session.getTbId());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatusBar(true);
        }

        StatusBarTintManager tintManager = new StatusBarTintManager(this);
        tintManager.setTintEnabled(true);
        tintManager.setTintColor(Color.parseColor("#1A000000"));

        setContentView(R.layout.activity_profile);
        Toolbar toolbar = initToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_48dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setActivityTitle("");

        // fields
        items = new ArrayList<ListEntry>();
        adapter = new ProfileAdapter(this, items);
        // Clicks are dispatched by row type: the password placeholder starts the password flow,
        // editable field rows open an editor chosen by field type, and every other row is ignored.
        adapter.setListener(new FieldListAdapter.ClickListener() {
            @Override
            public void onPositionClick(int position) {
                ArrayList<ListEntry> items = adapter.getItems();
                if (items != null && items.size() > 0) {
                    ListEntry item = items.get(position);
                    if (item instanceof PlaceholderEntry) {
                        AppConfig c = getApp().getConfigStore().getApplicationConfig(session.getTbId());
                        String type = c.getConfig("CHANGE_PWD_TYPE");
                        // Only the exact config value "instantly" leads to the confirmation dialog
                        // and the server-side request; any other value or a missing key opens
                        // ChangePasswordActivity.
                        boolean instantChange = type != null && type.equals("instantly");
                        if (instantChange) {
                            // prompt user for the confirmation
                            confirmPasswordReset();
                        } else {
                            openChangePassword();
                        }
                    } else if (item instanceof FieldEntry) {
                        CustomField field = ((FieldEntry) item).getField();
                        // Non-editable rows ignore clicks; text-like types go through editField
                        // with empty values allowed, and the two date types open a picker. The
                        // username row from LoadProfileTask is FIELD_EMAIL and editable but
                        // protected, so editField returns without opening anything.
                        if (((FieldEntry) item).isEditable()) {
                            switch (field.getType()) {
                                case "FIELD_TEXT":
                                case "FIELD_LONGTEXT":
                                case "FIELD_URL":
                                case "FIELD_EMAIL":
                                case "FIELD_PHONE":
                                case "FIELD_ADDRESS":
                                    editField(field, true);
                                    break;
                                case "FIELD_DATE":
                                case "FIELD_ANNIVERSARY":
                                    showDateEditor(field);
                                    break;
                            }
                        }
                    }
                }
            }
        });

        initViews();
    }

    /**
     * Keeps tempPhotoPath across process death so a photo taken meanwhile can still be uploaded;
     * onCreate restores it as restoredPhotoPath.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(RESTORE_TEMP_PHOTO_PATH_KEY, tempPhotoPath);
    }

    /**
     * Reloads the profile each time the activity becomes visible, subscribes to updates, then
     * uploads any recovered photo; once the upload task has run deleteTempPhotos,
     * restoredPhotoPath is null and a later onStart sends nothing.
     */
    @Override
    public void onStart() {
        super.onStart();
        reloadProfile();

        // subscribe to notifications
        IntentFilter filter = new IntentFilter();
        filter.addAction("CONFIG_UPDATE_ACTION");
        filter.addAction("USER_UPDATE_ACTION");
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(configUpdateReceiver, filter);

        // upload restored photo if exists
        uploadRestoredPhoto();
    }

    @Override
    public void onStop() {
        super.onStop();

        // unsubscribe from notifications
        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(configUpdateReceiver);
    }

    /**
     * Called by the app bar for each scroll offset; fraction is 0 when fully expanded and 1 when
     * fully collapsed, and every header size below is interpolated from it.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // fraction varies from [0 <-> 1]
        final float fraction = (float) Math.abs(verticalOffset) / appBarLayout.getTotalScrollRange();
        // avatarFactor is 1 - 0.5 × fraction and nameTextFactor is 1 - 0.3 × fraction; at fraction
        // 0.5 the avatar is 75% of avatarSize, the name is 26 × 0.85 = 22.1 sp and the title 14 ×
        // 0.5 = 7 sp.
        final float avatarFactor = (float) (0.5-fraction*0.5+0.5);
        final float nameTextFactor = (float) (0.7+(0.3-fraction*0.3));

        // The layout changes are queued on handler7 with the values captured above rather than
        // applied inside the callback.
        handler7.post(new Runnable() {
            @Override
            public void run() {
                // expand header
                CollapsingToolbarLayout.LayoutParams
                        lp = (CollapsingToolbarLayout.LayoutParams) headerContainer.getLayoutParams();
                // Left margin moves linearly from expandedLeftMargin at fraction 0 to
                // collapsedLeftMargin at 1, while the bottom margin shrinks from
                // expandedBottomMargin to 0.
                lp.leftMargin = (int) (expandedLeftMargin + ((collapsedLeftMargin-expandedLeftMargin) * fraction));
                lp.bottomMargin = (int) (expandedBottomMargin * (1 - fraction));

                LinearLayout.LayoutParams avatarParams = (LinearLayout.LayoutParams) avatarImage.getLayoutParams();
                // Width and height get the same value so the avatar stays square, shrinking from
                // avatarSize to half of it.
                avatarParams.width = (int) (avatarSize * avatarFactor);
                avatarParams.height = (int) (avatarSize * avatarFactor);

                nameText.setTextSize(nameTextSize * nameTextFactor);
                // The title shrinks to size 0 when the bar is fully collapsed.
                titleText.setTextSize(titleTextSize * (1-fraction));

                // Before Lollipop the scrim is shown only once the bar is at least 90% collapsed;
                // on Lollipop and later this code leaves its visibility alone.
                if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
                    if (fraction >= 0.9) {
                        scrim.setVisibility(View.VISIBLE);
                    } else {
                        scrim.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Binds views and static listeners, applies the initial block settings from the user loaded in
     * onCreate, reads header dimensions and restores a cached header color so the header starts
     * colored before any palette runs; it needs user, session and adapter already set.
     */
    private void initViews() {
        editFab = (FloatingActionButton) findViewById(R.id.edit_fab);
        editFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoSourceDialog();
            }
        });
        editFab.setImageDrawable(ViewUtils.getTintedDrawable(this,
                R.drawable.ic_mode_edit_black_24dp, R.color.colorPrimary));

        headerContainer = (LinearLayout) findViewById(R.id.header);
        avatarImage = (CircularImageView) findViewById(R.id.avatar_image);

        nameText = (TextView) findViewById(R.id.name_text);
        nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The display name uses the same FieldEditActivity flow with a synthetic field
                // whose id is "displayName", which ProfileUpdateTask sends as a plain displayName
                // parameter instead of a custom field; empty names are not accepted, as canEmpty
                // is false.
                CustomField field = new CustomField(
                        "displayName", "Display Name", "FIELD_TEXT",
                        false, user.getDisplayName());
                editField(field, false);
            }
        });

        titleText = (TextView) findViewById(R.id.title_text);

        applyBlockSettings(user.getPropertiesMapping());

        expandedBottomMargin = getResources().getDimensionPixelSize(R.dimen.user_mini_profile_layout_margin);
        collapsedLeftMargin = getResources().getDimensionPixelSize(R.dimen.margin_left);
        expandedLeftMargin = getResources().getDimensionPixelSize(R.dimen.profile_fab_left_margin);
        avatarSize = getResources().getDimensionPixelSize(R.dimen.profile_avatar_size);

        nameText.setTextSize(nameTextSize);

        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        appBarLayout.addOnOffsetChangedListener(this);

        headerBackground = (LinearLayout) findViewById(R.id.layout_header_background);
        scrim = findViewById(R.id.scrim);

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_layout);
        collapsingToolbar.setContentScrimColor(Color.parseColor("#00000000"));
        collapsingToolbar.setStatusBarScrimColor(Color.parseColor("#00000000"));

        fieldsList = (RecyclerView) findViewById(R.id.list);
        fieldsList.setLayoutManager(new LinearLayoutManager(this));
        fieldsList.setAdapter(adapter);

        // disable item change animations
        RecyclerView.ItemAnimator itemAnimator = fieldsList.getItemAnimator();
        // Turning off change animations keeps rows from cross-fading when they are updated in
        // place.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        fieldsList.setItemAnimator(itemAnimator);

        // The cached color is keyed by session id and avatar URL, so a new avatar URL misses the
        // cache; a malformed cached string is logged and ignored, leaving primaryColorValue at -1.
        String savedColor = AvatarColorCache.getColor(getApplicationContext(), session.getTbId(), user.getAvatarUrl());
        if (savedColor != null) {
            try {
                primaryColorValue = Color.parseColor(savedColor);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Same foreground rule as applyPaletteColor: light text and white arrow on a dark
        // background, dark text and black arrow otherwise.
        if (primaryColorValue != -1) {
            headerBackground.setBackgroundColor(primaryColorValue);

            // find out proper foreground color
            Toolbar toolbar = initToolbar();

            boolean darkColor = ColorUtils.isDarkColor(getApplicationContext(), primaryColorValue);
            if (darkColor) {
                if (toolbar != null) {
                    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_48dp);
                }
                nameText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary_light));
                titleText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary_light));
            } else {
                if (toolbar != null) {
                    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_48dp);
                }
                nameText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary_dark));
                titleText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary_dark));
            }
        }
    }

    /**
     * Fills name, title and avatar from the current user; LoadProfileTask.onPostExecute calls it
     * right after replacing the user field.
     */
    private void bindHeader() {
        nameText.setText(user.getDisplayName());

        AppConfig c = getApp().getConfigStore().getApplicationConfig(this.session.getTbId());
        // The title comes from the userTitleFormat template filled from the user; an empty result
        // hides the title row.
        String formatString = c.getConfig("userTitleFormat");
        String title = user.fillTemplate(formatString);

        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
            titleText.setVisibility(View.VISIBLE);
        } else {
            titleText.setVisibility(View.GONE);
        }

        // avatar image
        int imageSize = getResources().getDimensionPixelSize(R.dimen.profile_avatar_size);
        // A remote avatar is loaded at the avatar size, center-cropped, into this activity as
        // ImageLoadCallback, so onImageLoaded shows it and samples its color. Without a URL a
        // letter avatar is shown, and a separate bitmap rendered from it serves only the palette,
        // which is why that bitmap is recycled afterwards.
        if (!TextUtils.isEmpty(user.getAvatarUrl())) {
            ImageLoader2 loader = ServiceLocator.getImageLoader(this);
            loader.load(user.getAvatarUrl())
                    .placeholder(ViewUtils.getCheckDrawable(getResources()))
                    .resize(imageSize, imageSize)
                    .centerCrop()
                    .into(this);
        } else {
            // display a letter avatar instead
            LetterAvatarDrawable letterAvatarDrawable =
                    new LetterAvatarDrawable(this, imageSize, user.getTbId(), false,
                            user.getDisplayName());
            avatarImage.setImageDrawable(letterAvatarDrawable);

            Bitmap bitmap = ViewUtils.drawableToBitmap(letterAvatarDrawable);
            if (bitmap != null) {
                applyPaletteColor(bitmap, true);
            }
        }
    }

    /**
     * Called from initViews and after each reload. With neither flag "Y", the edit button is
     * anchored and visible and the name is clickable. With only blockUserProfileUpdateByHimself
     * "Y", the button is unanchored and hidden and the name disabled. With both flags "Y", the
     * button stays visible for photo changes while the name is disabled. Field rows get their
     * editability separately in LoadProfileTask.
     */
    public void applyBlockSettings(HashMap<String, String> map) {
        boolean blockProfileUpdate =
                map.containsKey("blockUserProfileUpdateByHimself") &&
                map.get("blockUserProfileUpdateByHimself").equals("Y");
        boolean blockProfileUpdateExcludingPicture =
                map.containsKey("blockUserProfileUpdateByHimselfExcludeProfilePic") &&
                map.get("blockUserProfileUpdateByHimselfExcludeProfilePic").equals("Y");
        // Picture changes count as blocked unless the exclude-picture flag is exactly "Y"; this
        // only matters when the general block flag is set.
        boolean blockPictureUpdate = !blockProfileUpdateExcludingPicture;
        if (blockProfileUpdate) {
            CoordinatorLayout.LayoutParams params =
                    (CoordinatorLayout.LayoutParams) editFab.getLayoutParams();
            if (blockPictureUpdate) {
                params.setAnchorId(CoordinatorLayout.NO_ID);
                editFab.setLayoutParams(params);

                editFab.setVisibility(View.GONE);
            } else {
                params.setAnchorId(R.id.app_bar_layout);
                editFab.setLayoutParams(params);

                editFab.setVisibility(View.VISIBLE);
            }

            nameText.setEnabled(false);
        } else {
            CoordinatorLayout.LayoutParams params =
                    (CoordinatorLayout.LayoutParams) editFab.getLayoutParams();
            params.setAnchorId(R.id.app_bar_layout);
            editFab.setLayoutParams(params);

            editFab.setVisibility(View.VISIBLE);

            nameText.setEnabled(true);
        }
    }

    /**
     * No placeholder handling here; the header keeps whatever avatar and color it already shows.
     */
    @Override
    public void onPlaceholderLoaded(Drawable placeholder) {
    }

    /**
     * The loaded bitmap is shown and sampled for the header color; it is not recycled because the
     * image view still displays it.
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, ImageLoader2.LoadResult result) {
        avatarImage.setImageBitmap(bitmap);
        applyPaletteColor(bitmap, false);
    }

    /**
     * A failed load leaves the avatar image and header color unchanged.
     */
    @Override
    public void onImageLoadFailed(Drawable errorHolder) {
    }

    /**
     * Generates a Palette asynchronously, then on handler7 animates the header from the current
     * color to the picked accent color and updates foreground colors; nothing changes if the two
     * colors are equal. Pass recycle true only for bitmaps that no view displays.
     */
    private void applyPaletteColor(final Bitmap bitmap, final boolean recycle) {
        Palette.PaletteAsyncListener listener = new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(final Palette palette) {
                handler7.post(new Runnable() {
                    @Override
                    public void run() {
                        final int fromColor;
                        // -1 means no color yet, so the animation starts from colorPrimary.
                        if (primaryColorValue == -1) {
                            fromColor = ContextCompat.getColor(ProfileActivity.this, R.color.colorPrimary);
                        } else {
                            fromColor = primaryColorValue;
                        }

                        int toColor = ColorUtils.pickAccentColor(
                                ProfileActivity.this, palette);
                        if (fromColor != toColor) {
                            primaryColorValue = toColor;

                            // save primary color
                            if (!TextUtils.isEmpty(user.getAvatarUrl())) {
                                // Only real avatar URLs are cached; a letter avatar's color is
                                // recomputed on every bind.
                                AvatarColorCache.putColor(getApplicationContext(), session.getTbId(),
                                        user.getAvatarUrl(),
                                        ColorUtils.toHexColor(primaryColorValue));
                            }

                            // animate color change
                            ValueAnimator colorAnimation = ValueAnimator.ofObject(
                                    new ArgbEvaluator(), fromColor, toColor);
                            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animator) {
                                    headerBackground.setBackgroundColor((Integer) animator.getAnimatedValue());
                                }
                            });
                            // Interpolates in ARGB over 1000 ms, setting headerBackground's color
                            // on each frame.
                            colorAnimation.setDuration(1000);
                            colorAnimation.start();

                            // apply foreground color
                            Toolbar toolbar = initToolbar();
                            boolean darkColor = ColorUtils.isDarkColor(getApplicationContext(), primaryColorValue);
                            if (darkColor) {
                                if (toolbar != null) {
                                    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_48dp);
                                }
                                nameText.setTextColor(ContextCompat.getColor(ProfileActivity.this, R.color.colorPrimary_light));
                                titleText.setTextColor(ContextCompat.getColor(ProfileActivity.this, R.color.colorPrimary_light));
                            } else {
                                if (toolbar != null) {
                                    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_48dp);
                                }
                                nameText.setTextColor(ContextCompat.getColor(ProfileActivity.this, R.color.colorPrimary_dark));
                                titleText.setTextColor(ContextCompat.getColor(ProfileActivity.this, R.color.colorPrimary_dark));
                            }
                        }

                        // Recycled last, after the palette is done with it, whether or not the
                        // color changed.
                        if (bitmap != null && recycle) {
                            bitmap.recycle();
                        }
                    }
                });
            }
        };
        Palette.generateAsync(bitmap, listener);
    }

    /**
     * Enabled only when enableDisplayOfUsername is exactly "Y"; LoadProfileTask calls this from
     * its background thread.
     */
    private boolean isUsernameDisplayEnabled() {
        AppConfig c = getApp().getConfigStore().getApplicationConfig(this.session.getTbId());
        String value = c.getConfig("enableDisplayOfUsername");
        return value != null && value.equals("Y");
    }

    /**
     * FIELD_DATE values are stored as yyyy-MM-dd and FIELD_ANNIVERSARY values as two-part
     * month-day with no year; any other type is ignored. A pick sets the value on the given field
     * object and saves it at once.
     */
    private void showDateEditor(final CustomField field) {
        if (field.getType().equals("FIELD_DATE")) {
            int year;
            int month;
            int day;

            // prepare default values
            if (!TextUtils.isEmpty(field.getValue())) {
                // A value that fails to parse as yyyy-MM-dd falls back to today, the same as an
                // empty value.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                try {
                    Date date = sdf.parse(field.getValue());
                    Calendar c = Calendar.getInstance();
                    c.setTime(date);

                    year = c.get(Calendar.YEAR);
                    month = c.get(Calendar.MONTH);
                    day = c.get(Calendar.DAY_OF_MONTH);
                } catch (ParseException e) {
                    e.printStackTrace();

                    Calendar c = Calendar.getInstance();
                    year = c.get(Calendar.YEAR);
                    month = c.get(Calendar.MONTH);
                    day = c.get(Calendar.DAY_OF_MONTH);
                }
            } else {
                Calendar c = Calendar.getInstance();
                year = c.get(Calendar.YEAR);
                month = c.get(Calendar.MONTH);
                day = c.get(Calendar.DAY_OF_MONTH);
            }

            // Choosing a date formats and saves immediately; dismissing the dialog saves nothing.
            DatePickerDialog dialog = new DatePickerDialog(this,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            // US symbols keep the digits ASCII whatever the device locale; the
                            // year is padded to four digits, and monthOfYear is zero-based, so +1
                            // turns January's 0 into "01".
                            DecimalFormat f1 = new DecimalFormat("0000", DecimalFormatSymbols.getInstance(Locale.US));
                            String yearStr = f1.format(year);

                            DecimalFormat f2 = new DecimalFormat("00", DecimalFormatSymbols.getInstance(Locale.US));
                            String monthStr = f2.format(monthOfYear + 1);
                            String dayStr = f2.format(dayOfMonth);

                            String value = yearStr + "-" + monthStr + "-" + dayStr;
                            field.setValue(value);
                            saveProfile(session, null, field);
                        }
                    }, year, month, day);
            dialog.show();
        } else if (field.getType().equals("FIELD_ANNIVERSARY")) {
            AnniversaryDatePickerDialog dialog;
            if (!TextUtils.isEmpty(field.getValue())) {
                int month = 1;
                int day = 1;

                // Needs exactly two "-"-separated parts, otherwise the dialog opens at month 1,
                // day 1; a part that is not a number keeps its default of 1 while the other is
                // still used, so "12-x" opens at month 12, day 1.
                String[] parts = field.getValue().split("-");
                if (parts != null && parts.length == 2) {
                    try {
                        month = Integer.valueOf(parts[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        day = Integer.valueOf(parts[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                dialog = new AnniversaryDatePickerDialog(month, day);
            } else {
                dialog = new AnniversaryDatePickerDialog();
            }
            dialog.setListener(new AnniversaryDatePickerDialog.DatePickedListener() {
                @Override
                public void onDateSet(int month, int day) {
                    DecimalFormat f2 = new DecimalFormat("00", DecimalFormatSymbols.getInstance(Locale.US));
                    // Month and day are written as the listener gives them, two digits each, with
                    // no +1 adjustment unlike FIELD_DATE.
                    String value = f2.format(month) + "-" + f2.format(day);
                    field.setValue(value);
                    saveProfile(session, null, field);
                }

                @Override
                public void onCancel() {
                }
            });
            dialog.show(getSupportFragmentManager(), "AnniversaryDatePickerDialog");
        }
    }

    /**
     * Protected fields never open the editor; the field travels as JSON together with whether an
     * empty value is accepted, and the result returns through onActivityResult under
     * REQUEST_CODE_EDIT_FIELD.
     */
    private void editField(CustomField field, boolean canEmpty) {
        if (!field.isProtected()) {
            Intent intent = new Intent(this, FieldEditActivity.class);
            intent.putExtra("EXTRA_FIELD",
                    ServiceLocator.getJsonHelper().toJson(field));
            intent.putExtra("EXTRA_FIELD_CAN_EMPTY", canEmpty);
            startActivityForResult(intent, REQUEST_CODE_EDIT_FIELD);
        }
    }

    /**
     * Each call starts a new LoadProfileTask, and each finished task overwrites user and items.
     */
    private void reloadProfile() {
        new LoadProfileTask().execute();
    }

    /**
     * The first option takes a photo with the camera and the second picks one from the gallery; if
     * requestPermissions returns false, the capture starts later from onRequestPermissionsResult
     * once the permission is held.
     */
    private void showPhotoSourceDialog() {
        OptionsSheet sheet = new OptionsSheet();
        sheet.setListener(new OptionsSheet.OptionsListener() {
            @Override
            public void onFirstOption() {
                boolean permissionGranted = PermissionHelper.requestPermissions(
                        ProfileActivity.this, PermissionHelper.getCameraPermissions(),
                        PERMISSION_REQUEST_CODE, true);
                if (permissionGranted) {
                    launchCameraCapture();
                }
            }

            @Override
            public void onSecondOption() {
                launchGalleryPick();
            }
        });
        sheet.show(getSupportFragmentManager(), sheet.getTag());
    }

    /**
     * Sends the recovered path as a FILE source, which ProfileUpdateTask decodes, rotates and
     * squares without any crop step.
     */
    private void uploadRestoredPhoto() {
        if (!TextUtils.isEmpty(restoredPhotoPath)) {
            saveProfile(session, new PhotoSource(restoredPhotoPath,
                    PhotoSource.PhotoSourceType.FILE), null);
        }
    }

    /**
     * Deletes both the current and the restored temp file and clears both paths; called on a
     * cancelled capture or crop and from ProfileUpdateTask after the image is encoded.
     */
    private void deleteTempPhotos() {
        if (!TextUtils.isEmpty(tempPhotoPath)) {
            FileUtils.deleteFile(new File(tempPhotoPath));
            tempPhotoPath = null;
        }
        if (!TextUtils.isEmpty(restoredPhotoPath)) {
            FileUtils.deleteFile(new File(restoredPhotoPath));
            restoredPhotoPath = null;
        }
    }

    /**
     * tempPhotoPath is set before the capture starts because onActivityResult reads it to find the
     * photo; if no temp file can be created, a toast is shown and nothing starts.
     */
    private void launchCameraCapture() {
        File photoFile = null;
        try {
            photoFile = StoragePaths.createTempPhotoFile(getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (photoFile != null) {
            tempPhotoPath = photoFile.getAbsolutePath();
            UrlOpener.captureImage(this, photoFile, REQUEST_CODE_CAMERA);
        } else {
            showMessage(getString(R.string.unable_create_file), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Same as the camera path, but here the temp file later becomes the crop destination for the
     * picked image.
     */
    private void launchGalleryPick() {
        File photoFile = null;
        try {
            photoFile = StoragePaths.createTempPhotoFile(getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (photoFile != null) {
            tempPhotoPath = photoFile.getAbsolutePath();
            UrlOpener.pickImage(this, photoFile, REQUEST_CODE_GALLERY);
        } else {
            showMessage(getString(R.string.unable_create_file), Toast.LENGTH_SHORT);
        }
    }

    private void openChangePassword() {
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        startActivity(intent);
    }

    /**
     * The message shows the username, which PasswordChangeTask sends as its email parameter once
     * the user confirms.
     */
    private void confirmPasswordReset() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.pwd_change_confirmation_fmt, user.getUsername()))
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        // request password reset
                        new PasswordChangeTask(session, user.getUsername()).execute();
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    /**
     * Either photoSource or field may be null; whatever is given goes into a single update
     * request.
     */
    private void saveProfile(AccountInfo session, PhotoSource photoSource, CustomField field) {
        new ProfileUpdateTask(session, photoSource, field).execute();
    }

    /**
     * Posts a password change request for the given account, showing progress while it runs and a
     * result dialog afterwards.
     */
    class PasswordChangeTask extends AsyncTask<Void, Void, HttpResponse> {

        private AccountInfo session;
        private String email;

        public PasswordChangeTask(AccountInfo session, String email) {
            this.session = session;
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected HttpResponse doInBackground(Void... params) {
            HashMap<String, String> urlParams = new HashMap<>();
            // comID is left out when the session has none; email is always sent.
            if (!TextUtils.isEmpty(session.getComId())) {
                urlParams.put("comID", session.getComId());
            }
            urlParams.put("email", email);

            return ApiClient.post(
                    ApiEndpoints.buildUrl("teamwork/public-api/password/change"), urlParams);
        }

        @Override
        protected void onPostExecute(final HttpResponse httpResponse) {
            try {
                hideProgress();

                // Success shows a confirmation dialog; otherwise the server's error code is mapped
                // to text, or a generic network error is shown when there is no response or no
                // error code. Any exception while showing the dialog is printed and dropped.
                if (httpResponse != null && httpResponse.isSuccess()) {
                    AlertDialog dialog = new AlertDialog.Builder(ProfileActivity.this)
                            .setMessage(R.string.pwd_change_request_succeed)
                            .setPositiveButton(R.string.OK, null)
                            .show();
                } else {
                    String message;
                    if (httpResponse != null && httpResponse.getError() != null) {
                        message = ErrorMessages.getMessageForCode(getApplicationContext(),
                                httpResponse.getError());
                    } else {
                        message = getString(R.string.network_error);
                    }

                    AlertDialog dialog = new AlertDialog.Builder(ProfileActivity.this)
                            .setMessage(message)
                            .setPositiveButton(R.string.OK, null)
                            .show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends one update that combines an optional single field change and an optional profile
     * photo; progress is shown before it starts and hidden 500 ms after it finishes.
     */
    class ProfileUpdateTask extends AsyncTask<Void, Void, HttpResponse> {

        private AccountInfo session;
        private PhotoSource photoSource;
        private CustomField field;

        public ProfileUpdateTask(AccountInfo session, PhotoSource photoSource, CustomField field) {
            this.session = session;
            this.photoSource = photoSource;
            this.field = field;
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected HttpResponse doInBackground(Void... params) {
            HashMap<String, String> urlParams = new HashMap<String, String>();
            // Every update carries the client type, app key and access token from the session.
            urlParams.put("clientType", "1");
            urlParams.put("appKey", session.getAppKey());
            urlParams.put("token", session.getAccessTokenValue());

            if (field != null) {
                // displayName goes up as a top-level parameter; any other field goes into
                // customFieldsJson as a one-key object with null sent as "", so a field with id
                // "x" and no value sends {"x":""}.
                if (field.getId().equals("displayName")) {
                    urlParams.put("displayName", field.getValue());
                } else {
                    JSONObject mapping = new JSONObject();
                    try {
                        mapping.put(field.getId(), field.getValue() == null ? "" : field.getValue());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    urlParams.put("customFieldsJson", mapping.toString());
                }
            }

            // The photo is decoded at 256 by 256 bounds, rotated per EXIF, squared and compressed
            // to JPEG; if decoding yields null, no photo part is sent and only the other
            // parameters go up.
            int imageSize = 256;
            byte[] imageBytes = null;
            if (photoSource != null && !TextUtils.isEmpty(photoSource.value)) {
                int orientation;
                Bitmap src;
                switch (photoSource.type) {
                    case URI:
                        try {
                            Uri imageUri = Uri.parse(photoSource.value);
                            src = BitmapUtils.decodeUri(getApplicationContext(), imageUri,
                                    imageSize, imageSize);
                            if (src != null) {
                                // EXIF is read from the Uri's path as a file path, which matches
                                // the crop output because that Uri was built from tempPhotoPath
                                // with Uri.fromFile.
                                orientation = BitmapUtils.readExifOrientation(
                                        new File(imageUri.getPath()).getAbsolutePath());
                                Bitmap bitmap = BitmapUtils.rotateBitmap(src, orientation);
                                // rotateBitmap may hand back the same bitmap; only when it returns
                                // a new one is the source recycled.
                                if (bitmap != src) {
                                    src.recycle();
                                }

                                // extract square thumbnail
                                Bitmap thumbnail = bitmap;
                                // extractThumbnail center-crops and scales, so a 256 by 341 bitmap
                                // becomes 256 by 256; an already square bitmap keeps its size.
                                if (bitmap.getWidth() != bitmap.getHeight()) {
                                    thumbnail = ThumbnailUtils.extractThumbnail
                                            (bitmap, imageSize, imageSize, 2);
                                }
                                imageBytes = BitmapUtils.compressToJpeg(thumbnail);
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        break;
                    // Mirrors the URI case but decodes and reads EXIF straight from the file path;
                    // used for photos recovered from saved state.
                    case FILE:
                        src = BitmapUtils.decodeFile(photoSource.value, imageSize, imageSize);
                        if (src != null) {
                            orientation = BitmapUtils.readExifOrientation(photoSource.value);
                            Bitmap bitmap = BitmapUtils.rotateBitmap(src, orientation);
                            if (bitmap != src) {
                                src.recycle();
                            }

                            // extract square thumbnail
                            Bitmap thumbnail = bitmap;
                            if (bitmap.getWidth() != bitmap.getHeight()) {
                                thumbnail = ThumbnailUtils.extractThumbnail
                                        (bitmap, imageSize, imageSize, 2);
                            }
                            imageBytes = BitmapUtils.compressToJpeg(thumbnail);
                        }
                        break;
                }
            }

            // delete temp files
            ProfileActivity.this.deleteTempPhotos();

            // The temp files were deleted just above, on every update including field-only ones;
            // the "profilePic" part exists only when JPEG bytes were produced, under a fixed file
            // name.
            ByteFilePart filePart = null;
            if (imageBytes != null) {
                filePart = new ByteFilePart("profilePic", "dummy.jpg", "image/jpeg", imageBytes);
            }
            return ApiClient.postFileBytes(
                    ApiEndpoints.buildUrl("api/user/update"), urlParams, filePart);
        }

        @Override
        protected void onPostExecute(final HttpResponse httpResponse) {
            showUpdateResult(httpResponse);
        }

        /**
         * Waits 500 ms on handler before hiding progress; success is silent, and failure shows a
         * toast with the mapped error text or the generic network error.
         */
        protected void showUpdateResult(final HttpResponse httpResponse) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        hideProgress();

                        boolean success = httpResponse != null && httpResponse.isSuccess();
                        if (!success) {
                            String message;
                            if (httpResponse != null && httpResponse.getError() != null) {
                                message = ErrorMessages.getMessageForCode(getApplicationContext(),
                                        httpResponse.getError());
                            } else {
                                message = getString(R.string.network_error);
                            }

                            showMessage(message, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 500);
        }
    }

    /**
     * Builds the header user and the list rows off the main thread; the result is null when the
     * store has no user for the session, and the screen is then left unchanged.
     */
    class LoadProfileTask extends AsyncTask<Void, Void, Pair<User, ArrayList<ListEntry>>> {

        @Override
        protected Pair<User, ArrayList<ListEntry>> doInBackground(Void... params) {
            User user = getApp().getMessageStore().loadUser(session.getTbId());
            if (user != null) {
                HashMap<String, String> map = user.getPropertiesMapping();
                // The same general block flag as applyBlockSettings; here it makes every field row
                // non-editable.
                boolean blockProfileUpdate =
                        map.containsKey("blockUserProfileUpdateByHimself") &&
                        map.get("blockUserProfileUpdateByHimself").equals("Y");

                // prepare fields
                HashMap<String, CustomField> fields = getApp().getConfigStore()
                        .getUserConfig(session.getTbId()).getCustomFieldsMapping();
                HashMap<String, String> data = user.getCustomFieldsMapping();
                ArrayList<ListEntry> phones = new ArrayList<>();
                ArrayList<ListEntry> emails = new ArrayList<>();
                ArrayList<ListEntry> addresses = new ArrayList<>();
                ArrayList<ListEntry> others = new ArrayList<>();
                // Rows come from the configured field definitions, so user values without a
                // definition are not shown, and a definition with no user value gets null.
                for (Map.Entry<String, CustomField> e : fields.entrySet()) {
                    String key = e.getKey();
                    CustomField field = e.getValue();

                    // update value
                    field.setValue(data.get(key));

                    // The new value is set on the configured field object itself before it is
                    // wrapped.
                    FieldEntry entry = new FieldEntry(field);

                    // allow editing only if profile updates aren't blocked and the field isn't protected
                    if ((!blockProfileUpdate && !field.isProtected())) {
                        entry.setEditable(true);
                    } else {
                        entry.setEditable(false);
                    }

                    // A row is kept if it is editable or has a value, so empty read-only fields
                    // are hidden; a type outside the listed ones is dropped even when it has a
                    // value.
                    if (entry.isEditable() || !TextUtils.isEmpty(field.getValue())) {
                        // group fields
                        switch (field.getType()) {
                            case "FIELD_PHONE":
                                phones.add(entry);
                                break;
                            case "FIELD_EMAIL":
                                emails.add(entry);
                                break;
                            case "FIELD_ADDRESS":
                                addresses.add(entry);
                                break;
                            case "FIELD_TEXT":
                            case "FIELD_LONGTEXT":
                            case "FIELD_URL":
                            case "FIELD_DATE":
                            case "FIELD_ANNIVERSARY":
                                others.add(entry);
                                break;
                        }
                    }
                }

                // add username as a readonly field if it's allowed
                boolean usernameDisplayEnabled = isUsernameDisplayEnabled();
                // The username row takes its value from the activity's user field, which here is
                // the previously bound user, not the one just loaded.
                if (usernameDisplayEnabled) {
                    // add protected field with saved value
                    CustomField field = new CustomField(
                            "tb_username", "work", "FIELD_EMAIL");
                    field.setValue(ProfileActivity.this.user.getUsername());
                    field.setProtected(true);
                    FieldEntry entry = new FieldEntry(field);
                    // Marked editable yet protected, so a click reaches editField, which ignores
                    // protected fields.
                    entry.setEditable(true);
                    emails.add(entry);
                }

                // sort by name
                Collections.sort(phones, new Comparator<ListEntry>() {
                    @Override
                    public int compare(ListEntry lhs, ListEntry rhs) {
                        return compareByName((FieldEntry) lhs, (FieldEntry) rhs);
                    }

                    // String.compareTo on field names is case-sensitive, so uppercase names sort
                    // before lowercase ones, "Work" before "home"; the casts hold because each
                    // list only receives FieldEntry objects.
                    protected int compareByName(FieldEntry o1, FieldEntry o2) {
                        return o1.getField().getName().compareTo(o2.getField().getName());
                    }
                });
                Collections.sort(emails, new Comparator<ListEntry>() {
                    @Override
                    public int compare(ListEntry lhs, ListEntry rhs) {
                        return compareByName((FieldEntry) lhs, (FieldEntry) rhs);
                    }

                    protected int compareByName(FieldEntry o1, FieldEntry o2) {
                        return o1.getField().getName().compareTo(o2.getField().getName());
                    }
                });
                Collections.sort(addresses, new Comparator<ListEntry>() {
                    @Override
                    public int compare(ListEntry lhs, ListEntry rhs) {
                        return compareByName((FieldEntry) lhs, (FieldEntry) rhs);
                    }

                    protected int compareByName(FieldEntry o1, FieldEntry o2) {
                        return o1.getField().getName().compareTo(o2.getField().getName());
                    }
                });
                Collections.sort(others, new Comparator<ListEntry>() {
                    @Override
                    public int compare(ListEntry lhs, ListEntry rhs) {
                        return compareByName((FieldEntry) lhs, (FieldEntry) rhs);
                    }

                    protected int compareByName(FieldEntry o1, FieldEntry o2) {
                        return o1.getField().getName().compareTo(o2.getField().getName());
                    }
                });

                // mark first entries of grouped fields as visible
                if (phones.size() > 0) {
                    ((FieldEntry) phones.get(0)).setVisible(true);
                }
                // Only the first entry of each non-empty group gets the visible flag.
                if (emails.size() > 0) {
                    ((FieldEntry) emails.get(0)).setVisible(true);
                }
                if (addresses.size() > 0) {
                    ((FieldEntry) addresses.get(0)).setVisible(true);
                }
                if (others.size() > 0) {
                    ((FieldEntry) others.get(0)).setVisible(true);
                }

                // prepare fields list
                ArrayList<ListEntry> profileItems = new ArrayList<>();
                // Final order is phones, emails, addresses, others; the password row is added in
                // front later, on the main thread.
                profileItems.addAll(phones);
                profileItems.addAll(emails);
                profileItems.addAll(addresses);
                profileItems.addAll(others);

                return Pair.create(user, profileItems);
            }
            return null;
        }

        /**
         * Runs on the main thread: replaces user and items, rebinds the header, adds the password
         * row unless blockPasswordChangeByHimself is exactly "Y", refreshes the list and reapplies
         * the block settings.
         */
        @Override
        protected void onPostExecute(Pair<User, ArrayList<ListEntry>> result) {
            // prepare fields
            if (result != null) {
                user = result.first;
                items = result.second;

                // bind header section
                bindHeader();

                HashMap<String, String> map = user.getPropertiesMapping();

                // add password section if it's allowed
                if (!map.containsKey("blockPasswordChangeByHimself") ||
                        !map.get("blockPasswordChangeByHimself").equals("Y")) {
                    // The placeholder sits at position 0, and the click listener maps it to the
                    // password flow.
                    items.add(0, new PlaceholderEntry());
                }

                // apply changes
                adapter.setItems(items);
                // A full refresh, since the adapter now holds a different list object.
                adapter.notifyDataSetChanged();

                applyBlockSettings(map);
            }
        }
    }
}
