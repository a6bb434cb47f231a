/*
 * Loads a contact list in the background and shows it in a pinned-header list whose adapter also
 * does the search filtering. Each load runs LoadContactsTask, which picks a ContactListBuilder
 * query by listType over the account's active networks and swaps the result into the adapter on
 * the main thread. Loads start in onStart and whenever a local update broadcast arrives between
 * onStart and onStop. Taps reach the attached host only when it implements ContactPickListener.
 */
package com.allara.teamwork.ui.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseFragment;
import com.allara.teamwork.ui.group.ContactPickerFragment;
import com.allara.teamwork.ui.view.list.PinnedHeaderListView;

import java.util.AbstractMap;
import java.util.ArrayList;

import unnamed.AccountInfo;
import unnamed.AliasedContactItem;
import unnamed.ContactListBuilder;
import unnamed.SessionPreferences;
import unnamed.ViewUtils;

/**
 * The contacts tab of the new-conversation and forward screens: the contacts the list type allows
 * (the same types as ContactPickerFragment), filtered from the host's search bar. A tap hands the
 * contact to the host's ContactPickListener. The list reloads on every start and on contact,
 * network and config updates while started.
 */
public class ContactListFragment2 extends BaseFragment {

    /**
     * Argument key for the list type: newInstance writes it and onCreate reads it back, so the
     * type is restored when the fragment is rebuilt from its arguments.
     */
    private static final String EXTRA_LIST_TYPE_KEY = "EXTRA_LIST_TYPE";

    /**
     * Stays 0 when no arguments are set, which takes the default branch of the load switch.
     */
    private int listType;
    private AccountInfo session;
    private ContactPickListener listener;
    private ContactListAdapter adapter;
    private PinnedHeaderListView listView;
    private View emptyView;
    private ImageView emptyIcon;
    private TextView emptyText;
    private LinearLayout loadingView;
    private Handler handler = new Handler();
    /**
     * Only the first load shows the loading view; later reloads from broadcasts or restarts keep
     * the current list on screen until the new one arrives.
     */
    private boolean firstLoad = true;

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Posting through handler defers the reload to a later main-thread message rather than
            // starting the task inside the broadcast dispatch.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadContacts();
                }
            });
        }
    };

    public static ContactListFragment2 newInstance(String title, int listType) {
        ContactListFragment2 fragment = new ContactListFragment2();
        // title goes straight to the inherited field; only listType travels in the arguments
        // bundle.
        fragment.title = title;
        Bundle args = new Bundle();
        args.putInt(EXTRA_LIST_TYPE_KEY, listType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement ContactPickListener leaves listener null, and taps then
        // do nothing.
        if (context instanceof ContactPickListener) {
            listener = (ContactPickListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a tap after detaching does not reach the old host.
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            listType = getArguments().getInt(EXTRA_LIST_TYPE_KEY);
        }
        // The session is read once here; every load uses its tbId to look up the active networks.
        session = SessionPreferences.getCurrentSessionInfo(getActivity());
        // The adapter is built here rather than in onCreateView, so it and its filter outlive view
        // recreation and filterContacts works as soon as onCreate has run.
        adapter = new ContactListAdapter(getActivity(), new ArrayList<AliasedContactItem>());
        adapter.setHighlightColor(ContextCompat.getColor(getContext(), R.color.color_primary));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_contact_list, container, false);
        listView = (PinnedHeaderListView) root.findViewById(R.id.contact_list);
        listView.setPinnedHeaderView(inflater.inflate(R.layout.list_header_row_sort, listView, false));
        listView.setAdapter(adapter);
        listView.setOnScrollListener(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null item or a missing host drops the tap.
                AliasedContactItem item = (AliasedContactItem) parent.getItemAtPosition(position);
                if (listener != null && item != null) {
                    listener.onContactChosen(item);
                }
            }
        });
        emptyView = root.findViewById(R.id.empty_view);
        emptyIcon = (ImageView) root.findViewById(R.id.empty_icon);
        emptyText = (TextView) root.findViewById(R.id.empty_text);
        loadingView = (LinearLayout) root.findViewById(R.id.loading_view);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loading before registering means every start refreshes the list, which covers updates
        // broadcast while stopped, when no receiver is registered.
        loadContacts();
        IntentFilter filter = new IntentFilter();
        filter.addAction("CONFIG_UPDATE_ACTION");
        filter.addAction("NETWORK_UPDATE_ACTION");
        filter.addAction("CONTACT_UPDATE_ACTION");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the registration in onStart, so broadcasts trigger reloads only while the
        // fragment is started.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
    }

    /**
     * Does nothing before onCreate has made the adapter.
     */
    public void filterContacts(String query) {
        if (adapter != null) {
            adapter.getFilter().filter(query);
        }
    }

    /**
     * Each call starts a fresh task: the one from onStart and one per broadcast.
     */
    private void loadContacts() {
        new LoadContactsTask().execute();
    }

    private void showEmptyState() {
        // Uses the adapter's current count, so a failed load after a successful one keeps the old
        // items and hides the empty view.
        if (adapter.getCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyIcon.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), R.drawable.ic_person_white, R.color.empty_icon_tint));
            emptyText.setText(R.string.empty_contact_list_text);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    class LoadContactsTask extends AsyncTask<Void, Void, ArrayList<AliasedContactItem>> {

        @Override
        protected void onPreExecute() {
            if (firstLoad) {
                loadingView.setVisibility(View.VISIBLE);
                firstLoad = false;
            }
        }

        @Override
        protected ArrayList<AliasedContactItem> doInBackground(Void... params) {
            try {
                // Only the keys of the active-network map are used; they are the network ids
                // passed to ContactListBuilder.
                ArrayList<Integer> networkIds = new ArrayList<Integer>(((AbstractMap<Integer, ?>)
                        getApp().getContactStore().getActiveNetworks(session.getTbId())).keySet());
                // An empty exclusion list, so no contact is left out by id.
                ArrayList<Integer> exclusion = new ArrayList<>();
                switch (listType) {
                    // LIST_TYPE_2 builds the list without the account owner, LIST_TYPE_3 the
                    // filtered list, and any other type, 0 included, the plain list.
                    case ContactPickerFragment.LIST_TYPE_2:
                        return ContactListBuilder.getContactListExcludingOwner(session, getApp().getConfigStore(),
                                getApp().getContactStore(), getApp().getUserStore(), networkIds, exclusion, true);
                    case ContactPickerFragment.LIST_TYPE_3:
                        return ContactListBuilder.getContactListFiltered(session, getApp().getConfigStore(),
                                getApp().getContactStore(), getApp().getUserStore(), networkIds, exclusion, true);
                    default:
                        return ContactListBuilder.getContactList(session, getApp().getConfigStore(),
                                getApp().getContactStore(), getApp().getUserStore(), networkIds, exclusion, true);
                }
            } catch (Exception e) {
                // Any failure yields null, which onPostExecute treats as keeping the current
                // items.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<AliasedContactItem> result) {
            // The task can finish after the fragment is removed; this check stops the view and
            // getContext calls below from running on a detached fragment.
            if (!isAdded()) {
                return;
            }
            // Hidden on every result, which also clears the spinner shown by the first load.
            loadingView.setVisibility(View.GONE);
            if (result != null) {
                adapter.setItems(result);
                adapter.notifyDataSetChanged();
            }
            showEmptyState();
        }
    }
}
