/*
 * Keeps each account's contacts keyed by tbId, both in contactmap.json and in an in-memory cache.
 * A full sync fetches the listed ids from the server and replaces the file. An incremental sync
 * applies a provisioning JSON of per-id profile changes to cached contacts, fetches ids not yet
 * known, writes the map back, and reports new and updated ids under KEY_UPDATE_RESULT. The lookup
 * methods serve contacts from the cache and fall back to the server for missing ids.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import com.google.gson.reflect.TypeToken;

public class ContactManager extends BaseSyncModule {

	public static final String MODULE_USER = "user";
	public static final String ACTION_CONTACT_UPDATE = "CONTACT_UPDATE_ACTION";
	public static final String KEY_UPDATE_ALL = "CONTACT_UPDATE_ALL";
	public static final String KEY_NEW_TBIDS = "CONTACT_NEW_TBIDS";
	public static final String KEY_UPDATE_TBIDS = "CONTACT_UPDATE_TBIDS";
	public static final String KEY_SESSION = "EXTRA_SESSION_INFO";
	public static final String KEY_USER_CONFIG = "EXTRA_USER_CONFIG";
	public static final String KEY_CONTACT_IDS = "EXTRA_CONTACT_IDS_LIST";

	private static final String contactMapFile = "contactmap.json";

	/**
	 * Loaded lazily by getContactMap and reset by clearCache. Once loaded it holds one account's
	 * contacts, and getContactMap returns it whatever account id is passed until clearCache runs.
	 */
	private ConcurrentHashMap<Integer, Contact> contactCache;

	public ContactManager(Context context){
		super(context);
	}

	@Override
	public String getModuleName() {
		return MODULE_USER;
	}

	@Override
	public Bundle handleSync(Bundle extras) {
		Bundle out;

		// Null extras return null, while the other input errors below return a failure bundle.
		if(extras == null){
			Logger.error("ContactManager","Sync Error: extras null.");
			out = null;
			return out;
		}

		String sessionJson = extras.getString(KEY_SESSION);
		String userConfigJson = extras.getString(KEY_USER_CONFIG);
		// Both the session and the user config JSON are needed; the user config supplies the
		// fields requested from the server.
		if(TextUtils.isEmpty(sessionJson) || TextUtils.isEmpty(userConfigJson)){
			Logger.error("ContactManager","Sync Error: SessionInfo/UserConfig null.");
			out = createActionBundle(ACTION_CONTACT_UPDATE);
			return out;
		}

		AccountInfo sessionInfo = SharedInstanceHolder.getInstance().fromJson(sessionJson, AccountInfo.class);
		UserConfig userConfig = SharedInstanceHolder.getInstance().fromJson(userConfigJson, UserConfig.class);


		if(extras.getBoolean(KEY_FULL_SYNC)){

			// A null id list fails, but an empty list skips the server and writes an empty map,
			// which clears the stored contacts.
			ArrayList<Integer> tbIds = extras.getIntegerArrayList(KEY_CONTACT_IDS);
			if(tbIds == null){
				Logger.error("ContactManager","Sync Error: ContactIds null/size==0.");
				out = createActionBundle(ACTION_CONTACT_UPDATE);
				return out;
			}

			HashMap<Integer, Contact> contactMap;
			if(tbIds.size() > 0){
				contactMap = fetchContactsFromServer(sessionInfo, userConfig, tbIds);
				if(contactMap == null){
					out = createActionBundle(ACTION_CONTACT_UPDATE);
					return out;
				}
			}else{
				contactMap = new HashMap<Integer, Contact>();
			}

			// This replaces the whole file, so contacts not in this fetch are dropped.
			boolean success = writeObjectToFile(context, sessionInfo.getTbId(), contactMap, contactMapFile);
			if(!success){
				Logger.error("ContactManager","Sync Error: Write ContactMap error.");
				out = createActionBundle(ACTION_CONTACT_UPDATE);
				return out;
			}

			// Reloads the cache from the file just written, so memory and disk agree after a full
			// sync.
			contactCache = readObjectFromFile(context, sessionInfo.getTbId(), contactMapFile, new TypeToken<ConcurrentHashMap<Integer, Contact>>(){}.getType());
			if(contactCache == null) contactCache = new ConcurrentHashMap<Integer, Contact>();

			Logger.info("ContactManager","Sync Success");
			out = new Bundle();
			out.putString(KEY_ACTION, ACTION_CONTACT_UPDATE);
			out.putBoolean(KEY_UPDATE_SUCCESS, true);

			Bundle updateInfo = new Bundle();
			// A full sync sets only KEY_UPDATE_ALL to true and puts no id lists in the result.
			updateInfo.putBoolean(KEY_UPDATE_ALL, true);
			out.putBundle(KEY_UPDATE_RESULT, updateInfo);
			return out;
		}

		JSONObject provisionJO;
		try {
			// Any exception during parsing, including a missing provision string, leaves
			// provisionJO null and ends the sync with a failure bundle.
			provisionJO = new JSONObject(extras.getString(KEY_PROVISION_JSON));
		} catch (Exception e) {
			e.printStackTrace();
			provisionJO = null;
		}

		if(provisionJO == null) {
			Logger.error("NetworkManager","Sync Error: provisionJO null.");
			out = createActionBundle(ACTION_CONTACT_UPDATE);
			return out;
		}

		boolean needUpdate = false;

		// Every key in the provisioning JSON must be a decimal integer string. Integer.valueOf
		// below throws NumberFormatException otherwise, and nothing here catches it.
		ConcurrentHashMap<Integer, Contact> contactMap = getContactMap(sessionInfo.getTbId());

		ArrayList<Integer> contactNotExist = new ArrayList<Integer>();
		ArrayList<Integer> contactUpdate = new ArrayList<Integer>();
		Iterator<String> keyIt = provisionJO.keys();
		while(keyIt.hasNext()){
			String key = keyIt.next();
			if(contactMap.containsKey(Integer.valueOf(key))){
				Contact contact = contactMap.get(Integer.valueOf(key));
				// The contact is the object held in the cache, so these edits change the cache
				// directly, before the file write.
				JSONObject profile = provisionJO.optJSONObject(key);
				if(profile != null){

					Iterator<String> profileKeyIt = profile.keys();
					while(profileKeyIt.hasNext()){
						String profileKey = profileKeyIt.next();
						// Example: {"42":{"displayName":{...},"customFields":{"dept":{...}}}} sets
						// contact 42's display name from the ConfigValue and updates its "dept"
						// field. Profile keys not in these four cases are ignored.
						switch (profileKey){
							case "displayName":
								JSONObject displayNameJO = profile.optJSONObject("displayName");
								if(displayNameJO != null){
									ConfigValue cv = ConfigValue.fromJson(displayNameJO);
									contact.setDisplayName(cv.value);
								}
								break;
							case "profilePic":
								JSONObject avatarUrlJO = profile.optJSONObject("profilePic");
								if(avatarUrlJO != null){
									ConfigValue cv = ConfigValue.fromJson(avatarUrlJO);
									contact.setAvatarUrl(cv.value);
								}
								break;
							case "customFields":
								JSONObject cusFieldMapJO = profile.optJSONObject("customFields");
								if(cusFieldMapJO != null){
									Iterator<String> cfmkIt = cusFieldMapJO.keys();
									String cfmkKey;
									while(cfmkIt.hasNext()){
										cfmkKey = cfmkIt.next();
										JSONObject cusField = cusFieldMapJO.optJSONObject(cfmkKey);
										if(cusField != null){
											ConfigValue cus = ConfigValue.fromJson(cusField);
											// An empty value removes the custom field, and any
											// other value sets or replaces it.
											if(TextUtils.isEmpty(cus.value)){
												contact.getCustomFieldsMapping().remove(cfmkKey);
											}else{
												contact.getCustomFieldsMapping().put(cfmkKey, cus.value);
											}
										}
									}
								}
								break;
							case "properties":
								JSONObject propertiesJO = profile.optJSONObject("properties");
								if(propertiesJO != null){
									Iterator<String> pKeyIt = propertiesJO.keys();
									String pKey;
									while(pKeyIt.hasNext()){
										pKey = pKeyIt.next();
										JSONObject pValue = propertiesJO.optJSONObject(pKey);
										if(pValue != null){
											ConfigValue pv = ConfigValue.fromJson(pValue);
											if(TextUtils.isEmpty(pv.value)){
												contact.getPropertiesMapping().remove(pKey);
											}else{
												contact.getPropertiesMapping().put(pKey, pv.value);
											}
										}
									}
								}
								break;
						}

					}
					// An id counts as updated only when its profile is a JSON object. A known id
					// with a non-object value is neither changed nor reported.
					contactUpdate.add(Integer.valueOf(key));
					needUpdate = true;
				}
			}else{
				contactNotExist.add(Integer.valueOf(key));
			}
		}

		// Fetched contacts are merged into the cached map. Every unknown id is still reported as
		// new and updated, even when the server returned none of them.
		if(contactNotExist.size() > 0){
			HashMap<Integer, Contact> notExistContact = fetchContactsFromServer(sessionInfo, userConfig, contactNotExist);

			if(notExistContact != null && notExistContact.size() > 0){
				needUpdate = true;
				contactMap.putAll(notExistContact);
			}

			// 现在到这里contactNotExist 数组内已经是所有需要查询 因为不存在的contactList
			contactUpdate.addAll(contactNotExist);
		}

		// The file is rewritten only when at least one contact was changed or fetched.
		if(needUpdate){
			boolean writeSuccess = writeObjectToFile(context, sessionInfo.getTbId(), contactMap, contactMapFile);
			if(!writeSuccess){
				Logger.error("ContactManager","Sync Error: Write ContactMap error.");
				out = createActionBundle(ACTION_CONTACT_UPDATE);
				return out;
			}
		}

		Logger.info("ContactManager","Sync Success");
		out = new Bundle();
		out.putString(KEY_ACTION, ACTION_CONTACT_UPDATE);
		out.putBoolean(KEY_UPDATE_SUCCESS, true);

		Bundle updateInfo = new Bundle();
		updateInfo.putBoolean(KEY_UPDATE_ALL, false);
		// Example: provision keys "1" (cached) and "2" (unknown) give new=[2] and update=[1,2].
		updateInfo.putIntegerArrayList(KEY_NEW_TBIDS, contactNotExist);
		updateInfo.putIntegerArrayList(KEY_UPDATE_TBIDS, contactUpdate);
		out.putBundle(KEY_UPDATE_RESULT, updateInfo);
		return out;
	}

	/**
	 * Merges the fetched contacts into the cached map and rewrites the whole file. Returns false
	 * when the fetch fails or the write fails.
	 */
	public boolean fetchAndCacheContacts(AccountInfo session, UserConfig userConfig, Set<Integer> tbIds){
		boolean success = true;
		ArrayList<Integer> ids = new ArrayList<Integer>(tbIds);
		HashMap<Integer, Contact> contactMap = fetchContactsFromServer(session, userConfig, ids);
		if(contactMap == null){
			success = false;
		}else{
			ConcurrentHashMap<Integer, Contact> allContacts = getContactMap(session.getTbId());

			allContacts.putAll(contactMap);
			success = writeObjectToFile(context, session.getTbId(), allContacts, contactMapFile);
		}
		return success;
	}

	/**
	 * Example: ids [3,7] give tbId "3,7", and the tbId parameter is left out for an empty list.
	 * The fields and customFields parameters come from userConfig, which must not be null. Returns
	 * null on any failed response.
	 */
	private HashMap<Integer, Contact> fetchContactsFromServer(AccountInfo session, UserConfig userConfig, ArrayList<Integer> contactIds){
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("appKey", session.getAppKey());
		parameters.put("clientType", "1");
		parameters.put("token",session.getAccessTokenValue());
		if(contactIds != null && contactIds.size() > 0) {
			StringBuilder sb = new StringBuilder();
			String pre = "";
			for (Integer id : contactIds) {
				sb.append(pre).append(Integer.toString(id));
				pre = ",";
			}
			parameters.put("tbId", sb.toString());
		}

		ArrayList<String> properties = userConfig.getProperties();
		if(properties != null && properties.size() > 0) {
			StringBuilder sb = new StringBuilder();
			String pre = "";
			for (String p : properties) {
				sb.append(pre).append(p);
				pre = ",";
			}
			parameters.put("fields", sb.toString());
		}

		ArrayList<String> customFields = userConfig.getCustomFieldKeys();
		if(customFields != null && customFields.size()>0){
			StringBuilder sb = new StringBuilder();
			String pre = "";
			for (String customField : customFields) {
				sb.append(pre).append(customField);
				pre = ",";
			}
			parameters.put("customFields", sb.toString());
		}

		String url = ApiEndpoints.buildUrl("api/user");
		HttpResponse response = ApiClient.post(url, parameters);

		HashMap<Integer, Contact> contactMap;
		if (response != null && response.isSuccess() && response.getData() != null){
			contactMap = ApiJsonParser.parseUsers(response.getData());
		}else{
			Logger.error("ContactManager","Sync Error: response null/data null/not success.");
			contactMap = null;
		}

		return contactMap;
	}

	/**
	 * When no file exists or it cannot be read, the cache starts as an empty map, so callers never
	 * get null.
	 */
	public ConcurrentHashMap<Integer, Contact> getContactMap(int accountId){
		if(contactCache == null){
			contactCache = readObjectFromFile(context, accountId, contactMapFile,new TypeToken<ConcurrentHashMap<Integer, Contact>>(){}.getType());
			if(contactCache == null) contactCache = new ConcurrentHashMap<Integer, Contact>();
		}
		return contactCache;
	}

	public ArrayList<Contact> getContactList(int accountId){
		ConcurrentHashMap<Integer, Contact> cache = getContactMap(accountId);

		Collection<Contact> values = cache.values();
		// Copies the values into a new list in map iteration order, so changing the list does not
		// touch the cache.
		ArrayList<Contact> list = new ArrayList<Contact>(values);
		return list;
	}

	/**
	 * Drops the cache so the next getContactMap reloads from the file, possibly for another
	 * account.
	 */
	public void clearCache(){
		contactCache = null;
	}

	/**
	 * Returns null unless exactly one contact was found, for example when the id is neither cached
	 * nor returned by the server.
	 */
	public Contact getContact(AccountInfo session, UserConfig userConfig, int tbId, boolean cacheToContactMap) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		list.add(tbId);
		ArrayList<Contact> contacts = getContacts(session, userConfig, list, cacheToContactMap);
		if(contacts != null && contacts.size() == 1){
			return contacts.get(0);
		}else{
			return null;
		}
	}

	/**
	 * Cached hits come first in input order, then fetched contacts in map order; ids the server
	 * does not return are left out. With cacheToContactMap, fetched contacts are added to
	 * contactCache only, not to the file. contactCache is non-null here because getContactMap just
	 * set it.
	 */
	public ArrayList<Contact> getContacts(AccountInfo session, UserConfig userConfig, ArrayList<Integer> tbIdList, boolean cacheToContactMap) {

		ArrayList<Contact> result = new ArrayList<Contact>();
		ArrayList<Integer> notExist = new ArrayList<Integer>();
		ConcurrentHashMap<Integer, Contact> cache = getContactMap(session.getTbId());
		for(Integer tbId : tbIdList){
			Contact contact = cache.get(tbId);
			if(contact != null){
				result.add(contact);
			}else{
				notExist.add(tbId);
			}
		}
		if(notExist.size() > 0){
			HashMap<Integer, Contact> notExistMap = fetchContactsFromServer(session, userConfig, notExist);
			if(notExistMap != null && notExistMap.size() > 0){
				result.addAll(notExistMap.values());
				if(cacheToContactMap){
					contactCache.putAll(notExistMap);
				}
			}
		}
		return result;
	}
}
