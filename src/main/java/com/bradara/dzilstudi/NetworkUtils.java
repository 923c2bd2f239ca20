package com.bradara.dzilstudi;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state. ActivityThread is a framework class hidden from the SDK's android.jar;
 * this build compiles against android-all, which has it.
 */
final class NetworkUtils {

    /** True when the device has a connected network. */
    static boolean isConnected() {
        // Callers give no Context, so the application context is taken from the process.
        ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the device has no active network.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
