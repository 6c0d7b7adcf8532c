/*
 * Builds the app-wide configuration and analytics once, when the process starts, and hands both
 * out through getters to code that holds the Application. If the package lookup fails, the version
 * name stays "0". Debug mode is read from the manifest's debuggable flag, not from a build
 * constant.
 */
package com.bravimex.webapp.core;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.bravimex.games.ape.punch.R;

import common.Analytics;
import common.AppConfig;

public class WebAppApplication extends Application {

    private AppConfig appConfig;
    private Analytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();

        String versionName = "0";

        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The bit test turns FLAG_DEBUGGABLE into true or false, so debugMode follows how the
        // installed package was built.
        boolean debugMode = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        // Immutable app configuration, read once
        appConfig = new AppConfig(getString(R.string.flavor), getString(R.string.store_id), getString(R.string.app_id),
                getString(R.string.account_id), debugMode, versionName, getString(R.string.analytics_id));

        analytics = new Analytics(this);
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public Analytics getAnalytics() {
        return analytics;
    }
}
