/* Stand-in for Fabric, the Crashlytics host that cannot be had here: it logs the kits it is given. */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {
    private static final Fabric INSTANCE = new Fabric();

    public static Fabric with(Context context, Object... kits) {
        Log.i("Fabric", "with " + Arrays.toString(kits));
        return INSTANCE;
    }
}
