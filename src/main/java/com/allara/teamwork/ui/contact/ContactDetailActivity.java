/*
 * Shows one contact's details under a collapsing app bar header. onCreate parses the contact from
 * the launch intent's JSON extra and builds the status bar, toolbar, overflow menu, header and
 * field list. Each onStart reloads the contact in a background task and registers a local
 * broadcast receiver that triggers another reload. The loaded fields are grouped, sorted and given
 * to the adapter behind a leading spacer row that opens the message library. The header color is
 * read from a per-avatar cache or extracted from the avatar with Palette, and app bar offset
 * changes resize and reposition the avatar and text.
 */
package com.allara.teamwork.ui.contact;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import com.allara.teamwork.R;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.messagelibrary.MessageLibraryActivity;
import com.allara.teamwork.ui.recent.fab.TeamworkEvent;
import com.allara.teamwork.ui.view.CircularImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountInfo;
import unnamed.AliasedContactItem;
import unnamed.AppConfig;
import unnamed.AvatarColorCache;
import unnamed.ColorUtils;
import unnamed.ConversationId;
import unnamed.Contact;
import unnamed.CustomField;
import unnamed.DeviceInfo;
import unnamed.FieldEntry;
import unnamed.FieldListAdapter;
import unnamed.FileUtils;
import unnamed.ImageLoadCallback;
import unnamed.ImageLoader2;
import unnamed.LetterAvatarDrawable;
import unnamed.ListEntry;
import unnamed.ServiceLocator;
import unnamed.SessionPreferences;
import unnamed.SpacerEntry;
import unnamed.StatusBarTintManager;
import unnamed.FilePaths;
import unnamed.UrlOpener;
import unnamed.UserConfig;
import unnamed.VCardExporter;
import unnamed.ViewUtils;

/**
 * Implements the app bar offset listener to animate the header, and the image load callback so
 * avatar downloads land in onLoadComplete.
 */
public class ContactDetailActivity extends BaseActivity implements AppBarLayout.OnOffsetChangedListener, ImageLoadCallback {
    /**
     * The extra holds the whole contact serialized as JSON, not just an identifier.
     */
    public static final String EXTRA_CONTACT = "EXTRA_CONTACT";
    /**
     * Request code for the vCard viewer; its result only triggers deletion of the temporary .vcf
     * file.
     */
    private static final int REQUEST_EXPORT_VCARD = 0;
    /**
     * Request code for the message library; its result may carry a deleted-messages tracker that
     * is passed on to this activity's caller.
     */
    private static final int REQUEST_MESSAGE_LIBRARY = 13;
    /**
     * The same key is used to read the message library's result and to write this activity's own
     * result.
     */
    public static final String RESULT_DELETED_CHAT_MESSAGES = "RESULT_DELETED_CHAT_MESSAGES";
    /**
     * Created during field initialization, so it is bound to the thread constructing the activity;
     * posted work from receivers and Palette callbacks runs there.
     */
    private Handler mainHandler = new Handler();
    /**
     * Replaced by each successful LoadContactTask; read by click handlers, the receiver and header
     * setup.
     */
    private Contact contact;
    private FieldListAdapter adapter;
    /**
     * Starts empty and shared with the adapter; applyLoadedContact replaces it with a fresh list
     * that starts with a spacer.
     */
    private ArrayList<ListEntry> items;

    // app bar
    private AppBarLayout appBar;
    /**
     * Its scrim colors are set to transparent in setupViews so the header background stays visible
     * when collapsed.
     */
    private CollapsingToolbarLayout collapsingToolbar;
    private FloatingActionButton fab;
    private RecyclerView detailsList;
    /**
     * Receives the header color, either directly from the cache or through the color animation in
     * applyPaletteColor.
     */
    private LinearLayout headerBackground;
    private LinearLayout avatarContainer;
    private CircularImageView avatarView;
    private TextView nameView;
    private TextView titleView;
    /**
     * Shown manually below API 21 when the bar is nearly collapsed; see onOffsetChanged.
     */
    private View toolbarShadow;

    // header values
    private ImageView overflowButton;
    /**
     * These pixel dimensions are read once in setupViews and drive the interpolation in
     * onOffsetChanged.
     */
    private int avatarBottomMargin;
    private int expandedLeftMargin;
    private int collapsedLeftMargin;
    private int titleRightMargin;
    private int avatarSize;

    /**
     * Registered for three actions, but only the contact update action leads to a reload, and only
     * when this contact's id is in the new or the updated id list.
     */
    private BroadcastReceiver contactUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent with a null action would throw here, because equals is called on the
            // action.
            if (intent.getAction().equals("CONTACT_UPDATE_ACTION")) {
                ArrayList<Integer> newTbIds = intent.getIntegerArrayListExtra("CONTACT_NEW_TBIDS");
                ArrayList<Integer> updateTbIds = intent.getIntegerArrayListExtra("CONTACT_UPDATE_TBIDS");

                // Either list may be missing from the intent, so each is null-checked before the
                // lookup.
                if ((newTbIds != null && newTbIds.contains(contact.getTbId())) || (updateTbIds != null && updateTbIds.contains(contact.getTbId()))) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadContact();
                        }
                    });
                }
            }
        }
    };

    private void openMessageLibrary() {
        // The conversation id is serialized to JSON for the library screen, and the request code
        // lets onActivityResult forward deletions.
        ConversationId conversationId = new ConversationId(contact.getTbId(), false);
        Intent intent = new Intent(this, MessageLibraryActivity.class);
        intent.putExtra("EXTRA_CHAT_SESSION", ServiceLocator.getJsonHelper().toJson(conversationId));
        startActivityForResult(intent, REQUEST_MESSAGE_LIBRARY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case REQUEST_EXPORT_VCARD:
                // Must match the path written in buildVcardFiles; the file is removed once the
                // viewer returns, whatever its result code.
                String tempVcfPath = FilePaths.getTempDirPath(getApplicationContext()) + File.separator + "temp.vcf";
                File vcfFile = new File(tempVcfPath);
                if (vcfFile.exists()) {
                    FileUtils.deleteFile(vcfFile);
                }
                break;
            case REQUEST_MESSAGE_LIBRARY:
                // Forwards the tracker only on RESULT_OK with data; otherwise this activity's
                // pending result is left as it was.
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    String deletedMsgTracker = intent.getStringExtra(RESULT_DELETED_CHAT_MESSAGES);
                    Intent data = new Intent();
                    data.putExtra(RESULT_DELETED_CHAT_MESSAGES, deletedMsgTracker);
                    setResult(Activity.RESULT_OK, data);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the base class already finished the activity, none of the setup below runs.
        if (isFinishing()) {
            return;
        }

        // Must be set before setupActionBar3 and setupViews, which read the account id through
        // isSaveToDeviceDisabled and the color cache.
        currentAccount = SessionPreferences.getCurrentSessionInfo(getApplicationContext());

        // get contact
        String contactId = getIntent().getStringExtra(EXTRA_CONTACT);
        if (!TextUtils.isEmpty(contactId)) {
            // Stays null when the extra is missing or empty; later code dereferences contact
            // directly.
            contact = ServiceLocator.getJsonHelper().fromJson(contactId, Contact.class);
        }

        // setup status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The translucent status bar is requested only on KitKat and newer, but the tint
            // manager below is configured on every version.
            setTranslucentStatusBar(true);
        }
        StatusBarTintManager statusBarTint = new StatusBarTintManager(this);
        statusBarTint.setTintEnabled(true);
        statusBarTint.setTintColor(Color.parseColor("#1A000000"));

        setContentView(R.layout.activity_contact_detail);

        // setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The title is blank because the header's name and title views show the contact.
        setActivityTitle("");

        // setup list
        items = new ArrayList<>();
        // The adapter is built over the still-empty list here and attached to the RecyclerView in
        // setupViews.
        adapter = new FieldListAdapter(this, items);
        adapter.setListener(new FieldListAdapter.ClickListener() {
            @Override
            public void onPositionClick(int position) {
                // Positions index the adapter's current list, whose first item is the spacer that
                // applyLoadedContact inserts.
                ArrayList<ListEntry> items = adapter.getItems();
                if (items != null && items.size() > 0) {
                    ListEntry entry = items.get(position);
                    // Every non-spacer row is treated as a FieldEntry.
                    if (entry instanceof SpacerEntry) {
                        openMessageLibrary();
                    } else {
                        CustomField customField = ((FieldEntry) entry).getField();
                        // Field types not listed here, such as text or date, do nothing on click.
                        switch (customField.getType()) {
                            case "FIELD_PHONE":
                                // The event payload records the contact id, a false group flag and
                                // the serialized field; a JSONException is only printed and the
                                // event is still inserted with whatever was put.
                                JSONObject jsonData = new JSONObject();
                                try {
                                    jsonData.put("tbId", contact.getTbId());
                                    jsonData.put("isGroup", false);
                                    jsonData.put("field", ServiceLocator.getJsonHelper().toJson(customField));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                TeamworkEvent event = new TeamworkEvent(new Date(), "call", contact.getKey(), jsonData);
                                // The call is logged to the recent FAB helper before the dialer
                                // opens.
                                getApp().getRecentFabHelper().insertEvent(event);
                                UrlOpener.dialPhone(ContactDetailActivity.this, customField.getValue());
                                break;
                            case "FIELD_EMAIL":
                                UrlOpener.sendEmail(ContactDetailActivity.this, customField.getValue(), null, null);
                                break;
                            case "FIELD_URL":
                                UrlOpener.openUrl(ContactDetailActivity.this, customField.getValue());
                                break;
                            case "FIELD_ADDRESS":
                                UrlOpener.showAddress(ContactDetailActivity.this, customField.getValue());
                                break;
                        }
                    }
                }
            }
        });

        // Runs before setupViews because setupViews recolors overflowButton, which exists only if
        // setupActionBar3 created it.
        setupActionBar3();
        setupViews();
    }

    @Override
    public void onStart() {
        super.onStart();

        // load contact
        loadContact();

        IntentFilter contactUpdateIntentFilter = new IntentFilter();
        contactUpdateIntentFilter.addAction("CONFIG_UPDATE_ACTION");
        contactUpdateIntentFilter.addAction("NETWORK_UPDATE_ACTION");
        contactUpdateIntentFilter.addAction("CONTACT_UPDATE_ACTION");
        // Paired with the unregister in onStop, so broadcasts are only handled between start and
        // stop.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(contactUpdateReceiver, contactUpdateIntentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(contactUpdateReceiver);
    }

    /**
     * Replaces the support action bar's title with a custom full-size layout that holds the
     * overflow button when saving to the device is allowed.
     */
    private void setupActionBar3() {
        RelativeLayout actionBarLayout = new RelativeLayout(this);

        // setup action bar
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        actionBarLayout.setLayoutParams(layoutParams);

        // When disabled, overflowButton stays null, and later code checks for null before touching
        // it.
        if (!isSaveToDeviceDisabled()) {
            int padding = (int) ViewUtils.dpToPx(this, 10);

            overflowButton = new ImageView(this);
            overflowButton.setImageResource(R.drawable.ic_more_vert_white_24dp);
            overflowButton.setPadding(padding, 0, padding, 0);
            // The popup is anchored to the overflow button and styled with the theme's overflow
            // menu attribute.
            final PopupMenu popup = new PopupMenu(this, overflowButton, 0, R.attr.actionOverflowMenuStyle, 0);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_export_vcard:
                            // The export uses the current account's user config.
                            UserConfig userConfig = getApp().getConfigStore().getUserConfig(currentAccount.getTbId());
                            exportVcard(contact, userConfig);
                            break;
                    }
                    // Returns false for every item, including the handled export item.
                    return false;
                }
            });
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.menu_vcard, popup.getMenu());
            overflowButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    popup.show();
                }
            });
            // The button is pinned to the right edge and vertically centered in the custom layout.
            RelativeLayout.LayoutParams overflowLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            overflowLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            overflowLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            actionBarLayout.addView(overflowButton, overflowLayoutParams);
        }

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // custom view
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(actionBarLayout);
        }
    }

    /**
     * ratio runs from 0 when fully expanded to 1 when fully collapsed. avatarSizeRatio goes 1 to
     * 0.5 and textSizeRatio goes 1 to 0.7. At ratio 0.5, the avatar is at 75 percent, the name at
     * 26 × 0.85 = 22.1 and the title at 14 × 0.5 = 7.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        final int max = appBarLayout.getTotalScrollRange();
        final float curr = Math.abs(offset);
        final float ratio = curr / max;
        final float avatarSizeRatio = (float) (0.5 - ratio * 0.5 + 0.5);
        final float textSizeRatio = (float) (0.7 + (0.3 - ratio * 0.3));

        // Layout params are mutated inside a posted runnable rather than directly in the listener
        // callback.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                CollapsingToolbarLayout.LayoutParams avatarLayoutParams = (CollapsingToolbarLayout.LayoutParams) avatarContainer.getLayoutParams();
                // Moves linearly from expandedLeftMargin at ratio 0 to collapsedLeftMargin at
                // ratio 1.
                avatarLayoutParams.leftMargin = (int) (expandedLeftMargin + ((collapsedLeftMargin - expandedLeftMargin) * ratio));
                // The bottom margin shrinks linearly from avatarBottomMargin to zero as the bar
                // collapses.
                avatarLayoutParams.bottomMargin = (int) (avatarBottomMargin * (1 - ratio));
                if (!isSaveToDeviceDisabled()) {
                    // Past half collapse, and only when the overflow button exists, a growing
                    // right margin keeps the header text clear of it. At ratio 0.8 it is 80
                    // percent of titleRightMargin.
                    if (ratio > 0.5) {
                        avatarLayoutParams.rightMargin = (int) (titleRightMargin * ratio);
                    } else {
                        avatarLayoutParams.rightMargin = 0;
                    }
                } else {
                    avatarLayoutParams.rightMargin = 0;
                }

                LinearLayout.LayoutParams avatarViewLayoutParams = (LinearLayout.LayoutParams) avatarView.getLayoutParams();
                // Width and height use the same factor so the circular avatar keeps its aspect
                // ratio.
                avatarViewLayoutParams.width = (int) (avatarSize * avatarSizeRatio);
                avatarViewLayoutParams.height = (int) (avatarSize * avatarSizeRatio);
                nameView.setTextSize(expandedNameTextSize * textSizeRatio);
                // The title shrinks all the way to size zero at full collapse, while the name
                // stops at 70 percent.
                titleView.setTextSize(expandedTitleTextSize * (1 - ratio));

                // Below API 21 a separate shadow view appears once 90 percent collapsed; on 21 and
                // above its visibility is left untouched here.
                if (DeviceInfo.getSdkVersion() < 21) {
                    if (ratio >= 0.9) {
                        toolbarShadow.setVisibility(View.VISIBLE);
                    } else {
                        toolbarShadow.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    private void setupViews() {
        // setup start chat
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chat opens for this contact's id; the boolean and null arguments are passed
                // unchanged to UrlOpener.
                UrlOpener.openChatWithExtras(ContactDetailActivity.this, getApp(), contact.getTbId(), false, null, true);
            }
        });
        Drawable fabDrawable = ViewUtils.getTintedDrawable(this, R.drawable.ic_chat_white_24dp, R.color.colorPrimary);
        fab.setImageDrawable(fabDrawable);

        // setup collapsing avatar and name
        avatarContainer = (LinearLayout) findViewById(R.id.avatarContainer);
        avatarView = (CircularImageView) findViewById(R.id.avatarView);
        nameView = (TextView) findViewById(R.id.nameView);
        titleView = (TextView) findViewById(R.id.titleView);

        // setup scrolling margins
        avatarBottomMargin = getResources().getDimensionPixelSize(R.dimen.header_avatar_bottom_margin);
        expandedLeftMargin = getResources().getDimensionPixelSize(R.dimen.header_avatar_expand_left_margin);
        collapsedLeftMargin = getResources().getDimensionPixelSize(R.dimen.header_avatar_collapse_left_margin);
        titleRightMargin = getResources().getDimensionPixelSize(R.dimen.avatar_text_right_margin);
        avatarSize = getResources().getDimensionPixelSize(R.dimen.header_avatar_size);

        // setup text sizing
        nameView.setTextSize(expandedNameTextSize);

        // setup listener
        appBar = (AppBarLayout) findViewById(R.id.appbar);
        // From now on every app bar scroll calls onOffsetChanged on this activity.
        appBar.addOnOffsetChangedListener(this);

        headerBackground = (LinearLayout) findViewById(R.id.headerBackground);
        toolbarShadow = findViewById(R.id.toolbarShadow);

        // setup collapsible toolbar
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbar);
        collapsingToolbar.setContentScrimColor(Color.parseColor("#00000000"));
        collapsingToolbar.setStatusBarScrimColor(Color.parseColor("#00000000"));

        // setup recyclerview
        detailsList = (RecyclerView) findViewById(R.id.detailsList);
        LinearLayoutManager detailsLayoutManager = new LinearLayoutManager(this);
        detailsList.setLayoutManager(detailsLayoutManager);
        detailsList.setAdapter(adapter);
        // Turning off change animations stops rows from cross-fading when the adapter is refreshed
        // after each reload.
        RecyclerView.ItemAnimator itemAnimator = detailsList.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        detailsList.setItemAnimator(itemAnimator);

        // load cached header color
        String cachedColor = AvatarColorCache.getColor(getApplicationContext(), currentAccount.getTbId(), contact.getAvatarUrl());
        if (cachedColor != null) {
            try {
                headerColor = Color.parseColor(cachedColor);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // setup header color
        if (headerColor != -1) {
            headerBackground.setBackgroundColor(headerColor);
            Toolbar toolbar = initToolbar();
            // A dark header gets white icons and text, and a light header gets black ones, for
            // contrast.
            if (ColorUtils.isDarkColor(getApplicationContext(), headerColor)) {
                if (toolbar != null) {
                    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
                }
                nameView.setTextColor(ContextCompat.getColor(this, R.color.white));
                titleView.setTextColor(ContextCompat.getColor(this, R.color.white));

                if (overflowButton != null) {
                    overflowButton.setImageResource(R.drawable.ic_more_vert_white_24dp);
                }
            } else {
                if (toolbar != null) {
                    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
                }
                nameView.setTextColor(ContextCompat.getColor(this, R.color.black));
                titleView.setTextColor(ContextCompat.getColor(this, R.color.black));

                if (overflowButton != null) {
                    // There is no black overflow asset, so the white icon is tinted black.
                    Drawable overflowDrawable = ViewUtils.getTintedDrawable(this, R.drawable.ic_more_vert_white_24dp, R.color.black);
                    overflowButton.setImageDrawable(overflowDrawable);
                }
            }
        }
    }

    /**
     * Set in onCreate from the session preferences and used for every config and store lookup.
     */
    private AccountInfo currentAccount;
    /**
     * Color.WHITE equals -1, which doubles as the "no color chosen yet" value checked in
     * setupViews and applyPaletteColor.
     */
    private int headerColor = Color.WHITE;
    /**
     * Expanded sizes in sp; onOffsetChanged scales them down as the bar collapses.
     */
    private int expandedNameTextSize = 26;
    private int expandedTitleTextSize = 14;

    /**
     * Fills the header from the current contact. A URL avatar is loaded asynchronously into this
     * callback, and otherwise a letter avatar is drawn and its colors extracted at once.
     */
    private void bindContact() {
        // update views with contact details
        nameView.setText(contact.getDisplayName());
        AppConfig appConfig = getApp().getConfigStore().getApplicationConfig(currentAccount.getTbId());
        String titleFormat = appConfig.getConfig("userTitleFormat");
        // The title comes from the account's userTitleFormat template filled with contact data; an
        // empty result hides the title view.
        String replacedString = AliasedContactItem.fillTemplate(contact, titleFormat);
        if (!TextUtils.isEmpty(replacedString)) {
            titleView.setText(replacedString);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        // Same dimension as the avatarSize field, read again locally.
        int avatarSize = getResources().getDimensionPixelSize(R.dimen.header_avatar_size);
        if (!TextUtils.isEmpty(contact.getAvatarUrl())) {
            // Loading calls back into onLoadComplete, which shows the bitmap and extracts the
            // header color.
            ServiceLocator.getImageLoader(this).load(contact.getAvatarUrl()).resize(avatarSize, avatarSize).withDefaults().into(this);
        } else {
            LetterAvatarDrawable letterAvatarDrawable = new LetterAvatarDrawable(this, avatarSize, contact.getTbId(), false, contact.getDisplayName());
            avatarView.setImageDrawable(letterAvatarDrawable);

            // get background color
            Bitmap bmp = ViewUtils.drawableToBitmap(letterAvatarDrawable);
            if (bmp != null) {
                applyPaletteColor(bmp, true);
            }
        }
    }

    /**
     * No spinner is shown; the avatar view keeps whatever it had.
     */
    @Override
    public void onLoadingStarted(Drawable loadingSpinner) {

    }

    @Override
    public void onLoadComplete(Bitmap bitmap, ImageLoader2.LoadOrigin state) {
        avatarView.setImageBitmap(bitmap);
        // Not flagged for recycling because the same bitmap is now displayed in the avatar view.
        applyPaletteColor(bitmap, false);
    }

    /**
     * On failure the header keeps its current color and avatar.
     */
    @Override
    public void onLoadFailed(Drawable errorDrawable) {

    }

    /**
     * Palette runs in the background and the result is posted to the main handler. The start color
     * is the current headerColor, or colorPrimary when it is still the white default. Nothing is
     * animated or recolored if the extracted accent equals that start color.
     */
    private void applyPaletteColor(final Bitmap bitmap, final boolean isRecycled) {
        Palette.PaletteAsyncListener asyncListener = new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(final Palette palette) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int initialColor = headerColor;
                        if (initialColor == -1) {
                            initialColor = ContextCompat.getColor(ContactDetailActivity.this, R.color.colorPrimary);
                        }

                        int extractedColor = ColorUtils.pickAccentColor(ContactDetailActivity.this, palette);
                        if (initialColor != extractedColor) {
                            headerColor = extractedColor;
                            // Only URL avatars are cached, because the URL is part of the cache
                            // key; letter avatars are extracted again on each bind.
                            if (!TextUtils.isEmpty(contact.getAvatarUrl())) {
                                AvatarColorCache.putColor(getApplicationContext(), currentAccount.getTbId(), contact.getAvatarUrl(), ColorUtils.toHexColor(headerColor));
                            }

                            // ArgbEvaluator blends the channels over one second, so the header
                            // fades from the old color to the new one instead of jumping.
                            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), initialColor, extractedColor);
                            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animator) {
                                    headerBackground.setBackgroundColor((Integer) animator.getAnimatedValue());
                                }
                            });
                            colorAnimation.setDuration(1000);
                            colorAnimation.start();

                            Toolbar toolbar = initToolbar();
                            if (ColorUtils.isDarkColor(getApplicationContext(), headerColor)) {
                                // change toolbar nav icon
                                if (toolbar != null) {
                                    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
                                }

                                // change text color
                                nameView.setTextColor(ContextCompat.getColor(ContactDetailActivity.this, R.color.white));
                                titleView.setTextColor(ContextCompat.getColor(ContactDetailActivity.this, R.color.white));

                                // change overflow icon color
                                if (overflowButton != null) {
                                    overflowButton.setImageResource(R.drawable.ic_more_vert_white_24dp);
                                }
                            } else {
                                // change toolbar nav icon
                                if (toolbar != null) {
                                    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
                                }

                                // change text color
                                nameView.setTextColor(ContextCompat.getColor(ContactDetailActivity.this, R.color.black));
                                titleView.setTextColor(ContextCompat.getColor(ContactDetailActivity.this, R.color.black));

                                // change overflow icon color
                                if (overflowButton != null) {
                                    Drawable drawable = ViewUtils.getTintedDrawable(ContactDetailActivity.this, R.drawable.ic_more_vert_white_24dp, R.color.black);
                                    overflowButton.setImageDrawable(drawable);
                                }
                            }
                        }

                        // Recycling happens only after generation, so the bitmap stays valid while
                        // Palette reads it in the background.
                        if (bitmap != null && isRecycled) {
                            bitmap.recycle();
                        }
                    }
                });
            }
        };

        Palette.generateAsync(bitmap, asyncListener);
    }

    private boolean isUsernameDisplayEnabled() {
        AppConfig appConfig = getApp().getConfigStore().getApplicationConfig(currentAccount.getTbId());
        // Only the exact string "Y" enables the option; null or any other value counts as
        // disabled.
        return appConfig.getConfig("enableDisplayOfUsername") != null && appConfig.getConfig("enableDisplayOfUsername").equals("Y");
    }

    private boolean isSaveToDeviceDisabled() {
        AppConfig appConfig = getApp().getConfigStore().getApplicationConfig(currentAccount.getTbId());
        // Same rule: only "Y" disables saving, so the overflow menu is shown by default.
        return appConfig.getConfig("disableSaveContactToDevice") != null && appConfig.getConfig("disableSaveContactToDevice").equals("Y");
    }

    private void loadContact() {
        // Each call starts a new task; when calls overlap, each task applies its own result as it
        // finishes.
        new LoadContactTask().execute();
    }

    private void exportVcard(Contact contact, UserConfig userConfig) {
        new ExportVcardTask(contact, userConfig).execute();
    }

    /**
     * Shows progress before the work, writes the vCard off the main thread, then opens it in a
     * viewer activity.
     */
    class ExportVcardTask extends AsyncTask<Void, Void, File> {
        private Contact contact;
        private UserConfig userConfig;

        public ExportVcardTask(Contact contact, UserConfig userConfig) {
            this.contact = contact;
            this.userConfig = userConfig;
        }

        @Override
        protected File doInBackground(Void... params) {
            return buildVcardFiles(params);
        }

        protected File buildVcardFiles(Void... params) {
            // Both paths are fixed names in the temp directory, so each export overwrites the
            // previous files; the .vcf path matches the one deleted in onActivityResult.
            String avatarPath = FilePaths.getTempDirPath(getApplicationContext()) + File.separator + "tempAvatar.png";
            String vcfPath = FilePaths.getTempDirPath(getApplicationContext()) + File.separator + "temp.vcf";
            File vcfFile = VCardExporter.createVCardFile(contact, userConfig, avatarPath, vcfPath);
            return vcfFile;
        }

        @Override
        protected void onPostExecute(File vcfFile) {
            onVcardExported(vcfFile);
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        protected void onVcardExported(File vcfFile) {
            hideProgress();
            if (vcfFile != null && vcfFile.exists()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", vcfFile);
                    intent.setDataAndType(uri, "text/vcard");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    Uri uri = Uri.fromFile(vcfFile);
                    intent.setDataAndType(uri, "text/vcard");
                }
                // Started for a result so onActivityResult deletes the temporary file when the
                // viewer returns.
                startActivityForResult(intent, REQUEST_EXPORT_VCARD);
            } else {
                // A null or missing file from the exporter ends in this error message instead of a
                // viewer.
                showMessage(getString(R.string.error_unable_to_view_file), 0);
            }
        }
    }

    /**
     * Fetches a fresh copy of the contact and builds its field rows in the background, then
     * applies both on the main thread in onPostExecute.
     */
    class LoadContactTask extends AsyncTask<Void, Void, Pair<Contact, ArrayList<ListEntry>>> {
        @Override
        protected Pair<Contact, ArrayList<ListEntry>> doInBackground(Void... params) {
            return loadContactData(params);
        }

        protected Pair<Contact, ArrayList<ListEntry>> loadContactData(Void... params) {
            UserConfig userConfig = getApp().getConfigStore().getUserConfig(currentAccount.getTbId());
            // The fetch uses the id of the contact currently held by the activity.
            Contact updatedContact = getApp().getUserStore().getContact(currentAccount, userConfig, contact.getTbId(), true);
            Pair<Contact, ArrayList<ListEntry>> data = null;
            if (updatedContact != null) {
                // Maps server field names to values; only names that the user config knows become
                // rows, and their type picks the group.
                HashMap<String, String> fieldsMap = updatedContact.getCustomFieldsMapping();
                ArrayList<FieldEntry> phones = new ArrayList<>();
                ArrayList<FieldEntry> emails = new ArrayList<>();
                ArrayList<FieldEntry> addresses = new ArrayList<>();
                ArrayList<FieldEntry> others = new ArrayList<>();

                // group fields by type
                for (Map.Entry<String, String> entry : fieldsMap.entrySet()) {
                    String serverName = entry.getKey();
                    String value = entry.getValue();

                    CustomField field = userConfig.getCustomField(serverName);
                    if (field != null) {
                        // The value is written onto the field object returned by the user config
                        // before it is wrapped.
                        field.setValue(value);
                        FieldEntry fieldEntry = new FieldEntry(field);
                        // Types not listed, including unknown ones, are dropped and produce no
                        // row.
                        switch (field.getType()) {
                            case "FIELD_PHONE":
                                phones.add(fieldEntry);
                                break;
                            case "FIELD_EMAIL":
                                emails.add(fieldEntry);
                                break;
                            case "FIELD_ADDRESS":
                                addresses.add(fieldEntry);
                                break;
                            case "FIELD_TEXT":
                            case "FIELD_LONGTEXT":
                            case "FIELD_URL":
                            case "FIELD_DATE":
                            case "FIELD_ANNIVERSARY":
                                others.add(fieldEntry);
                                break;
                        }
                    }
                }

                // add username as "work" email
                if (isUsernameDisplayEnabled()) {
                    // The username is taken from the activity's contact field and added as an
                    // email-type row named "work", so it sorts and clicks like any email.
                    CustomField usernameField = new CustomField("tb_username", "work", "FIELD_EMAIL");
                    usernameField.setValue(contact.getUsername());
                    emails.add(new FieldEntry(usernameField));
                }

                // sort fields by name
                Comparator fieldEntryComparator = new Comparator<FieldEntry>() {
                    @Override
                    public int compare(FieldEntry o1, FieldEntry o2) {
                        return o1.getField().getName().compareTo(o2.getField().getName());
                    }
                };

                Collections.sort(phones, fieldEntryComparator);
                Collections.sort(emails, fieldEntryComparator);
                Collections.sort(addresses, fieldEntryComparator);
                Collections.sort(others, fieldEntryComparator);

                // set main field
                if (phones.size() > 0) {
                    FieldEntry fieldEntry = phones.get(0);
                    fieldEntry.setVisible(true);
                }
                if (emails.size() > 0) {
                    FieldEntry fieldEntry = emails.get(0);
                    fieldEntry.setVisible(true);
                }
                if (addresses.size() > 0) {
                    FieldEntry fieldEntry = addresses.get(0);
                    fieldEntry.setVisible(true);
                }
                if (others.size() > 0) {
                    FieldEntry fieldEntry = others.get(0);
                    fieldEntry.setVisible(true);
                }

                // The final row order is phones, emails, addresses, then the other fields.
                ArrayList<ListEntry> items = new ArrayList<>();
                items.addAll(phones);
                items.addAll(emails);
                items.addAll(addresses);
                items.addAll(others);

                data = Pair.create(updatedContact, items);
            }
            // Null when the store returns no contact; applyLoadedContact then ignores it and the
            // screen keeps its current data.
            return data;
        }

        protected void applyLoadedContact(Pair<Contact, ArrayList<ListEntry>> data) {
            if (data != null) {
                contact = data.first;
                items = data.second;

                // add spacer entry
                items.add(0, new SpacerEntry());

                // The header is rebound before the list so the name, title and avatar match the
                // new contact.
                bindContact();

                // The adapter is given the new list object, because the items field no longer
                // refers to the list it was built with.
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPostExecute(Pair<Contact, ArrayList<ListEntry>> data) {
            applyLoadedContact(data);
        }
    }
}
