/*
 * Defines the two app-specific MIME strings that FileIconMap maps to icons.
 */
package unnamed;

public class TeamworkMimeTypes {

    public static final String TW_FORM_MIME = "application/tw-form";
    public static final String TW_ARTICLE_MIME = "application/tw-article";

}
