// Stand-in for Fabric (not served by any registry here): logs the kits it is started with.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {

    /**
     * Only logs; no kit is started, unlike Fabric.
     */
    public static void with(Context context, Object... kits) {
        Log.i("Fabric", "with " + Arrays.toString(kits));
    }
}
