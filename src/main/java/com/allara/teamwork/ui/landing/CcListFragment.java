/*
 * Lets the user pick one account from a list loaded from the server and hands it back to the
 * hosting activity as JSON. onCreate builds the adapter and its click handler, onCreateView
 * attaches the adapter to the RecyclerView, and onStart starts one background fetch whose result
 * replaces the adapter's list. A successful reply with entries is also written to a JSON cache
 * file, and a successful reply without entries falls back to that cache. The toolbar search view
 * filters the adapter on every change of its text.
 */
package com.allara.teamwork.ui.landing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseFragment;

import unnamed.ApiClient;
import unnamed.ApiJsonParser2;
import unnamed.ApiEndpoints;
import unnamed.HttpResponse;
import unnamed.DividerDecoration;
import unnamed.JsonFileStorage;
import unnamed.ServiceLocator;
import unnamed.SessionPreferences;
import com.google.gson.reflect.TypeToken;

public class CcListFragment
    extends BaseFragment
{
    private RecyclerView recyclerView;
    private CcListAdapter adapter;
    private ArrayList<LandingAccount> items;
    /**
     * Cleared after the first onStart, so coming back to the screen does not fetch again. A new
     * fragment instance starts with it set to true.
     */
    private boolean needsFetch = true;

    /**
     * Key under which the chosen account's JSON is put into the result Intent.
     */
    public static final String EXTRA_SELECTED_CC_ITEM = "EXTRA_CC_ITEM_SELECTED";
    public static final String CACHE_FILE_NAME = "cclist_cache.json";

    public CcListFragment()
    {
        // Required empty public constructor
    }

    /**
     * The given fid goes into a field inherited from BaseFragment. The arguments Bundle stays
     * empty, and fetchCcList reads its fid from SessionPreferences instead.
     */
    public static CcListFragment newInstance(String fid) {
        CcListFragment fragment = new CcListFragment();
        fragment.fid = fid;
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
        }

        this.items = new ArrayList<>();
        this.adapter = new CcListAdapter(getActivity(), items);
        this.adapter.setListener(new CcListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // position indexes the adapter's displayed, possibly filtered, list, which
                // getItems returns, so this is the entry the user tapped.
                LandingAccount account = adapter.getItems().get(position);

                Intent data = new Intent();
                data.putExtra(EXTRA_SELECTED_CC_ITEM, ServiceLocator.getJsonHelper().toJson(account));
                // Returns RESULT_OK with the JSON and closes the activity, so the picker ends
                // after one tap.
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.cacontacts_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                // Returning false leaves submit handling to the SearchView, because filtering
                // already happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                // Each keystroke starts a new filtering pass over the adapter's full list.
                adapter.getFilter().filter(newText);
                return true;
            }
        });
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(
                Toolbar.LayoutParams.WRAP_CONTENT,
                Toolbar.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.RIGHT;
        layoutParams.rightMargin = 0;
        searchView.setLayoutParams(layoutParams);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (needsFetch) {
            fetchCcList();
            needsFetch = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        android.view.View v = inflater.inflate(R.layout.fragment_cacontacts_page, container, false);
        initRecyclerView(v);
        return v;
    }

    private void initRecyclerView(View v) {
        recyclerView = (RecyclerView) v.findViewById(R.id.list_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        // Change animations are turned off, so notifyDataSetChanged after a filter or reload
        // redraws rows without cross-fading.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator)animator).setSupportsChangeAnimations(false);
        }
        recyclerView.setItemAnimator(animator);

        //
        // Divider
        //
        final DividerDecoration divider = new DividerDecoration(getActivity(), 1);
        recyclerView.addItemDecoration(divider);
    }

    private void updateList(ArrayList<LandingAccount> items) {
        // setItems resets the adapter's full and displayed lists together. A search text still in
        // the view is not reapplied until it changes.
        this.items = items;
        adapter.setItems(this.items);
        adapter.notifyDataSetChanged();
    }

    private void fetchCcList() {
        // Sends back the fid stored from the previous successful reply; handleResponse stores the
        // new one.
        String fid = SessionPreferences.getCcListFid(getActivity().getApplicationContext());
        FetchSchoolListTask task = new FetchSchoolListTask(fid);
        task.execute();
    }

    public class FetchSchoolListTask extends AsyncTask<Void, Void, HttpResponse> {
        private String fid;

        public FetchSchoolListTask(String fid) {
            this.fid = fid;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected HttpResponse doInBackground(Void... params) {
            HttpResponse result = null;

            HashMap<String, String> data = new HashMap<String, String>();
            // The fid is only sent when one was stored, so the first request carries no
            // parameters.
            if (this.fid != null) {
                data.put("fid", this.fid);
            }
            String url = ApiEndpoints.buildUrl("organization/api/school/list");
            result = ApiClient.post(url, data);

            return result;
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            handleResponse(result);
        }

        protected void handleResponse(HttpResponse response) {
            // The reply may arrive after the fragment is detached. Returning here keeps the later
            // steps from calling getActivity() without an activity.
            if (!isAdded()) {
                return;
            }

            if (response == null) {
                return;
            }

            try {
                // Only successful replies touch the stored fid, the list or the cache. A failed
                // reply leaves the screen as it is and does not read the cache.
                if (response.isSuccess()) {
                    if (response.getData() != null) {
                        // The fid is saved from the reply's data object before the list is parsed,
                        // whether or not any entries follow.
                        JSONObject data = response.getData().optJSONObject("data");
                        if (data != null) {
                            String fid = data.optString("fid");
                            SessionPreferences.setCcListFid(getActivity().getApplicationContext(), fid);
                        }
                    }
                    final ArrayList<LandingAccount> accounts = ApiJsonParser2.parseLandingPages(response.getData());
                    // For example, a reply with 3 accounts caches and shows them. A reply with 0
                    // accounts, or a list the parser returns as null, shows the cached list if it
                    // holds any, and otherwise the current list stays.
                    if (accounts != null && accounts.size() > 0)
                    {
                        // The file write runs on its own thread so the main thread is not held up,
                        // while updateList runs at once with the same list.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                saveCache(getActivity().getApplicationContext(), accounts);
                            }
                        }).start();
                        updateList(accounts);
                    } else {
                        ArrayList<LandingAccount> cached = loadCache(getActivity().getApplicationContext());
                        if (cached != null && cached.size() > 0) {
                            updateList(cached);
                        }
                    }
                }
            } catch (Exception e)
            {
                // An exception while parsing or saving leaves the list as it was.
                e.printStackTrace();
            }

        }
    }

    public static void saveCache(Context context, ArrayList<LandingAccount> list) {
        // The cache sits in the app's external files directory under a fixed name, and saveCache
        // and loadCache build the same path.
        String path = context.getExternalFilesDir(null) + File.separator + CACHE_FILE_NAME;
        File cache = new File(path);
        JsonFileStorage.writeObject(context, cache, (Object)list);
    }

    public static ArrayList<LandingAccount> loadCache(Context context) {
        String path = context.getExternalFilesDir(null) + File.separator + CACHE_FILE_NAME;
        File cache = new File(path);
        if (cache.exists()) {
            // The Gson TypeToken lets the elements be read back as LandingAccount objects. The
            // method returns null when no cache file exists yet.
            ArrayList<LandingAccount> list = (ArrayList<LandingAccount>) JsonFileStorage.readObject(context, cache, new TypeToken<ArrayList<LandingAccount>>() {}.getType());
            return list;
        }
        return null;
    }
}
