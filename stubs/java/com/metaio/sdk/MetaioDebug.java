// Stand-in for the AR SDK's MetaioDebug: keeps the logging switch.
package com.metaio.sdk;

import android.util.Log;

public class MetaioDebug {

    private static boolean logging;

    public static void enableLogging(boolean enable) {
        logging = enable;
        Log.i("MetaioDebug", "Logging " + (logging ? "on" : "off"));
    }
}
