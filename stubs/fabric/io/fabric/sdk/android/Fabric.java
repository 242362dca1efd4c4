package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric crash-reporting SDK, which no served package provides: crash reporting
 * is a service that is not rebuilt here, so starting it does nothing.
 */
public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
