package com.allara.teamwork.migration;

/**
 * The extra data of a legacy (pre-3.0) account, as {@link LegacyStorage.LegacyAccount#getExtras()}
 * types it. The legacy store keeps none: that method always answers null.
 */
public class LegacyAccountExtras {
}
