// Stand-in for the AR cloud plugin's MetaioCloudPlugin: starting always succeeds and sets the
// started flag.
package com.metaio.cloud.plugin;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public class MetaioCloudPlugin {

    public static boolean started;

    // 0 means started.
    public static int startJunaio(AsyncTask<?, ?, ?> task, Context context) {
        started = true;
        Log.i("MetaioCloudPlugin", "Started");
        return 0;
    }
}
