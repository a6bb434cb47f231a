/*
 * Builds a set of module names once from the config value and answers exact, case-sensitive
 * lookups. The API key is a separate static field that is set from outside.
 */
package unnamed;

import android.text.TextUtils;

import org.json.JSONArray;

import java.util.HashSet;

/**
 * The organisation modules an account may use ("workflow", "payment"...), read from its
 * application config "availableModules" (a JSON array, or names separated by commas), and the
 * Google API key that the manifest's meta-data gives for static maps.
 */
public class FeatureFlags2 {

    /** The Google API key for static map images; empty leaves the key out. */
    public static String apiKey;

    private final HashSet<String> modules = new HashSet<>();

    public static FeatureFlags2 fromSettings(AppConfig settings) {
        FeatureFlags2 flags = new FeatureFlags2();
        // A null settings object or a missing value leaves the set empty, so contains returns
        // false for every module.
        String value = settings != null ? settings.getConfig(AppConfig.KEY_AVAILABLE_MODULES) : null;
        if (!TextUtils.isEmpty(value)) {
            try {
                JSONArray array = new JSONArray(value);
                for (int i = 0; i < array.length(); i++) {
                    flags.modules.add(array.optString(i).trim());
                }
            } catch (Exception notJson) {
                for (String module : value.split(",")) {
                    flags.modules.add(module.trim());
                }
            }
        }
        return flags;
    }

    public boolean contains(String module) {
        return modules.contains(module);
    }
}
