/*
 * Stores the place's fields in the inherited meta JSON under title, address, detail and
 * coordinate, with the coordinate as a nested lat/lng object. Getters return null for absent text,
 * and a setter given null removes its key through put.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meta type 6: a place's title, address, detail (its phone, or a snapshot) and coordinates.
 */
public class LocationMetaData extends MessageContent {

    public LocationMetaData(String content) {
        super(content);
    }

    public LocationMetaData(byte[] payload) {
        super(payload);
    }

    public LocationMetaData(String content, boolean fromServer) {
        super(content);
    }

    /**
     * Builds a new meta of type 6 with the given kind and file.
     */
    public LocationMetaData(String kind, JSONObject pendingFile) {
        super(6, kind, pendingFile);
    }

    public String getTitle() {
        return json.optString("title", null);
    }

    public void setTitle(String title) {
        put("title", title);
    }

    public String getAddress() {
        return json.optString("address", null);
    }

    public void setAddress(String address) {
        put("address", address);
    }

    public String getDetail() {
        return json.optString("detail", null);
    }

    public void setDetail(String detail) {
        put("detail", detail);
    }

    public Coordinate getLocation() {
        JSONObject c = json.optJSONObject("coordinate");
        // A missing coordinate object gives (0, 0); an object that lacks lat or lng gives NaN for
        // that value, since optDouble returns NaN.
        return c != null ? new Coordinate((float) c.optDouble("lat"), (float) c.optDouble("lng")) : new Coordinate(0f, 0f);
    }

    public void setCoordinate(Coordinate coordinate) {
        JSONObject c = new JSONObject();
        try {
            // A NaN or infinite value makes JSONObject throw here; the exception is printed and
            // the object keeps only what was put before it.
            c.put("lat", (double) coordinate.latitude);
            c.put("lng", (double) coordinate.longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        put("coordinate", c);
    }

    public static class Coordinate {
        public float latitude;
        public float longitude;

        public Coordinate(float latitude, float longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }
}
