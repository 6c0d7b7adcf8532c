// Stand-in for the premium licence check: it always answers not premium.
package com.bravimex.apps.library;

import android.content.Context;
import android.util.Log;

public class PremiumManager {
    private static final String TAG = "PremiumManager";

    public PremiumManager(Context context, String accountId, boolean debugMode, String versionName,
                          boolean isTv, boolean isDarkTheme) {
        Log.d(TAG, "created account=" + accountId + " version=" + versionName);
    }

    public boolean isPremium() {
        Log.d(TAG, "isPremium false");
        return false;
    }
}
