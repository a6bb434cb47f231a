/*
 * Holds Open Graph tag names in two forms: as attribute selectors for meta elements and as bare
 * keys. It also has two tb: keys, a label, and helpers that build and read a JSONObject keyed by
 * the bare names.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkPreviewTags
{
	/**
	 * Each selector matches a meta element whose property attribute is the tag named by the OG_
	 * constant with the same suffix below.
	 */
	public static final String META_URL_SELECTOR = "meta[property=og:url]";
	public static final String META_TYPE_SELECTOR = "meta[property=og:type]";
	public static final String META_TITLE_SELECTOR = "meta[property=og:title]";
	public static final String META_DESCRIPTION_SELECTOR = "meta[property=og:description]";
	public static final String META_SITE_NAME_SELECTOR = "meta[property=og:site_name]";
	public static final String META_IMAGE_SELECTOR = "meta[property=og:image]";
	public static final String META_IMAGE_WIDTH_SELECTOR = "meta[property=og:image:width]";
	public static final String META_IMAGE_HEIGHT_SELECTOR = "meta[property=og:image:height]";
	public static final String META_VIDEO_URL_SELECTOR = "meta[property=og:video:url]";
	public static final String META_VIDEO_WIDTH_SELECTOR = "meta[property=og:video:width]";
	public static final String META_VIDEO_HEIGHT_SELECTOR = "meta[property=og:video:height]";
	public static final String META_VIDEO_DURATION_SELECTOR = "meta[property=og:video:duration]";
	
	public static final String OG_URL = "og:url";
	public static final String OG_TYPE = "og:type";
	public static final String OG_TITLE = "og:title";
	public static final String OG_DESCRIPTION = "og:description";
	public static final String OG_SITE_NAME = "og:site_name";
	public static final String OG_IMAGE = "og:image";
	public static final String OG_IMAGE_WIDTH = "og:image:width";
	public static final String OG_IMAGE_HEIGHT = "og:image:height";
	public static final String OG_VIDEO_URL = "og:video:url";
	public static final String OG_VIDEO_WIDTH = "og:video:width";
	public static final String OG_VIDEO_HEIGHT = "og:video:height";
	public static final String OG_VIDEO_DURATION = "og:video:duration";
	
	public static final String TB_LINK_PREVIEW = "tb:link_preview";
	public static final String TB_IMAGE = "tb:image";

	public static final String LINK_PREVIEW_LABEL = "Link Preview";
	
	/**
	 * Returns a new object with og:type set to the given value; if put throws JSONException, the
	 * stack trace is printed and the object is returned as it stands.
	 */
	public static JSONObject buildOgTypeJson(String mimeType)
	{
		JSONObject tags = new JSONObject();
		try
		{
			tags.put(OG_TYPE, mimeType);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return tags;
	}
	
	/**
	 * optString gives an empty string rather than null when the tag is absent, so a missing tag
	 * and an empty one read the same.
	 */
	public static String getOgValue(JSONObject tags, String tag)
	{
		return tags.optString(tag);
	}

}
