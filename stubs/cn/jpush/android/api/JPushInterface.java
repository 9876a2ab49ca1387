/*
 * Stand-in for the JPush push SDK, which can't be had here.
 * It receives no pushes; it only logs that the app started it.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
    private static boolean debugMode;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        if (debugMode) {
            Log.i("JPush", "push stand-in started for " + context.getPackageName());
        }
    }
}
