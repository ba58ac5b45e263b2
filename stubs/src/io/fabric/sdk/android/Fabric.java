// Stands in for the Fabric SDK that starts the Crashlytics kit, which is not served here: with only
// logs which kits it was given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    private static final String TAG = "Fabric";

    public static void with(Context context, Crashlytics... kits) {
        Log.i(TAG, "with: " + kits.length + " Crashlytics kit(s) for " + context.getPackageName());
    }
}
