/*
 * Builds a static map image URL centred on one coordinate, with a red marker there.
 */
package unnamed;

import android.text.TextUtils;

public class MapUrlBuilder {

    public final static int DEFAULT_ZOOM = 17;
    /**
     * Largest width or height requested as-is; above it the request uses scale 2 with halved
     * dimensions.
     */
    private static final int MAX_SIZE = 640;

    public static String buildStaticMapUrl(Float latitude, Float longitude, int width, int height, int zoom) {
        final StringBuilder builder = new StringBuilder();
        final int scale;

        String location = latitude + "," + longitude;
        // Example: 1280x600 exceeds 640 in width, so both sides halve to 640x300 with scale=2;
        // integer division drops an odd pixel.
        if (width > MAX_SIZE || height > MAX_SIZE) {
            scale = 2;
            width = width / scale;
            height = height / scale;
        } else {
            scale = 1;
        }

        // The key parameter is added only when an API key is set.
        builder.append("http://maps.googleapis.com/maps/api/staticmap?")
                .append(TextUtils.isEmpty(FeatureFlags2.apiKey) ? "" : "&key=" + FeatureFlags2.apiKey)
                .append("&zoom=").append(zoom)
                .append("&size=").append(width).append("x").append(height)
                .append("&scale=").append(scale)
                .append("&center=").append(location)
                .append("&markers=color:red%7Csize:large%7C").append(location)
                .append("&maptype=roadmap");
        return builder.toString();
    }
}
