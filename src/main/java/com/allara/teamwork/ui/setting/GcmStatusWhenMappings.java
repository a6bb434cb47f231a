/*
 * Gives each GcmManager.GcmStatus constant a fixed branch number, indexed by its ordinal, so
 * switch code branches on 1, 2 or 3 whatever the enum's order.
 */
package com.allara.teamwork.ui.setting;

import unnamed.GcmManager;
import kotlin.Metadata;

/**
 * Maps each GCM status to its branch index for switches over the status.
 */
@Metadata(k = 3, mv = {1, 1, 8}, bv = {1, 0, 2})
public final class GcmStatusWhenMappings {
    // Sized to the number of enum constants; any status not assigned below keeps 0.
    public static final int[] $EnumSwitchMapping$0 = new int[GcmManager.GcmStatus.values().length];

    static {
        $EnumSwitchMapping$0[GcmManager.GcmStatus.Enabled.ordinal()] = 1;
        $EnumSwitchMapping$0[GcmManager.GcmStatus.Disabled.ordinal()] = 2;
        $EnumSwitchMapping$0[GcmManager.GcmStatus.Unsupport.ordinal()] = 3;
    }
}
