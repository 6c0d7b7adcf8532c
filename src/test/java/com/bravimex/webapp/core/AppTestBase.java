/*
 * Gives each test helpers to launch WebAppActivity through Robolectric, advance the main looper,
 * and reach through the WebView's shadow to the registered "Android" interface and the last loaded
 * URL. launch() must run before any view helper, because webView() and bridge() read the activity
 * field it sets.
 */
package com.bravimex.webapp.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.bravimex.games.ape.punch.R;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

// Launches the real application and activity, and reads what the page and the stand-ins got
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String START_URL = "file:///android_asset/html5/index.html";

    ActivityController<WebAppActivity> controller;
    WebAppActivity activity;

    static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), WebAppActivity.class);
    }

    WebAppActivity launch(Intent intent) {
        // setup() takes the activity through create, start, resume and visible. idle() then runs
        // delayed posts such as the start-page load, which LaunchTest shows only happens after
        // idling.
        controller = Robolectric.buildActivity(WebAppActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    WebAppActivity launch() {
        return launch(intent());
    }

    static void idle() {
        // Advances the paused main looper by 200 ms of simulated time, running every task that
        // falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    WebView webView() {
        // The WebView is looked up as wvHolder's first child on every call, so after a
        // renderer-crash rebuild these helpers reach the new one.
        return (WebView) ((FrameLayout) activity.findViewById(R.id.wvHolder)).getChildAt(0);
    }

    WebAppBridge bridge() {
        return (WebAppBridge) shadowOf(webView()).getJavascriptInterface("Android");
    }

    String lastUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    static boolean logged(String tag, String text) {
        // Matches on a substring of the message, so a check for "redeemApeMarketCode" also matches
        // longer messages that contain it.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }
}
