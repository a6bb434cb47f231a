/*
 * Runnable that applies one real-time provisioning message, whose type must be 40 and whose
 * payload must be UTF-8 JSON. Top-level keys named after each manager's module name go to that
 * manager's handleSync in a fixed order (config, network, group, contact), with the session and
 * the relevant config serialized into a Bundle. New networks and users reported by the network
 * sync trigger an extra contact fetch. The owner's own entry in the contact section updates the
 * stored current user and the accounts map. Each successful result is then broadcast locally, and
 * the original message is sent back last as the acknowledgement.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are set once by the constructor, so each run processes the same message again.
 */
public class DataSyncTask implements Runnable {
	private AppServices manager;
	private AccountInfo session;
	private CloudAck message;
	
	public DataSyncTask(AppServices mgr, AccountInfo session, CloudAck message) {
		this.manager = mgr;
		this.session = session;
		this.message = message;
	}

	@Override
	public void run() {
		Bundle userUpdateResult = null;
		
		// A message of any other type is logged and dropped without an acknowledgement.
		if (message.getType() != 40) {
			Logger.warn("DataSyncManager", "Sync Error: Message Type != 40");
			return;
		}
		
		// The cast assumes type-40 messages are CloudContainer instances; any other class would
		// throw ClassCastException here.
		byte[] provisionByteData = ((CloudContainer)message).getData();
		if (provisionByteData == null) {
			Logger.warn("DataSyncManager", "Sync Error: Message Data == null");
			return;
		}

		JSONObject provisioningJO = null;
		// Decoding or parsing failures are caught and printed, which leaves provisioningJO null so
		// the next check ends the run.
		try {
			String provisionData = new String(provisionByteData, "UTF-8");
			provisioningJO = new JSONObject(provisionData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (provisioningJO == null) {
			Logger.warn("DataSyncManager", "Sync Error: ProvisioningJO == null");
			return;
		} else {
			try {
				// toString(3) pretty-prints the JSON with an indent of 3 and can throw
				// JSONException, which is only printed.
				Logger.info("DataSyncManager", "Real-Time Provisioning: " + provisioningJO.toString(3));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		ConfigManager configMgr = manager.getConfigManager();
		// If the module's key is missing, optJSONObject returns null, so that module is skipped
		// and its bundle stays null; broadcastProvision later ignores null bundles.
		JSONObject provisioningApplicationJO = provisioningJO.optJSONObject(configMgr.getModuleName());
		Bundle appBundle = null;
		if (provisioningApplicationJO != null) {
			Bundle paramsApplication = new Bundle();
			paramsApplication.putString("EXTRA_SESSION_INFO", SharedInstanceHolder.getInstance().serialize(session));
			paramsApplication.putBoolean("EXTRA_IS_FULL_SYNC", false);
			paramsApplication.putString("EXTRA_PROVISION_JSON", provisioningApplicationJO.toString());
			appBundle = configMgr.handleSync(paramsApplication);
		}
		
		NetworkManager nMgr = manager.getNetworkManager();
		JSONObject provisioningNetworkJO = provisioningJO.optJSONObject(nMgr.getModuleName());
		Bundle networkBundle = null;
		if (provisioningNetworkJO != null) {
			Bundle paramsNetwork = new Bundle();
			paramsNetwork.putString("EXTRA_SESSION_INFO", SharedInstanceHolder.getInstance().serialize(session));
			// The network, group and user configs serialized for the later modules are read only
			// after the config module's handleSync has run.
			paramsNetwork.putString("EXTRA_NETWORK_CONFIG", SharedInstanceHolder.getInstance().serialize(configMgr.getNetworkConfig(session.getTbId())));
			paramsNetwork.putBoolean("EXTRA_IS_FULL_SYNC", false);
			paramsNetwork.putString("EXTRA_PROVISION_JSON", provisioningNetworkJO.toString());
			networkBundle = nMgr.handleSync(paramsNetwork);
		}
		
		GroupManager groupMgr = manager.getGroupManager();
		JSONObject provisioningGroupJO = provisioningJO.optJSONObject(groupMgr.getModuleName());
		Bundle groupBundle = null;
		if (provisioningGroupJO != null) {
			Bundle paramsGroup = new Bundle();
			paramsGroup.putString("EXTRA_SESSION_INFO", SharedInstanceHolder.getInstance().serialize(session));
			paramsGroup.putString("EXTRA_GROUP_CONFIG", SharedInstanceHolder.getInstance().serialize(configMgr.getGroupConfig(session.getTbId())));
			paramsGroup.putBoolean("EXTRA_IS_FULL_SYNC", false);
			paramsGroup.putString("EXTRA_PROVISION_JSON", provisioningGroupJO.toString());
			groupBundle = groupMgr.handleSync(paramsGroup);
		}

		ContactManager contactMgr = manager.getContactManager();
		JSONObject provisioningUserJO = provisioningJO.optJSONObject(contactMgr.getModuleName());
		Bundle contactBundle = null;
		if (provisioningUserJO != null) {
			Bundle paramsUser = new Bundle();
			paramsUser.putString("EXTRA_SESSION_INFO", SharedInstanceHolder.getInstance().serialize(session));
			paramsUser.putString("EXTRA_USER_CONFIG", SharedInstanceHolder.getInstance().serialize(configMgr.getUserConfig(session.getTbId())));
			paramsUser.putBoolean("EXTRA_IS_FULL_SYNC", false);
			paramsUser.putString("EXTRA_PROVISION_JSON", provisioningUserJO.toString());
			contactBundle = contactMgr.handleSync(paramsUser);
		}

		//AUTO-FETCH
		Set<Integer> extraSyncSet = new HashSet<>();

		// Collects user ids to fetch: every member of each network reported as new, plus the new
		// user ids. The HashSet removes duplicates across both sources.
		if (networkBundle != null && networkBundle.getBoolean("UPDATE_SUCCESS")) {
			Bundle netResult = networkBundle.getBundle("UPDATE_RESULT_BUNDLE");
			if (netResult != null) {
				ArrayList<Integer> newNetworks = netResult.getIntegerArrayList("NETWORK_NEW_NIDS");
				if (newNetworks != null && newNetworks.size() > 0) {
					ConcurrentHashMap<Integer, Network> networks = nMgr.getNetworkMap(session.getTbId());
					for (Integer nid : newNetworks) {
						Network net = networks.get(nid);
						// A new network id that is not in the network map is skipped.
						if (net != null) {
							extraSyncSet.addAll(net.getMembersList().keySet());
						}
					}
				}
				ArrayList<Integer> newContacts = netResult.getIntegerArrayList("NETWORK_NEW_UIDS");
				if (newContacts != null && newContacts.size() > 0) {
					extraSyncSet.addAll(newContacts);
				}
			}
		}
		if (extraSyncSet.size() > 0) {
			// This runs after the network sync so that members of new networks are already in the
			// map. The result is only logged and does not affect the broadcasts.
			boolean contactSyncSuccess = contactMgr.fetchAndCacheContacts(session, configMgr.getUserConfig(session.getTbId()), extraSyncSet);
			if (contactSyncSuccess) {
				Logger.info("ContactManager", "Extra Contact Sync Success.");
			} else {
				Logger.error("ContactManager", "Extra Contact Sync Fail.");
			}
		}
		
		UserSyncHandler cUserSyncHandler = manager.getUserSyncHandler();
		JSONObject provisionUJson = provisioningJO.optJSONObject(contactMgr.getModuleName());
		if (provisionUJson != null) {
			// Reuses the contact module's section. Inside it, the owner's entry is keyed by the
			// owner's id as a decimal string; for example, id 17 reads key "17".
			provisionUJson = provisionUJson.optJSONObject(Integer.toString(session.getTbId()));
			if (provisionUJson != null) {
				Bundle paramsUserProfile = new Bundle();
				paramsUserProfile.putString("EXTRA_SESSION_INFO", SharedInstanceHolder.getInstance().serialize(session));
				paramsUserProfile.putBoolean("EXTRA_IS_FULL_SYNC", false);
				paramsUserProfile.putString("EXTRA_PROVISION_JSON", provisionUJson.toString());
				userUpdateResult = cUserSyncHandler.handleSync(paramsUserProfile);
				
				// On success the reloaded user is stored in preferences and in the owner's
				// account. The accounts map is written back even when it has no entry for the
				// owner.
				if (userUpdateResult != null && userUpdateResult.getBoolean("UPDATE_SUCCESS")) {
					User newCurrentUser = cUserSyncHandler.loadUser(session.getTbId());
					
					//Persist the current user
					SessionPreferences.setCurrentUser(manager.getContext(), newCurrentUser);
					
					//Update User copy in the Accounts Map
					HashMap<Integer, Account> accountsMap = SessionPreferences.getAccountsMap(manager.getContext());
					Account ownerAccount = accountsMap.get(session.getTbId());
					if (ownerAccount != null)
						ownerAccount.setUser(newCurrentUser);
					SessionPreferences.setAccountsMap(manager.getContext(), accountsMap);
				}
			}
		}
		
		//Broadcast Provisioning
		broadcastProvision(appBundle);
		broadcastProvision(networkBundle);
		broadcastProvision(groupBundle);
		broadcastProvision(contactBundle);
		broadcastProvision(userUpdateResult);
		
		//Acknowledge the sync message
		manager.sendPacket(message);
	}
	
	/**
	 * Sends a local broadcast whose action comes from the bundle and whose extras come from the
	 * result bundle, if one is present.
	 */
	private void broadcastProvision(Bundle b) {
		if (b != null && b.getBoolean("UPDATE_SUCCESS")) {
			String action = b.getString("REALTIME_PROVISIONING_INTENT_ACTION");
			Intent intent = new Intent(action);
			Bundle resultBundle = b.getBundle("UPDATE_RESULT_BUNDLE");
			if (resultBundle != null)
				intent.putExtras(resultBundle);
			LocalBroadcastManager.getInstance(manager.getContext()).sendBroadcast(intent);
			Logger.info("DataSyncManager", "Broadcast: " + action);
		}
	}
}
