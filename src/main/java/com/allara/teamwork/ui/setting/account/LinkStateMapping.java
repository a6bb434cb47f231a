/*
 * Assigns each listed TeamworkApplication.AccountState a case number by ordinal, sized to
 * values().length so any ordinal indexes safely.
 */
package com.allara.teamwork.ui.setting.account;

import com.allara.teamwork.app.TeamworkApplication;

import kotlin.Metadata;

@Metadata(k = 3, mv = {1, 1, 8}, bv = {1, 0, 2})
public final class LinkStateMapping {
    // Ordinal lookup table for switches over TeamworkApplication.AccountState.
    public static final int[] $SwitchMap$com$allara$teamwork$app$TeamworkApplication$AccountState = new int[TeamworkApplication.AccountState.values().length];

    static {
        // Numbers start at 1; any state not listed keeps default 0, matching no case.
        $SwitchMap$com$allara$teamwork$app$TeamworkApplication$AccountState[TeamworkApplication.AccountState.Linked.ordinal()] = 1;
        $SwitchMap$com$allara$teamwork$app$TeamworkApplication$AccountState[TeamworkApplication.AccountState.SessionInvalid.ordinal()] = 2;
        $SwitchMap$com$allara$teamwork$app$TeamworkApplication$AccountState[TeamworkApplication.AccountState.Unlinked.ordinal()] = 3;
    }
}
