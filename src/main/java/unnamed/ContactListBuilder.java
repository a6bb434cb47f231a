/*
 * Static helpers that build the session owner's network, group and contact lists for display,
 * using the manager objects passed in and optionally sorting by name without regard to case. Each
 * method reads the owner's id from the session, gets raw entries from a manager, filters them
 * (membership value above zero, not deleted, not fully blocked, not excluded), wraps what is left
 * in item objects and sorts last. The contact-list methods share config lookup and the
 * "userTitleFormat" display template. They differ only in which NetworkManager call supplies
 * candidate ids and in any extra filtering. No state is kept between calls.
 */
package unnamed;

import android.text.TextUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ContactListBuilder {
	/**
	 * Keeps only active networks where the owner's entry in the member map is present and above
	 * zero; an entry of 0, or no entry at all, drops the network.
	 */
	public static ArrayList<CategoryItem> getNetworkList(AccountInfo currentSession, NetworkManager nMgr, boolean sort) {
		ArrayList<CategoryItem> netItems = new ArrayList<>();
		
		ArrayList<Network> activeNetworks = nMgr.getActiveNetworkList(currentSession.getTbId());
		for (Network n : activeNetworks) {
			Integer userType = n.getMembersList().get(currentSession.getTbId());
			// The null check must come first, because unboxing a null Integer for the > comparison
			// would throw a NullPointerException.
			if (userType != null && userType > 0) {
				netItems.add(new CategoryItem(n));
			}
		}
		
		if(sort) {
			// Collections.sort is stable, so networks whose names are equal ignoring case keep the
			// order the manager returned them in.
			Collections.sort(netItems, new Comparator<CategoryItem>() {
				@Override
				public int compare(CategoryItem n1, CategoryItem n2) {
					return n1.getCategory().getName().compareToIgnoreCase(n2.getCategory().getName());
				}
			});
		}
		return netItems;
	}
	
	/**
	 * Uses the same membership rule as getNetworkList and also drops groups flagged as deleted.
	 */
	public static ArrayList<GroupItem> getGroupList(AccountInfo currentSession, GroupManager gMgr, boolean sort) {
		ArrayList<GroupItem> groupItems = new ArrayList<>();
		
		ArrayList<Group> inviteGroups = gMgr.getVisibleGroupList(currentSession.getTbId());
		for (Group g : inviteGroups) {
			Integer userType = g.getMembersList().get(currentSession.getTbId());
			if (userType != null && userType > 0 && g.isDeleted() == false) {
				groupItems.add(new GroupItem(g));
			}
		}
		
		if (sort) {
			Collections.sort(groupItems, new Comparator<GroupItem>() {
				@Override
				public int compare(GroupItem g1, GroupItem g2) {
					return g1.getGroup().getName().compareToIgnoreCase(g2.getGroup().getName());
				}
			});
		}
		return groupItems;
	}
	
	/**
	 * Like getGroupList, but also hides groups where the owner's user type holds all three BLOCK
	 * permissions.
	 */
	public static ArrayList<GroupItem> getBlockFilteredGroupList(AccountInfo currentSession, ConfigManager cMgr, GroupManager gMgr, boolean sort) {
		ArrayList<GroupItem> inviteGroups = new ArrayList<>();
		ArrayList<Group> allGroups = gMgr.getVisibleGroupList(currentSession.getTbId());
		for (Group g : allGroups) {
			Integer userType = g.getMembersList().get(currentSession.getTbId());
			boolean blockedText = false;
			boolean blockedVoice = false;
			boolean blockedImage = false;
			// When userType is null the three flags stay false, but the group is still rejected
			// below because isUserMember is false.
			if (userType != null) {
				// The config is looked up by the owner's id, not the group's, so every group where
				// the owner has the same user type gets the same block result.
				GroupConfig gConfig = cMgr.getGroupConfig(currentSession.getTbId());
				blockedText = gConfig.hasPermission(userType, "BLOCK_TEXT");
				blockedVoice = gConfig.hasPermission(userType, "BLOCK_VOICE");
				blockedImage = gConfig.hasPermission(userType, "BLOCK_IMAGE");
			}
			// A group is hidden only when all three kinds are blocked; for example, text and voice
			// blocked with image allowed keeps the group.
			boolean completelyBlocked = blockedText && blockedVoice && blockedImage;
			boolean isUserMember = userType != null && userType > 0;
			if (isUserMember && g.isDeleted() == false && completelyBlocked == false) {
				inviteGroups.add(new GroupItem(g));
			}
		}
		
		if (sort) {
			Collections.sort(inviteGroups, new Comparator<GroupItem>() {
				@Override
				public int compare(GroupItem g1, GroupItem g2) {
					return g1.getGroup().getName().compareToIgnoreCase(g2.getGroup().getName());
				}
			});
		}
		
		return inviteGroups;
	}
	
	/**
	 * Candidate ids come from getPrivateMsgTargets, minus the exclusions. They are then resolved
	 * to contacts, and each contact is labelled with the "userTitleFormat" template.
	 */
	public static ArrayList<AliasedContactItem> getContactList(AccountInfo currentSession, ConfigManager cMgr, NetworkManager nMgr, ContactManager cuMgr, ArrayList<Integer> sharedNids, ArrayList<Integer> exclusionList, boolean sort){
		ArrayList<AliasedContactItem> userItems = new ArrayList<>();
		
		AppConfig appConfig = cMgr.getApplicationConfig(currentSession.getTbId());
		NetworkConfig2 netConfig = cMgr.getNetworkConfig(currentSession.getTbId());
		UserConfig userConfig = cMgr.getUserConfig(currentSession.getTbId());
		ArrayList<Integer> contactIds = nMgr.getPrivateMsgTargets(currentSession.getTbId(), netConfig, sharedNids);
		
		// removeAll changes the list the manager returned, in place, and drops every occurrence of
		// each excluded id. A null or empty exclusion list skips this step.
		if(exclusionList != null && exclusionList.size() > 0) {
			contactIds.removeAll(exclusionList);
		}
		
		ArrayList<Contact> contacts = cuMgr.getContacts(currentSession, userConfig, contactIds, true);
		for (Contact c : contacts) {
			String displayText = AliasedContactItem.fillTemplate(c, appConfig.getConfig("userTitleFormat"));
			userItems.add(new AliasedContactItem(c, displayText));
		}
		
		if(sort) {
			Collections.sort(userItems, new Comparator<AliasedContactItem>() {
				@Override
				public int compare(AliasedContactItem u1, AliasedContactItem u2) {
					return u1.getContact().getDisplayName().compareToIgnoreCase(u2.getContact().getDisplayName());
				}
			});
		}
		return userItems;
	}
	
	/**
	 * Runs the same pipeline as getContactList; the only difference is that candidate ids come
	 * from getCreateGroupTargets.
	 */
	public static ArrayList<AliasedContactItem> getContactListExcludingOwner(AccountInfo currentSession, ConfigManager cMgr, NetworkManager nMgr, ContactManager cuMgr, ArrayList<Integer> sharedNids, ArrayList<Integer> exclusionList, boolean sort){
		ArrayList<AliasedContactItem> userItems = new ArrayList<>();
		
		AppConfig appConfig = cMgr.getApplicationConfig(currentSession.getTbId());
		NetworkConfig2 netConfig = cMgr.getNetworkConfig(currentSession.getTbId());
		UserConfig userConfig = cMgr.getUserConfig(currentSession.getTbId());
		ArrayList<Integer> contactIds = nMgr.getCreateGroupTargets(currentSession.getTbId(), netConfig, sharedNids);
		
		if(exclusionList != null && exclusionList.size() > 0) {
			contactIds.removeAll(exclusionList);
		}
		
		ArrayList<Contact> contacts = cuMgr.getContacts(currentSession, userConfig, contactIds, true);
		for (Contact c : contacts) {
			String displayText = AliasedContactItem.fillTemplate(c, appConfig.getConfig("userTitleFormat"));
			userItems.add(new AliasedContactItem(c, displayText));
		}
		
		if(sort) {
			Collections.sort(userItems, new Comparator<AliasedContactItem>() {
				@Override
				public int compare(AliasedContactItem u1, AliasedContactItem u2) {
					return u1.getContact().getDisplayName().compareToIgnoreCase(u2.getContact().getDisplayName());
				}
			});
		}
		
		return userItems;
	}
	
	/**
	 * Candidate ids come from getIncomingMsgTargets. After the contacts are resolved, a second
	 * filter drops some of them.
	 */
	public static ArrayList<AliasedContactItem> getContactListFiltered(AccountInfo currentSession, ConfigManager cMgr, NetworkManager nMgr, ContactManager cuMgr, ArrayList<Integer> sharedNids, ArrayList<Integer> exclusionList, boolean sort){
		ArrayList<AliasedContactItem> userItems = new ArrayList<>();
		
		AppConfig appConfig = cMgr.getApplicationConfig(currentSession.getTbId());
		NetworkConfig2 netConfig = cMgr.getNetworkConfig(currentSession.getTbId());
		UserConfig userConfig = cMgr.getUserConfig(currentSession.getTbId());
		ArrayList<Integer> contactIds = nMgr.getIncomingMsgTargets(currentSession.getTbId(), netConfig, sharedNids);
		
		if ( exclusionList != null && exclusionList.size() > 0) {
			contactIds.removeAll(exclusionList);
		}
		
		ArrayList<Contact> contacts = cuMgr.getContacts(currentSession, userConfig, contactIds, true);
		for (Contact c : contacts) {
			// Drops contacts whose replies are blocked by the broadcaster, and drops the session
			// owner's own entry.
			if (MessagePermissions.isReplyBlockedByBroadcaster(c) == false
					&& c.getTbId() != currentSession.getTbId()) {
				String displayText = AliasedContactItem.fillTemplate(c, appConfig.getConfig("userTitleFormat"));
				userItems.add(new AliasedContactItem(c, displayText));
			}
		}
		
		if(sort) {
			Collections.sort(userItems, new Comparator<AliasedContactItem>() {
				@Override
				public int compare(AliasedContactItem u1, AliasedContactItem u2) {
					return u1.getContact().getDisplayName().compareToIgnoreCase(u2.getContact().getDisplayName());
				}
			});
		}
		return userItems;
	}
	
	/**
	 * Returns contacts that have at least one non-empty value in a custom field whose type equals
	 * field. Each item carries only those matching fields.
	 */
	public static ArrayList<ContactItem> getContactsWithField(AccountInfo currentSession, ConfigManager cMgr, NetworkManager nMgr, ContactManager cuMgr, ArrayList<Integer> sharedNids, String field, boolean sort) {
		ArrayList<ContactItem> userFieldMatchItems = new ArrayList<>();
		
		NetworkConfig2 netConfig = cMgr.getNetworkConfig(currentSession.getTbId());
		UserConfig uConfig = cMgr.getUserConfig(currentSession.getTbId());
		ArrayList<Integer> contactIds;
		// When the special id is present, the network ids are taken from the keys of the
		// active-network map. These replace sharedNids entirely, even if it also lists other ids.
		if (sharedNids.contains(0)) {
			// 0 stands for all active networks
			ArrayList<Integer> privateTargets = new ArrayList<>(((AbstractMap<Integer, ?>) nMgr.getActiveNetworks(currentSession.getTbId())).keySet());
			privateTargets = nMgr.getPrivateMsgTargets(currentSession.getTbId(), netConfig, privateTargets);
			contactIds = privateTargets;
		} else {
			contactIds = nMgr.getPrivateMsgTargets(currentSession.getTbId(), netConfig, sharedNids);
		}
		ArrayList<Contact> contacts = cuMgr.getContacts(currentSession, uConfig, contactIds, true);
		
		ArrayList<CustomField> allFieldDefs = uConfig.getCustomFields();
		ArrayList<CustomField> targetFieldDefs = new ArrayList<>();
		
		for (CustomField df : allFieldDefs) {
			// The type match uses equals, so it is case-sensitive, and a null field matches no
			// definition.
			if (df.getType().equals(field)) {
				targetFieldDefs.add(df);
			}
		}
		
		for (Contact c : contacts) {
			// Skips contacts outright when no definition matched or the contact has no custom
			// values.
			if (targetFieldDefs.size() > 0 && c.getCustomFieldsMapping().size() > 0) {
				ArrayList<CustomField> fields = new ArrayList<>();
				for (CustomField df : targetFieldDefs) {
					String n = c.getCustomFieldsMapping().get(df.getId());
					// TextUtils.isEmpty treats both null and "" as empty, so missing or blank
					// values are left out.
					if (!TextUtils.isEmpty(n)) {
						// Builds a new CustomField that combines the definition with this
						// contact's value, instead of storing the value on the shared definition
						// from uConfig.
						fields.add(new CustomField(df.getId(), df.getName(), df.getType(), df.isProtected(), n));
					}
				}
				// A contact with no non-empty matching value is left out. For example, with two
				// "phone" definitions and only one filled in, the contact's item holds one field.
				if (fields.size() > 0) {
					userFieldMatchItems.add(new ContactItem(c, fields));
				}
			}
		}
		
		if(sort) {
			Collections.sort(userFieldMatchItems, new Comparator<ContactItem>() {
				@Override
				public int compare(ContactItem u1, ContactItem u2) {
					return u1.getContact().getDisplayName().compareToIgnoreCase(u2.getContact().getDisplayName());
				}
			});
		}
		
		return userFieldMatchItems;
	}
}
