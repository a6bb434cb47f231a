/*
 * Lists recent phone calls read back from the call events that the fragments in this package store
 * through the recent helper. onStart posts a LoadCallsTask, which decodes each event's JSON meta
 * into a RecentItem on a background thread and hands the list to RecentItemAdapter on the main
 * thread. Tapping a row records a new call event for that contact and dials the number, so the
 * call appears on the next load. The empty view follows the adapter through a data observer, and
 * applyFilter narrows the rows by name or number.
 */
package com.allara.teamwork.ui.recent.fab;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountInfo;
import unnamed.Contact;
import unnamed.CustomField;
import unnamed.SessionPreferences;
import unnamed.ServiceLocator;
import unnamed.UrlOpener;
import unnamed.ViewUtils;

public class RecentCallsFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private RecentItemAdapter adapter;
    private AccountInfo account;

    private View emptyView;
    private ImageView emptyIcon;
    private TextView emptyText;

    private LinearLayout loadingView;

    private Handler handler = new Handler();
    private boolean firstLoad = true;


    public static RecentCallsFragment newInstance(String tag) {
        RecentCallsFragment fragment = new RecentCallsFragment();
        // The tag is set on the instance and is not stored in the arguments Bundle.
        fragment.tag = tag;
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public RecentCallsFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }

        // The session account read here is needed later to look up the contact map for each stored
        // event.
        account = SessionPreferences.getCurrentSessionInfo(getActivity());
        adapter = new RecentItemAdapter(getActivity(), new ArrayList<RecentItem>());

        adapter.setListener(new RecentItemAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                RecentItem item = adapter.getItem(position);
                // Writes the same event layout as RecentContactsFragment, so a redial shows up
                // here on the next load. A row without a contact is dialed but not recorded.
                if (!TextUtils.isEmpty(item.getPhone().getValue())) {
                    if (item.getContact() != null) {
                        // The keys tbId, isGroup and field are the ones LoadCallsTask reads back,
                        // and field holds the CustomField serialized as a JSON string. If a put
                        // fails, the event is still stored with whatever keys were set.
                        JSONObject data = new JSONObject();
                        try {
                            data.put("tbId", item.getContact().getTbId());
                            data.put("isGroup", false);
                            data.put("field", ServiceLocator.getJsonHelper().toJson(item.getPhone()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        TeamworkEvent event = new TeamworkEvent(new Date(), "call", item.getContact().getKey(), data);
                        getApp().getRecentFabHelper().insertEvent(event);
                    }
                    UrlOpener.dialPhone(getActivity(), item.getPhone().getValue());
                }
            }
        });
    }

    private void initRecyclerView(View view) {
        recyclerView = (RecyclerView)view.findViewById(R.id.recyclerList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        // Turning off change animations keeps rebound rows from cross-fading when the list is
        // refreshed.
        if(animator instanceof SimpleItemAnimator){
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        recyclerView.setItemAnimator(animator);

        recyclerView.setAdapter(adapter);
    }

    private void bindViews(View root) {
        emptyView = root.findViewById(R.id.empty_view);
        emptyIcon = (ImageView)root.findViewById(R.id.empty_icon);
        emptyText = (TextView)root.findViewById(R.id.empty_text);

        loadingView = (LinearLayout)root.findViewById(R.id.loading_view);
    }

    private void showEmptyState(int drawableRes, int labelRes) {
        emptyIcon.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), drawableRes, R.color.empty_view_icon_color));
        emptyText.setText(labelRes);
        emptyView.setVisibility(View.VISIBLE);
    }

    private void hideEmptyState() {
        emptyView.setVisibility(View.GONE);
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }


    public void applyFilter(final String text) {
        // Posting defers the filter to the main thread's queue, and the null check covers a call
        // that comes before onCreate has built the adapter.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.getFilter().filter(text);
                }
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fg_recycler_view, container, false);
        initRecyclerView(root);
        bindViews(root);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // notifyDataSetChanged fires this observer, and so does a filter result, so the empty view
        // follows the filtered count as well as a full reload.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (adapter.getItemCount() > 0) {
                    hideEmptyState();
                }
                else {
                    showEmptyState(R.drawable.ic_person_white, R.string.emptyContacts);
                }
            }
        });
    }


    @Override
    public void onStart() {
        super.onStart();
        // The list is reloaded each time the fragment starts, which also picks up calls made from
        // the contacts tab.
        refreshData();
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    public void refreshData() {
        // AsyncTask has to be created and executed on the main thread, so the start is posted
        // through the handler built with the fragment.
        handler.post(new Runnable() {
            @Override
            public void run() {
                new LoadCallsTask().execute();
            }
        });
    }

    class LoadCallsTask extends AsyncTask<Void, Void, ArrayList<RecentItem>> {

        @Override
        protected void onPreExecute() {
            // Only the first load shows the spinner; later refreshes keep the old rows visible
            // until the new list replaces them.
            if (firstLoad) {
                showLoading();
                firstLoad = false;
            }
        }

        @Override
        protected ArrayList<RecentItem> doInBackground(Void... voids) {
            ArrayList<RecentItem> items = new ArrayList<>();
            try {
                ArrayList<TeamworkEvent> events = getApp().getRecentFabHelper().queryCallEvents();
                for (TeamworkEvent event : events)
                {
                    // Each call event carries the contact id and the dialed field as JSON
                    if (event.getMeta() != null) {
                        // A missing key throws a JSONException that is caught outside the loop, so
                        // the remaining events are skipped and only the rows built so far are
                        // returned.
                        int tbId = event.getMeta().getInt("tbId");
                        boolean isGroup = event.getMeta().getBoolean("isGroup");
                        // The map is keyed by tbId for the current account. An id that is not in
                        // it gives a null contact, and that row then shows the bare number.
                        Map<Integer, Contact> contacts = getApp().getUserStore().getContactMap(account.getTbId());
                        Contact contact = contacts.get(tbId);
                        CustomField field = null;
                        String data = event.getMeta().getString("field");
                        if (!TextUtils.isEmpty(data)){
                            field = ServiceLocator.getJsonHelper().fromJson(data, CustomField.class);
                        }
                        // An event with no field JSON produces no row, because there would be no
                        // number to show or dial.
                        if (field != null) {
                            RecentItem item = new RecentItem(contact, event.getTime(), field);
                            items.add(item);
                        }
                    }
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<RecentItem> result) {
            showCalls(result);
        }

        protected void showCalls(ArrayList<RecentItem> items) {
            try {
                hideLoading();
                // setItems replaces only the full list. While a filter is active, the rows shown
                // stay the earlier matches until applyFilter runs again.
                if (items != null) {
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                }

                // This check repeats the observer's work so the empty view is right even when the
                // observer was not registered or fired.
                if (adapter.getItemCount() > 0) {
                    hideEmptyState();
                } else {
                    showEmptyState(R.drawable.ic_person_white, R.string.emptyContacts);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


}
