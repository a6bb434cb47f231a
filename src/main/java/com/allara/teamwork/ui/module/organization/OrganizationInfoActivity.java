/*
 * Shows an organization's about screen. On every start a background task posts the session's app
 * key and token to the organization info endpoint and parses the reply. It then fills a list with
 * an optional header image followed by one cell per department. The list is handed by reference to
 * OrganizationInfoAdapter, so it is changed only on the main thread in showInfo, and the adapter
 * is then told with notifyDataSetChanged. A grid fits as many columns as the screen allows, the
 * header spans a whole row, and tapping a department opens its page in a web view.
 */
package com.allara.teamwork.ui.module.organization;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;

import unnamed.AccountInfo;
import unnamed.ApiClient;
import unnamed.ApiJsonParser2;
import unnamed.ApiEndpoints;
import unnamed.HttpResponse;
import unnamed.SessionPreferences;
import unnamed.UrlOpener;
import unnamed.ViewUtils;

public class OrganizationInfoActivity extends BaseActivity {

	private RecyclerView recyclerView;
	
	private ArrayList<InfoItem> items;
	private OrganizationInfoAdapter adapter;
	private GridLayoutManager layoutManager;
	private OrganizationInfo organizationInfo;
	
	private AccountInfo userSession;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
		
		switch (item.getItemId()) {
	    case android.R.id.home:
	    	finish();
	        break;
	    default:
	    	result = false;
		}
				
		return result;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read once here; fetchInfo later takes the app key and access token from it on the worker
		// thread.
		userSession = SessionPreferences.getCurrentSessionInfo(getApplicationContext());
		items = new ArrayList<InfoItem>();
		
		setContentView(R.layout.organization_info_activity);
		setupActionBar();
		
		int screenWidth = (int) ViewUtils.dpToPx(this, getResources().getConfiguration().screenWidthDp);
		int imageSize = getResources().getDimensionPixelSize(R.dimen.department_image_size);
		// Columns are the screen width divided by one cell's full width (image plus padding on
		// both sides), truncated by integer division; for example 1080 px over 200 + 2 × 20 = 240
		// gives 4 columns, with 120 px left over.
		int spanCount = screenWidth / (imageSize + getResources().getDimensionPixelSize(R.dimen.department_item_padding) * 2);
		
		adapter = new OrganizationInfoAdapter(this, items, imageSize);
		adapter.setListener(new OrganizationInfoAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				// Only department cells react and the header is ignored; both the label and the
				// URL come from the department's maps under the same string-resource key.
				InfoItem item = items.get(position);
				if (item instanceof DepartmentItem) {
					OrganizationInfo.Department department = ((DepartmentItem)item).getDepartment();
					String labelUrl = department.getTitles().get(getString(R.string.app_info_view_url));
					String contentUrl = department.getUrls().get(getString(R.string.app_info_view_url));
					UrlOpener.openHabWebView(OrganizationInfoActivity.this, contentUrl, labelUrl, null, null);
				}
			}
		});
		layoutManager = new GridLayoutManager(this, spanCount);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// The header takes the whole row so it sits alone above the grid, while every
				// department cell takes one column.
				return (adapter.getItemViewType(position) == OrganizationInfoAdapter.TYPE_HEADER) ? layoutManager.getSpanCount() : 1;
			}
		});
		
		setupRecyclerView();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reloading on each start refreshes the data when the user comes back; showInfo clears the
		// list first so repeated loads do not stack up items.
		loadData();
	}

	public void setupActionBar() {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			setActivityTitle(getString(R.string.about));
		}
	}
	
	private void setupRecyclerView() {
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
		// Turning off change animations stops rebound cells from cross-fading; an animator of any
		// other kind is left as it is.
		if(animator instanceof SimpleItemAnimator) {
			((SimpleItemAnimator)animator).setSupportsChangeAnimations(false);
		}
		recyclerView.setItemAnimator(animator);

		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
	}
	
	private void loadData() {
		new LoadInfoTask().execute();
	}
	
	
	private class LoadInfoTask extends AsyncTask<String, String, OrganizationInfo>{

		@Override
		protected OrganizationInfo doInBackground(String... params) {
			return fetchInfo(params);
		}

		@Override
		protected void onPostExecute(OrganizationInfo info) {
			showInfo(info);
		}
		
		@Override
		protected void onPreExecute() {
			showProgress();
		}

		protected OrganizationInfo fetchInfo(String... params) {
			OrganizationInfo info = null;

			Map<String,String> postParams = new HashMap<String, String>();
			postParams.put("appKey", userSession.getAppKey());
			postParams.put("appToken", userSession.getAccessTokenValue());
			
			String url = ApiEndpoints.buildUrl("organization/api/school/info");
			HttpResponse result = ApiClient.post(url, postParams);

			// A missing or unsuccessful response leaves info null, which showInfo treats as
			// nothing to show.
			if (result != null && result.isSuccess()) 
			{
				info = ApiJsonParser2.parseOrganization(result.getData());
			}

			return info;
		}

		protected void showInfo(OrganizationInfo info) {
			// The progress indicator is hidden on failure too, and on a null result the previous
			// items stay on screen.
			hideProgress();

			if (info != null) {
				organizationInfo = info;
				
				items.clear();
				
				// Title item
				if (!TextUtils.isEmpty(organizationInfo.getImageUrl())) {
					// The title item is added first, so when present it is position 0, the only
					// full-width header.
					items.add(new TitleItem(organizationInfo.getImageUrl()));
				}
				
				// Department items
				if (organizationInfo.getDepartments() != null && organizationInfo.getDepartments().size() > 0) {
					for (OrganizationInfo.Department department : organizationInfo.getDepartments()) {
						items.add(new DepartmentItem(department));
					}
				}
			
				// Needed because the adapter reads this same list and is not otherwise told of the
				// clear and the adds.
				adapter.notifyDataSetChanged();
			}
		}
	}
}
