/*
 * Forwards the page's JavaScript calls to the activity, the billing manager and the interstitial
 * ads, so the page never touches Android objects directly. Getters read activity state at the
 * moment of the call. Commands either call the activity straight away or post to the UI thread
 * when they change views. The one piece of state the bridge owns is the looping song player:
 * loopAudioFromUri installs it, and the activity's lifecycle callbacks onPause, onResume and
 * onDestroy pause, restart and release it.
 */
package com.bravimex.webapp.core;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;

import common.BannerAds;
import common.InterstitialAds;

import purchases.BillingManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

// The page's "Android" interface: hands the activity's interface methods to the game page.
// Page calls arrive on the WebView's own thread, so those that touch views go through runOnUiThread.
public class WebAppBridge {

    private final WebAppActivity activity;
    /**
     * Captured once, when the bridge is built, and final. Clearing the link in the activity
     * therefore leaves this copy unchanged, and only a bridge built afterwards reads the cleared
     * value.
     */
    private final Uri launchUri;
    private final BillingManager billing;
    /**
     * Not final, because setAds can swap it after construction. showInterstitial reads whatever is
     * current, and null means no interstitial is shown.
     */
    private InterstitialAds interstitialAds;

    /**
     * Null when no song is looping. It is only set after a player has been prepared and started,
     * so it never holds a player that failed to load.
     */
    private MediaPlayer songPlayer;

    /**
     * Keeps the activity, the launch link, the interstitial ads and the billing manager. Billing
     * may be null, and then both purchase calls do nothing.
     */
    public WebAppBridge(WebAppActivity activity, ArrayList<View> adViews, File baseDir, Uri launchUri,
                        InterstitialAds interstitialAds, BillingManager billing, BannerAds bannerAds) {
        this.activity = activity;
        this.launchUri = launchUri;
        this.interstitialAds = interstitialAds;
        this.billing = billing;
    }

    /**
     * Later showInterstitial calls use the interstitial ads passed here, and null turns
     * showInterstitial into a no-op.
     */
    public void setAds(BannerAds bannerAds, InterstitialAds interstitialAds) {
        this.interstitialAds = interstitialAds;
    }

    // -------------------------------------------------------------------
    // WHAT THE PAGE RUNS ON
    // -------------------------------------------------------------------

    @JavascriptInterface public String getFlavor() { return activity.getFlavor(); }

    @JavascriptInterface public boolean isTv() { return activity.isTv(); }

    @JavascriptInterface public boolean isPremiumOnly() { return activity.isPremiumOnly(); }

    @JavascriptInterface public boolean isDarkTheme() { return activity.isDarkTheme(); }

    @JavascriptInterface public boolean isTransparentMode() { return activity.isTransparentMode(); }

    @JavascriptInterface public boolean isKidGlove() { return activity.isKidGlove(); }

    @JavascriptInterface public boolean isNoAdsPeriod() { return activity.isNoAdsPeriod(); }

    @JavascriptInterface public boolean isAdFree() { return activity.isAdFree(); }

    @JavascriptInterface public boolean canPurchasePremium() { return activity.canPurchasePremium(); }

    /**
     * After a renderer crash the rebuilt page reads true here; the crash test checks it on the new
     * bridge.
     */
    @JavascriptInterface public boolean isRenderCrashed() { return activity.isRenderCrashed(); }

    @JavascriptInterface public String getAppId() { return activity.getAppId(); }

    @JavascriptInterface public String getSupportUrl() { return activity.getSupportUrl(); }

    @JavascriptInterface public String getPrivacyPolicyUrl() { return activity.getPrivacyPolicyUrl(); }

    @JavascriptInterface public String getTermsUrl() { return activity.getTermsUrl(); }

    @JavascriptInterface public int dpToPx(int dp) { return activity.dpToPx(dp); }

    /**
     * Reads false after the activity pauses and true again once it resumes, as
     * pageLearnsWhatItRunsOn checks.
     */
    @JavascriptInterface public boolean isResumed() { return activity.isResumedState(); }

    @JavascriptInterface public boolean hasAudioFocusState() { return activity.hasAudioFocusState(); }

    @JavascriptInterface public String getLaunchSongUrl() { return activity.getLaunchSongUrl(); }

    // The link that launched the app, null when there is none
    @JavascriptInterface public String getLaunchUri() { return launchUri == null ? null : launchUri.toString(); }

    /**
     * Clears the link in the activity only. getLaunchUri on this bridge keeps returning its final
     * copy, and a bridge rebuilt after a renderer crash returns null.
     */
    @JavascriptInterface public void clearLaunchUri() { activity.clearLaunchUri(); }

    // -------------------------------------------------------------------
    // READY FOR CALLBACKS
    // -------------------------------------------------------------------

    @JavascriptInterface public void setJsReady(boolean state) {
        // Readiness is recorded before the games update is queued. The test sees
        // javascript:setPlayGamesButtonVisible(true) as the last URL right after setJsReady(true).
        activity.setJsReady(state);
        activity.queuePlayGamesUpdate();
    }

    /**
     * Until this is called, the activity sends the page no onResume(), though onPause() still goes
     * out, as pageGetsCallbacksOnceReady shows.
     */
    @JavascriptInterface public void setReadyForCallbacks() { activity.setReadyForCallbacks(); }

    // -------------------------------------------------------------------
    // SPLASH
    // -------------------------------------------------------------------

    @JavascriptInterface public void setSplashImage(String base64) { activity.runOnUiThread(() -> activity.setSplashImage(base64)); }

    @JavascriptInterface public void showSplashLoading(String msg) { activity.runOnUiThread(() -> activity.showSplashLoading(msg)); }

    /**
     * Hiding the splash is also where the activity prompts for review, requests consent, offers
     * premium and shows the banner; on a TV the banner, review and consent steps do not happen.
     */
    @JavascriptInterface public void onSplashFinished() { activity.runOnUiThread(activity::onSplashFinished); }

    // -------------------------------------------------------------------
    // GAME SERVICES
    // -------------------------------------------------------------------

    @JavascriptInterface public void signInToGames() { activity.signInToGames(); }

    @JavascriptInterface public void setGamesName(String playerName) { activity.setGamesName(playerName); }

    @JavascriptInterface public void submitScore(String leaderboardId, int score) { activity.submitScore(leaderboardId, score); }

    @JavascriptInterface public void submitScoreWithTag(String leaderboardId, int score, String tag) {
        activity.submitScoreWithTag(leaderboardId, score, tag);
    }

    /**
     * score and value arrive as strings and are handed on unparsed; the test sees "ach 1 2" logged
     * by GameScores.
     */
    @JavascriptInterface public void unlockAchievement(String achId, String score, String value) {
        activity.unlockAchievement(achId, score, value);
    }

    @JavascriptInterface public void reportGamesEvent(String achId, String score, String value) {
        activity.reportGamesEvent(achId, score, value);
    }

    @JavascriptInterface public void refreshGamesSignInLater() { activity.refreshGamesSignInLater(); }

    @JavascriptInterface public void queuePlayGamesUpdate() { activity.queuePlayGamesUpdate(); }

    // -------------------------------------------------------------------
    // ADS
    // -------------------------------------------------------------------

    @JavascriptInterface public void refreshBanner() { activity.runOnUiThread(activity::refreshBanner); }

    @JavascriptInterface public void showInterstitial() {
        // interstitialAds::show binds the instance that is current when the reference is made, so
        // a later setAds does not change which ads an already posted show uses.
        if (interstitialAds != null) activity.runOnUiThread(interstitialAds::show);
    }

    // -------------------------------------------------------------------
    // PREMIUM AND COINS
    // -------------------------------------------------------------------

    @JavascriptInterface public void showPremiumUpgradeDialog() { activity.showPremiumUpgradeDialog(); }

    @JavascriptInterface public void hideBannersAfterPremium() { activity.runOnUiThread(activity::hideBannersAfterPremium); }

    @JavascriptInterface public void logPurchase(String name, String productCode, String amount) {
        activity.logPurchase(name, productCode, amount);
    }

    /**
     * This only starts the store flow. The page stays not ad-free and the banner stays up until
     * the billing manager completes the purchase.
     */
    @JavascriptInterface public void purchasePremium() {
        if (billing != null) billing.purchasePremium();
    }

    /**
     * The coin count selects the product: 500 becomes sku ape_coins_500. The page hears
     * onApeCoinsPurchased(500) only once that purchase completes.
     */
    @JavascriptInterface public void purchaseApeCoins(int coins) {
        if (billing != null) billing.purchaseCoins(coins);
    }

    // -------------------------------------------------------------------
    // AUDIO
    // -------------------------------------------------------------------

    @JavascriptInterface public void requestAudioFocus() { activity.requestAudioFocus(); }

    @JavascriptInterface public void releaseAudioFocus() { activity.releaseAudioFocus(); }

    @JavascriptInterface public void launchSongPicker() { activity.runOnUiThread(activity::launchSongPicker); }

    // Loop the picked song, in place of any song already looping
    public void loopAudioFromUri(Uri uri) throws IOException {
        // The old player is released before the new song is tried, so a failed pick still stops
        // the song that was looping.
        releaseSong();

        // Held only once it plays, so a song that can't be played leaves no broken player behind
        MediaPlayer player = new MediaPlayer();

        // prepare() is the blocking variant, so start() only ever runs on a ready player. A
        // failure at any step leaves through the catch below.
        try {
            player.setDataSource(activity, uri);
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            // Both IOException and runtime failures such as IllegalStateException release the new
            // player first, then rethrow the original error to the caller.
            player.release();
            throw e;
        }

        // Assigned last, so songPlayer is either null or a started, looping player.
        songPlayer = player;
    }

    /**
     * Works with no song loaded and always leaves songPlayer null, so onResume and onPause skip
     * the song afterwards.
     */
    private void releaseSong() {
        if (songPlayer != null) songPlayer.release();
        songPlayer = null;
    }

    // -------------------------------------------------------------------
    // ERRORS AND RESULT
    // -------------------------------------------------------------------

    @JavascriptInterface public void logErrorEvent(String category, String action, String label, boolean isFatal) {
        activity.logErrorEvent(category, action, label, isFatal);
    }

    /**
     * The activity sets RESULT_OK with the action in EXTRA_TEXT and finishes, as
     * pageReturnsResultAndLeaves checks.
     */
    @JavascriptInterface public void returnResult(String action) { activity.returnResult(action); }

    // -------------------------------------------------------------------
    // ACTIVITY CALLBACKS
    // -------------------------------------------------------------------

    public void onStart() {}

    public void onStop() {}

    public void onResume() {
        // Restarts a song that onPause paused. After a failed pick songPlayer is null, so nothing
        // resumes.
        if (songPlayer != null && !songPlayer.isPlaying()) songPlayer.start();
    }

    public void onPause() {
        // Pauses only a playing song, which leaves it in a state where onResume's isPlaying check
        // restarts it.
        if (songPlayer != null && songPlayer.isPlaying()) songPlayer.pause();
    }

    public void onDestroy() {
        // Releasing here is what moves the player to its END state when the activity is destroyed.
        releaseSong();
    }

    // The bridge starts no activity and asks for no permission of its own
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    public void onCameraPermissionGranted() {}
}
