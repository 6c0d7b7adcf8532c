// Stand-in for the analytics service: logs each call.
package common;

import android.content.Context;
import android.util.Log;

public class Analytics {
    private static final String TAG = "Analytics";

    public Analytics(Context context) {
        Log.d(TAG, "created");
    }

    public void start(String analyticsId) {
        Log.d(TAG, "start " + analyticsId);
    }

    public void addTracker(String trackerId, String appName) {
        Log.d(TAG, "addTracker " + trackerId + " " + appName);
    }

    public void logEvent(String category, String action, String label, boolean isFatal) {
        Log.d(TAG, "logEvent " + category + " | " + action + " | " + label + " | fatal=" + isFatal);
    }

    public void logAppVersion(String version, boolean isFatal) {
        Log.d(TAG, "logAppVersion " + version);
    }

    public void logCheckout(String itemName, String storeName) {
        Log.d(TAG, "logCheckout " + itemName + " | " + storeName);
    }

    public void logPurchase(String itemName, String token, double price) {
        Log.d(TAG, "logPurchase " + itemName + " | " + token + " | " + price);
    }
}
