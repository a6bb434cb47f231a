/*
 * Builds string maps of URL parameters, covering language, header hiding, and the app key and
 * token under plain or x-tw- names, and merges such a map into a URL's query string. Each build
 * method returns a new HashMap that callers can combine, as buildHideHeaderParams does with the
 * language map.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import com.allara.teamwork.R;

public class WebUrlParams {
    public static HashMap<String, String> buildLangParams(Context context) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        // The language comes from the app_lang string resource, so it follows whichever resource
        // set is active.
        String currentLang = context.getString(R.string.app_lang);
        parameters.put("lang", currentLang);
        return parameters;
    }

    public static HashMap<String, String> buildHideHeaderParams(Context context) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.putAll(buildLangParams(context));
        parameters.put("hideHeaderBar", "true");
        return parameters;
    }

    public static HashMap<String, String> buildAppParams(
            AccountInfo accountInfo) {
        String appKey = accountInfo.getAppKey();
        String appToken = accountInfo.getAccessTokenValue();
        return buildAppKeyParams(appKey, appToken);
    }

    public static HashMap<String, String> buildAppKeyParams(String appKey, String appToken) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("appKey", appKey);
        parameters.put("appToken", appToken);
        return parameters;
    }

    /**
     * Uses the same values as buildAppParams under the x-tw- prefixed names.
     */
    public static HashMap<String, String> buildXtwAppParams(AccountInfo accountInfo) {
        String appKey = accountInfo.getAppKey();
        String appToken = accountInfo.getAccessTokenValue();
        return buildXtwKeyParams(appKey, appToken);
    }

    public static HashMap<String, String> buildXtwKeyParams(String appKey, String appToken) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("x-tw-appKey", appKey);
        parameters.put("x-tw-appToken", appToken);
        return parameters;
    }

    /**
     * Keys are appended as given, while values go through Uri.encode, and pairs follow HashMap
     * iteration order, which is unspecified. An empty map adds an empty query part, leaving a
     * trailing ? or &. Returns null when the URL cannot be parsed.
     */
    public static String buildQueryString(String baseUrl, HashMap<String, String> parameters) {
        String newUrl = null;
        StringBuffer parameterBuffer = new StringBuffer();
        boolean first = true;
        for (Map.Entry<String, String> element : parameters.entrySet()) {
            String key = element.getKey();
            String value = element.getValue();
            if (first)
                first = false;
            else
                parameterBuffer.append("&");

            parameterBuffer.append(key).append("=").append(Uri.encode(value));
        }
        try {
            newUrl = appendQuery(baseUrl, parameterBuffer.toString()).toString();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return newUrl;
    }

    /**
     * Rebuilds the URL from its scheme, authority and path, then re-attaches the old raw query
     * joined to the new one with &, followed by the old fragment. For example, a URL with query
     * a=1 and fragment f, plus lang=en, ends in ?a=1&lang=en#f.
     */
    private static URI appendQuery(String uriString, String query) throws URISyntaxException {
        URI oldUri = new URI(uriString);

        String newQuery = null;
        if (oldUri.getRawQuery() == null) {
            newQuery = query;
        } else {
            newQuery = oldUri.getRawQuery() + "&" + query;
        }

        String base = new URI(oldUri.getScheme(), oldUri.getAuthority(), oldUri.getPath(), null, null).toString();
        String fragment = oldUri.getRawFragment() == null ? "" : "#" + oldUri.getRawFragment();
        return new URI(base + "?" + newQuery + fragment);
    }
}
