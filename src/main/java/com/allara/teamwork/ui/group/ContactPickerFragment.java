/*
 * Shows a searchable contact list with a pinned header, lets the user toggle contacts on and off,
 * and returns the chosen contact ids to the hosting activity as an OK result. The list type and an
 * optional id list come from the arguments built by newInstance. A background task hands them,
 * with the session, to ContactListBuilder, and that task starts only on the first onStart of each
 * fragment instance. Selection lives in selectedIds, which is saved and restored with the instance
 * state and reapplied to freshly loaded items. Search mode is a flag set by the menu, the close
 * button and back press; each change invalidates the options menu so that onPrepareOptionsMenu
 * rebuilds the action bar.
 */
package com.allara.teamwork.ui.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.BaseFragment;
import com.allara.teamwork.ui.contact.ContactListAdapter;
import com.allara.teamwork.ui.view.list.PinnedHeaderListView;

import java.util.AbstractMap;
import java.util.ArrayList;

import unnamed.AccountInfo;
import unnamed.AliasedContactItem;
import unnamed.ContactListBuilder;
import unnamed.SessionPreferences;
import unnamed.ViewUtils;

public class ContactPickerFragment extends BaseFragment {

    /**
     * Key for the int that selects which ContactListBuilder query the load task runs.
     * onSaveInstanceState writes the list type back under this same key.
     */
    public static final String EXTRA_LIST_TYPE_KEY = "EXTRA_LIST_TYPE";

    /**
     * Key for the optional integer id list passed unchanged to every ContactListBuilder query;
     * when it is absent, onCreate uses an empty list.
     */
    public static final String EXTRA_FILTER_IDS_KEY = "EXTRA_FILTER_CONTACT_IDS";

    /**
     * Result extra holding the selected contact ids; it is set only when at least one contact is
     * chosen.
     */
    public static final String RESULT_IDS_KEY = "RESULT_SELECTED_CONTACT_IDS";

    /**
     * Saved-state key for selectedIds, so that toggled choices survive recreation of the fragment.
     */
    private static final String STATE_SELECTED_IDS_KEY = "STATE_SELECTED_CONTACT_IDS";

    private static final String STATE_TITLE_KEY = "STATE_TITLE";

    /**
     * Accepted list type values; any other value falls through to the same query as LIST_TYPE_1.
     */
    public static final int LIST_TYPE_1 = 1;

    public static final int LIST_TYPE_2 = 2;

    public static final int LIST_TYPE_3 = 3;

    private PinnedHeaderListView listView;
    private LinearLayout loadingView;
    private View emptyView;

    private ContactListAdapter adapter;
    private AccountInfo session;

    private int listType;
    /**
     * Data behind the adapter; it starts empty and each successful load replaces it as a whole.
     */
    private ArrayList<AliasedContactItem> items;
    private ArrayList<Integer> filterIds;
    /**
     * getTbId values of the contacts the user has toggled on. The click listener keeps each id
     * once, and the list is never null after onCreate.
     */
    private ArrayList<Integer> selectedIds;

    /**
     * Used to defer focus, keyboard and scroll work until after the action bar has been rebuilt.
     */
    private Handler handler = new Handler();
    /**
     * Cleared after the first onStart, so later onStart calls do not query again.
     */
    private boolean needsLoad = true;
    /**
     * True until the first load has shown the loading view; later loads skip it.
     */
    private boolean loadingShown = true;

    // -- search
    private boolean menuReady;
    /**
     * Drives onPrepareOptionsMenu: true shows the search bar in the action bar, false restores the
     * normal title bar.
     */
    private boolean searchMode;
    private EditText searchInput;
    private ImageButton closeSearchButton;
    private ImageButton clearTextButton;

    private ImageView emptyIcon;
    private TextView emptyText;


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_contacts, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // menuReady becomes true only in onViewCreated, so a menu prepared before the list and
        // adapter observer exist is left alone. The isAdded check keeps getActivity from being
        // used while the fragment is detached.
        if (!menuReady || !isAdded()) {
            return;
        }

        BaseActivity activity = (BaseActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();

        // Both branches run again on every menu invalidation. Entering search therefore builds a
        // new search view each time, and leaving it clears the filter and restores the bar.
        if (searchMode) {
            enterSearch(actionBar, menu);
        } else {
            clearSearch();
            resetActionBar();
        }
    }

    /**
     * Undoes enterSearch: restores the up arrow and title, turns off the custom view and puts back
     * the primary colour background.
     */
    private void resetActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.color_primary)));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        int id = item.getItemId();
        // Only search and done are handled here; any other item, such as home, goes to the base
        // class.
        if (id == R.id.action_search) {
            // Only the flag changes here; the visible switch happens in onPrepareOptionsMenu after
            // the invalidation.
            searchMode = true;
            getActivity().supportInvalidateOptionsMenu();
        } else if (id == R.id.action_done) {
            finishWithResult();
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Inflates a new search bar and rebinds searchInput and both buttons to it, so those fields
     * always point at the most recently created bar.
     */
    private View createSearchView() {
        LayoutInflater factory = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View customView = factory.inflate(R.layout.layout_search_bar, null, false);
        searchInput = (EditText) customView.findViewById(R.id.edit_text);
        closeSearchButton = (ImageButton) customView.findViewById(R.id.search_close_btn);
        clearTextButton = (ImageButton) customView.findViewById(R.id.search_clear_btn);

        // -- set listeners
        searchInput.addTextChangedListener(new TextWatcher() {
            // Every keystroke re-filters the adapter with the trimmed text, so typing " ann "
            // filters on "ann".
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String query = searchInput.getText().toString().trim();
                adapter.getFilter().filter(query);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        closeSearchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Leaving search goes through the same invalidation path as back press.
                searchMode = false;
                getActivity().supportInvalidateOptionsMenu();
            }
        });

        clearTextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Setting empty text fires the watcher, which resets the filter so all contacts
                // show again.
                searchInput.setText("");
            }
        });
        return customView;
    }

    /**
     * Hides the search and done actions, so a result can only be returned after leaving search,
     * and swaps the title bar for the search bar on a white search background.
     */
    private void enterSearch(ActionBar actionBar, Menu menu) {
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_done).setVisible(false);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.cb_search_bg_white, null);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(drawable);
        if (actionBar.getCustomView() != null) {
        }
        View view = createSearchView();
        // Negative padding of 5 dp, converted to pixels, pulls the bar's content outward on the
        // left and right.
        view.setPadding((int) ViewUtils.dpToPx(getActivity(), -5.0F), 0, (int) ViewUtils.dpToPx(getActivity(), -5.0F), 0);
        actionBar.setCustomView(view, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        // Focus and the keyboard are requested 100 ms later, once the newly set custom view has
        // had time to be attached.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                searchInput.requestFocus();
                ((BaseActivity) getActivity()).showKeyboard(searchInput);
            }
        }, 100);

        // Starting with empty text and an empty filter shows every contact when search opens. The
        // list is then scrolled to the top after the same 100 ms delay.
        searchInput.setText("");
        adapter.getFilter().filter("");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(0);
            }
        }, 100);
    }

    /**
     * Runs whenever the menu is prepared outside search mode, including the first time, when
     * searchInput is still null. The adapter filter is reset in either case.
     */
    private void clearSearch() {
        if (searchInput != null) {
            searchInput.setText("");
            // Hiding the keyboard is posted so that it runs after the current menu preparation. It
            // rechecks the activity because the fragment may be detached by then.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                        hideKeyboard(getActivity().getCurrentFocus());
                    }
                }
            });
        }
        adapter.getFilter().filter("");
    }

    /**
     * The title is set on the instance, not in the arguments, so it survives recreation only
     * through onSaveInstanceState. filterIds is stored only when it is non-null.
     */
    public static ContactPickerFragment newInstance(String title, int listType, ArrayList<Integer> filterIds) {
        ContactPickerFragment fragment = new ContactPickerFragment();
        fragment.title = title;
        Bundle args = new Bundle();
        args.putInt(EXTRA_LIST_TYPE_KEY, listType);
        if (filterIds != null) {
            args.putIntegerArrayList(EXTRA_FILTER_IDS_KEY, filterIds);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the arguments; both hold the list type and ids under the
        // same keys.
        if (savedInstanceState != null) {
            listType = savedInstanceState.getInt(EXTRA_LIST_TYPE_KEY);
            filterIds = savedInstanceState.getIntegerArrayList(EXTRA_FILTER_IDS_KEY);
            title = savedInstanceState.getString(STATE_TITLE_KEY);
        } else if (getArguments() != null) {
            listType = getArguments().getInt(EXTRA_LIST_TYPE_KEY);
            filterIds = getArguments().getIntegerArrayList(EXTRA_FILTER_IDS_KEY);
        }

        // Guarantees that every builder call receives a non-null list.
        if (filterIds == null) {
            filterIds = new ArrayList<>();
        }

        setHasOptionsMenu(true);

        // Read once here. Its getTbId value keys the roster lookup in the load task.
        session = SessionPreferences.getCurrentSessionInfo(getActivity());
        items = new ArrayList<>();
        // Restored selection, or an empty list on first creation; items loaded later are marked
        // selected from this list.
        selectedIds = savedInstanceState != null ? savedInstanceState.getIntegerArrayList(STATE_SELECTED_IDS_KEY) : null;
        if (selectedIds == null) {
            selectedIds = new ArrayList<>();
        }

        // The adapter starts on the empty items list; showContacts later gives it the loaded list
        // through setItems.
        adapter = new ContactListAdapter(getActivity(), items);
        adapter.setDisplayMode(0);

        int selectionBackgroundColor = ContextCompat.getColor(getContext(), R.color.list_selector_color);
        adapter.setSelectionBackgroundColor(selectionBackgroundColor);
        adapter.setHighlightColor(ContextCompat.getColor(getContext(), R.color.color_primary));
    }

    /**
     * The adapter serves as both the data source and the scroll listener of the pinned-header
     * list, and a sort header row is the pinned view.
     */
    private void setupListView(View root) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listView = (PinnedHeaderListView) root.findViewById(R.id.contact_list);
        listView.setPinnedHeaderView(inflater.inflate(R.layout.list_header_row_sort, listView, false));
        listView.setAdapter(adapter);
        listView.setOnScrollListener(adapter);
        listView.setEnableHeaderTransparencyChanges(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the item's selected flag and keeps selectedIds in step with it.
                AliasedContactItem aci = (AliasedContactItem) parent.getItemAtPosition(position);
                if (aci.getSelected()) {
                    aci.setSelected(false);
                    // Integer.valueOf makes this remove(Object) rather than remove(int index). For
                    // example, id 7 removes the entry 7, not the eighth element.
                    selectedIds.remove(Integer.valueOf(aci.getContact().getTbId()));
                } else {
                    aci.setSelected(true);
                    // The contains check keeps each id once, even if the flag and the list ever
                    // disagree.
                    if (!selectedIds.contains(aci.getContact().getTbId())) {
                        selectedIds.add(aci.getContact().getTbId());
                    }
                }

                // Redraws the rows and refreshes the count shown in the title.
                adapter.notifyDataSetChanged();
                updateTitle();
            }
        });
    }

    private void bindViews(View root) {
        emptyView = root.findViewById(R.id.empty_view);
        emptyIcon = (ImageView) root.findViewById(R.id.empty_icon);
        emptyText = (TextView) root.findViewById(R.id.empty_text);
        loadingView = (LinearLayout) root.findViewById(R.id.loading_view);
    }

    /**
     * Shows the empty view with the given icon, tinted with the empty icon colour, and the given
     * text.
     */
    private void showEmpty(int iconRes, int stringRes) {
        emptyIcon.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), iconRes, R.color.empty_icon_tint));
        emptyText.setText(stringRes);
        emptyView.setVisibility(View.VISIBLE);
    }

    private void hideEmpty() {
        emptyView.setVisibility(View.GONE);
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Appends the selection count to the base title. For example, "People" with three ids selected
     * becomes "People (3)"; with none selected it stays "People".
     */
    @Override
    public void updateTitle() {
        String label;
        if (selectedIds != null && selectedIds.size() > 0) {
            label = title + " (" + selectedIds.size() + ")";
        } else {
            label = title;
        }
        setActivityTitle(label);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_list, container, false);
        setupListView(view);
        bindViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // From here on, onPrepareOptionsMenu may use the action bar, adapter and list.
        menuReady = true;
        // After each data change the empty view follows the adapter count. Nothing changes while
        // the loading view is visible, so the empty message does not appear during the first load.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (loadingView.getVisibility() != View.VISIBLE) {
                    if (adapter.getCount() > 0) {
                        hideEmpty();
                    } else {
                        showEmpty(R.drawable.cb_empty_search_v4, R.string.empty_contact_list_text);
                    }
                }
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
            }
        });
    }

    /**
     * Writes back everything onCreate reads from saved state: list type, filter ids, selection and
     * title.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_LIST_TYPE_KEY, listType);
        if (filterIds != null) {
            outState.putIntegerArrayList(EXTRA_FILTER_IDS_KEY, filterIds);
        }
        if (selectedIds != null) {
            outState.putIntegerArrayList(STATE_SELECTED_IDS_KEY, selectedIds);
        }
        outState.putString(STATE_TITLE_KEY, title);
    }

    @Override
    public boolean handleBackPress() {
        boolean consumed;
        if (searchMode) {
            searchMode = false;
            getActivity().supportInvalidateOptionsMenu();
            consumed = true;
        } else {
            consumed = super.handleBackPress();
        }
        return consumed;
    }

    @Override
    public void onStart() {
        super.onStart();
        // -- load contacts if not done so already
        if (needsLoad) {
            loadContacts();
            // Cleared as soon as the task starts, so stopping and restarting during a load does
            // not start a second one.
            needsLoad = false;
        }
    }

    /**
     * With at least one id, the activity finishes with RESULT_OK and the ids under RESULT_IDS_KEY;
     * with none, it finishes without calling setResult.
     */
    private void finishWithResult() {
        // -- done with selections; return result to target activity
        if (selectedIds != null && selectedIds.size() > 0) {
            Intent intent = new Intent();
            intent.putExtra(RESULT_IDS_KEY, selectedIds);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        } else {
            getActivity().finish();
        }
    }

    private void loadContacts() {
        new LoadContactsTask().execute();
    }

    /**
     * Non-static AsyncTask that runs the contact query off the main thread and applies the result
     * on it. It reads listType, filterIds, session and selectedIds straight from the fragment.
     */
    class LoadContactsTask extends AsyncTask<Void, Void, ArrayList<AliasedContactItem>> {

        @Override
        protected void onPreExecute() {
            // Only the first load shows the loading view.
            if (loadingShown) {
                showLoading();
                loadingShown = false;
            }
        }

        @Override
        protected ArrayList<AliasedContactItem> doInBackground(Void... voids) {
            return queryContacts(voids);
        }

        @Override
        protected void onPostExecute(ArrayList<AliasedContactItem> aliasedContactItems) {
            showContacts(aliasedContactItems);
        }

        protected ArrayList<AliasedContactItem> queryContacts(Void... params) {
            ArrayList<AliasedContactItem> contacts = null;
            try {
                // The keys of the session's active network map become the owner ids given to the
                // builder. Any exception here, including a failed cast, is printed and leaves
                // contacts null.
                AbstractMap roster = (AbstractMap) getApp().getContactStore().getActiveNetworks(session.getTbId());
                ArrayList ownerIds = new ArrayList<>(roster.keySet());
                // All three builder methods take the same arguments; the default case repeats the
                // LIST_TYPE_1 call.
                switch (listType) {
                    case LIST_TYPE_1:
                        contacts = ContactListBuilder.getContactList(session, getApp().getConfigStore(), getApp().getContactStore(),
                                getApp().getUserStore(), ownerIds, filterIds, true);
                        break;
                    case LIST_TYPE_2:
                        contacts = ContactListBuilder.getContactListExcludingOwner(session, getApp().getConfigStore(), getApp().getContactStore(),
                                getApp().getUserStore(), ownerIds, filterIds, true);
                        break;
                    case LIST_TYPE_3:
                        contacts = ContactListBuilder.getContactListFiltered(session, getApp().getConfigStore(), getApp().getContactStore(),
                                getApp().getUserStore(), ownerIds, filterIds, true);
                        break;
                    default:
                        contacts = ContactListBuilder.getContactList(session, getApp().getConfigStore(), getApp().getContactStore(),
                                getApp().getUserStore(), ownerIds, filterIds, true);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return contacts;
        }

        /**
         * Loading is hidden first, so the observer that notifyDataSetChanged triggers can update
         * the empty view. A null result keeps the previous items and sends no notification, so the
         * empty view stays as it was.
         */
        protected void showContacts(ArrayList<AliasedContactItem> aliasedContactItems) {
            try {
                hideLoading();
                if (aliasedContactItems != null) {
                    // Reapplies the selection to the new items, so choices made before recreation
                    // show as selected again.
                    for (AliasedContactItem aci : aliasedContactItems) {
                        if (selectedIds.contains(aci.getContact().getTbId())) {
                            aci.setSelected(true);
                        }
                    }
                    items = aliasedContactItems;
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
