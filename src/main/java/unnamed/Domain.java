/*
 * An immutable value object of three strings set at construction; the constructor checks none of
 * them, so any may be null.
 */
package unnamed;

/**
 * The latest released app version from the login answer ("data.latestVersion"): its name, where
 * to download it and its release note. Stored as JSON by SessionPreferences.
 */
public class Domain {
    private String name;

    private String downloadLink;

    private String releaseMessage;

    public Domain(String name, String downloadLink, String releaseMessage) {
        this.name = name;
        this.downloadLink = downloadLink;
        this.releaseMessage = releaseMessage;
    }

    public String getName() {
        return name;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public String getReleaseMessage() {
        return releaseMessage;
    }
}
