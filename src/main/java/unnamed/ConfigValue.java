/*
 * Holds one timestamped setting value with an opt code; fromJson builds it from a JSON object, and
 * the sync code reads only its value field.
 */
package unnamed;

import org.json.JSONObject;

public class ConfigValue {

    public static final int OPT_ZERO = 0;
    public static final int OPT_ONE = 1;
    public static final int OPT_TWO = 2;


    public long timestamp;
    public int opt;
    public String value;

    public ConfigValue(long timestamp, int opt, String value) {
        this.timestamp = timestamp;
        this.opt = opt;
        this.value = value;
    }

    /**
     * Absent keys fall back to org.json defaults: 0 for timestamp and opt, an empty string for
     * value.
     */
    public static ConfigValue fromJson(JSONObject object) {
        long timestamp = object.optLong("timestamp");
        int opt = object.optInt("opt");
        String value = object.optString("value");

        return new ConfigValue(timestamp, opt, value);
    }
}
