/*
 * Checks the launch path. The bridge is attached before the start page loads. A market-code link
 * is redeemed instead of being handed to the page. A plain link reaches the page until it is
 * cleared. The launch song comes from the shared text, from a subject holding a URL, or from a
 * shortcut extra.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.bravimex.games.ape.punch.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTestBase {

    @Test
    public void launchGivesPageTheBridgeAndLoadsStartPageAfterDelay() {
        // Builds the activity without launch() so the state before idle() can be checked: the
        // bridge is already registered, but no URL has loaded yet.
        controller = Robolectric.buildActivity(WebAppActivity.class, intent()).setup();
        activity = controller.get();

        assertTrue(shadowOf(webView()).getJavascriptInterface("Android") instanceof WebAppBridge);
        assertNull(lastUrl());

        idle();

        assertEquals(START_URL, lastUrl());
        // Once the page has loaded, the splash is still up with "Loading...", and analytics start
        // and the ApeMarket launch record have already been logged.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlSplashScreen).getVisibility());
        assertEquals("Loading...", ((TextView) activity.findViewById(R.id.tvSplashLoading)).getText().toString());
        assertTrue(logged("Analytics", "start sample-analytics-id"));
        assertTrue(logged("ApeMarket", "registerLaunch sample-app-id"));
    }

    @Test
    public void marketCodeLinkIsRedeemedAndNotHandedToPage() {
        launch(intent().setData(Uri.parse("wac://amk/CODE42")));

        // The code passed to redemption is the link's last path segment; getLaunchUri then returns
        // null for that link.
        assertTrue(logged("BillingManager", "redeemApeMarketCode CODE42 market=sample-market-id refused"));
        assertNull(bridge().getLaunchUri());
    }

    @Test
    public void plainLinkIsHandedToPageOnce() {
        launch(intent().setData(Uri.parse("https://example.com/level/5")));

        assertEquals("https://example.com/level/5", bridge().getLaunchUri());
        assertFalse(logged("BillingManager", "redeemApeMarketCode"));

        // Cleared, a rebuilt bridge no longer hands it on
        bridge().clearLaunchUri();
        // A renderer crash with null detail forces the rebuild that produces the new bridge read
        // on the next line.
        shadowOf(webView()).getWebViewClient().onRenderProcessGone(webView(), null);
        assertNull(bridge().getLaunchUri());
    }

    @Test
    public void sharedTextOrLongerSubjectOrShortcutIsLaunchSong() {
        // When the shared text is itself the URL, the text is used.
        launch(intent().putExtra(Intent.EXTRA_TEXT, "https://songs.example/a.mp3").putExtra(Intent.EXTRA_SUBJECT, "Song"));
        assertEquals("https://songs.example/a.mp3", bridge().getLaunchSongUrl());

        // With plain text "Listen", a subject holding a URL is used, trimmed of its surrounding
        // spaces.
        launch(intent().putExtra(Intent.EXTRA_TEXT, "Listen").putExtra(Intent.EXTRA_SUBJECT, "  https://songs.example/b.mp3 "));
        assertEquals("https://songs.example/b.mp3", bridge().getLaunchSongUrl());

        // With plain text "Listen", the wac_shortcut_intent extra supplies the song URL.
        launch(intent().putExtra(Intent.EXTRA_TEXT, "Listen").putExtra("wac_shortcut_intent", "https://songs.example/c.mp3"));
        assertEquals("https://songs.example/c.mp3", bridge().getLaunchSongUrl());
    }
}
