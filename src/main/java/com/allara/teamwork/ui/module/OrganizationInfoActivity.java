/*
 * Fetches an organization's info over the network each time the activity starts and shows it as a
 * grid. The grid holds an optional full-width banner image, followed by one icon-and-title cell
 * per entry. onStart runs LoadInfoTask, whose background step calls getProgressFragment and whose
 * main-thread step rebuilds the shared items list and notifies InfoAdapter. The adapter, the
 * span-size lookup and the click listener all read items by position, so the list is changed only
 * in bindInfo, before notifyDataSetChanged. Tapping an entry opens OrganizationInfoWebViewActivity
 * with that entry's title and URL for the locale key.
 */
package com.allara.teamwork.ui.module;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unnamed.ImageLoader;
import unnamed.DisplayUtil;
import unnamed.OrganizationParser;
import unnamed.OrganizationInfo;
import unnamed.OrganizationEntry;
import unnamed.ResponseHandler;
import unnamed.ApiResponse;
import unnamed.HttpRequest;
import unnamed.UrlHelper;
import unnamed.Session;
import unnamed.AccountManager;

public class OrganizationInfoActivity extends BaseActivity {
    /**
     * Grid contents rebuilt by bindInfo: at most one BannerItem, always at index 0, then entries
     * in the order the parsed info lists them.
     */
    private ArrayList<Item> items;

    /**
     * Marker base type whose subclasses are inner classes, so each instance needs an outer Item,
     * as in new Item().new BannerItem(url).
     */
    class Item {
        class EntryItem extends Item {
            OrganizationEntry entry;

            EntryItem(OrganizationEntry entry) {
                this.entry = entry;
            }
        }

        class BannerItem extends Item {
            String bannerUrl;

            BannerItem(String bannerUrl) {
                this.bannerUrl = bannerUrl;
            }
        }
    }

    private RecyclerView gridView;
    private InfoAdapter adapter;
    /**
     * Icons are square cells, both sides set from the info_item_width dimension, and the images
     * are resized to these pixel values.
     */
    private int itemWidth, itemHeight;
    private int itemPadding;
    /**
     * Grid column count, replaced in onCreate by the number of cells that fit the screen width.
     */
    private int spanCount = 1;
    private Session session;
    /**
     * Last successfully parsed info; it stays null until a load succeeds, which keeps getItemCount
     * at zero.
     */
    private OrganizationInfo organizationInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_organization_info);

        items = new ArrayList<>();
        session = AccountManager.getSession(getApplicationContext());
        adapter = new InfoAdapter();
        gridView = (RecyclerView) findViewById(R.id.organization_gridview);
        Configuration config = getResources().getConfiguration();
        float dpi = getResources().getDisplayMetrics().density;
        // Converts the screen width to pixels, e.g. 360 dp at density 3.0 gives 1080 px.
        int widthPixels = (int)(config.screenWidthDp * dpi);
        itemWidth = itemHeight = getResources().getDimensionPixelSize(R.dimen.info_item_width);
        itemPadding = getResources().getDimensionPixelSize(R.dimen.info_item_padding);
        // Integer division by a cell plus padding on both sides, e.g. 1080 / (300 + 2 * 15) = 3
        // columns, with 90 px left unused.
        spanCount = widthPixels / (itemWidth + itemPadding * 2);
        final GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        gridView.setLayoutManager(layoutManager);
        gridView.setAdapter(adapter);
        // The banner takes a whole row, every other item a single cell.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.isBannerAt(position) ? layoutManager.getSpanCount() : 1;
            }
        });

        setupActionBar();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to this activity reloads the data and rebuilds the
        // grid.
        checkForUpdates();
    }

    private void checkForUpdates() {
        new LoadInfoTask().execute();
    }

    /**
     * Makes a blocking network call, so it is run only from LoadInfoTask.doInBackground. It posts
     * the session's appKey and appToken, lets ResponseHandler judge the raw result, and parses the
     * JSON only when the response is non-null and marked successful. Otherwise it returns null,
     * and bindInfo then leaves the grid unchanged.
     */
    public OrganizationInfo getProgressFragment() {
        Map<String, Object> params = new HashMap<>();
        params.put("appKey", session.getAppKey());
        params.put("appToken", session.getAppToken());
        String url = UrlHelper.buildApiUrl("organization/api/school/info");
        Pair resultPair = HttpRequest.send(HttpRequest.HttpMethod.POST, url, params);
        ApiResponse response = ResponseHandler.parse(resultPair);
        if (response != null && response.success) {
            // The first element of the request's pair is cast to the JSON body; it is parsed only
            // after the success check above.
            return OrganizationParser.parseOrganizationInfo((JSONObject) resultPair.first);
        }
        return null;
    }

    private void setupActionBar() {
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        setActionBarTitle(getString(R.string.Info));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home/up button is handled, and it closes the activity; any other item is
        // reported as not consumed.
        boolean consumed = false;
        switch (item.getItemId()) {

            case android.R.id.home:
                OrganizationInfoActivity.this.finish();
                consumed = true;
                break;

            default:
                break;
        }
        return consumed;
    }

    /**
     * Moves the request off the main thread and binds the result back on it; execute() passes no
     * arguments, so params is empty.
     */
    private class LoadInfoTask extends AsyncTask<String, Integer, OrganizationInfo> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected OrganizationInfo doInBackground(String... params) {
            return requestInfo(params);
        }

        @Override
        protected void onPostExecute(OrganizationInfo result) {
            bindInfo(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected OrganizationInfo requestInfo(String... params) {
            return getProgressFragment();
        }

        /**
         * A null result changes nothing, so a failed reload keeps the previous grid. Otherwise the
         * list is rebuilt: a banner first, only when bannerUrl is non-empty, then one EntryItem
         * per entry. A null entries list leaves only the banner.
         */
        protected void bindInfo(OrganizationInfo result) {
            if (null != result) {
                organizationInfo = result;
                items.clear();
                if (!TextUtils.isEmpty(organizationInfo.bannerUrl)) {
                    Item.BannerItem bannerItem = new Item().new BannerItem(organizationInfo.bannerUrl);
                    items.add(bannerItem);
                }
                if (null != organizationInfo.entries) {
                    for (OrganizationEntry entry : organizationInfo.entries) {
                        Item.EntryItem item = new Item().new EntryItem(entry);
                        items.add(item);
                    }
                }
                // Must come after the rebuild, because the adapter and the span lookup index into
                // items.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Chooses between two view types from the class of the item at each position; the header type
     * is the banner.
     */
    public class InfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int VIEW_TYPE_HEADER = 0;
        private static final int VIEW_TYPE_ITEM = 1;

        /**
         * Filled in when a BannerViewHolder is constructed, which happens before any banner is
         * bound, and used to size the banner image.
         */
        private int bannerWidth, bannerHeight;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_HEADER) {
                View itemView = getLayoutInflater().inflate(R.layout.griditem_organization_header, parent, false);
                return new BannerViewHolder(itemView);
            } else {
                View itemView = getLayoutInflater().inflate(R.layout.griditem_organization_info, parent, false);
                return new ItemViewHolder(itemView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast of items.get(position) relies on getItemViewType having created the
            // matching holder for that position.
            if (holder instanceof ItemViewHolder) {
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                Item.EntryItem item = (Item.EntryItem) items.get(position);
                // The title is looked up in the entry's per-locale map, using the string resource
                // as the key; the click handler uses the same key for the URL.
                itemViewHolder.titleView.setText(item.entry.titles.get(getString(R.string.Organization_Locale_Key)));
                ImageLoader.with(OrganizationInfoActivity.this).load(item.entry.iconUrl)
                        .resize(itemWidth, itemHeight).centerCrop().into(itemViewHolder.iconView);
            } else {
                BannerViewHolder bannerViewHolder = (BannerViewHolder) holder;
                Item.BannerItem item = (Item.BannerItem) items.get(position);
                ImageLoader.with(OrganizationInfoActivity.this).load(item.bannerUrl)
                        .resize(bannerWidth, bannerHeight).centerCrop().into(bannerViewHolder.bannerView);
            }

        }

        @Override
        public int getItemCount() {
            // Reports zero until a successful load has set organizationInfo.
            return null == organizationInfo ? 0 : items.size();
        }

        /**
         * Also backs the span lookup; the position must lie within items.
         */
        public boolean isBannerAt(int position) {
            return items.get(position) instanceof Item.BannerItem;
        }

        @Override
        public int getItemViewType(int position) {
            return isBannerAt(position) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
        }

        public class BannerViewHolder extends RecyclerView.ViewHolder {
            public ImageView bannerView;

            public BannerViewHolder(View itemView) {
                super(itemView);
                bannerView = (ImageView) itemView.findViewById(R.id.organization_top_banner);
                // The banner spans the full screen width in pixels, and its height is one eighth
                // of that, e.g. 1080 px wide gives 135 px tall.
                bannerWidth = (int) DisplayUtil.dpToPx(OrganizationInfoActivity.this,
                        getResources().getConfiguration().screenWidthDp);
                bannerHeight = bannerWidth / 8;
            }
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public ImageView iconView;
            public TextView titleView;
            public LinearLayout itemContainer;
            public ItemViewHolder(View itemView) {
                super(itemView);
                iconView = (ImageView) itemView.findViewById(R.id.organization_icon);
                titleView = (TextView) itemView.findViewById(R.id.organzation_title);
                itemContainer = (LinearLayout) itemView.findViewById(R.id.organization_item);
                itemContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, so the click acts on the entry now
                        // bound to this holder, even after the list has been rebuilt.
                        Item.EntryItem item = (Item.EntryItem) items.get(getAdapterPosition());
                        String title = item.entry.titles.get(getString(R.string.Organization_Locale_Key));
                        String url = item.entry.urls.get(getString(R.string.Organization_Locale_Key));
                        Intent intent = new Intent(OrganizationInfoActivity.this,
                                OrganizationInfoWebViewActivity.class);
                        // Extras are added only when non-empty; the web view activity then reads
                        // null for any that are missing.
                        if (!TextUtils.isEmpty(title)) {
                            intent.putExtra(OrganizationInfoWebViewActivity.TITLE_KEY, title);
                        }
                        if (!TextUtils.isEmpty(url)) {
                            intent.putExtra(OrganizationInfoWebViewActivity.URL_KEY, url);
                        }
                        startActivity(intent);
                    }
                });
            }
        }
    }
}
