// Stand-in for the Telegram media library's NativeLoader: this build ships no native libraries.
package org.telegram.messenger.android;

import android.content.Context;

public class NativeLoader {

    public static void initNativeLibs(Context context) {
    }
}
