/*
 * Helpers for building link previews from Open Graph data. It holds property names for use as JSON
 * keys and jsoup CSS selectors that match meta tags by their property attribute. It also reads the
 * first matching tag's content and turns the time part of an ISO 8601 duration into seconds.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LinkPreviewParser {

    public static final String LINK_PREVIEW_NAME = "Link Preview";
    public static final String TB_LINK_PREVIEW = "tb:link_preview";
    public static final String OG_URL = "og:url";
    public static final String OG_TYPE = "og:type";
    public static final String OG_TITLE = "og:title";
    public static final String OG_DESCRIPTION = "og:description";
    public static final String OG_SITE_NAME = "og:site_name";
    public static final String OG_IMAGE = "og:image";
    public static final String OG_IMAGE_WIDTH = "og:image:width";
    public static final String OG_IMAGE_HEIGHT = "og:image:height";
    public static final String TB_IMAGE = "tb:image";
    public static final String OG_VIDEO_URL = "og:video:url";
    public static final String OG_VIDEO_WIDTH = "og:video:width";
    public static final String OG_VIDEO_HEIGHT = "og:video:height";
    public static final String OG_VIDEO_DURATION = "og:video:duration";

    // Open Graph meta tag selectors
    public static final String META_OG_URL = "meta[property=og:url]";
    public static final String META_OG_TYPE = "meta[property=og:type]";
    public static final String META_OG_TITLE = "meta[property=og:title]";
    public static final String META_OG_DESCRIPTION = "meta[property=og:description]";
    public static final String META_OG_SITE_NAME = "meta[property=og:site_name]";
    public static final String META_OG_IMAGE = "meta[property=og:image]";
    public static final String META_OG_IMAGE_WIDTH = "meta[property=og:image:width]";
    public static final String META_OG_IMAGE_HEIGHT = "meta[property=og:image:height]";

    public static final String META_OG_VIDEO_URL = "meta[property=og:video:url]";
    public static final String META_OG_VIDEO_WIDTH = "meta[property=og:video:width]";
    public static final String META_OG_VIDEO_HEIGHT = "meta[property=og:video:height]";
    public static final String META_OG_VIDEO_DURATION = "meta[property=og:video:duration]";

    /**
     * Returns an object with the single key og:type; org.json drops a key whose value is null, so
     * a null ogType gives an empty object.
     */
    public static JSONObject createTypeJson(String ogType) {
        JSONObject json = new JSONObject();
        try {
            json.put(OG_TYPE, ogType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Returns 0 on null or unparsable input; if parsing fails midway, the parts summed so far are
     * kept.
     */
    public static int parseDuration(String isoDuration) {
        int duration = 0;
        try {
            // parse the time part of an ISO 8601 duration into seconds
            int NOT_FOUND = -1;
            int from = 0;
            int current;

            // Each marker is looked up once; every number is the text between the previous marker
            // and its own letter.
            int fromT = isoDuration.indexOf('T');
            int pointH = isoDuration.indexOf('H');
            int pointM = isoDuration.indexOf('M');
            int pointS = isoDuration.indexOf('S');

            // Example PT1H2M3S: T at 1 and H at 3, so hours are substring(2,3) = 1, giving 3600;
            // minutes substring(4,5) = 2 add 120, seconds substring(6,7) = 3 add 3, total 3723.
            if (pointH != NOT_FOUND) {
                current = Integer.parseInt(isoDuration.substring(from + fromT + 1, pointH)) * 3600;
                from = pointH;
                duration += current;
            } else {
                // Without hours the next number starts right after T; for PT4M13S from becomes 1,
                // minutes read substring(2,3) = 4 and seconds substring(4,6) = 13, total 253.
                from += fromT;
            }
            if (pointM != NOT_FOUND) {
                current = Integer.parseInt(isoDuration.substring(from + 1, pointM)) * 60;
                from = pointM;
                duration += current;
            }
            if (pointS != NOT_FOUND) {
                duration += Integer.parseInt(isoDuration.substring(from + 1, pointS));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return duration;
    }

    public static String selectMetaContent(Document root, String query) {
        Elements elements = root.select(query);
        String value = null;
        // Only the first match counts; the result is null when nothing matches, and jsoup gives an
        // empty string when the tag has no content attribute.
        if (elements != null && elements.size() > 0) {
            Element titleElement = elements.get(0);
            value = titleElement.attr("content");
        }
        return value;
    }

    /**
     * optString yields an empty string rather than null when the field is missing.
     */
    public static String optValue(JSONObject object, String field) {
        return object.optString(field);
    }

}
