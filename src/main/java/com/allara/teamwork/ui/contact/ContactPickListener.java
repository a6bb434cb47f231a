/*
 * Callback through which ContactListFragment2 hands a tapped contact to its host activity.
 */
package com.allara.teamwork.ui.contact;

import unnamed.AliasedContactItem;

/**
 * The host of a ContactListFragment2 implements this to receive the contact the user taps.
 */
public interface ContactPickListener {
    void onContactChosen(AliasedContactItem item);
}
