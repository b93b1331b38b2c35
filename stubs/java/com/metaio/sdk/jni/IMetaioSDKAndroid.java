// Stand-in for the AR SDK's IMetaioSDKAndroid: the stand-in has no native libraries, so
// loading them only logs.
package com.metaio.sdk.jni;

import android.util.Log;

public class IMetaioSDKAndroid {

    public static void loadNativeLibs() {
        Log.i("IMetaioSDKAndroid", "No native libraries to load");
    }
}
