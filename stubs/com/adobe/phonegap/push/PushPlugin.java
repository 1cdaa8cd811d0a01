package com.adobe.phonegap.push;

import android.os.Bundle;

/**
 * Stand-in for the app's modified push plugin, whose push service can't be had here: it only
 * holds the extras of the last notification that arrived while the app was not running.
 */
public class PushPlugin {

    private static Bundle cachedExtras = null;

    public static Bundle getCachedExtras() {
        return cachedExtras;
    }

    public static void setCachedExtras(Bundle extras) {
        cachedExtras = extras;
    }
}
