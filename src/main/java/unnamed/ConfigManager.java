/*
 * Fetches the application configuration for the session's account from the server and stores its
 * parts as separate JSON files in that account's data directory. Getters read the files back.
 * handleSync parses the session from extras, posts the request, then saves four required sections
 * plus an optional push mapping. It returns null when the request fails. It returns an action
 * bundle with success false on missing input or a failed save, and one with success true
 * otherwise.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import com.google.gson.reflect.TypeToken;

public class ConfigManager extends BaseSyncModule {

	public static final String MODULE_NAME = "application";
	public static final String ACTION_CONFIG_UPDATE = "CONFIG_UPDATE_ACTION";

	/**
	 * These names are relative to the data directory of session.getTbId(), so the getters must be
	 * given that same id to find what a sync wrote.
	 */
	private static final String applicationConfigFile = "applicationConfig.json";
	private static final String networkConfigFile = "networkConfig.json";
	private static final String groupConfigFile = "groupConfig.json";
	private static final String userConfigFile = "userConfig.json";
	private static final String pushMappingFile = "pushMapping.json";

	public ConfigManager(Context context){
		super(context);
	}

	@Override
	public String getModuleName() {
		return MODULE_NAME;
	}

	@Override
	public Bundle handleSync(Bundle extras){
		Bundle out;

		// Missing extras yield a failure bundle rather than null; null is kept for server failures
		// below.
		if(extras == null){
			Logger.error("ConfigManager","Sync Error: extras null.");
			out = createActionBundle(ACTION_CONFIG_UPDATE);
			return out;
		}

		String sessionJson = extras.getString(KEY_SESSION_INFO);
		// A session that comes back null ends the sync with a failure bundle.
		AccountInfo session = SharedInstanceHolder.getInstance().fromJson(sessionJson, AccountInfo.class);

		if(session == null) {
			Logger.error("ConfigManager", "Sync Error: SessionInfo null.");
			out = createActionBundle(ACTION_CONFIG_UPDATE);
			return out;
		}

		// This branch repeats the same fetch-and-save steps as the code after it. Both values of
		// KEY_FULL_SYNC therefore give the same results and the same log text.
		if(extras.getBoolean(KEY_FULL_SYNC)) {
			ServerConfig tbConfig = fetchTbConfiguration(session);
			// A failed request returns null, not a bundle, so callers must treat a null result
			// apart from a success=false bundle.
			if (tbConfig == null) { // request TB error
				Logger.error("ConfigManager", "Sync Error: TBConfiguration null.");
				out = null;
				return out;
			} else {
				boolean success = saveConfiguration(session, tbConfig);
				if (!success) {
					Logger.warn("ConfigManager", "Sync Finish: Save TBConfiguration errors");
					out = createActionBundle(ACTION_CONFIG_UPDATE);
					return out;
				} else {
					Logger.info("ConfigManager", "Sync Success: Full Sync");
					out = new Bundle();
					out.putString(KEY_ACTION, ACTION_CONFIG_UPDATE);
					out.putBoolean(KEY_UPDATE_SUCCESS, true);
					return out;
				}
			}
		}

		// Non-full path: same outcomes as above. Null response → null; save error → success false;
		// otherwise success true.
		ServerConfig tbConfig = fetchTbConfiguration(session); // try to get new Config
		if (tbConfig == null) { // request TB error
			Logger.error("ConfigManager", "Sync Error: TBConfiguration null.");
			out = null;
			return out;
		}

		boolean success = saveConfiguration(session, tbConfig);
		if(!success){
			Logger.error("ConfigManager","Sync Finish: Save TBConfiguration errors");
			out = createActionBundle(ACTION_CONFIG_UPDATE);
		}else{
			Logger.info("ConfigManager", "Sync Success: Full Sync");
			out = new Bundle();
			out.putString(KEY_ACTION, ACTION_CONFIG_UPDATE);
			out.putBoolean(KEY_UPDATE_SUCCESS, true);
		}
		return out;
	}

	/**
	 * Posts form parameters with a fixed clientType of "1" and asks for the pushMapping field too.
	 * Returns null when there is no response, the response is not successful, or it carries no
	 * data.
	 */
	private ServerConfig fetchTbConfiguration(AccountInfo session){
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("appKey", session.getAppKey());
		parameters.put("clientType", "1");
		parameters.put("token",session.getAccessTokenValue());
		parameters.put("additionalFields", "pushMapping");

		String url = ApiEndpoints.buildUrl("api/application");
		HttpResponse response = ApiClient.post(url, parameters);

		ServerConfig config;
		if (response != null && response.isSuccess() && response.getData() != null){
			config = ApiJsonParser.parseApp(response.getData());
		}else{
			Logger.error("ConfigManager","Sync Error: response null/data null/not success.");
			config = null;
		}

		return config;
	}

	/**
	 * Writes each section on its own, so one failure does not stop the rest. A partial save can
	 * leave some files new and others old. Example: a null network config still lets the app,
	 * group and user files be written, but the result is false.
	 */
	private boolean saveConfiguration(AccountInfo session, ServerConfig data){
		boolean success = true;

		AppConfig appConfig = data.getApplicationConfig();
		boolean success1;
		if(appConfig != null){
			success1 = writeObjectToFile(context, session.getTbId(), appConfig, applicationConfigFile);
			if(!success1){
				success = false;
				Logger.error("ConfigManager","Sync Error: Write ApplicationConfig error.");
			}
		}else{
			success = false;
			Logger.error("ConfigManager","Sync Error: ApplicationConfig null when write.");
		}

		NetworkConfig2 networkConfig = data.getNetworkConfig();
		boolean success2;
		if(networkConfig != null){
			success2 = writeObjectToFile(context, session.getTbId(), networkConfig, networkConfigFile);
			if(!success2){
				success = false;
				Logger.error("ConfigManager","Sync Error: Write NetworkConfig error.");
			}
		}else{
			success = false;
			Logger.error("ConfigManager","Sync Error: NetworkConfig null when write.");
		}

		GroupConfig groupConfig = data.getGroupConfig();
		boolean success3;
		if(groupConfig != null){
			success3 = writeObjectToFile(context, session.getTbId(), groupConfig, groupConfigFile);
			if(!success3){
				success = false;
				Logger.error("ConfigManager","Sync Error: Write GroupConfig error.");
			}
		}else{
			success = false;
			Logger.error("ConfigManager","Sync Error: GroupConfig null when write.");
		}

		UserConfig userConfig = data.getUserConfig();
		boolean success4;
		if(userConfig != null){
			success4 = writeObjectToFile(context, session.getTbId(), userConfig, userConfigFile);
			if(!success4){
				success = false;
				Logger.error("ConfigManager","Sync Error: Write UserConfig error.");
			}
		}else{
			success = false;
			Logger.error("ConfigManager","Sync Error: UserConfig null when write.");
		}

		// The push mapping is optional. Its absence and its write result both leave success
		// untouched. It is stored through toString, so the file holds a JSON-encoded string.
		JSONObject pushMapping = data.getPushMapping();
		if (pushMapping != null) {
			writeObjectToFile(context, session.getTbId(), pushMapping.toString(), pushMappingFile);
		}

		return success;
	}

	/**
	 * Returns null when the file is missing or cannot be parsed; the same holds for the three
	 * getters below.
	 */
	public AppConfig getApplicationConfig(int accountId){
		return readObjectFromFile(context, accountId, applicationConfigFile, new TypeToken<AppConfig>(){}.getType());
	}

	public NetworkConfig2 getNetworkConfig(int accountId){
		return readObjectFromFile(context, accountId, networkConfigFile, new TypeToken<NetworkConfig2>(){}.getType());
	}

	public GroupConfig getGroupConfig(int accountId){
		return readObjectFromFile(context, accountId, groupConfigFile, new TypeToken<GroupConfig>(){}.getType());
	}

	public UserConfig getUserConfig(int accountId){
		return readObjectFromFile(context, accountId, userConfigFile, new TypeToken<UserConfig>(){}.getType());
	}

	/**
	 * Reads back the string written by saveConfiguration and parses it again into a JSONObject. It
	 * is static so no instance is needed. Returns null when nothing was stored or the text is not
	 * valid JSON.
	 */
	public static JSONObject getPushMapping(Context context, int accountId) {
		JSONObject json;
		String str = readObjectFromFile(context, accountId, pushMappingFile, String.class);
		try {
			// the mapping file is only written when the server sent one
			json = str == null ? null : new JSONObject(str);
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
		}
		return json;
	}

}
