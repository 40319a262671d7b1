/*
 * Every check reads the live state from ConnectivityManager at the moment of the call, with
 * nothing cached. isWifiConnected and isAutoDownloadEnabled build on the same active-network
 * lookup, and the latter adds the background-data restriction check from Android N on.
 */
package com.privomex.Wisin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Answers connectivity questions from the platform's ConnectivityManager. Callers pass no
 * Context, so the application Context is set once, from AudioCacheService.onCreate. Until then
 * every answer is false.
 */
public final class ConnectivityUtils {
    /**
     * Volatile, because it is written once from the service's onCreate and may be read on any
     * thread.
     */
    private static volatile Context appContext;

    private ConnectivityUtils() {
    }

    /**
     * Keeps the application Context of the given one.
     */
    static void setContext(Context context) {
        // Keeping the application Context means this static field never holds on to a Service or
        // an Activity.
        appContext = context.getApplicationContext();
    }

    static Context getContext() {
        return appContext;
    }

    private static ConnectivityManager getManager() {
        Context context = appContext;
        // Null until setContext, which makes every check answer false.
        return (context != null) ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = getManager();
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * True while the active network is connected.
     */
    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True while the active network is a connected Wi-Fi network.
     */
    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Downloads the app starts by itself (queued items queued again) run only while online, and
     * not while the platform restricts this app's background data (Data Saver, Android N and
     * later).
     */
    public static boolean isAutoDownloadEnabled() {
        if (!isConnected()) return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // getManager is non-null here, since isConnected returning true means the context was
            // set.
            return getManager().getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
        }
        // Before Android N there is no such restriction, so being connected is enough.
        return true;
    }
}
