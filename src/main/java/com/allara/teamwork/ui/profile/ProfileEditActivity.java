/*
 * Shows the signed-in user's profile for editing: a collapsing header with avatar and display name
 * sits above a RecyclerView of profile fields grouped by type. onCreate loads the session and
 * cached user, builds and styles the views, fills the list from the profile schema, then loads the
 * avatar; the order matters because later steps use the adapter and views made earlier. While the
 * activity is started, a local broadcast triggers a background reload of the user into the
 * userInfo field. Helpers launch the camera or gallery, and ProfileUpdateTask posts the display
 * name, custom fields as JSON and a downscaled avatar as one multipart request, then reports the
 * outcome in a dialog.
 */
package com.allara.teamwork.ui.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.view.CircularImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ProfileListItem;
import unnamed.ProfileFieldItem;
import unnamed.FieldListAdapter;
import unnamed.HeaderColorStore;
import unnamed.ColorUtils;
import unnamed.ImageLoader;
import unnamed.DisplayUtil;
import unnamed.ErrorMessages;
import unnamed.MediaFiles;
import unnamed.BitmapUtils;
import unnamed.ResponseHandler;
import unnamed.ApiResponse;
import unnamed.HttpRequest;
import unnamed.UrlHelper;
import unnamed.Session;
import unnamed.ProfileField;
import unnamed.UserInfo;
import unnamed.SystemConfig;
import unnamed.ProfileSchema;
import unnamed.AccountManager;

public class ProfileEditActivity extends BaseActivity {
    /**
     * Bundle key under which onSaveInstanceState stores tempPhotoPath, so the camera output path
     * survives activity recreation.
     */
    public static final String RESTORE_PHOTO_PATH_KEY = "RESTORE_TEMP_PHOTO_PATH";

    /**
     * Request codes passed to startActivityForResult to tell camera results from gallery results.
     */
    private static final int REQUEST_TAKE_PHOTO = 0;
    private static final int REQUEST_PICK_IMAGE = 1;

    private Session session;
    private UserInfo userInfo;
    private ArrayList<ProfileListItem> profileFields;

    /**
     * Absolute path of the file the camera app is told to write into; set in takePhoto just before
     * launching.
     */
    private String tempPhotoPath;
    /**
     * Starts as the user's avatar URL; its sourceType decides how loadAvatar and the upload task
     * read the path.
     */
    private AvatarSource avatarSource;

    private FloatingActionButton doneButton;

    private AppBarLayout appBar;
    private CollapsingToolbarLayout collapsingToolbar;
    private LinearLayout headerLayout;
    private CircularImageView avatarView;
    private TextView displayNameView;

    private RecyclerView userFieldsList;
    private ProfileFieldsAdapter fieldsAdapter;

    /**
     * Registered only between onStart and onStop, so updates arrive only while the screen is
     * started.
     */
    private BroadcastReceiver userUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshUserInfo();
        }
    };
    /**
     * Created with the activity on the main thread; used to post header layout changes and
     * refresh-task starts.
     */
    private Handler handler2 = new Handler();

    /**
     * Stays WHITE unless a stored header color parses; WHITE means the default header styling is
     * kept.
     */
    private int headerColor = Color.WHITE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = AccountManager.getSession(getApplicationContext());
        // The user comes from the store keyed by the session id, and lines below read it at once,
        // so it must be cached before this screen opens.
        userInfo = getTeamworkApplication().getUserStore().getUser(session.getId());

        setContentView(R.layout.activity_profile_edit);

        Toolbar toolbar = setupToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Initial avatar source is the stored URL, loaded directly by the image loader.
        avatarSource = new AvatarSource(userInfo.getAvatarUrl(), AvatarSource.PhotoSourceType.URL);

        profileFields = new ArrayList<ProfileListItem>();
        fieldsAdapter = new ProfileFieldsAdapter(ProfileEditActivity.this, profileFields);
        fieldsAdapter.setOnItemClickListener(new FieldListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                ArrayList<ProfileListItem> data = fieldsAdapter.getItems();
                if (data != null && data.size() > 0) {

                }
            }
        });

        // Views must exist before the field list is filled and before loadAvatar writes into
        // avatarView.
        getProgressFragment();
        checkForUpdates();
        loadAvatar(avatarSource, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null path is stored when no photo has been requested yet.
        outState.putString(RESTORE_PHOTO_PATH_KEY, tempPhotoPath);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshes on every start, because broadcasts sent while stopped are never received.
        refreshUserInfo();
        IntentFilter iff = new IntentFilter();
        iff.addAction("USER_UPDATE_ACTION");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(userUpdateReceiver, iff);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Matches the registration in onStart, so the receiver is never left registered after the
        // activity stops.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(userUpdateReceiver);
    }

    private void getProgressFragment() {
        doneButton = (FloatingActionButton) findViewById(R.id.profileedit_done_btn);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The button shows a camera icon tinted with the primary color.
        doneButton.setImageDrawable(DisplayUtil.getTintedDrawable(getResources(), R.drawable.ic_camera_alt_white_48dp, R.color.colorPrimary));

        headerLayout = (LinearLayout) findViewById(R.id.profileedit_header);
        avatarView = (CircularImageView) findViewById(R.id.profileedit_avatar);
        displayNameView = (TextView) findViewById(R.id.profileedit_displayname);
        // Header geometry read once here and captured by the offset listener below: the expanded
        // and collapsed left margins, the bottom margin and the full avatar size.
        final int marginBottom = getResources().getDimensionPixelSize(R.dimen.contact_detail_header_bottom_margin);
        final int collapsedMarginLeft = getResources().getDimensionPixelSize(R.dimen.contact_detail_header_left_margin_collapse);
        final int expandMarginLeft = getResources().getDimensionPixelSize(R.dimen.contact_detail_header_left_margin);
        final int avatarSizeExpanded = getResources().getDimensionPixelSize(R.dimen.contact_detail_avatar_size);
        displayNameView.setTextSize(26);

        appBar = (AppBarLayout) findViewById(R.id.appbar);
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // percentage runs from 0 when fully expanded to 1 when fully collapsed; e.g.
                // maxScroll 300 and offset -150 give 0.5, so avatarScale 0.75 and nameScale 0.85,
                // a text size of 22.1.
                int maxScroll = appBarLayout.getTotalScrollRange();
                final float percentage = (float) Math.abs(verticalOffset) / (float) maxScroll;
                // The avatar shrinks from full size (1.0) to half (0.5), and the name from 1.0 to
                // 0.7 of its 26sp size.
                final float avatarScale = (float)(0.5 - percentage * 0.5 + 0.5);
                final float nameScale = (float)(0.7 + (0.3 - percentage * 0.3));
                // The layout changes are posted to run after this callback returns, rather than
                // inside the app bar's offset dispatch.
                handler2.post(new Runnable() {
                    @Override
                    public void run() {
                        CollapsingToolbarLayout.LayoutParams lp = (CollapsingToolbarLayout.LayoutParams) headerLayout.getLayoutParams();
                        // Linear interpolation between the two margins; e.g. 72 expanded and 16
                        // collapsed at 0.5 gives 44.
                        lp.leftMargin = (int) (expandMarginLeft + (collapsedMarginLeft - expandMarginLeft) * percentage);
                        // The bottom margin drops to 0 at full collapse.
                        lp.bottomMargin = (int) (marginBottom * (1 - percentage));
                        headerLayout.setLayoutParams(lp);
                        LinearLayout.LayoutParams avatarParams = (LinearLayout.LayoutParams) avatarView.getLayoutParams();
                        avatarParams.width = (int) (avatarSizeExpanded * avatarScale);
                        avatarParams.height = (int) (avatarSizeExpanded * avatarScale);
                        avatarView.setLayoutParams(avatarParams);
                        displayNameView.setTextSize(26 * nameScale);
                    }
                });
            }
        });

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        // Transparent scrims let the header background color show through when the toolbar
        // collapses.
        collapsingToolbar.setContentScrimColor(Color.parseColor("#00000000"));
        collapsingToolbar.setStatusBarScrimColor(Color.parseColor("#00000000"));

        userFieldsList = (RecyclerView) findViewById(R.id.profileedit_userfields_list);
        userFieldsList.setLayoutManager(new LinearLayoutManager(ProfileEditActivity.this));
        userFieldsList.setAdapter(fieldsAdapter);

        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        // Turning off change animations lets notifyItemRangeChanged rebind rows without the
        // default cross-fade.
        animator.setSupportsChangeAnimations(false);
        userFieldsList.setItemAnimator(animator);

        // Colors are stored per session id and avatar URL; null means none is stored, and an
        // unparsable value is logged and leaves headerColor WHITE.
        String savedColor = HeaderColorStore.getColor(getApplicationContext(), session.getId(), userInfo.getAvatarUrl());
        if (savedColor != null) {
            try {
                headerColor = Color.parseColor(savedColor);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A dark header gets light text and the plain white back icon; a light header gets dark
        // text and a back icon tinted dark.
        if (headerColor != Color.WHITE) {
            appBar.setBackgroundColor(headerColor);
            Toolbar toolbar = setupToolbar();
            if (ColorUtils.isDarkColor(getApplicationContext(), headerColor)) {
                if (toolbar != null)
                    toolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_white_24dp);
                displayNameView.setTextColor(ContextCompat.getColor(ProfileEditActivity.this, R.color.light_text));
            } else {
                if (toolbar != null)
                    toolbar.setNavigationIcon(DisplayUtil.getTintedDrawable(getResources(), R.drawable.ic_keyboard_backspace_white_24dp, R.color.dark_text));
                displayNameView.setTextColor(ContextCompat.getColor(ProfileEditActivity.this, R.color.dark_text));
            }
        }
    }

    /**
     * An empty or null path hides the avatar (INVISIBLE keeps its space) and toasts only when
     * showFailMsg is set; otherwise sourceType picks how the path is read, and every image is
     * resized to the square avatar size and center-cropped.
     */
    private void loadAvatar(AvatarSource source, boolean showFailMsg) {
        if (TextUtils.isEmpty(source.path)) {
            avatarView.setVisibility(View.INVISIBLE);
            if (showFailMsg) {
                Toast.makeText(ProfileEditActivity.this, getString(R.string.Alert_Load_Profile_Picture_Fail), Toast.LENGTH_SHORT).show();
            }
        } else {
            int size = getResources().getDimensionPixelSize(R.dimen.contact_detail_avatar_size);
            switch (source.sourceType) {
                case URI:
                    Uri uri = Uri.parse(source.path);
                    ImageLoader.with(ProfileEditActivity.this).load(uri).resize(size, size).centerCrop().into(avatarView);
                    break;
                case FILE:
                    File file = new File(source.path);
                    ImageLoader.with(ProfileEditActivity.this).load(file).resize(size, size).centerCrop().into(avatarView);
                    break;
                case URL:
                    ImageLoader.with(ProfileEditActivity.this).load(source.path).resize(size, size).centerCrop().into(avatarView);
            }
            avatarView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the field list: each user value whose key has a schema definition becomes an editable
     * item, bucketed by type; keys without a definition are dropped. Each bucket is sorted by
     * field name, its first item is flagged as a section start, and the buckets are joined phone,
     * email, address, other.
     */
    private void checkForUpdates() {
        ProfileSchema theSystemProfile = getTeamworkApplication().getConfigStore().getProfileSchema(session.getId());
        HashMap<String, String> currentUserData = userInfo.getFieldValues();

        ArrayList<ProfileListItem> phoneFields = new ArrayList<ProfileListItem>();
        ArrayList<ProfileListItem> emailFields = new ArrayList<ProfileListItem>();
        ArrayList<ProfileListItem> addrFields = new ArrayList<ProfileListItem>();
        ArrayList<ProfileListItem> otherFields = new ArrayList<ProfileListItem>();

        for (Map.Entry<String, String> entry : currentUserData.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            ProfileField field = theSystemProfile.getField(key);
            if (field != null) {
                ProfileFieldItem fieldItem;
                // The schema field carries the user's value into the item built from it.
                field.setValue(currentUserData.get(key));
                fieldItem = new ProfileFieldItem(field);
                fieldItem.setEditable(true);

                switch (field.getType()) {
                    case "FIELD_PHONE":
                        phoneFields.add(fieldItem);
                        break;
                    case "FIELD_EMAIL":
                        emailFields.add(fieldItem);
                        break;
                    case "FIELD_ADDRESS":
                        addrFields.add(fieldItem);
                        break;
                    // Any type other than the three named ones lands in the last section.
                    default:
                        otherFields.add(fieldItem);
                }
            }
        }

        // The username row joins the email section but is left without setEditable(true).
        if (isUsernameDisplayEnabled()) {
            ProfileField usernameItem = new ProfileField("tb_username", "work", "FIELD_EMAIL");
            usernameItem.setValue(userInfo.getUsername());
            emailFields.add(new ProfileFieldItem(usernameItem));
        }

        // String.compareTo is case-sensitive, so "Zip" sorts before "city"; the other three sorts
        // below use the same rule.
        Collections.sort(phoneFields, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareItems((ProfileFieldItem) o1, (ProfileFieldItem) o2);
            }

            public int compareItems(ProfileFieldItem fieldItem1, ProfileFieldItem fieldItem2) {
                return fieldItem1.getField().getName().compareTo(fieldItem2.getField().getName());
            }
        });

        Collections.sort(emailFields, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareItems((ProfileFieldItem) o1, (ProfileFieldItem) o2);
            }

            public int compareItems(ProfileFieldItem fieldItem1, ProfileFieldItem fieldItem2) {
                return fieldItem1.getField().getName().compareTo(fieldItem2.getField().getName());
            }
        });

        Collections.sort(addrFields, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareItems((ProfileFieldItem) o1, (ProfileFieldItem) o2);
            }

            public int compareItems(ProfileFieldItem fieldItem1, ProfileFieldItem fieldItem2) {
                return fieldItem1.getField().getName().compareTo(fieldItem2.getField().getName());
            }
        });

        Collections.sort(otherFields, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareItems((ProfileFieldItem) o1, (ProfileFieldItem) o2);
            }

            public int compareItems(ProfileFieldItem fieldItem1, ProfileFieldItem fieldItem2) {
                return fieldItem1.getField().getName().compareTo(fieldItem2.getField().getName());
            }
        });

        // Marks the first row of each non-empty section; empty sections get no flag and add no
        // rows.
        if (phoneFields.size() > 0) {
            ((ProfileFieldItem) phoneFields.get(0)).setFirstInSection(true);
        }
        if (emailFields.size() > 0) {
            ((ProfileFieldItem) emailFields.get(0)).setFirstInSection(true);
        }
        if (addrFields.size() > 0) {
            ((ProfileFieldItem) addrFields.get(0)).setFirstInSection(true);
        }
        if (otherFields.size() > 0) {
            ((ProfileFieldItem) otherFields.get(0)).setFirstInSection(true);
        }

        // A fresh list replaces the one given to the adapter in onCreate, and setItems hands it
        // over before rows 0 to size-1 are rebound.
        profileFields = new ArrayList<ProfileListItem>();

        profileFields.addAll(phoneFields);
        profileFields.addAll(emailFields);
        profileFields.addAll(addrFields);
        profileFields.addAll(otherFields);

        fieldsAdapter.setItems(profileFields);
        fieldsAdapter.notifyItemRangeChanged(0, profileFields.size());
    }

    /**
     * True only when the config value is exactly "Y"; a missing value or any other value gives
     * false.
     */
    private boolean isUsernameDisplayEnabled() {
        SystemConfig sysConfig = getTeamworkApplication().getConfigStore().getSystemConfig(session.getId());
        return sysConfig.getValue("enableDisplayOfUsername") != null && sysConfig.getValue("enableDisplayOfUsername").equals("Y");
    }

    /**
     * which carries the chosen menu item id; any id other than the two below is ignored.
     */
    private void showPhotoChooser() {
        new BottomSheet.Builder(ProfileEditActivity.this, R.style.TB_BottomSheet)
                .title(getString(R.string.Choose_Profile_Picture) + ":")
                .sheet(R.menu.menu_bottom_sheet_camera)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case R.id.action_take_photo:
                                takePhoto();
                                break;
                            case R.id.action_choose_from_gallery:
                                pickPhotoFromGallery();
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * Fails with a toast when no camera app can handle the intent. If the image file cannot be
     * created, a toast shows and nothing is launched.
     */
    private void takePhoto() {
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePhotoIntent.resolveActivity(getPackageManager()) != null) {
            File imageFile = null;
            try {
                imageFile = MediaFiles.createImageFile(getApplicationContext());
            } catch (IOException e) {
                Toast.makeText(ProfileEditActivity.this, getString(R.string.Alert_Take_Image_Fail), Toast.LENGTH_SHORT).show();
            }
            if (imageFile != null) {
                // The path is recorded before launch, because the camera writes the full image to
                // the EXTRA_OUTPUT file instead of returning it.
                tempPhotoPath = imageFile.getAbsolutePath();
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                startActivityForResult(takePhotoIntent, REQUEST_TAKE_PHOTO);
            }
        } else {
            Toast.makeText(ProfileEditActivity.this, getString(R.string.Alert_Open_Intent_Fail), Toast.LENGTH_SHORT).show();
        }
    }

    private void pickPhotoFromGallery() {
        Intent pickImageIntent = new Intent(Intent.ACTION_PICK);
        pickImageIntent.setType("image/*");
        if (pickImageIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(pickImageIntent, REQUEST_PICK_IMAGE);
        } else {
            Toast.makeText(ProfileEditActivity.this, getString(R.string.Alert_Open_Intent_Fail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Blocked only when the user's settings hold this key with the value "Y".
     */
    private boolean isProfileUpdateBlocked() {
        HashMap<String, String> extraData = userInfo.getSettings();
        return (extraData.containsKey("blockUserProfileUpdateByHimself")
                && extraData.get("blockUserProfileUpdateByHimself").equals("Y"));
    }

    /**
     * The task is created and started from a Runnable posted to handler2, that is, on the main
     * thread.
     */
    private void refreshUserInfo() {
        handler2.post(new Runnable() {
            @Override
            public void run() {
                new ProfileRefreshTask(session).execute();
            }
        });
    }

    /**
     * Reads the user from the store off the main thread and assigns it back on the main thread. A
     * null result keeps the previous userInfo. Only that field changes; nothing here redraws the
     * header or the field list.
     */
    class ProfileRefreshTask extends AsyncTask<Void, Void, UserInfo> {
        private Session session;

        public ProfileRefreshTask(Session session) {
            this.session = session;
        }

        @Override
        protected UserInfo doInBackground(Void... params) {
            return loadUserInfo(params);
        }

        protected UserInfo loadUserInfo(Void... params) {
            return getTeamworkApplication().getUserStore().getUser(session.getId());
        }

        @Override
        protected void onPostExecute(UserInfo userInfo) {
            applyUserInfo(userInfo);
        }

        protected void applyUserInfo(UserInfo userInfo) {
            if (userInfo != null) {
                ProfileEditActivity.this.userInfo = userInfo;
            }
        }
    }


    /**
     * Shows a progress dialog, sends the profile as one multipart POST in the background, then
     * hides the dialog and reports the result.
     */
    class ProfileUpdateTask extends AsyncTask<Void, Void, ApiResponse> {
        private Session session;
        private String displayName;
        private AvatarSource avatarSource;
        /**
         * Stays null unless an avatar is decoded, and is then sent as-is in the profilePic part.
         */
        private byte[] avatarBytes;
        private HashMap<String,String> customFields;

        public ProfileUpdateTask(Session session, String displayName, AvatarSource avatarSource, HashMap<String,String> customFields) {
            this.session = session;
            this.displayName = displayName;
            this.avatarSource = avatarSource;
            this.customFields = customFields;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            return uploadProfile(params);
        }

        protected ApiResponse uploadProfile(Void... params) {
            HashMap<String,String> postParams = new HashMap<String,String>();
            // Fixed client type plus the session's app key and token identify the caller to the
            // endpoint.
            postParams.put("clientType", "1");
            postParams.put("appKey", session.getAppKey());
            postParams.put("token", session.getToken());
            postParams.put("displayName", displayName);

            // Every entry becomes a JSON string property, with null values sent as "";
            // iterator.remove empties the caller's map as it goes, so the map passed in is empty
            // afterwards.
            if (customFields.size() > 0) {
                JSONObject jsonObject = new JSONObject();
                Iterator<Map.Entry<String, String>> iterator = customFields.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    String name = entry.getKey();
                    String value = entry.getValue() == null ? "" : entry.getValue();
                    try {
                        jsonObject.put(name, value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    iterator.remove();
                }
                postParams.put("customFieldsJson", jsonObject.toString());
            }

            // Only URI and FILE sources are decoded, bounded to 800 by 800 before conversion to
            // bytes; a URL source, an empty path or a failed decode sends no picture bytes.
            if (avatarSource != null && !TextUtils.isEmpty(avatarSource.path)) {
                switch (avatarSource.sourceType) {
                    case URI:
                        try {
                            Bitmap rawImage = BitmapUtils.decodeUri(getApplicationContext(),
                                    Uri.parse(avatarSource.path), 800, 800);
                            if (rawImage != null) {
                                avatarBytes = BitmapUtils.toByteArray(rawImage);
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        break;
                    case FILE:
                        Bitmap rawImage = BitmapUtils.decodeFile(avatarSource.path, 800, 800);
                        if (rawImage != null) {
                            avatarBytes = BitmapUtils.toByteArray(rawImage);
                        }
                        break;
                }
            }
            return ResponseHandler.parse(HttpRequest.postMultipart(UrlHelper.getApiUrl("api/user/update"),
                    postParams, "profilePic", avatarBytes));
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            onUploadResult(response);
        }

        /**
         * On success, pressing OK closes the screen; otherwise the dialog shows a message derived
         * from the response, which may be null, and the screen stays open.
         */
        protected void onUploadResult(ApiResponse response) {
            hideProgressDialog();

            if (response != null && response.success) {
                new AlertDialog.Builder(ProfileEditActivity.this)
                    .setMessage(R.string.Alert_Update_Profile_Success)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
            } else {
                new AlertDialog.Builder(ProfileEditActivity.this)
                        .setMessage(ErrorMessages.getMessage(getApplicationContext(), response))
                        .setPositiveButton(R.string.OK, null)
                        .show();
            }
        }
    }

    /**
     * Pairs an avatar path with how to read it: as a web URL, a content URI or a local file path.
     * The outer class reads its private fields directly.
     */
    static class AvatarSource {
        private String path;
        private PhotoSourceType sourceType;

        public AvatarSource(String path, PhotoSourceType sourceType) {
            this.path = path;
            this.sourceType = sourceType;
        }

        public enum PhotoSourceType {
            URL, URI, FILE
        }

    }

}
