// Stand-in for Fabric, the crash-report service's starter, which no registry here serves: it starts nothing and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Ignores the kits, where the real one starts each kit given.
     */
    public static void with(Context context, Object... kits) {
    }
}
