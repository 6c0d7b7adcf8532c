// Stand-in for the ad service's interstitial ads: logs each call and shows nothing.
package common;

import android.app.Activity;
import android.util.Log;

public class InterstitialAds {
    private static final String TAG = "InterstitialAds";

    public InterstitialAds(Activity activity, String storeId, String adUnitId, Runnable onClosed, boolean debugMode) {
        Log.d(TAG, "created store=" + storeId + " id=" + adUnitId);
    }

    public void load() {
        Log.d(TAG, "load");
    }

    public void show() {
        Log.d(TAG, "show");
    }

    public void resume() {
        Log.d(TAG, "resume");
    }

    public void pause() {
        Log.d(TAG, "pause");
    }
}
