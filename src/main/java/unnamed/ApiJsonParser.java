/*
 * Turns JSON responses shaped like {"data": ...} into client model objects: app and permission
 * configs, maps of networks, groups and users, the signed-in user, a sent message's id and album
 * metadata, and payment settings. Each public method reads one response on its own and no state is
 * shared, so they can be called in any order. All reads use org.json opt* accessors, so an absent
 * key becomes a default ("" for strings, 0 for ints, false for booleans) instead of throwing. The
 * network, group and user permission sections all go through parsePermissions, which picks the
 * concrete config type from the level key it is given.
 */
package unnamed;

import android.util.Pair;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiJsonParser extends BaseJsonParser {

	/**
	 * Returns null when the response or its "data" object is missing. Otherwise a ServerConfig is
	 * always built, even when every section inside "data" is absent; the maps are then empty and
	 * pushMapping is null.
	 */
	public static ServerConfig parseApp(JSONObject jsonObject) {
		ServerConfig serverConfig = null;
		if (jsonObject != null) {
			JSONObject dataObj = jsonObject.optJSONObject("data");
			if (dataObj != null) {
				// appConfig
				String appName = dataObj.optString("name");
				String appIconUrl = dataObj.optString("logo");

				// Values are copied with optString, so a JSON number or boolean such as 5 or true
				// is stored as the text "5" or "true".
				ConcurrentHashMap<String, String> configurationMap = new ConcurrentHashMap<String, String>();
				JSONObject configurationObj = dataObj.optJSONObject("configuration");
				if (configurationObj != null) {
					// Every key of "configuration" is copied, with no filtering of key names.
					Iterator<?> iterator = configurationObj.keys();
					while (iterator.hasNext()) {
						final String key = String.valueOf(iterator.next());
						final String value = configurationObj.optString(key);
						configurationMap.put(key, value);
					}
				}

				ConcurrentHashMap<String, CustomField> fieldsMap = new ConcurrentHashMap<String, CustomField>();
				JSONArray fieldsArray = dataObj.optJSONArray("fields");
				if (fieldsArray != null && fieldsArray.length() > 0) {
					// Fields are keyed by their "id": when two entries share an id the later one
					// replaces the earlier, and an entry without an id is stored under "". Each
					// element is read as a JSON object and dereferenced directly on the next line.
					for (int i = 0; i < fieldsArray.length(); i++) {
						JSONObject fieldObj = fieldsArray.optJSONObject(i);
						final String id = fieldObj.optString("id");
						final String name = fieldObj.optString("name");
						final String type = fieldObj.optString("type");
						final boolean isProtected = fieldObj.optBoolean("protected");
						final String value = fieldObj.optString("value");
						CustomField customField = new CustomField(id, name, type, isProtected, value);
						fieldsMap.put(id, customField);
					}
				}
				AppConfig appConfig = new AppConfig(appName, appIconUrl, configurationMap, fieldsMap);

				// Network Config
				NetworkConfig2 networkConfig = (NetworkConfig2) parsePermissions(dataObj, "networkPermissionLevels", "networkPermissions", "networkFields");

				// Group Config
				GroupConfig groupConfig = (GroupConfig) parsePermissions(dataObj, "groupPermissionLevels", "groupPermissions", "groupFields");

				// User Config
				UserConfig userConfig = (UserConfig) parsePermissions(dataObj, "userPermissionLevels", "userPermissions", "userFields");

				// Push mapping
				JSONObject pushMapping = dataObj.optJSONObject("pushMapping");

				serverConfig = new ServerConfig(appConfig, networkConfig, groupConfig, userConfig, pushMapping);
			}
		}
		return serverConfig;
	}

	/**
	 * Builds a levels map, a permissions map and a fields map from three sibling keys of
	 * jsonObject, then wraps them in the config subclass chosen by levelKey; a missing key only
	 * leaves its map empty. For example, levels {"1":"member","2":"admin"} become {1→"member",
	 * 2→"admin"}, and permissions {"post":[1,2]} become {"post"→[1,2]}.
	 */
	private static BasePermissionConfig parsePermissions(JSONObject jsonObject, String levelKey, String permissionKey, String fieldsKey) {
		HashMap<Integer, String> levelsMap = new HashMap<Integer, String>();
		JSONObject levelObj = jsonObject.optJSONObject(levelKey);
		if (levelObj != null) {
			Iterator<?> iterator = levelObj.keys();
			while (iterator.hasNext()) {
				final String key = String.valueOf(iterator.next());
				final String value = levelObj.optString(key);
				// Level keys must be decimal integer text. Integer.valueOf throws
				// NumberFormatException for any other key, and nothing in this class catches it,
				// so it propagates out of parseApp.
				final Integer keyInt = Integer.valueOf(key);
				levelsMap.put(keyInt, value);
			}
		}

		HashMap<String, ArrayList<Integer>> permissionsMap = new HashMap<String, ArrayList<Integer>>();
		JSONObject permissionObj = jsonObject.optJSONObject(permissionKey);
		if (permissionObj != null) {
			Iterator<?> iterator = permissionObj.keys();
			while (iterator.hasNext()) {
				// from server
				final String key = String.valueOf(iterator.next());
				final ArrayList<Integer> permissionList = new ArrayList<Integer>();

				// A permission whose value is not an array, or is an empty array, still gets an
				// entry, mapped to an empty list.
				JSONArray permissionArray = permissionObj.optJSONArray(key);
				if (permissionArray != null && permissionArray.length() > 0) {
					for (int i = 0; i < permissionArray.length(); i++) {
						// optInt converts numeric strings such as "3" to 3 and yields 0 for
						// elements that are not numbers.
						permissionList.add(permissionArray.optInt(i));
					}
				}
				permissionsMap.put(key, permissionList);
			}
		}

		// Unlike parseApp, the fields here go into a plain HashMap. They follow the same id rule:
		// a later duplicate id replaces the earlier one, and a missing id becomes "".
		HashMap<String, CustomField> fieldsMap = new HashMap<String, CustomField>();
		JSONArray fieldsArray = jsonObject.optJSONArray(fieldsKey);
		if (fieldsArray != null && fieldsArray.length() > 0) {
			for (int i = 0; i < fieldsArray.length(); i++) {
				JSONObject fieldObj = fieldsArray.optJSONObject(i);
				final String id = fieldObj.optString("id");
				final String name = fieldObj.optString("name");
				final String type = fieldObj.optString("type");
				final boolean isProtected = fieldObj.optBoolean("protected");
				final String value = fieldObj.optString("value");
				CustomField customField = new CustomField(id, name, type, isProtected, value);
				fieldsMap.put(id, customField);
			}
		}

		// The subclass is chosen by comparing the levelKey text, so the callers in parseApp must
		// pass exactly these names for their casts to hold; any other key returns null. Each
		// config receives a fresh empty string list as its fourth argument.
		if (levelKey.equals("networkPermissionLevels")) {
			return new NetworkConfig2(levelsMap, permissionsMap, fieldsMap, new ArrayList<String>());
		} else if (levelKey.equals("groupPermissionLevels")) {
			return new GroupConfig(levelsMap, permissionsMap, fieldsMap, new ArrayList<String>());
		} else if (levelKey.equals("userPermissionLevels")) {
			return new UserConfig(levelsMap, permissionsMap, fieldsMap, new ArrayList<String>());
		} else {
			return null;
		}
	}

	/**
	 * Returns null only for a null response. A missing or empty "data" array yields an empty map.
	 */
	public static HashMap<Integer, Network> parseNetworks(JSONObject object) {
		if (object == null) {
			return null;
		}
		HashMap<Integer, Network> networks = new HashMap<Integer, Network>();
		JSONArray array = object.optJSONArray("data");
		if (array != null && array.length() > 0) {
			int length = array.length();
			for (int i = 0; i < length; i++) {
				// server
				JSONObject jsonObject = array.optJSONObject(i);

				// A missing networkId reads as 0, and a missing name or logo reads as "".
				final int networkId = jsonObject.optInt("networkId");
				final String name = jsonObject.optString("name");
				final String logo = jsonObject.optString("logo");

				HashMap<String, String> properties = new HashMap<String, String>();
				JSONObject propertiesObj = jsonObject.optJSONObject("properties");
				if (propertiesObj != null) {
					Iterator<?> iterator = propertiesObj.keys();
					while (iterator.hasNext()) {
						String key = String.valueOf(iterator.next());
						String value = propertiesObj.optString(key);
						properties.put(key, value);
					}
				}

				HashMap<String, String> customFields = new HashMap<String, String>();
				JSONObject customFieldsObj = jsonObject.optJSONObject("customFields");
				if (customFieldsObj != null) {
					Iterator<?> iterator = customFieldsObj.keys();
					while (iterator.hasNext()) {
						String key = String.valueOf(iterator.next());
						String value = customFieldsObj.optString(key);
						customFields.put(key, value);
					}
				}

				// Maps each listed user's tbId to their permissionLevel. A user listed twice keeps
				// the later level, and a missing number reads as 0; for example
				// [{"tbId":7,"permissionLevel":2}] gives {7→2}.
				HashMap<Integer, Integer> members = new HashMap<Integer, Integer>();
				JSONArray userArray = jsonObject.optJSONArray("user");

				if (userArray != null && userArray.length() > 0) {
					int length1 = userArray.length();
					for (int j = 0; j < length1; j++) {
						JSONObject jsonObject1 = userArray.optJSONObject(j);
						int tbId = jsonObject1.optInt("tbId");
						int permissionLevel = jsonObject1.optInt("permissionLevel");
						members.put(tbId, permissionLevel);
					}
				}

				// client
				Network network = new Network(networkId, name, logo, properties, customFields, members);
				// The map key comes from getTbId() of the built Network, not from the JSON
				// directly. Networks that produce equal keys overwrite one another, and the last
				// one wins.
				networks.put(network.getTbId(), network);
			}
		}
		return networks;
	}

	/**
	 * Follows the same shape as parseNetworks, with an extra "deleted" flag that reads false when
	 * absent. Each Group is keyed by its getTbId(), so a later duplicate replaces an earlier one.
	 */
	public static HashMap<Integer, Group> parseGroups(JSONObject object) {
		if (object == null) {
			return null;
		}
		HashMap<Integer, Group> groups = new HashMap<Integer, Group>();
		JSONArray array = object.optJSONArray("data");
		if (array != null && array.length() > 0) {
			int length = array.length();
			for (int i = 0; i < length; i++) {
				// server
				JSONObject jsonObject = array.optJSONObject(i);

				int groupId = jsonObject.optInt("groupId");
				String name = jsonObject.optString("name");
				String logo = jsonObject.optString("logo");
				boolean deleted = jsonObject.optBoolean("deleted");

				HashMap<String, String> properties = new HashMap<String, String>();
				JSONObject propertiesObj = jsonObject.optJSONObject("properties");
				if (propertiesObj != null) {
					Iterator<?> iterator = propertiesObj.keys();
					while (iterator.hasNext()) {
						String key = String.valueOf(iterator.next());
						String value = propertiesObj.optString(key);
						properties.put(key, value);
					}
				}

				HashMap<String, String> customFields = new HashMap<String, String>();
				JSONObject customFieldsObj = jsonObject.optJSONObject("customFields");
				if (customFieldsObj != null) {
					Iterator<?> iterator = customFieldsObj.keys();
					while (iterator.hasNext()) {
						String key = String.valueOf(iterator.next());
						String value = customFieldsObj.optString(key);
						customFields.put(key, value);
					}
				}

				HashMap<Integer, Integer> members = new HashMap<Integer, Integer>();
				JSONArray userArray = jsonObject.optJSONArray("user");
				if (userArray != null && userArray.length() > 0) {
					int length1 = userArray.length();
					for (int j = 0; j < length1; j++) {
						JSONObject jsonObject1 = userArray.optJSONObject(j);
						int tbId = jsonObject1.optInt("tbId");
						int permissionLevel = jsonObject1.optInt("permissionLevel");
						members.put(tbId, permissionLevel);
					}
				}

				// client
				Group group = new Group(groupId, name, logo, deleted, properties, customFields, members);
				groups.put(group.getTbId(), group);
			}
		}
		return groups;
	}

	/**
	 * Users have no member list. A null response gives null, a missing "data" array gives an empty
	 * map, and each Contact is keyed by its getTbId().
	 */
	public static HashMap<Integer, Contact> parseUsers(JSONObject object) {
		if (object == null) {
			return null;
		}
		HashMap<Integer, Contact> users = new HashMap<Integer, Contact>();
		JSONArray array = object.optJSONArray("data");
		if (array != null && array.length() > 0) {
			int length = array.length();
			for (int i = 0; i < length; i++) {
				// server
				JSONObject jsonObject = array.optJSONObject(i);

				final int tbId = jsonObject.optInt("tbId");
				final String username = jsonObject.optString("username");
				final String displayName = jsonObject.optString("displayName");
				// The avatar URL is read from the "profilePic" key.
				final String avatarUrl = jsonObject.optString("profilePic");

				HashMap<String, String> properties = new HashMap<String, String>();
				JSONObject propertiesObj = jsonObject.optJSONObject("properties");
				if (propertiesObj != null) {
					Iterator<?> iterator = propertiesObj.keys();
					while (iterator.hasNext()) {
						String key = String.valueOf(iterator.next());
						String value = propertiesObj.optString(key);
						properties.put(key, value);
					}
				}

				HashMap<String, String> customFields = new HashMap<String, String>();
				JSONObject customFieldsObj = jsonObject.optJSONObject("customFields");
				if (customFieldsObj != null) {
					Iterator<?> iterator = customFieldsObj.keys();
					while (iterator.hasNext()) {
						String key = String.valueOf(iterator.next());
						String value = customFieldsObj.optString(key);
						customFields.put(key, value);
					}
				}

				// client
				Contact contact = new Contact(tbId, username, displayName, avatarUrl, properties, customFields);
				users.put(contact.getTbId(), contact);
			}
		}
		return users;
	}

	/**
	 * Reads "data.user" and returns null if the response, "data" or "user" is missing. Without a
	 * "configure" object the user gets a UserConfigure built with its no-argument constructor.
	 */
	public static User parseCurrentUser(JSONObject object) {
		if (object == null) {
			return null;
		}
		User user = null;
		JSONObject jsonObject = object.optJSONObject("data");
		if (jsonObject != null) {
			JSONObject userObj = jsonObject.optJSONObject("user");
			if (userObj != null) {
				final int tbId = userObj.optInt("tbId");
				final String username = userObj.optString("username");
				final String displayName = userObj.optString("displayName");
				final String profilePic = userObj.optString("profilePic");
				final int permission = userObj.optInt("permission");

				HashMap<String, String> properties = new HashMap<String, String>();
				JSONObject propertiesObj = userObj.optJSONObject("properties");
				if (propertiesObj != null) {
					Iterator<?> iterator = propertiesObj.keys();
					while (iterator.hasNext()) {
						String key = String.valueOf(iterator.next());
						String value = propertiesObj.optString(key);
						properties.put(key, value);
					}
				}

				HashMap<String, String> customFields = new HashMap<String, String>();
				JSONObject customFieldsObj = userObj.optJSONObject("customFields");
				if (customFieldsObj != null) {
					Iterator<?> iterator = customFieldsObj.keys();
					while (iterator.hasNext()) {
						String key = String.valueOf(iterator.next());
						String value = customFieldsObj.optString(key);
						customFields.put(key, value);
					}
				}

				UserConfigure configure = null;
				JSONObject configObj = userObj.optJSONObject("configure");
				if (configObj != null) {
					// These flags are compared as text, so the JSON boolean true and the string
					// "TRUE" both enable them. Any other value, including a missing key, reads as
					// false.
					final boolean disablePush = "true".equalsIgnoreCase(configObj.optString("PUSH_DISABLE"));
					final String pushSound = configObj.optString("PUSH_SOUND");
					final boolean previewText = "true".equalsIgnoreCase(configObj.optString("PUSH_TEXT_PREVIEW"));

					// Maps a group id to a long parsed from its value text; for example
					// {"12":"3600"} becomes {12→3600L}.
					HashMap<Integer, Long> groupSettings = new HashMap<Integer, Long>();
					JSONObject groupObj = configObj.optJSONObject("PUSH_DISABLE_GROUP");
					if (groupObj != null) {
						Iterator<String> iterator = groupObj.keys();
						while (iterator.hasNext()) {
							String key = iterator.next();
							// Each pair is parsed in its own try block. A key or value that does
							// not parse is logged and skipped, and the remaining groups are still
							// read.
							try {
								int groupId = Integer.parseInt(key);
								long silenceTime = Long.parseLong(groupObj.optString(key));
								groupSettings.put(groupId, silenceTime);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					configure = new UserConfigure(disablePush, pushSound, previewText, groupSettings);
				} else {
					configure = new UserConfigure();
				}
				// "requireUpdatePwd" reads false when absent.
				final boolean requirePasswordResetToken = userObj.optBoolean("requireUpdatePwd");
				user = new User(tbId, username, displayName, profilePic, permission, properties, customFields, configure, requirePasswordResetToken);
			}
		}
		return user;
	}

	/**
	 * Returns a pair only when both a message id and album metadata can be built, and null
	 * otherwise. The id is parsed as a BigInteger, so values wider than a long are kept exactly.
	 */
	public static Pair<BigInteger, AlbumMeta> parseMessage(JSONObject object) {
		if (object == null) {
			return null;
		}

		JSONObject dataObj = object.optJSONObject("data");
		if (dataObj != null) {
			BigInteger messageId = null;
			try {
				// A missing messageId gives "", which BigInteger rejects. The exception is caught
				// and messageId stays null, so the method ends up returning null.
				messageId = new BigInteger(dataObj.optString("messageId"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			AlbumMeta meta = null;
			// A "meta" object takes precedence. The "file" array is read only when "meta" is
			// absent, and that path uses the one-argument AlbumMeta constructor.
			JSONObject metaObj = dataObj.optJSONObject("meta");
			if (metaObj != null) {
				meta = new AlbumMeta(metaObj.toString(), true);
			} else {
				JSONArray fileArray = dataObj.optJSONArray("file");
				if (fileArray != null) {
					// Fall back to file list
					JSONObject jsonObject = new JSONObject();

					try {
						jsonObject.put("type", 3);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					try {
						jsonObject.put("file", fileArray);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					meta = new AlbumMeta(jsonObject.toString());
				}
			}

			// When a message id was parsed but neither "meta" nor "file" is present, meta stays
			// null and the method returns null.
			if (messageId != null && meta != null) {
				return Pair.create(messageId, meta);
			}
		}
		return null;
	}

	/**
	 * Returns null when the response or "data" is missing. From "gateway", only the "stripe" entry
	 * is kept, stored as its JSON text under the key "stripe"; any other gateway key is ignored.
	 */
	public static PaymentConfig parsePaymentConfig(JSONObject jsonObject) {
		PaymentConfig paymentConfig = null;
		if (jsonObject != null) {
			JSONObject dataObj = jsonObject.optJSONObject("data");
			if (dataObj != null) {
				HashMap<String, String> gatewayMap = new HashMap<String, String>();
				JSONObject gatewayObj = dataObj.optJSONObject("gateway");
				if (gatewayObj != null) {
					JSONObject stripeObj = gatewayObj.optJSONObject("stripe");
					if (stripeObj != null) {
						gatewayMap.put("stripe", stripeObj.toString());
					}
				}

				JSONObject offlinePaymentJsonObject = dataObj.optJSONObject("offlinePayment");
				// offlinePaymentJsonObject is null when "offlinePayment" is absent, and it is
				// passed on as is.
				OfflinePayment offlinePayment = OfflinePayment.fromJson(offlinePaymentJsonObject);

				ConcurrentHashMap<String, String> configurationMap = new ConcurrentHashMap<String, String>();
				JSONObject configurationObj = dataObj.optJSONObject("configuration");
				if (configurationObj != null) {
					Iterator<?> iterator = configurationObj.keys();
					while (iterator.hasNext()) {
						final String key = String.valueOf(iterator.next());
						final String value = configurationObj.optString(key);
						configurationMap.put(key, value);
					}
				}

				// Custom fields are read with the same rules as in parseApp: keyed by id, a later
				// duplicate wins, and a missing id becomes "".
				ConcurrentHashMap<String, CustomField> fieldsMap = new ConcurrentHashMap<String, CustomField>();
				JSONArray fieldsArray = dataObj.optJSONArray("fields");
				if (fieldsArray != null && fieldsArray.length() > 0) {
					for (int i = 0; i < fieldsArray.length(); i++) {
						JSONObject fieldObj = fieldsArray.optJSONObject(i);
						final String id = fieldObj.optString("id");
						final String name = fieldObj.optString("name");
						final String type = fieldObj.optString("type");
						final boolean isProtected = fieldObj.optBoolean("protected");
						final String value = fieldObj.optString("value");
						CustomField customField = new CustomField(id, name, type, isProtected, value);
						fieldsMap.put(id, customField);
					}
				}
				paymentConfig = new PaymentConfig(gatewayMap, offlinePayment, configurationMap, fieldsMap);
			}
		}
		return paymentConfig;
	}
}
