/*
 * Builds the launch intent from two system properties, where an empty value means unset, launches
 * through AppTestBase, then prints the loaded URL, the bridge class, the launch link and song, the
 * splash text, and the log lines whose tag is listed in STAND_INS.
 */
package com.bravimex.webapp.core;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.bravimex.games.ape.punch.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

// The app's start: mvn -q test -Dtest=Launch [-Dlaunch.data=URI] [-Dlaunch.text=TEXT]
// launches WebAppApplication and WebAppActivity with that intent and prints what the app did.
public class Launch extends AppTestBase {
    /**
     * Log tags to print; lines under any other tag are skipped.
     */
    private static final List<String> STAND_INS = List.of("AppConfig", "Analytics", "ApeMarket", "AdHelper",
            "BannerAds", "InterstitialAds", "BillingManager", "PremiumManager", "GameScores");

    @Test
    public void start() {
        Intent intent = intent();
        String data = System.getProperty("launch.data", "");
        String text = System.getProperty("launch.text", "");
        // An empty property leaves the intent alone, so the default run launches with neither a
        // link nor shared text.
        if (!data.isEmpty()) intent.setData(Uri.parse(data));
        if (!text.isEmpty()) intent.putExtra(Intent.EXTRA_TEXT, text);

        launch(intent);

        System.out.println("Loaded URL: " + lastUrl());
        System.out.println("\"Android\" interface: " + bridge().getClass().getName());
        System.out.println("Launch link: " + bridge().getLaunchUri() + ", launch song: " + bridge().getLaunchSongUrl());
        System.out.println("Splash: " + ((TextView) activity.findViewById(R.id.tvSplashLoading)).getText());

        // ShadowLog holds every log line from this test run, in the order it was written.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (STAND_INS.contains(item.tag)) System.out.println(item.tag + ": " + item.msg);
        }
    }
}
