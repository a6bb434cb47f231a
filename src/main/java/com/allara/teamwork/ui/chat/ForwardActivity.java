/*
 * Lets the user pick a contact or group as the target, either to forward existing messages from a
 * chat or to send content that arrived through an external share intent. onCreate picks the mode
 * with ShareIntentHandler.isShareIntent; in forward mode it reads the source conversation and a
 * list of message IDs from JSON extras. A two-tab pager of contact and group lists calls
 * onContactChosen or onGroupSelected. These set forwardTarget and then either route the share by
 * MIME type or ask for confirmation and forward. Video and vCard shares go through another screen,
 * and onActivityResult sends the returned files to forwardTarget. A search mode, switched through
 * searchMode and supportInvalidateOptionsMenu, filters both tab lists as the user types.
 */
package com.allara.teamwork.ui.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.contact.ContactListFragment2;
import com.allara.teamwork.ui.contact.ContactPickListener;
import com.allara.teamwork.ui.group.GroupListFragment;
import com.allara.teamwork.ui.group.GroupSelectListener;
import com.allara.teamwork.ui.multimedia.MultimediaItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AccountInfo;
import unnamed.AliasedContactItem;
import unnamed.ConversationId;
import unnamed.FileInfo;
import unnamed.GroupItem;
import unnamed.Message;
import unnamed.SessionPreferences;
import unnamed.ServiceLocator;
import com.google.gson.reflect.TypeToken;
import unnamed.UrlOpener;
import unnamed.ViewUtils;

public class ForwardActivity extends BaseActivity implements ContactPickListener, GroupSelectListener {

  /**
   * JSON of the ConversationId that the forwarded messages come from.
   */
  public static final String chatSessionExtra = "EXTRA_CHATSESSION";
  /**
   * JSON array of Message.MessageId values to forward.
   */
  public static final String EXTRA_MESSAGE_KEYS = "EXTRA_MESSAGEKEYS";

  /**
   * Passed to editVideo and exportContact, and matched again in onActivityResult.
   */
  public static final int REQUEST_VIDEO = 0;
  public static final int REQUEST_CONTACT = 1;

  private AccountInfo userSession;
  /**
   * Set when a contact or group is picked and read again when a video or contact result returns.
   * If it is null at that point, an error toast is shown and nothing is sent.
   */
  private ConversationId forwardTarget;
  private ConversationId chatSession;
  private ArrayList<Message.MessageId> messageKeys;
  private boolean fromExternalShare;

  private ViewPager viewPager;
  private TabPagerAdapter pagerAdapter;
  private TabLayout tabLayout;

  private EditText searchField;
  private ImageButton clearSearchButton;
  private ImageButton clearTextButton;

  private Handler handler2 = new Handler();
  /**
   * Becomes true only at the end of setupViewPager, so onPrepareOptionsMenu does not touch the
   * action bar or the pager before they exist.
   */
  private boolean searchReady;
  private boolean searchMode;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results that are not RESULT_OK, and unknown request codes, are ignored and leave the
    // activity open.
    switch (requestCode) {
      case REQUEST_VIDEO:
        if (resultCode == RESULT_OK) {
          if (data == null || forwardTarget == null) {
            Toast.makeText(this, R.string.error_general, Toast.LENGTH_SHORT).show();
            return;
          }

          String path = data.getStringExtra("EXTRA_RESULT_VIDEO_TEMP_FILE_PATH");
          String previewPath = data.getStringExtra("EXTRA_RESULT_VIDEO_TEMP_PREVIEW_FILE_PATH");

          // Both paths are required. If either is empty, nothing is sent and the activity stays
          // open.
          if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(previewPath)) {
            // The MIME type is looked up from the extension "mp4" after the dot is stripped.
            FileInfo fileInfo = new FileInfo(
              MimeTypeMap.getSingleton().getMimeTypeFromExtension(".mp4".replace(".", "")),
              path, null, previewPath, null, null
            );

            ArrayList<FileInfo> fileInfoList = new ArrayList<>();
            fileInfoList.add(fileInfo);

            getApp().getMessageSender().sendFiles(1, forwardTarget, fileInfoList);
            // After sending, the target chat is opened and this activity closes.
            UrlOpener.openChatWithExtras(this, getApp(), forwardTarget.getId(), forwardTarget.isGroup(), null, true);
            finish();
          }
        }

        break;
      case REQUEST_CONTACT:
        if (resultCode == RESULT_OK) {
          if (data == null || forwardTarget == null) {
            Toast.makeText(this, R.string.error_general, Toast.LENGTH_SHORT).show();
            return;
          }

          List<MultimediaItem> items = (ArrayList<MultimediaItem>) data.getSerializableExtra(
            "EXTRA_CONTACT_MESSAGE_FILE_ITEMS"
          );
          ArrayList<FileInfo> fileInfoList = new ArrayList<>();

          // Each returned item becomes a text/vcard FileInfo carrying the item's path, preview
          // path and description.
          for (MultimediaItem item : items) {
            fileInfoList.add(new FileInfo("text/vcard", item.getPath(), null, item.getPreviewPath(), item.getDescription(), null));
          }

          getApp().getMessageSender().sendFiles(2, forwardTarget, fileInfoList);
          UrlOpener.openChatWithExtras(this, getApp(), forwardTarget.getId(), forwardTarget.isGroup(), null, true);
          finish();
        }

        break;
    }
  }

  @Override
  public void onContactChosen(AliasedContactItem item) {
    // The false flag marks the target as not a group; onGroupSelected passes true.
    forwardTarget = new ConversationId(item.getContact().getTbId(), false);

    // Shares are dispatched at once, with no confirmation. Forwards ask first, and Cancel leaves
    // the activity open so another target can be picked.
    if (fromExternalShare) {
      dispatchShareIntent(getIntent(), userSession, forwardTarget);
    } else {
      new AlertDialog.Builder(this)
        .setMessage(getString(R.string.forward_confirm_message, item.getContact().getDisplayName()))
        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            // Forwards the stored messageKeys from chatSession to the chosen target, then closes.
            getApp().getMessageSender().forwardMessages(forwardTarget, chatSession, messageKeys);
            finish();
          }
        })
        .setNegativeButton(R.string.button_cancel, null)
        .show();
    }
  }

  @Override
  public void onGroupSelected(GroupItem item) {
    forwardTarget = new ConversationId(item.getGroup().getTbId(), true);

    if (fromExternalShare) {
      dispatchShareIntent(getIntent(), userSession, forwardTarget);
    } else {
      new AlertDialog.Builder(this)
        .setMessage(getString(R.string.forward_confirm_message, item.getGroup().getName()))
        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            getApp().getMessageSender().forwardMessages(forwardTarget, chatSession, messageKeys);
            finish();
          }
        })
        .setNegativeButton(R.string.button_cancel, null)
        .show();
    }
  }

  private void dispatchShareIntent(Intent intent, AccountInfo userSession, ConversationId forwardTarget) {
    // Routes by action and MIME type. ACTION_SEND with exactly "text/plain" goes to handleShare,
    // so "text/html" falls through to shareFile; "image/png" goes to shareImage. Video and vCard
    // go to another screen whose result returns to onActivityResult. ACTION_SEND_MULTIPLE supports
    // only images. Any other action, or a null type, does nothing.
    String action = intent.getAction();
    String type = intent.getType();

    if (Intent.ACTION_SEND.equals(action) && type != null) {
      if ("text/plain".equals(type)) {
        ShareIntentHandler.handleShare(intent, this, userSession, forwardTarget);
      } else if (type.startsWith("image")) {
        ShareIntentHandler.shareImage(intent, this, userSession, forwardTarget);
      } else if (type.startsWith("video")) {
        ShareIntentHandler.editVideo(intent, this, REQUEST_VIDEO);
      } else if (type.startsWith("text/vcard") || type.equals("text/x-vcard")) {
        ShareIntentHandler.exportContact(intent, this, REQUEST_CONTACT);
      } else {
        ShareIntentHandler.shareFile(intent, this, userSession, forwardTarget);
      }
    } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
      if (type.startsWith("image")) {
        ShareIntentHandler.shareMultipleImages(intent, this, userSession, forwardTarget);
      } else {
        Toast.makeText(this, getString(R.string.share_type_not_supported, 1), Toast.LENGTH_SHORT).show();
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.forward_menu, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Runs every time the menu is invalidated. In search mode it shows the search bar; otherwise
    // it clears the filter and restores the normal bar.
    if (searchReady) {
      ActionBar actionBar = getSupportActionBar();

      if (searchMode) {
        showSearchBar(actionBar, menu);
      } else {
        resetSearch();
        setupActionBar();
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean result = true;

    if (id == android.R.id.home) {
      // When this is the only activity in the task, home opens the main activity on its recents
      // section instead of simply finishing.
      if (isTaskRoot()) {
        Bundle extras = new Bundle();
        extras.putString("EXTRA_SECTION", "RECENTS");
        startMainActivity(true, extras);
      } else finish();
    } else if (id == R.id.menu_action_search) {
      // Invalidating the menu triggers onPrepareOptionsMenu, which swaps in the search bar.
      searchMode = true;
      supportInvalidateOptionsMenu();
    } else {
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  private View getProgressDialog() {
    // Inflates a new search view on each call and rebinds searchField and both buttons to it.
    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View customView = inflater.inflate(R.layout.toolbar_search, null, false);

    searchField = (EditText) customView.findViewById(R.id.et_toolbar_search);
    searchField.setHint(R.string.forward_search);
    clearSearchButton = (ImageButton) customView.findViewById(R.id.ib_toolbar_go_back);
    clearTextButton = (ImageButton) customView.findViewById(R.id.ib_toolbar_clear);

    searchField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Reads the field itself rather than the callback arguments and filters with the trimmed
        // text on every change.
        String searchTerm = searchField.getText().toString().trim();
        filterLists(searchTerm);
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    });

    clearSearchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Leaving search uses the same invalidate path, which ends in resetSearch and
        // setupActionBar.
        searchMode = false;
        supportInvalidateOptionsMenu();
      }
    });

    clearTextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Clearing the text fires onTextChanged, which filters again with "".
        searchField.setText("");
      }
    });

    return customView;
  }

  private void showSearchBar(ActionBar actionBar, Menu menu) {
    // Hides the search menu item and replaces the title with the custom search view.
    MenuItem searchItem = menu.findItem(R.id.menu_action_search);
    searchItem.setVisible(false);

    Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_search_bar, null);

    actionBar.setDisplayHomeAsUpEnabled(false);
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setDisplayShowCustomEnabled(true);
    actionBar.setBackgroundDrawable(drawable);

    if (actionBar.getCustomView() != null) {
    }

    View customView = getProgressDialog();

    ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
      ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT
    );

    int margin = (int) ViewUtils.dpToPx(this, -5);
    // Negative horizontal padding lets the search view extend past its bounds on both sides.
    customView.setPadding(margin, 0, margin, 0);
    actionBar.setCustomView(customView, layoutParams);

    // Focus and the keyboard are requested 100 ms later, after the custom view has been attached.
    handler2.postDelayed(new Runnable() {
      @Override
      public void run() {
        searchField.requestFocus();
        showKeyboard(searchField);
      }
    }, 100);

    // Each new search starts with empty text and unfiltered lists.
    searchField.setText("");

    filterLists("");
  }

  private void resetSearch() {
    // searchField is null until search mode has been shown once; in that case only the lists are
    // reset. The keyboard is hidden on a later message-loop turn.
    if (searchField != null) {
      searchField.setText("");

      handler2.post(new Runnable() {
        @Override
        public void run() {
          if (getCurrentFocus() != null) hideKeyboard(getCurrentFocus());
        }
      });
    }

    filterLists("");
  }

  private void filterLists(String searchTerm) {
    // Fragments come from the adapter's live map, so a tab that is not instantiated is skipped.
    if (pagerAdapter.getFragment(0) != null && pagerAdapter.getFragment(0) instanceof ContactListFragment2) {
      ((ContactListFragment2) pagerAdapter.getFragment(0)).filterContacts(searchTerm);
    }

    if (pagerAdapter.getFragment(1) != null && pagerAdapter.getFragment(1) instanceof GroupListFragment) {
      ((GroupListFragment) pagerAdapter.getFragment(1)).filterGroups(searchTerm);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    // In share mode the forward extras are not read, so chatSession and messageKeys stay null.
    fromExternalShare = ShareIntentHandler.isShareIntent(intent);

    if (!fromExternalShare) {
      String chatSessionStr = intent.getStringExtra(chatSessionExtra);

      if (!TextUtils.isEmpty(chatSessionStr)) {
        chatSession = ServiceLocator.getJsonHelper().fetch(chatSessionStr, ConversationId.class);
      }

      String messageKeysStr = intent.getStringExtra(EXTRA_MESSAGE_KEYS);

      if (!TextUtils.isEmpty(messageKeysStr)) {
        // The TypeToken supplies the full generic type, so the parsed list holds MessageId
        // objects.
        messageKeys = ServiceLocator.getJsonHelper().fetch(
          messageKeysStr, new TypeToken<ArrayList<Message.MessageId>>() { }.getType()
        );
      }
    }

    userSession = SessionPreferences.getCurrentSessionInfo(getApplicationContext());
    // The adapter is created before setContentView, but it is attached only in setupViewPager,
    // which needs the layout.
    setupActionBar2();

    pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
    setContentView(R.layout.activity_forward);

    setupViewPager();
  }

  @Override
  public void onBackPressed() {
    // Back first leaves search mode, then behaves like the home button at the task root, and
    // otherwise closes normally.
    if (searchMode) {
      searchMode = false;
      supportInvalidateOptionsMenu();
    } else if (isTaskRoot()) {
      Bundle extras = new Bundle();

      extras.putString("EXTRA_SECTION", "RECENTS");
      startMainActivity(true, extras);
    } else super.onBackPressed();
  }

  private void setupActionBar2() {
    ActionBar actionBar = getSupportActionBar();

    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowTitleEnabled(true);

      actionBar.setTitle(getString(R.string.forward));
      actionBar.setElevation(0);
    }
  }

  @Override
  public void setupActionBar() {
    ActionBar actionBar = getSupportActionBar();

    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setDisplayShowCustomEnabled(false);

      actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.field_icon_tint)));
    }
  }

  private void setupViewPager() {
    viewPager = (ViewPager) findViewById(R.id.vwp_ac_forward);
    viewPager.setAdapter(pagerAdapter);
    // With two pages and a limit of 1, both tab fragments stay instantiated, so filterLists can
    // reach either one.
    viewPager.setOffscreenPageLimit(1);
    viewPager.setCurrentItem(0);

    tabLayout = (TabLayout) findViewById(R.id.tl_ac_forward);
    tabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.field_icon_tint));
    tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.menu_icon_disabled),
      ContextCompat.getColor(this, R.color.menu_icon_enabled));
    ViewCompat.setElevation(
      tabLayout, getResources().getDimensionPixelSize(R.dimen.forward_tab_elevation)
    );

    tabLayout.setupWithViewPager(viewPager);

    searchReady = true;
  }

  public class TabPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Its size, two, is the page count.
     */
    private List<String> titles = Arrays.asList(getString(R.string.forward_tab_contacts), getString(R.string.forward_tab_groups));
    /**
     * Live fragments by position, filled in instantiateItem and cleared in destroyItem, so
     * getFragment returns null for pages that do not exist.
     */
    SparseArray<Fragment> fragments = new SparseArray<>();

    public TabPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public int getCount() {
      return titles.size();
    }

    @Override
    public Fragment getItem(int position) {
      // Share mode shows send_to. Forward mode shows forward followed by new_message_count
      // formatted with the number of keys; for example, three keys format it with 3.
      String subtitle = fromExternalShare ? getString(R.string.send_to) :
        getString(R.string.forward) + " " + getString(R.string.new_message_count, messageKeys.size());

      // Position 0 is the contact list; every other position is the group list.
      return position == 0 ? ContactListFragment2.newInstance(subtitle, 3) :
        GroupListFragment.newInstance(subtitle);
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return titles.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // Also records fragments that the state adapter restores rather than creates, which keeps
      // the map current after recreation.
      Fragment fragment = (Fragment) super.instantiateItem(container, position);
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
      // Returns POSITION_UNCHANGED only when the object equals one of the title strings; anything
      // else gets POSITION_NONE.
      if (titles.contains(object)) return POSITION_UNCHANGED;
      return POSITION_NONE;
    }

    public Fragment getFragment(int position) {
      return fragments.get(position);
    }
  }
}
