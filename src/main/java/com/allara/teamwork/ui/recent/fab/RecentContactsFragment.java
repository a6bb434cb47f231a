/*
 * Lists contacts that have a phone field and lets the user dial one. Tapping a row dials the
 * contact's first phone, and the action button opens a popup of all that contact's phones. Both
 * paths store a call event through the recent helper and then dial. LoadRecentTask builds the list
 * through ContactListBuilder on a background thread and feeds it to ContactListAdapter. The list
 * reloads in onStart and on any local config, network or contact update broadcast, which is
 * listened for only between onStart and onStop.
 */
package com.allara.teamwork.ui.recent.fab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.ListPopupWindow;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseFragment;
import com.allara.teamwork.ui.contact.ContactListAdapter;
import com.allara.teamwork.ui.view.list.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountInfo;
import unnamed.ContactItem;
import unnamed.ContactListBuilder;
import unnamed.CustomField;
import unnamed.SessionPreferences;
import unnamed.ServiceLocator;
import unnamed.UrlOpener;
import unnamed.ViewUtils;

public class RecentContactsFragment extends BaseFragment {
    private PinnedHeaderListView listView;
    private ContactListAdapter adapter;
    private AccountInfo account;

    private View emptyView;
    private ImageView emptyIcon;
    private TextView emptyText;

    private LinearLayout loadingView;

    /**
     * The refresh is posted rather than run inline. refreshData posts again, so the new task
     * always starts from the handler's queue.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshData();
                }
            });
        }
    };

    private Handler handler = new Handler();
    private boolean firstLoad = true;


    /**
     * The tag is set on the instance and is not stored in the arguments Bundle.
     */
    public static RecentContactsFragment newInstance(String tag) {
        RecentContactsFragment fragment = new RecentContactsFragment();
        fragment.tag = tag;
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public RecentContactsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }

        account = SessionPreferences.getCurrentSessionInfo(getActivity());
        adapter = new ContactListAdapter(getActivity(), new ArrayList<ContactItem>(), true);

        // The icon and highlight colors are taken from resources once, when the adapter is
        // created.
        int iconColor = ContextCompat.getColor(getActivity(), R.color.primary_text_default_material_light);
        adapter.setIconColor(iconColor);
        adapter.setHighlightColor(ContextCompat.getColor(getActivity(), R.color.primary_dark));

        adapter.setListener(new ContactListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                ContactItem item = (ContactItem)adapter.getItem(position);
                // A row tap always dials the first participant. Further numbers are reached only
                // through the popup from the action button.
                CustomField phone = item.getParticipants().get(0);
                if (!TextUtils.isEmpty(phone.getValue())) {
                    // The event uses the same JSON keys that RecentCallsFragment decodes: tbId as
                    // an int, isGroup, and field as a CustomField JSON string. It is stored before
                    // dialing so it is already there when the calls list reloads.
                    JSONObject data = new JSONObject();
                    try {
                        data.put("tbId", item.getContact().getTbId());
                        data.put("isGroup", false);
                        data.put("field", ServiceLocator.getJsonHelper().toJson(phone));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    TeamworkEvent event = new TeamworkEvent(new Date(), "call", item.getContact().getKey(), data);
                    getApp().getRecentFabHelper().insertEvent(event);
                    UrlOpener.dialPhone(getActivity(), phone.getValue());
                }
            }

            @Override
            public void onItemActionClick(final View v, final int position) {
                // The item is looked up by position when the posted runnable runs, after the
                // current touch handling has finished.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ContactItem item = (ContactItem)adapter.getItem(position);
                        showPopupMenu(item, v);
                    }
                });
            }
        });
    }

    private void initListView(View view) {
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listView = (PinnedHeaderListView)view.findViewById(R.id.list);

        // The header is inflated with the list as parent only for its layout params; it is not
        // attached, and the list keeps it as its pinned header.
        View pinnedHeader = inflater.inflate(R.layout.li_section_header, listView, false);
        listView.setPinnedHeaderView(pinnedHeader);

        listView.setAdapter(adapter);
        // The adapter is also the list's scroll listener, so it sees scroll changes along with the
        // pinned header.
        listView.setOnScrollListener(adapter);
        listView.setEnableHeaderTransparencyChanges(false);
    }

    private void showPopupMenu(final ContactItem item, View anchor) {
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        final ListPopupWindow popupList = new ListPopupWindow(getContext());

        final ContactPopupAdapter phoneAdapter = new ContactPopupAdapter(getContext(), item.getParticipants());
        popupList.setAdapter(phoneAdapter);
        // The popup is 70% of the display width; on a display 1080 px wide that is (int)(1080 *
        // 0.7) = 756 px.
        popupList.setWidth((int) (width * 0.7));

        // Modal mode keeps touches outside the popup from reaching the list underneath.
        popupList.setModal(true);
        popupList.setAnchorView(anchor);

        popupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This follows the same record-then-dial steps as a row tap, but for the phone
                // chosen in the popup.
                CustomField phone = phoneAdapter.getPhone(position);
                if (!TextUtils.isEmpty(phone.getValue())) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("tbId", item.getContact().getTbId());
                        data.put("isGroup", false);
                        data.put("field", ServiceLocator.getJsonHelper().toJson(phone));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    TeamworkEvent event = new TeamworkEvent(new Date(), "call", item.getContact().getKey(), data);
                    getApp().getRecentFabHelper().insertEvent(event);
                    UrlOpener.dialPhone(getActivity(), phone.getValue());
                }
                // The popup closes after any choice, including a field with an empty number that
                // is neither recorded nor dialed.
                popupList.dismiss();
            }
        });

        popupList.show();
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
        View root = inflater.inflate(R.layout.fg_contact_list, container, false);
        initListView(root);
        bindViews(root);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Any notify from the adapter, from a reload or from a filter result, updates the empty
        // view to match the current count.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (adapter.getCount() > 0) {
                    hideEmptyState();
                }
                else {
                    showEmptyState(R.drawable.ic_person_white, R.string.emptyContacts);
                }
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshData();

        IntentFilter filter = new IntentFilter();
        filter.addAction("CONFIG_UPDATE_ACTION");
        filter.addAction("NETWORK_UPDATE_ACTION");
        filter.addAction("CONTACT_UPDATE_ACTION");
        // Registering in onStart and unregistering in onStop keeps the receiver active only while
        // the fragment is started, so broadcasts never refresh a stopped fragment.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
    }

    public void refreshData() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                new LoadRecentTask().execute();
            }
        });
    }

    public class LoadRecentTask extends AsyncTask<Void, Void, ArrayList<ContactItem>> {
        @Override
        protected void onPreExecute() {
            if (firstLoad) {
                // Only the first load shows the loading view; later reloads swap rows in place.
                showLoading();
                firstLoad = false;
            }
        }

        @Override
        protected ArrayList<ContactItem> doInBackground(Void... params) {
            ArrayList<ContactItem> contacts = null;
            boolean showLast = true;

            try {
                // Get Phones
                ArrayList<Integer> allNetworks = new ArrayList<>();
                // The builder is given one network id, 0, along with the phone field type, and
                // showLast is passed as true.
                allNetworks.add(0);
                contacts = ContactListBuilder.getContactsWithField(account, getApp().getConfigStore(), getApp().getContactStore(), getApp().getUserStore(), allNetworks, "FIELD_PHONE", showLast);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // On an exception this returns null, and showResult then keeps the rows already shown.
            return contacts;
        }

        @Override
        protected void onPostExecute(ArrayList<ContactItem> result) {
            showResult(result);
        }

        protected void showResult(ArrayList<ContactItem> info) {
            try {
                hideLoading();
                if (info != null) {
                    adapter.setItems(info);
                    adapter.notifyDataSetChanged();
                }
                // The empty view is set here as well as in the observer, so it is right even when
                // no notify happened because the result was null.
                if (adapter.getCount() > 0) {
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
