package com.allara.teamwork.ui.setting;

import unnamed.GcmManager;
import unnamed.ctt;

/**
 * Maps each GCM status to its branch index for switches over the status.
 */
@ctt(a = 3, b = {1, 1, 8}, c = {1, 0, 2})
public final class GcmStatusWhenMappings {
    public static final int[] $EnumSwitchMapping$0 = new int[GcmManager.GcmStatus.values().length];

    static {
        $EnumSwitchMapping$0[GcmManager.GcmStatus.Enabled.ordinal()] = 1;
        $EnumSwitchMapping$0[GcmManager.GcmStatus.Disabled.ordinal()] = 2;
        $EnumSwitchMapping$0[GcmManager.GcmStatus.Unsupport.ordinal()] = 3;
    }
}
