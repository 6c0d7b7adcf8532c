// Stand-in for the maker's configuration and store-services class (review prompt, ad consent form,
// premium offer): holds the values WebAppApplication gives it and logs each store call.
package common;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;

public class AppConfig {
    private static final String TAG = "AppConfig";

    private final String flavor;
    private final String storeId;
    private final String appId;
    private final String accountId;
    private final boolean debugMode;
    private final String versionName;
    private final String analyticsId;

    public AppConfig(String flavor, String storeId, String appId, String accountId, boolean debugMode,
                     String versionName, String analyticsId) {
        this.flavor = flavor;
        this.storeId = storeId;
        this.appId = appId;
        this.accountId = accountId;
        this.debugMode = debugMode;
        this.versionName = versionName;
        this.analyticsId = analyticsId;
    }

    public String getFlavor() { return flavor; }

    public String getStoreId() { return storeId; }

    public String getAppId() { return appId; }

    public String getAccountId() { return accountId; }

    public boolean isDebugMode() { return debugMode; }

    public String getVersionName() { return versionName; }

    public String getAnalyticsId() { return analyticsId; }

    public void promptForReview(Activity activity) {
        Log.d(TAG, "promptForReview store=" + storeId);
    }

    public boolean needsConsent() {
        return true;
    }

    public void requestConsent(Activity activity) {
        Log.d(TAG, "requestConsent store=" + storeId);
    }

    public void showPremiumOffer(Activity activity) {
        Log.d(TAG, "showPremiumOffer store=" + storeId);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
    }
}
