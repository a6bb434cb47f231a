// Stand-in for Fabric (not served; crash reporting is an outside service): starts no kit.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Empty here, whereas Fabric.with initialises each kit it is given.
     */
    public static void with(Context context, Kit... kits) {
    }
}
