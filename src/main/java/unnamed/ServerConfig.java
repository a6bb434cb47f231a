/*
 * Serves as the top-level container for the settings sections: application, network, group and
 * user configuration, plus a push mapping kept as a raw org.json object. The constructor stores
 * each section as given, so any of them may be null, and the getters return those same instances.
 */
package unnamed;

import org.json.JSONObject;
import com.google.gson.annotations.SerializedName;

/**
 * Server configuration, including the application, network,
 * group and user configurations and the push mapping
 */
public class ServerConfig {
    @SerializedName("applicationConfig")
    private AppConfig applicationConfig;

    /**
     * The JSON key for this section is NetworkConfig, with a capital N, unlike the keys of the
     * other sections.
     */
    @SerializedName("NetworkConfig")
    private NetworkConfig2 networkConfig;

    @SerializedName("groupConfig")
    private GroupConfig groupConfig;

    @SerializedName("userConfig")
    private UserConfig userConfig;

    @SerializedName("pushMapping")
    private JSONObject pushMapping;

    public ServerConfig(AppConfig aConfig, NetworkConfig2 nConfig, GroupConfig gConfig, UserConfig uConfig, JSONObject pMapping) {
        this.applicationConfig = aConfig;
        this.networkConfig = nConfig;
        this.groupConfig = gConfig;
        this.userConfig = uConfig;
        this.pushMapping = pMapping;
    }

    public AppConfig getApplicationConfig() {
        return applicationConfig;
    }

    public NetworkConfig2 getNetworkConfig(){
        return networkConfig;
    }

    public GroupConfig getGroupConfig(){
        return groupConfig;
    }

    public UserConfig getUserConfig(){
        return userConfig;
    }

    public JSONObject getPushMapping() {
        return pushMapping;
    }
}
