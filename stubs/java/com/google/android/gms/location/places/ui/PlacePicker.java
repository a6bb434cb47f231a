// Stand-in for Google Play Services' place picker, which needs Play Services and a network map.
// The picker intent goes to no screen here; the place comes back in the result intent's extras
// (putPlace writes them, as a test does), and getPlace reads them (null when there are none).
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {

    private static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";

    public static Place getPlace(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra("place_latitude")) {
            return null;
        }
        return new Place(intent.getCharSequenceExtra("place_name"), intent.getCharSequenceExtra("place_address"),
                intent.getCharSequenceExtra("place_phone"),
                new LatLng(intent.getDoubleExtra("place_latitude", 0), intent.getDoubleExtra("place_longitude", 0)));
    }

    /** For tests: puts a picked place into a result intent. */
    public static Intent putPlace(Intent intent, Place place) {
        return intent.putExtra("place_name", place.getName()).putExtra("place_address", place.getAddress())
                .putExtra("place_phone", place.getPhoneNumber())
                .putExtra("place_latitude", place.getLatLng().latitude)
                .putExtra("place_longitude", place.getLatLng().longitude);
    }

    public static class IntentBuilder {

        /**
         * This never throws, whereas the Play Services builder throws when the services are
         * missing or need repair.
         */
        public Intent build(Activity activity) {
            return new Intent(ACTION_PICK_PLACE).setPackage(activity.getPackageName());
        }
    }
}
