/*
 * Shows one network's contacts with the same layout and adapter setup as the contact list
 * fragment, loaded once when the activity is created. onCreate reads the session and the network
 * id, wires the list, sets the title from the contact store, then starts LoadContactsTask, which
 * builds the list off the main thread and fills the adapter and the empty state when done. Nothing
 * reloads the list later, so it reflects the store as it was at creation.
 */
package com.allara.teamwork.ui.contact;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.view.list.PinnedHeaderListView;

import java.util.ArrayList;

import unnamed.AccountInfo;
import unnamed.AliasedContactItem;
import unnamed.ContactListBuilder;
import unnamed.Network;
import unnamed.SessionPreferences;
import unnamed.UrlOpener;
import unnamed.ViewUtils;

/**
 * Lists the contacts the user may message in one network (extra EXTRA_NETWORK, the network id),
 * titled with the network's name. A tap opens the contact's details.
 */
public class ContactsActivity extends BaseActivity {

    public static final String EXTRA_NETWORK = "EXTRA_NETWORK";

    private AccountInfo account;
    private int networkId;
    private ContactListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When super.onCreate has already ended the activity, none of the setup runs.
        if (isFinishing()) {
            return;
        }
        account = SessionPreferences.getCurrentSessionInfo(getApplicationContext());
        // -1 when the extra is missing; that id is then used both for the title lookup and for the
        // load.
        networkId = getIntent().getIntExtra(EXTRA_NETWORK, -1);

        setContentView(R.layout.fragment_contact_list);

        adapter = new ContactListAdapter(this, new ArrayList<AliasedContactItem>());
        adapter.setHighlightColor(ContextCompat.getColor(this, R.color.color_primary));
        PinnedHeaderListView listView = (PinnedHeaderListView) findViewById(R.id.contact_list);
        listView.setPinnedHeaderView(LayoutInflater.from(this).inflate(R.layout.list_header_row_sort, listView, false));
        listView.setAdapter(adapter);
        listView.setOnScrollListener(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AliasedContactItem item = (AliasedContactItem) parent.getItemAtPosition(position);
                UrlOpener.openDetails(ContactsActivity.this, getApp(), item.getContact().getTbId(), false, false);
            }
        });

        Network network = getApp().getContactStore().getNetwork(account.getTbId(), networkId);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
        // When the store has no such network, as with the -1 default, the title falls back to the
        // all-contacts string.
        setActivityTitle(network != null ? network.getName() : getString(R.string.all_contacts));

        new LoadContactsTask().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    class LoadContactsTask extends AsyncTask<Void, Void, ArrayList<AliasedContactItem>> {

        @Override
        protected void onPreExecute() {
            // Shown on every load; the only load is the one started in onCreate.
            findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<AliasedContactItem> doInBackground(Void... params) {
            // A single-id list restricts ContactListBuilder to this network.
            ArrayList<Integer> networkIds = new ArrayList<>();
            networkIds.add(networkId);
            try {
                // null is passed as the exclusion list, where the fragment passes an empty one.
                return ContactListBuilder.getContactList(account, getApp().getConfigStore(), getApp().getContactStore(),
                        getApp().getUserStore(), networkIds, null, true);
            } catch (Exception e) {
                // A failed build returns null and leaves the adapter's initial empty list, so the
                // empty state shows.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<AliasedContactItem> result) {
            findViewById(R.id.loading_view).setVisibility(View.GONE);
            if (result != null) {
                adapter.setItems(result);
                adapter.notifyDataSetChanged();
            }
            View emptyView = findViewById(R.id.empty_view);
            // Decides from the adapter's count, so both an empty result and a failed load show the
            // empty view.
            if (adapter.getCount() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                ((ImageView) findViewById(R.id.empty_icon)).setImageDrawable(ViewUtils.getTintedDrawable(
                        ContactsActivity.this, R.drawable.ic_person_white, R.color.empty_icon_tint));
                ((TextView) findViewById(R.id.empty_text)).setText(R.string.empty_contact_list_text);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }
}
