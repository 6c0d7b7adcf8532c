// Stand-in for the maker's market server: logs each call.
package common;

import android.content.Context;
import android.util.Log;

public class ApeMarket {
    private static final String TAG = "ApeMarket";

    public ApeMarket(Context context, String marketId, String storeId, boolean isTv, String deviceType) {
        Log.d(TAG, "created market=" + marketId + " store=" + storeId + " tv=" + isTv + " device=" + deviceType);
    }

    public void registerLaunch(String appId) {
        Log.d(TAG, "registerLaunch " + appId);
    }

    public void recordPremiumPurchase(String price) {
        Log.d(TAG, "recordPremiumPurchase " + price);
    }

    public void logPurchase(String appId, String name, String productCode, String amount) {
        Log.d(TAG, "logPurchase " + appId + " | " + name + " | " + productCode + " | " + amount);
    }
}
