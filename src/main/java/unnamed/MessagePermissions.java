/*
 * Answers yes/no questions about whether a user may see, message or group with a contact. It asks
 * GroupManager or NetworkManager for the allowed keys and checks whether the contact's or group's
 * TbId is among them. The private-message check combines role permissions, found in each active
 * network's member map, with a per-contact property that can block replies.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessagePermissions {
	public static boolean hasMemberKey(Group group, int userId, GroupManager groupManager) {
		boolean permission = false;
		// Only the keys of the visible-groups map matter. They are copied into a list for the
		// contains test.
		List<Integer> contactKeys = new ArrayList<Integer>(groupManager.getVisibleGroups(userId).keySet());
		if (contactKeys.contains(group.getTbId()))
			permission = true;
		return permission;
	}

	public static boolean isVisibleTo(Contact contact, int userId, NetworkManager networkManager, NetworkConfig2 permissionsConfig) {
		boolean visibility = false;
		Map<Integer, ?> activeContacts = networkManager.getActiveNetworks(userId);
		// The target list is computed from the keys of the user's active networks passed in here.
		List<Integer> privateMessageTargetsContactKeys = networkManager.getPrivateMsgTargets(
			userId, permissionsConfig, new ArrayList<Integer>(activeContacts.keySet()));
		if (privateMessageTargetsContactKeys.contains(contact.getTbId()))
			visibility = true;
		return visibility;
	}

	public static boolean canSendPrivateMessage(Contact destinationContact, int networkKey, NetworkManager networkManager, NetworkConfig2 permissionsConfig) {
		List<Network> cachedSelectedActiveNetworkList = networkManager.getActiveNetworkList(networkKey);
		// Both conditions must hold: some active network grants a permission path, and the
		// destination has no reply block set.
		return (MessagePermissions.hasPrivateMsgPermission(networkKey, destinationContact.getTbId(), permissionsConfig, cachedSelectedActiveNetworkList) &&
			!MessagePermissions.isReplyBlockedByBroadcaster(destinationContact));
	}
	
	public static boolean isAllowedInGroup(Contact contact, int activeNetworkId, NetworkManager nm, NetworkConfig2 networkConfig) {
		List<Integer> createGroupTargetsContactKeys = nm.getCreateGroupTargets(activeNetworkId,
			networkConfig,
			new ArrayList<Integer>(nm.getActiveNetworks(activeNetworkId).keySet()));
		return createGroupTargetsContactKeys.contains(contact.getTbId());
	}

	public static boolean isReplyBlockedByBroadcaster(Contact contact) {
		HashMap<String, String> properties = contact.getPropertiesMapping();
		// Each guard short-circuits, so a null or empty property map means not blocked. Only the
		// exact value "Y" blocks.
		return properties != null && properties.size() > 0 &&
			properties.containsKey("blockReplyToBroadcaster") &&
			properties.get("blockReplyToBroadcaster").equals("Y");
	}

	public static boolean hasPrivateMsgPermission(int myContactKey, int contactKey,
			NetworkConfig2 permissionsConfig, List<Network> cachedSelectedActiveNetwork) {
		boolean permission = false;
		// Stops at the first network that grants permission, and an empty list yields false. Both
		// keys must map to positive member values in the same network, and those values are what
		// hasPermission is asked about.
		for (Network network : cachedSelectedActiveNetwork) {
			HashMap<Integer, Integer> groupMembers = network.getMembersList();
			Integer groupMemberKey = groupMembers.get(myContactKey);
			Integer groupMemberKey2 = groupMembers.get(contactKey);
			if (groupMemberKey != null && groupMemberKey2 != null &&
				groupMemberKey > 0 && groupMemberKey2 > 0) {
				if (permissionsConfig.hasPermission(groupMemberKey, "SEND_PRIVATE_MSG")) {
					if (permissionsConfig.hasPermission(groupMemberKey2, "ALLOW_INCOMING_MSG")) {
						permission = true;
						break;
					}
				} else if (permissionsConfig.hasPermission(groupMemberKey2, "SEND_PRIVATE_MSG") &&
					permissionsConfig.hasPermission(groupMemberKey2, "ALLOW_INCOMING_MSG")) {
					permission = true;
					break;
				}
			}
		}
		return permission;
	}

}
