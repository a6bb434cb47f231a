/*
 * Parses the reference object of a workflow request into its name, the only field kept. fromJson
 * builds it from JSON, and the constructor builds it from a known name.
 */
package unnamed;

import org.json.JSONObject;

/**
 * The "ref" of a workflow request: the name of what the request refers to, shown before its
 * status in the list.
 */
public class ReferenceInfo {

    private String name;

    public ReferenceInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns null for null input. A missing name becomes an empty string.
     */
    public static ReferenceInfo fromJson(JSONObject jref) {
        ReferenceInfo result = null;
        if (jref != null) {
            result = new ReferenceInfo(jref.optString("name"));
        }
        return result;
    }
}
