/*
 * Calls the bridge the way the page would and checks the outcome through views, toasts, log lines,
 * the last loaded URL, and fields read by reflection. Purchases are finished by calling
 * completePurchase on the activity's billing field, because the bridge's purchase calls only start
 * the store flow.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravimex.games.ape.punch.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

import purchases.BillingManager;

public class WebAppBridgeTest extends AppTestBase {

    /**
     * The container that banners are added to; its child count and visibility show whether a
     * banner is up.
     */
    private RelativeLayout banner() {
        return activity.findViewById(R.id.ad_container);
    }

    @Test
    public void pageLearnsWhatItRunsOn() {
        launch();

        assertEquals("full", bridge().getFlavor());
        assertEquals("sample-app-id", bridge().getAppId());
        assertFalse(bridge().isTv());
        assertFalse(bridge().isAdFree());
        assertTrue(bridge().canPurchasePremium());
        assertTrue(bridge().isResumed());

        // isResumed follows the lifecycle: true after launch, false once paused.
        controller.pause();
        assertFalse(bridge().isResumed());
    }

    @Test
    public void pageGetsCallbacksOnceReady() {
        launch();

        // setJsReady(true) sends the page its Play Games button state straight away.
        bridge().setJsReady(true);
        assertEquals("javascript:setPlayGamesButtonVisible(true)", lastUrl());

        // Not ready for callbacks yet: no onResume()
        controller.pause().resume();
        // onPause() still goes out before the page is ready for callbacks, so it remains the last
        // URL.
        assertEquals("javascript:onPause()", lastUrl());

        bridge().setReadyForCallbacks();
        controller.pause().resume();
        assertEquals("javascript:onResume()", lastUrl());
    }

    @Test
    public void splashShowsPageImageAndMessageThenHides() {
        launch();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3x3 PNG is enough to prove the image was decoded, since the drawable's bitmap comes
        // back 3 wide.
        Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The full data URL, data: prefix included, is what setSplashImage is given.
        bridge().setSplashImage("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        ImageView image = activity.findViewById(R.id.ivSplashScreenImage);
        assertEquals(3, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        bridge().showSplashLoading("Level 2");
        assertEquals("Level 2", ((TextView) activity.findViewById(R.id.tvSplashLoading)).getText().toString());

        // Finishing the splash hides it, then logs the review, consent and premium-offer steps and
        // shows the banner.
        bridge().onSplashFinished();
        assertEquals(View.GONE, activity.findViewById(R.id.rlSplashScreen).getVisibility());
        assertTrue(logged("AppConfig", "promptForReview"));
        assertTrue(logged("AppConfig", "requestConsent"));
        assertTrue(logged("AppConfig", "showPremiumOffer"));
        assertEquals(View.VISIBLE, banner().getVisibility());
    }

    @Test
    public void gameServicesSignInAndScores() {
        launch();
        bridge().setJsReady(true);

        // Signing in sends javascript:setPlayGamesButtonVisible(false) to the page.
        bridge().signInToGames();
        assertEquals("javascript:setPlayGamesButtonVisible(false)", lastUrl());

        bridge().submitScoreWithTag("board", 120, "t");
        bridge().unlockAchievement("ach", "1", "2");
        // Board, score, tag and achievement arguments reach GameScores unchanged.
        assertTrue(logged("GameScores", "submitScoreWithTag board 120 t"));
        assertTrue(logged("GameScores", "unlockAchievement ach 1 2"));
    }

    @Test
    public void pageShowsBannerAndInterstitial() {
        launch();

        // refreshBanner adds a view with the text "Ad" to the container and makes the container
        // visible.
        bridge().refreshBanner();
        assertEquals(View.VISIBLE, banner().getVisibility());
        assertEquals("Ad", ((TextView) banner().getChildAt(0)).getText().toString());

        // The test runs on the main thread, so runOnUiThread calls show at once and the log is
        // already there to check.
        bridge().showInterstitial();
        assertTrue(logged("InterstitialAds", "show"));
    }

    @Test
    public void premiumPurchaseRemovesAdsOnlyWhenStoreCompletesIt() {
        launch();
        bridge().refreshBanner();

        // Starting the purchase only logs the store request for sku premium_upgrade; the ads stay.
        bridge().purchasePremium();
        assertTrue(logged("BillingManager", "purchasePremium sku=premium_upgrade store=2"));
        assertFalse(bridge().isAdFree());
        assertEquals(View.VISIBLE, banner().getVisibility());

        // Reading the billing field by reflection lets the test act as the store finishing the
        // purchase.
        BillingManager billing = ReflectionHelpers.getField(activity, "billing");
        billing.completePurchase("premium_upgrade", "token-1");

        // Completion shows a thank-you toast, empties and hides the banner, tells the page,
        // records 2.99 with ApeMarket and analytics, and turns ad-free on.
        assertEquals("Thank you for your support!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, banner().getVisibility());
        assertEquals(0, banner().getChildCount());
        assertEquals("javascript:finalizePremiumAndRemoveBannerAds()", lastUrl());
        assertTrue(logged("ApeMarket", "recordPremiumPurchase 2.99"));
        assertTrue(logged("Analytics", "logPurchase Web Game Premium Upgrade | token-1 | 2.99"));
        assertTrue(bridge().isAdFree());
    }

    @Test
    public void coinPurchaseReachesPage() {
        launch();

        bridge().purchaseApeCoins(500);
        // Coin count 500 maps to sku ape_coins_500. Nothing reaches the page before completion, so
        // the start page is still the last URL.
        assertTrue(logged("BillingManager", "purchaseCoins 500 sku=ape_coins_500 store=2"));
        assertEquals(START_URL, lastUrl());

        BillingManager billing = ReflectionHelpers.getField(activity, "billing");
        billing.completePurchase("ape_coins_500", "token-2");
        assertEquals("javascript:onApeCoinsPurchased(500)", lastUrl());
    }

    @Test
    public void audioFocusAndPickedSongLoops() {
        launch();

        bridge().requestAudioFocus();
        assertTrue(bridge().hasAudioFocusState());
        bridge().releaseAudioFocus();
        assertFalse(bridge().hasAudioFocusState());

        bridge().launchSongPicker();
        // The picker is an ACTION_PICK activity started for a result.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());

        Uri song = Uri.parse("content://media/external/audio/media/7");
        // Registering the song with the shadow media player and metadata retriever lets prepare()
        // succeed and gives the song a title.
        DataSource source = DataSource.toDataSource(activity, song);
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_TITLE, "Ape's Song");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(song));

        // The apostrophe in the title is escaped as \' inside the javascript: call.
        assertEquals("javascript:wacCustomSongPicked('Ape\\'s Song');", lastUrl());
        MediaPlayer player = ReflectionHelpers.getField(bridge(), "songPlayer");
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());

        // Pause, resume and destroy reach the bridge's player, which goes PAUSED, then playing
        // again, then END once released.
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        controller.resume();
        assertTrue(player.isPlaying());
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void cancelledSongPickLogsErrorAndSendsPageNothing() {
        launch();

        bridge().launchSongPicker();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);

        // A cancelled pick logs the "pickSong A" error and sends the page nothing, so the start
        // page is still the last URL.
        assertTrue(logged("Analytics", "logEvent Android WAC Error | pickSong A"));
        assertEquals(START_URL, lastUrl());

        // A song that can't be played is logged and leaves no player to resume
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/none")));
        assertTrue(logged("Analytics", "logEvent Android WAC Error | pickSong A | Don't know what to do"));
        MediaPlayer player = ReflectionHelpers.getField(bridge(), "songPlayer");
        assertNull(player);
        // Pausing and resuming with no player must complete without throwing.
        controller.pause().resume();
    }

    @Test
    public void pageLogsErrors() {
        launch();

        bridge().logErrorEvent("Game", "Crash", "level 3", true);
        // The analytics log carries the flag as fatal=true.
        assertTrue(logged("Analytics", "logEvent Game | Crash | level 3 | fatal=true"));
    }

    @Test
    public void pageReturnsResultAndLeaves() {
        launch();

        bridge().returnResult("won");

        // returnResult sets RESULT_OK with the action in EXTRA_TEXT and finishes the activity.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("won", shadowOf(activity).getResultIntent().getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(activity.isFinishing());
    }
}
