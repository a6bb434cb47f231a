/*
 * Holds an update URL and a numeric version read through Gson. Both are read-only, as the class
 * has no setters.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

public class VersionInfo {
    @SerializedName("url")
    private String url;

    @SerializedName("version")
    private double version;

    public VersionInfo(String url, double version) {
        this.url = url;
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public double getVersion() {
        return version;
    }
}
