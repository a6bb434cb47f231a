/*
 * Keeps a per-account map of networks, keyed by network id, in memory and in a JSON file, and
 * answers membership and permission queries over it. handleSync is the sync entry point. A full
 * sync replaces the stored map with a fresh API fetch. A partial sync applies a provisioning JSON
 * delta to the cached map, fetches networks it does not know, and writes the file only if
 * something changed. networkMap is loaded lazily by getNetworkMap and shared by every query;
 * tempNetworkMap holds on-demand fetches that are never written. clearCache drops both, so the
 * next query reloads from the file.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import com.google.gson.reflect.TypeToken;

public class NetworkManager extends BaseSyncModule{
    public static final String NETWORK_MODULE_NAME = "network";
    public static final String ACTION_NETWORK_UPDATE = "NETWORK_UPDATE_ACTION";
    public static final String ACTION_NETWORK_UPDATE_ALL = "NETWORK_UPDATE_ALL";
    public static final String EXTRA_NEW_NIDS = "NETWORK_NEW_NIDS";
    public static final String EXTRA_NEW_UIDS = "NETWORK_NEW_UIDS";
    public static final String EXTRA_UPDATE_NIDS = "NETWORK_UPDATE_NIDS";

    public static final String EXTRA_SESSION_INFO = "EXTRA_SESSION_INFO";
    public static final String EXTRA_NETWORK_CONFIG = "EXTRA_NETWORK_CONFIG";

    private static final String NETWORK_MAP_FILE = "networkmap.json";
    /**
     * Lazily filled by getNetworkMap from NETWORK_MAP_FILE; null means not loaded yet.
     */
    private ConcurrentHashMap<Integer, Network> networkMap;

    // represents networks which are not yet stored persistently
    private ConcurrentHashMap<Integer, Network> tempNetworkMap;

    public NetworkManager(Context context) {
        super(context);
    }

    @Override
    public String getModuleName() {
        return NETWORK_MODULE_NAME;
    }

    /**
     * Returns a bundle built by createActionBundle(ACTION_NETWORK_UPDATE) on every error path.
     * Success bundles carry UPDATE_SUCCESS=true and an UPDATE_RESULT_BUNDLE describing what
     * changed.
     */
    @Override
    public Bundle handleSync(Bundle extras) {
        Bundle res = null;

        // Without extras there is no session, config or delta to work from, so nothing is read or
        // written.
        if (extras == null) {
            Logger.debug("NetworkManager", "Sync Error: extras null.");
            res = createActionBundle(ACTION_NETWORK_UPDATE);
            return res;
        }

        // A missing flag reads as false, which selects the partial sync path.
        final boolean isFullSync =
                extras.getBoolean("EXTRA_IS_FULL_SYNC");

        final String sessionInfoJSON = extras.getString(EXTRA_SESSION_INFO);
        final String networkConfigJSON = extras.getString(EXTRA_NETWORK_CONFIG);
        // Both JSON strings are needed: the session gives the account id and token for the API and
        // file, and the config gives the field names to request.
        if (TextUtils.isEmpty(sessionInfoJSON)
                || TextUtils.isEmpty(networkConfigJSON)) {
            Logger.debug("NetworkManager", "Sync Error: SessionInfo/NetworkConfig null.");
            res = createActionBundle(ACTION_NETWORK_UPDATE);
            return res;
        }

        // Both objects are deserialized through the shared instance and then used without a null
        // check below.
        final AccountInfo accountInfo = SharedInstanceHolder.getInstance().fromJson(sessionInfoJSON, AccountInfo.class);
        final NetworkConfig2 networkConfig = SharedInstanceHolder.getInstance().fromJson(networkConfigJSON, NetworkConfig2.class);

        if (isFullSync) {
            // full sync, directly fetch all networks from API and
            // overwrite existing network map file
            HashMap<Integer, Network> newNetworkMap =
                    fetchNetworkMap(accountInfo, networkConfig, null);
            // A null map means the request failed or returned no data; the stored file is left
            // untouched in that case.
            if (newNetworkMap == null) {
                Logger.debug("NetworkManager", "Sync Error: Get networkMap by API fail.");
                res = createActionBundle(ACTION_NETWORK_UPDATE);
                return res;
            }

            // The file is keyed by the account's tbId, so each account has its own network map.
            boolean writeNMSucc = writeObjectToFile(context,
                    accountInfo.getTbId(), newNetworkMap, NETWORK_MAP_FILE);
            if (!writeNMSucc) {
                Logger.debug("NetworkManager", "Sync Error: Write NetworkMap error.");
                res = createActionBundle(ACTION_NETWORK_UPDATE);
                return res;
            }

            // The map is reloaded from the file just written, typed as ConcurrentHashMap, so the
            // in-memory cache matches what is stored rather than the HashMap returned by the
            // fetch.
            Type nmType =
                    new TypeToken<ConcurrentHashMap<Integer, Network>>() {}
                    .getType();
            networkMap = (ConcurrentHashMap<Integer, Network>) readObjectFromFile(context, accountInfo.getTbId(),
                    NETWORK_MAP_FILE, nmType);
            // An unreadable file still leaves a usable empty map instead of null.
            if (networkMap == null) {
                networkMap = new ConcurrentHashMap<>();
            }

            Logger.info("NetworkManager", "Sync Success");
            res = new Bundle();

            res.putString("REALTIME_PROVISIONING_INTENT_ACTION", ACTION_NETWORK_UPDATE);
            res.putBoolean("UPDATE_SUCCESS", true);

            Bundle updateResultBundle = new Bundle();
            // UPDATE_ALL=true tells receivers that every network may have changed, so no per-id
            // lists are sent.
            updateResultBundle.putBoolean(ACTION_NETWORK_UPDATE_ALL, true);

            res.putBundle("UPDATE_RESULT_BUNDLE", updateResultBundle);
            return res;
        } else {
            // partial sync, update existing networks and fetch newly joined
            // networks from API then update the network map

            String provisionJSON = extras
                    .getString("EXTRA_PROVISION_JSON");
            // A missing EXTRA_PROVISION_JSON or malformed JSON makes the constructor throw; the
            // catch leaves provisionJO null, which ends the sync with the action bundle below.
            JSONObject provisionJO = null;
            try {
                provisionJO = new JSONObject(provisionJSON);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (provisionJO == null) {
                Logger.debug("NetworkManager", "Sync Error: provisionJO null.");
                res = createActionBundle(ACTION_NETWORK_UPDATE);
                return res;
            }

            // nnMap is the same object as networkMap, so the edits below change the in-memory
            // cache in place, even if the later file write fails.
            ConcurrentHashMap<Integer, Network> nnMap =
                    getNetworkMap(accountInfo.getTbId());

            // newNidList collects ids absent from the map, updNidList collects ids that were
            // touched, and newUidList collects member keys seen for the first time in an existing
            // network.
            ArrayList<Integer> newNidList = new ArrayList<>();
            ArrayList<Integer> updNidList = new ArrayList<>();
            ArrayList<Integer> newUidList = new ArrayList<>();

            // Each top-level key is a network id, for example
            // {"12":{"name":{"value":"Lab"},"user":{"7":{"value":"2"}}}}. If 12 is cached, its
            // name becomes Lab and member 7 gets role 2. Ids that are not cached go to newNidList.
            Iterator keys = provisionJO.keys();
            boolean updateNM = false;
            while (keys.hasNext()) {
                String key = (String) keys.next();
                // Keys must be decimal integers; Integer.valueOf throws NumberFormatException
                // otherwise, and nothing here catches it.
                if (nnMap.containsKey(Integer.valueOf(key))) {
                    Network target = nnMap.get(Integer.valueOf(key));
                    JSONObject existObj = provisionJO.optJSONObject(key);
                    // A network id whose value is not a JSON object is skipped entirely. It is not
                    // counted as updated or as new.
                    if (existObj == null) {
                        continue;
                    }
                    Iterator skeys = existObj.keys();
                    while (skeys.hasNext()) {
                        String skey = (String) skeys.next();
                        switch (skey) {
                            case "name":
                                JSONObject nObj = existObj.optJSONObject("name");
                                if (nObj != null) {
                                    // Only the value field of the ConfigValue is applied;
                                    // timestamp and opt are ignored.
                                    ConfigValue cValue = ConfigValue.fromJson(nObj);
                                    target.setName(cValue.value);
                                }
                                break;
                            case "logo":
                                JSONObject lObj = existObj.optJSONObject("logo");
                                if (lObj != null) {
                                    ConfigValue cValue = ConfigValue.fromJson(lObj);
                                    target.setAvatarUrl(cValue.value);
                                }
                                break;
                            case "properties":
                                JSONObject pObj = existObj.optJSONObject("properties");
                                if (pObj != null) {
                                    Iterator keys2 = pObj.keys();
                                    while (keys2.hasNext()) {
                                        String pKey = (String) keys2.next();
                                        JSONObject kObj = pObj.optJSONObject(pKey);
                                        if (kObj != null) {
                                            ConfigValue cValue = ConfigValue.fromJson(kObj);
                                            // An empty or missing value deletes the property key,
                                            // and a non-empty value adds or overwrites it. The
                                            // customFields case below follows the same rule.
                                            if (TextUtils.isEmpty(cValue.value)) {
                                                // clear this property
                                                target.getPropertiesMapping().remove(pKey);
                                            } else {
                                                target.getPropertiesMapping().put(pKey,
                                                        cValue.value);
                                            }
                                        }
                                    }
                                }
                                break;
                            case "customFields":
                                JSONObject cObj = existObj.optJSONObject("customFields");
                                if (cObj != null) {
                                    Iterator keys2 = cObj.keys();
                                    while (keys2.hasNext()) {
                                        String pKey = (String) keys2.next();
                                        JSONObject kObj = cObj.optJSONObject(pKey);
                                        if (kObj != null) {
                                            ConfigValue cValue = ConfigValue.fromJson(kObj);
                                            if (TextUtils.isEmpty(cValue.value)) {
                                                // clear this custom field
                                                target.getCustomFieldsMapping().remove(pKey);
                                            } else {
                                                target.getCustomFieldsMapping().put(pKey,
                                                        cValue.value);
                                            }
                                        }
                                    }
                                }
                                break;
                            case "user":
                                JSONObject uObj = existObj.optJSONObject("user");
                                if (uObj != null) {
                                    Iterator keys3 = uObj.keys();
                                    while (keys3.hasNext()) {
                                        String uKey = (String) keys3.next();
                                        JSONObject vObj = uObj.optJSONObject(uKey);
                                        if (vObj != null) {
                                            ConfigValue cValue = ConfigValue.fromJson(vObj);
                                            // Unlike properties, an empty member value is skipped
                                            // rather than removing the member.
                                            if (TextUtils.isEmpty(cValue.value)) {
                                                continue;
                                            }
                                            // The member key becomes roleId, and the value must
                                            // parse as an integer role. A non-numeric key or value
                                            // throws NumberFormatException.
                                            int roleId = Integer.valueOf(uKey);
                                            // Only members not already in the network are reported
                                            // as new, so re-sending an existing member just
                                            // changes its role.
                                            if (!target.getMembersList().containsKey(roleId)) {
                                                newUidList.add(roleId);
                                            }
                                            target.getMembersList().put(roleId, Integer.valueOf(cValue.value));
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Every cached network that has an object entry counts as updated and forces a
                    // write, even if none of its keys matched a case.
                    updNidList.add(Integer.valueOf(key));
                    updateNM = true;
                } else {
                    newNidList.add(Integer.valueOf(key));
                }
            }

            // All unknown ids are fetched in one request. Only a non-empty result is merged and
            // marks the map as changed.
            if (newNidList.size() > 0) {
                HashMap<Integer, Network> ret =
                        fetchNetworkMap(accountInfo, networkConfig, newNidList);
                if (ret != null && ret.size() > 0) {
                    nnMap.putAll(ret);
                    updateNM = true;
                }
                // New ids are reported as updated even when the fetch failed or returned nothing
                // for them.
                updNidList.addAll(newNidList);
            }

            // The file is written only when a cached network was edited or new networks were
            // merged. On a write failure the in-memory edits remain, but the error bundle is
            // returned.
            if (updateNM) {
                boolean writeNMSucc = writeObjectToFile(context,
                        accountInfo.getTbId(), nnMap, NETWORK_MAP_FILE);
                if (!writeNMSucc) {
                    Logger.debug("NetworkManager", "Sync Error: Write NetworkMap error.");
                    res = createActionBundle(ACTION_NETWORK_UPDATE);
                    return res;
                }
            }

            Logger.info("NetworkManager", "Sync Success");
            res = new Bundle();

            res.putString("REALTIME_PROVISIONING_INTENT_ACTION", ACTION_NETWORK_UPDATE);
            res.putBoolean("UPDATE_SUCCESS", true);

            Bundle updateResultBundle = new Bundle();
            // Receivers get per-id lists instead of the full-update flag: new network ids, new
            // member keys, and updated ids, which include the new ones.
            updateResultBundle.putBoolean(ACTION_NETWORK_UPDATE_ALL, false);
            updateResultBundle.putIntegerArrayList(EXTRA_NEW_NIDS, newNidList);
            updateResultBundle.putIntegerArrayList(EXTRA_NEW_UIDS, newUidList);
            updateResultBundle.putIntegerArrayList(EXTRA_UPDATE_NIDS, updNidList);

            res.putBundle("UPDATE_RESULT_BUNDLE", updateResultBundle);
        }

        return res;
    }

    /**
     * Posts to api/network and parses the response data into a map of networks. nids of null or
     * empty omits the networkId filter, which the full sync uses to fetch everything. Returns null
     * when there is no response, the response is unsuccessful, or it has no data.
     */
    private HashMap<Integer, Network> fetchNetworkMap(AccountInfo accountInfo, NetworkConfig2 networkConfig, ArrayList<Integer> nids) {
        Map<String, String> params = new HashMap<>();
        params.put("appKey", accountInfo.getAppKey());
        params.put("clientType", "1");
        params.put("token", accountInfo.getAccessTokenValue());

        // request params should be specified
        // according to current registered NetworkConfig
        ArrayList<String> pNames = networkConfig.getProperties();
        // Property names are joined with commas and no trailing separator, for example [a,b]
        // becomes "a,b"; an empty list omits the fields parameter.
        if (pNames != null && pNames.size() > 0) {
            StringBuilder pNameStrBuilder = new StringBuilder();
            String sep = "";
            for (String pName : pNames) {
                pNameStrBuilder.append(sep).append(pName);
                sep = ",";
            }
            params.put("fields", pNameStrBuilder.toString());
        }

        ArrayList<String> cfNames = networkConfig.getCustomFieldKeys();
        if (cfNames != null && cfNames.size() > 0) {
            StringBuilder cfNameStrBuilder = new StringBuilder();
            String sep = "";
            for (String cfName : cfNames) {
                cfNameStrBuilder.append(sep).append(cfName);
                sep = ",";
            }
            params.put("customFields", cfNameStrBuilder.toString());
        }

        // Network ids are joined the same way, so [3,8] is sent as networkId=3,8.
        if (nids != null && nids.size() > 0) {
            StringBuilder nidBuilder = new StringBuilder();

            String sep = "";
            for (int nid : nids) {
                nidBuilder.append(sep).append(Integer.toString(nid));
                sep = ",";
            }

            params.put("networkId", nidBuilder.toString());
        }

        HashMap<Integer, Network> nMap = null;
        HttpResponse resp =
                ApiClient.post(ApiEndpoints.buildUrl("api/network"), params);
        if (resp != null && resp.isSuccess() && resp.getData() != null) {
            nMap = ApiJsonParser.parseNetworks(resp.getData());
        }

        return nMap;
    }

    /**
     * The tbId is used only when the map is first loaded after construction or clearCache. Later
     * calls return the cached map whatever tbId they pass. A missing or unreadable file yields an
     * empty map, so callers never get null.
     */
    public ConcurrentHashMap<Integer, Network> getNetworkMap(int tbId) {
        if (networkMap == null) {
            Type type2 = new TypeToken<ConcurrentHashMap<Integer, Network>>() {
            }.getType();
            networkMap = (ConcurrentHashMap<Integer, Network>) readObjectFromFile(context,
                    tbId, NETWORK_MAP_FILE, type2);

            if (networkMap == null) {
                networkMap = new ConcurrentHashMap<>();
            }
        }
        return networkMap;
    }

    /**
     * Created on first use and never written to a file, so its contents last only until
     * clearCache.
     */
    private ConcurrentHashMap<Integer, Network> getTempNetworkMap() {
        if (tempNetworkMap == null) {
            tempNetworkMap = new ConcurrentHashMap<>();
        }
        return tempNetworkMap;
    }

    /**
     * Resetting to null makes the next getNetworkMap reload from the file and discards all
     * temporary networks.
     */
    public void clearCache() {
        networkMap = null;
        tempNetworkMap = null;
    }

    /**
     * Looks in the stored map first and falls back to temporarily fetched networks; returns null
     * if neither has the id.
     */
    public Network getNetwork(int tbId, int nid) {
        Network n = getNetworkMap(tbId).get(nid);
        if (n == null) {
            n = getTempNetworkMap().get(nid);
        }
        return n;
    }

    /**
     * A network counts as active when its member map holds tbId with a role above zero. The result
     * is a new map keyed by each network's getTbId(), so changing it does not touch the cache.
     */
    public ConcurrentHashMap<Integer, Network> getActiveNetworks(int tbId) {
        ConcurrentHashMap<Integer, Network> ret = new ConcurrentHashMap<>();
        ConcurrentHashMap<Integer, Network> nMap = getNetworkMap(tbId);
        for (Network n : nMap.values()) {
            Integer roleId = n.getMembersList().get(tbId);
            if (roleId != null && roleId > 0) {
                ret.put(n.getTbId(), n);
            }
        }

        return ret;
    }

    public ArrayList<Network> getActiveNetworkList(int tbId) {
        return new ArrayList<>(getActiveNetworks(tbId).values());
    }

    /**
     * Fetches a single id through fetchNetworks and returns null unless exactly one network comes
     * back, for example when the fetch fails.
     */
    public Network getNetwork(AccountInfo accountInfo, NetworkConfig2 networkConfig, int nid, boolean saveTempNetwork) {
        ArrayList<Integer> nidList = new ArrayList<>();
        nidList.add(nid);
        ArrayList<Network> nList = fetchNetworks(accountInfo, networkConfig, nidList, saveTempNetwork);
        Network targetN = null;
        if (nList != null && nList.size() == 1) {
            targetN = nList.get(0);
        }
        return targetN;
    }

    /**
     * Cached networks come first in the result, followed by fetched ones in the order the HashMap
     * gives. Only the stored map is checked, so ids held only in tempNetworkMap are fetched again.
     * A failed fetch leaves just the cached entries.
     */
    public ArrayList<Network> fetchNetworks(AccountInfo accountInfo, NetworkConfig2 networkConfig, ArrayList<Integer> nids, boolean saveTempNetwork) {
        ArrayList<Network> nList = new ArrayList<>();
        ArrayList<Integer> fetchSet = new ArrayList<>();
        ConcurrentHashMap<Integer, Network> nMap = getNetworkMap(accountInfo.getTbId());
        for (Integer curNid : nids) {
            Network tmpN = nMap.get(curNid);
            if (tmpN != null) {
                nList.add(tmpN);
            } else {
                fetchSet.add(curNid);
            }
        }

        if (fetchSet.size() > 0) {
            HashMap<Integer, Network> fetchNetworkMap = fetchNetworkMap(accountInfo, networkConfig, fetchSet);
            if (fetchNetworkMap != null && fetchNetworkMap.size() > 0) {
                nList.addAll(fetchNetworkMap.values());
                // Fetched networks are kept only in memory when requested; the stored map and file
                // are not changed.
                if (saveTempNetwork) {
                    getTempNetworkMap().putAll(fetchNetworkMap);
                }
            }
        }

        return nList;
    }

    /**
     * Returns the union of member keys over all active networks, with duplicates removed by the
     * set. Because every active network contains tbId, the result includes tbId itself.
     */
    public ArrayList<Integer> getRelatedIds(int tbId) {
        HashSet<Integer> relatedSet = new HashSet<>();
        ArrayList<Network> networkList = getActiveNetworkList(tbId);
        for (Network n : networkList) {
            relatedSet.addAll(n.getMembersList().keySet());
        }

        return new ArrayList<>(relatedSet);
    }

    /**
     * Copies the set into a list; the order follows HashSet iteration and is not meaningful.
     */
    public ArrayList<Integer> getPrivateMsgTargets(int tbId, NetworkConfig2 networkConfig, ArrayList<Integer> nids) {
        Set<Integer> personIds = collectPrivateMsgTargets(tbId, networkConfig, nids);
        return new ArrayList<>(personIds);
    }

    /**
     * Looks only at networks in the stored map where tbId is a member with a positive role.
     * Results from several networks are merged into one set.
     */
    public Set<Integer> collectPrivateMsgTargets(int tbId, NetworkConfig2 networkConfig, ArrayList<Integer> nids) {
        Set<Integer> personIds = new HashSet<>();
        Map<Integer, Network> nMap = getNetworkMap(tbId);

        for (Integer curNid : nids) {
            Network n = nMap.get(curNid);
            if (n == null) {
                continue;
            }

            HashMap<Integer, Integer> uids = n.getMembersList();

            // A missing or non-positive role for tbId means this account is not active in the
            // network, so the network adds nobody.
            Integer myRole = uids.get(tbId);
            if (myRole == null || myRole <= 0) {
                continue;
            }

            // If this account's role may send private messages, every active member is a target,
            // including tbId itself.
            if (networkConfig.hasPermission(myRole,
                    "SEND_PRIVATE_MSG")) {

                for (Map.Entry<Integer, Integer> entry : uids.entrySet()) {
                    int uid = entry.getKey();
                    int role = entry.getValue();
                    if (role <= 0) {
                        continue;
                    }
                    personIds.add(uid);
                }
            } else {
                // Otherwise only members whose own role has SEND_PRIVATE_MSG qualify. For example,
                // with my role 3 lacking it and members {5:1, 9:3}, where role 1 has it, only 5 is
                // added.
                for (Map.Entry<Integer, Integer> entry : uids.entrySet()) {
                    int uid = entry.getKey();
                    int role = entry.getValue();

                    if (role <= 0) {
                        continue;
                    }
                    boolean isRight = networkConfig.hasPermission(role,
                            "SEND_PRIVATE_MSG");
                    if (isRight) {
                        personIds.add(uid);
                    }
                }
            }

        }
        return personIds;
    }

    /**
     * Copies the set from collectCreateGroupTargets into a list in unspecified order.
     */
    public ArrayList<Integer> getCreateGroupTargets(int tbId, NetworkConfig2 networkConfig, ArrayList<Integer> nids) {
        Set<Integer> personIds = collectCreateGroupTargets(tbId, networkConfig, nids);
        return new ArrayList<>(personIds);
    }

    /**
     * Uses the same network and membership filtering as the private-message targets, but a network
     * contributes only when this account's role has CREATE_GROUP.
     */
    public Set<Integer> collectCreateGroupTargets(int tbId, NetworkConfig2 networkConfig, ArrayList<Integer> nids) {
        Set<Integer> personIds = new HashSet<>();
        Map<Integer, Network> nMap = getNetworkMap(tbId);
        for (Integer curNid : nids) {
            Network n = nMap.get(curNid);
            if (n == null) {
                continue;
            }

            HashMap<Integer, Integer> uids = n.getMembersList();

            Integer myRole = uids.get(tbId);
            if (myRole == null || myRole <= 0) {
                continue;
            }

            // With CREATE_GROUP, every member with a positive role is added, including tbId.
            // Without it the network adds nobody; there is no per-member fallback.
            if (networkConfig.hasPermission(myRole, "CREATE_GROUP")) {

                for (Map.Entry<Integer, Integer> entry : uids.entrySet()) {
                    int uid = entry.getKey();
                    int role = entry.getValue();
                    if (role <= 0) {
                        continue;
                    }

                    personIds.add(uid);
                }
            }

        }

        return personIds;
    }

    /**
     * Copies the set from collectIncomingMsgTargets into a list in unspecified order.
     */
    public ArrayList<Integer> getIncomingMsgTargets(int tbId, NetworkConfig2 networkConfig, ArrayList<Integer> nids) {
        Set<Integer> personIds = collectIncomingMsgTargets(tbId, networkConfig, nids);
        return new ArrayList<>(personIds);
    }

    /**
     * Each member must have a positive role that allows ALLOW_INCOMING_MSG. A second check depends
     * on this account's own SEND_PRIVATE_MSG permission.
     */
    public Set<Integer> collectIncomingMsgTargets(int tbId, NetworkConfig2 networkConfig, ArrayList<Integer> nids) {
        Set<Integer> personIds = new HashSet<>();
        Map<Integer, Network> nMap = getNetworkMap(tbId);

        for (Integer curNid : nids) {
            Network n = nMap.get(curNid);
            if (n == null) {
                continue;
            }

            HashMap<Integer, Integer> uids = n.getMembersList();

            Integer myRole = uids.get(tbId);
            if (myRole == null || myRole <= 0) {
                continue;
            }

            // When this account may send private messages, only the receiver's ALLOW_INCOMING_MSG
            // permission is checked.
            if (networkConfig.hasPermission(myRole,
                    "SEND_PRIVATE_MSG")) {

                for (Map.Entry<Integer, Integer> entry : uids.entrySet()) {
                    int uid = entry.getKey();
                    int role = entry.getValue();
                    if (role <= 0) {
                        continue;
                    }

                    boolean canReceiveMsg = networkConfig
                            .hasPermission(role, "ALLOW_INCOMING_MSG");
                    if (canReceiveMsg) {
                        personIds.add(uid);
                    }
                }
            } else {
                // Otherwise the member's role must also have SEND_PRIVATE_MSG, so both permissions
                // are required on the receiver's side.
                for (Map.Entry<Integer, Integer> entry : uids.entrySet()) {
                    int uid = entry.getKey();
                    int role = entry.getValue();

                    if (role <= 0) {
                        continue;
                    }
                    boolean isRight = networkConfig.hasPermission(role,
                            "SEND_PRIVATE_MSG");
                    if (!isRight) {
                        continue;
                    }

                    boolean canReceiveMsg = networkConfig
                            .hasPermission(role, "ALLOW_INCOMING_MSG");
                    if (canReceiveMsg) {
                        personIds.add(uid);
                    }
                }
            }

        }

        return personIds;
    }


}
