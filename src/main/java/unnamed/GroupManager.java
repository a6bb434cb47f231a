/*
 * Keeps a per-account map of groups in sync with a remote group API, caching it in memory and in a
 * JSON file. handleSync either replaces the whole map with a full fetch or applies a provisioning
 * JSON of field edits to groups already held, fetching the ids it does not know. Each path reports
 * back through a Bundle that says whether the sync succeeded and which group ids changed. Lookups
 * read the persisted map first and then a memory-only map of groups fetched on demand, and clear()
 * drops both so the next lookup reloads from the file.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import com.google.gson.reflect.TypeToken;

public class GroupManager extends BaseSyncModule {

	public static final String GROUP_UPDATE_ACTION = "GROUP_UPDATE_ACTION";
	public static final String GROUP_UPDATE_ALL = "GROUP_UPDATE_ALL";
	public static final String GROUP_NEW_GPIDS = "GROUP_NEW_GPIDS";
	public static final String GROUP_UPDATE_GPIDS = "GROUP_UPDATE_GPIDS";
	public static final String GROUP_TYPE = "group";
	public static final String EXTRA_SESSION_INFO = "EXTRA_SESSION_INFO";
	public static final String EXTRA_GROUP_CONFIG = "EXTRA_GROUP_CONFIG";
	private static final String GROUP_MAP_FILE = "groupmap.json";
	/**
	 * Persisted groups keyed by group id, loaded lazily by getGroupMap; incremental sync edits the
	 * Group objects inside it in place before writing the file.
	 */
	private ConcurrentHashMap<Integer, Group> groupMap;
	/**
	 * Groups fetched on demand by fetchGroups with needCache set; never written to the file, and
	 * getGroup reads it only after groupMap has no entry for the id.
	 */
	private ConcurrentHashMap<Integer, Group> tempGroupMap;

	public GroupManager(Context _context) {
		super(_context);
	}

	@Override
	public String getModuleName() {
		return GROUP_TYPE;
	}

	@Override
	public Bundle handleSync(Bundle extra) {
		Bundle bundle = null;
		if (extra == null) {
			Logger.error("GroupManager", "Sync Error: extras null.");
			bundle = BaseSyncModule
					.createActionBundle(GROUP_UPDATE_ACTION);
			return bundle;
		}

		boolean needUpdateAll = extra
				.getBoolean("EXTRA_IS_FULL_SYNC");
		String json_sessionInfo = extra
				.getString(EXTRA_SESSION_INFO);
		String json_notice_json = extra
				.getString(EXTRA_GROUP_CONFIG);
		if (TextUtils.isEmpty(json_sessionInfo)
				|| TextUtils.isEmpty(json_notice_json)) {
			Logger.error("NetworkManager",
					"Sync Error: SessionInfo/GroupConfig null.");
			bundle = BaseSyncModule
					.createActionBundle(GROUP_UPDATE_ACTION);
			return bundle;
		}

		AccountInfo ai = SharedInstanceHolder.getInstance().fromJson(json_sessionInfo,
				AccountInfo.class);
		GroupConfig groupConfig = SharedInstanceHolder.getInstance().fromJson(
				json_notice_json, GroupConfig.class);
		boolean writeSuccess;
		// sync all
		if (needUpdateAll) {
			HashMap<Integer, Group> allGroups = fetchGroupMap(ai, groupConfig,
					null);
			if (null == allGroups) {
				Logger.error("GroupManager",
						"Sync Error: Get GroupMap by API fail.");
				bundle = BaseSyncModule
						.createActionBundle(GROUP_UPDATE_ACTION);
				return bundle;
			}

			// The fetched map is a HashMap, so after writing it is read back from the file to get
			// the ConcurrentHashMap the field holds; a failed read still leaves an empty map
			// rather than null.
			writeSuccess = writeObjectToFile(context, ai.getTbId(), allGroups,
					GROUP_MAP_FILE);
			if (writeSuccess) {
				groupMap = (ConcurrentHashMap<Integer, Group>) readObjectFromFile(
						context, ai.getTbId(), GROUP_MAP_FILE,
						new TypeToken<ConcurrentHashMap<Integer, Group>>() {
						}.getType());
				if (groupMap == null) {
					groupMap = new ConcurrentHashMap<Integer, Group>();
				}
			} else {
				Logger.error("GroupManager", "Sync Error: Write GroupMap error.");
				bundle = BaseSyncModule
						.createActionBundle(GROUP_UPDATE_ACTION);
				return bundle;
			}

			Logger.info("GroupManager", "Sync Success");
			bundle = new Bundle();
			bundle.putString(
					"REALTIME_PROVISIONING_INTENT_ACTION",
					GROUP_UPDATE_ACTION);
			bundle.putBoolean("UPDATE_SUCCESS", true);
			Bundle resultBundle = new Bundle();
			resultBundle.putBoolean(GROUP_UPDATE_ALL, true);
			bundle.putBundle("UPDATE_RESULT_BUNDLE",
					resultBundle);
			return bundle;
		}

		// Incremental path: a missing or malformed EXTRA_PROVISION_JSON leaves provisionJO null,
		// which ends the sync as a failure.
		JSONObject provisionJO = null;
		try {
			provisionJO = new JSONObject(
					extra.getString("EXTRA_PROVISION_JSON"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (provisionJO == null) {
			Logger.error("GroupManager", "Sync Error: provisionJO null.");
			bundle = BaseSyncModule
					.createActionBundle(GROUP_UPDATE_ACTION);
			return bundle;
		}

		ConcurrentHashMap<Integer, Group> curGroupMap = getGroupMap(ai
				.getTbId());

		boolean updated = false;
		ArrayList<Integer> newGpIds = new ArrayList<Integer>();
		ArrayList<Integer> updGpIds = new ArrayList<Integer>();
		// updating group info
		Iterator<String> keys = provisionJO.keys();
		String key = null;
		while (keys.hasNext()) {
			key = keys.next();
			if (curGroupMap.containsKey(Integer.valueOf(key))) {
				Group gpInfo = curGroupMap.get(Integer.valueOf(key));
				JSONObject bodyJO = provisionJO.optJSONObject(key);
				if (bodyJO == null) {
					continue;
				}
				ConfigValue infoConfig = null;
				JSONObject infoConfigJO = null;
				Iterator<String> keys2 = bodyJO.keys();
				while (keys2.hasNext()) {
					// Each recognised field holds a JSON object parsed by ConfigValue.fromJson
					// whose value string is applied; unrecognised field names and non-object
					// values are skipped.
					switch (keys2.next()) {
					case "name":
						infoConfigJO = bodyJO.optJSONObject("name");
						if (infoConfigJO == null)
							break;
						infoConfig = ConfigValue.fromJson(infoConfigJO);
						gpInfo.setName(infoConfig.value);
						break;
					case "logo":
						infoConfigJO = bodyJO.optJSONObject("logo");
						if (infoConfigJO == null)
							break;
						infoConfig = ConfigValue.fromJson(infoConfigJO);
						gpInfo.setAvatarUrl(infoConfig.value);
						break;
					case "deleted":
						infoConfigJO = bodyJO.optJSONObject("deleted");
						if (infoConfigJO == null)
							break;
						infoConfig = ConfigValue.fromJson(infoConfigJO);
						// Boolean.parseBoolean gives true only for "true" in any case, so any
						// other value, including null, marks the group as not deleted.
						gpInfo.setDeleted(Boolean.parseBoolean(infoConfig.value));
						break;
					case "user":
						infoConfigJO = bodyJO.optJSONObject("user");
						if (infoConfigJO == null)
							break;
						// Keys are member ids and values are roles; empty values are skipped, so
						// this branch adds members or changes their roles but never removes a
						// member.
						Iterator<String> memKeys = infoConfigJO.keys();
						while (memKeys.hasNext()) {
							String memKey = memKeys.next();
							JSONObject memConfigJO = infoConfigJO
									.optJSONObject(memKey);
							if (memConfigJO == null)
								continue;
							ConfigValue memConfig = ConfigValue
									.fromJson(memConfigJO);
							if (TextUtils.isEmpty(memConfig.value))
								continue;
							gpInfo.getMembersList().put(
									Integer.valueOf(memKey),
									Integer.valueOf(memConfig.value));
						}
						break;
					case "customFields":
						infoConfigJO = bodyJO.optJSONObject("customFields");
						if (infoConfigJO == null)
							break;
						Iterator<String> customFieldKeys = infoConfigJO.keys();
						while (customFieldKeys.hasNext()) {
							String customFieldKey = customFieldKeys.next();
							JSONObject customFieldJO = infoConfigJO
									.optJSONObject(customFieldKey);
							if (customFieldJO == null)
								continue;
							infoConfig = ConfigValue.fromJson(customFieldJO);
							// An empty value removes the field, so {"color":{"value":""}} deletes
							// "color" from the mapping while a non-empty value adds or overwrites
							// it.
							if (TextUtils.isEmpty(infoConfig.value)) {
								gpInfo.getCustomFieldsMapping().remove(
										customFieldKey);
							} else {
								gpInfo.getCustomFieldsMapping().put(
										customFieldKey, infoConfig.value);
							}
						}
						break;
					case "properties":
						infoConfigJO = bodyJO.optJSONObject("properties");
						if (infoConfigJO == null)
							break;
						Iterator<String> propertyFieldKeys = infoConfigJO
								.keys();
						while (propertyFieldKeys.hasNext()) {
							String propertyFieldKey = propertyFieldKeys.next();
							JSONObject propertyJO = infoConfigJO.optJSONObject(propertyFieldKey);
							if (propertyJO == null)
								continue;
							infoConfig = ConfigValue.fromJson(propertyJO);
							if (TextUtils.isEmpty(infoConfig.value)) {
								gpInfo.getPropertiesMapping().remove(propertyFieldKey);
							} else {
								gpInfo.getPropertiesMapping().put(propertyFieldKey, infoConfig.value);
							}
						}
						break;
					}
				}
				// A known group id is reported as updated even when none of its field names
				// matched a case.
				updGpIds.add(Integer.valueOf(key));
				if (!updated)
					updated = true;
			} else {
				newGpIds.add(Integer.valueOf(key));
			}
		}

		// All unknown ids go to the API in one request, joined into a single groupId parameter by
		// fetchGroupMap.
		if (newGpIds.size() > 0) {
			HashMap<Integer, Group> newGroups = fetchGroupMap(ai, groupConfig,
					newGpIds);
			if (newGroups != null && newGroups.size() > 0) {
				curGroupMap.putAll(newGroups);
				if (!updated)
					updated = true;
			}
			// New ids are listed as updated whether or not the fetch returned them, so callers get
			// them in both GROUP_NEW_GPIDS and GROUP_UPDATE_GPIDS.
			updGpIds.addAll(newGpIds);
		}

		// The file is written only when something changed; if every id was new and the fetch
		// returned nothing, nothing is written and the sync still reports success.
		writeSuccess = true;
		if (updated) {
			writeSuccess = writeObjectToFile(context, ai.getTbId(),
					curGroupMap, GROUP_MAP_FILE);
		}
		if (!writeSuccess) {
			Logger.error("GroupManager", "Sync Error: Write GroupMap error.");
			bundle = BaseSyncModule
					.createActionBundle(GROUP_UPDATE_ACTION);
			return bundle;
		}

		Logger.info("GroupManager", "Sync Success");
		bundle = new Bundle();
		bundle.putString(
				"REALTIME_PROVISIONING_INTENT_ACTION",
				GROUP_UPDATE_ACTION);
		bundle.putBoolean("UPDATE_SUCCESS", true);
		Bundle resultBundle = new Bundle();
		// GROUP_UPDATE_ALL false tells the receiver to use the two id lists instead of reloading
		// every group.
		resultBundle.putBoolean(GROUP_UPDATE_ALL, false);
		resultBundle.putIntegerArrayList(GROUP_NEW_GPIDS,
				newGpIds);
		resultBundle.putIntegerArrayList(GROUP_UPDATE_GPIDS,
				updGpIds);
		bundle.putBundle("UPDATE_RESULT_BUNDLE", resultBundle);
		return bundle;
	}

	/**
	 * Posts appKey, clientType, token and optional comma-joined filters to api/group; returns the
	 * parsed groups, or null when the response is missing, unsuccessful or has no data.
	 */
	private HashMap<Integer, Group> fetchGroupMap(final AccountInfo ai,
			GroupConfig groupConfig, ArrayList<Integer> newGpIds) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appKey", ai.getAppKey());
		params.put("clientType", "1");
		params.put("token", ai.getAccessTokenValue());

		ArrayList<String> fields = groupConfig.getProperties();
		if (fields != null && fields.size() > 0) {
			StringBuilder fieldsSb = new StringBuilder();
			// The separator starts empty and becomes a comma after the first item, so
			// ["name","logo"] joins to "name,logo" with no leading or trailing comma.
			String comma = "";
			for (String field : fields) {
				fieldsSb.append(comma).append(field);
				comma = ",";
			}
			params.put("fields", fieldsSb.toString());
		}
		ArrayList<String> customFields = groupConfig.getCustomFieldKeys();
		if (customFields != null && customFields.size() > 0) {
			StringBuilder customFieldsSb = new StringBuilder();
			String comma = "";
			for (String cField : customFields) {
				customFieldsSb.append(comma).append(cField);
				comma = ",";
			}
			params.put("customFields", customFieldsSb.toString());
		}
		// A null or empty id list sends no groupId parameter; ids [12, 7] become "12,7".
		if (newGpIds != null && newGpIds.size() > 0) {
			StringBuilder groupIdsSb = new StringBuilder();
			String comma = "";
			for (Integer gpId : newGpIds) {
				groupIdsSb.append(comma).append(Integer.toString(gpId));
				comma = ",";
			}
			params.put("groupId", groupIdsSb.toString());
		}

		HashMap<Integer, Group> newGroups = null;
		ApiResponse response = ApiClient
				.post(ApiUrls.buildUrl("api/group"), params);
		if (null != response && response.isSuccess()
				&& response.getData() != null) {
			newGroups = ApiJsonParser.parseGroups(response.getData());
		} else {
			Logger.error("GroupManager",
					"Sync Error: response null/data null/not success.");
		}
		return newGroups;
	}


	/**
	 * Loaded lazily once and then reused whatever tbId is passed later. Only clear() or a full
	 * sync replaces it. Synchronized, so two threads loading it at once share one map: a change
	 * made to the other thread's copy would otherwise be lost.
	 */
	private synchronized ConcurrentHashMap<Integer, Group> getGroupMap(int tbId) {
		if (groupMap == null) {
			groupMap = (ConcurrentHashMap<Integer, Group>) readObjectFromFile(
					context, tbId, GROUP_MAP_FILE,
					new TypeToken<ConcurrentHashMap<Integer, Group>>() {
					}.getType());
			if (groupMap == null) {
				groupMap = new ConcurrentHashMap<Integer, Group>();
			}
		}
		return groupMap;
	}
	
	private ConcurrentHashMap<Integer, Group> getTempGroupMap() {
		if (tempGroupMap == null) {
			tempGroupMap = new ConcurrentHashMap<Integer, Group>();
		}
		return tempGroupMap;
	}

	/**
	 * Dropping both maps makes the next getGroupMap call reload from the file for whatever tbId it
	 * receives, and it discards every group cached by fetchGroups.
	 */
	public void clear() {
		groupMap = null;
		tempGroupMap = null;
	}

	/**
	 * The persisted map takes precedence, so a group in both maps is returned from groupMap.
	 */
	public Group getGroup(int tbId, int grpId) {
		Group group = getGroupMap(tbId).get(grpId);
		if (group == null) {
			group = getTempGroupMap().get(grpId);
		}
		return group;
	}
	
	/**
	 * A group is visible when it is not deleted and the account's own id has a role above zero in
	 * its members; members {5:2} with tbId 5 is visible, while role 0 or no entry hides it.
	 */
	public ConcurrentHashMap<Integer, Group> getVisibleGroups(int tbId) {
		ConcurrentHashMap<Integer, Group> cGroupMap = getGroupMap(tbId);
		ConcurrentHashMap<Integer, Group> groupList = new ConcurrentHashMap<Integer, Group>();
		for (Group g : cGroupMap.values()) {
			Integer role = g.getMembersList().get(tbId);
			if (!g.isDeleted() && role != null && role.intValue() > 0) {
				// The result is keyed by the group's own getTbId(), not by the key it had in the
				// source map.
				groupList.put(g.getTbId(), g);
			}
		}
		return groupList;
	}
	
	public ArrayList<Group> getVisibleGroupList(int tbId) {
		ArrayList<Group> groupList = new ArrayList<Group>();
		groupList.addAll(getVisibleGroups(tbId).values());
		return groupList;
	}
	
	/**
	 * Returns a group only when exactly one comes back; an empty result gives null, and so does
	 * any result with more than one group.
	 */
	public Group fetchGroup(AccountInfo ai, GroupConfig groupConfig, int groupId, boolean needCache) {
		ArrayList<Integer> groupIds = new ArrayList<Integer>();
		groupIds.add(groupId);
		ArrayList<Group> groups = fetchGroups(ai, groupConfig, groupIds, needCache);
		if (groups != null && groups.size() == 1) {
			return groups.get(0);
		}
		return null;
	}
	
	/**
	 * Ids found in either map are returned without a request; the rest go to the API in one call.
	 * Cached groups come first in the order requested, then fetched groups in HashMap iteration
	 * order, so output order need not match groupIds.
	 */
	public ArrayList<Group> fetchGroups(final AccountInfo ai,
			GroupConfig groupConfig, ArrayList<Integer> groupIds, boolean needCache) {
		
		ArrayList<Group> outputGroups = new ArrayList<Group>();
		
		ArrayList<Integer> searchGpIds = new ArrayList<Integer>();
		for (Integer groupId : groupIds) {
			Group group = getGroup(ai.getTbId(), groupId);
			if (group != null) {
				outputGroups.add(group);
			} else {
				searchGpIds.add(groupId);
			}
		}
		
		if (searchGpIds.size() > 0) {
			HashMap<Integer, Group> newGroups = fetchGroupMap(ai, groupConfig,
					searchGpIds);
			if (newGroups != null && newGroups.size() > 0) {
				outputGroups.addAll(newGroups.values());
				if (needCache) {
					// Cached groups go only to the memory-only map, so they survive until clear()
					// but are never written to the file.
					getTempGroupMap().putAll(newGroups);
				}
			}
		}
		
		return outputGroups;
	}

}
