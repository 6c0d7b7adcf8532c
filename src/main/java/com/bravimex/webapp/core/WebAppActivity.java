/*
 * Hosts an HTML5 game in a WebView and links it to the device. It loads either a bundled asset
 * page or a server page, exposes a WebAppBridge to page scripts as the "Android" object, and calls
 * back into the page through javascript: URLs such as gamepadDown, onPause and
 * onApeCoinsPurchased. onCreate applies the theme, reads the launch intent and shared config,
 * builds billing and copies a legacy files folder. It then hands over to initAppSettings, which
 * builds scores, the WebView and bridge, ads and the song picker before loading the start page
 * after a short delay. Gamepad and TV remote input becomes named button presses per device, and
 * lifecycle calls are forwarded to the bridge, ads, billing and scores.
 */
package com.bravimex.webapp.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.WindowCompat;

import com.bravimex.apps.library.PremiumManager;
import com.bravimex.games.ape.punch.R;

import games.GameScores;

import common.AdHelper;
import common.Analytics;
import common.ApeMarket;
import common.AppConfig;
import common.BannerAds;
import common.InterstitialAds;
import common.LaunchIntentParser;
import common.ThemeUtils;

import purchases.BillingManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.TreeMap;

public class WebAppActivity extends AppCompatActivity {

    // Variables
    private GameWebView webView;

    public String themeColor = "#333333";

    /**
     * Created in setupWebView and exposed to page scripts as "Android"; set to null on renderer
     * crash and on release, so every use checks for null.
     */
    private WebAppBridge webAppBridge;

    private BillingManager billing;

    private GameScores gameScores;

    /**
     * True from onCreate and onResume until onPause; callers read it through isResumedState.
     */
    private boolean resumed = false;
    /**
     * Set by the page through setReadyForCallbacks; together with jsReady it gates the page's
     * onResume call, so that call is never sent before the page has reported both.
     */
    private boolean callbacksReady = false;
    /**
     * True until onSplashFinished first runs, so the promptForReview call, consent request,
     * premium offer and first banner happen once per activity.
     */
    private boolean splashPending = true;

    private AppConfig appConfig;
    private Analytics analytics;

    private AdHelper adHelper;

    private PremiumManager premiumManager;

    /**
     * Both ad flags are settled in setupAds: on store "2" either resource flag turns both on,
     * while on other stores noAdsPeriod ends false.
     */
    private boolean kidGloveAds = false;
    private boolean noAdsPeriod = false;
    /**
     * Set from the i_fgm resource; while true, isAdFree always answers true.
     */
    private boolean fullGameMode = false;
    private boolean isTv = false;
    private boolean hasAudioFocus = false;
    /**
     * Set when the launch intent is of type "amk", and cleared in onCreate right before the code
     * is redeemed.
     */
    private boolean amkRedeem = false;
    /**
     * Set when the renderer dies; nothing in this class clears it.
     */
    private boolean renderCrashed = false;
    /**
     * Set by the page through setJsReady; the onResume script call and the Play Games button
     * update both wait for it.
     */
    private boolean jsReady = false;

    /**
     * Starts at DENSITY_HIGH and is replaced with the real densityDpi in onCreate; dpToPx scales
     * by it.
     */
    private float screenDensity = DisplayMetrics.DENSITY_HIGH;

    private File baseDir;
    private Uri launchUri;
    private String startUrl;
    private String admobAppId;
    private String admobBannerId;
    private String admobInterstitialId;
    private String apeMarketId;
    private String storeType;
    private String appTheme;
    /**
     * Stays "0" unless the launch intent carries text or a shortcut extra; getLaunchSongUrl
     * returns it as is.
     */
    private String launchSongUrl = "0";

    private AudioManager audioManager;
    private RelativeLayout adContainer;

    private InterstitialAds interstitialAds;
    private BannerAds bannerAds;
    private ApeMarket appMarket;

    /**
     * Rebuilt by refreshInputDevices; the key and motion handlers only act on events whose device
     * id appears in these lists.
     */
    private ArrayList<Integer> gamepadDeviceIds;
    private ArrayList<Integer> keyboardDeviceIds;

    /**
     * Registered in initAppSettings; launchSongPicker needs it set first.
     */
    private ActivityResultLauncher<Intent> songPickerLauncher = null;

    /**
     * Each holds a WebView media request while its runtime permission dialog is open;
     * onRequestPermissionsResult grants or denies it and then clears the field.
     */
    private PermissionRequest pendingCameraRequest;
    private PermissionRequest pendingAudioRequest;

    /**
     * Keyed by device id, with one entry per gamepad found by refreshInputDevices; the whole map
     * is replaced on each refresh.
     */
    private TreeMap<Integer, GamepadState> gamepadStates;

    /**
     * Pressed flags for one gamepad, so each direction or trigger sends exactly one down call and
     * one up call to the page, however many events repeat. The d-pad keys and the left stick both
     * write up, down, left and right, so either can release what the other pressed.
     */
    private class GamepadState {
        public boolean up;
        public boolean down;
        public boolean left;
        public boolean right;
        public boolean rightUp;
        public boolean rightDown;
        public boolean rightLeft;
        public boolean rightRight;
        public boolean leftTrigger;
        public boolean rightTrigger;
        public boolean spareK;
        public boolean spareL;
        public boolean spareM;
        public boolean spareN;
        public boolean spareO;
        public boolean spareP;
        public boolean spareQ;
        public boolean spareR;
        public boolean spareS;
        public boolean spareT;

        public GamepadState() {
            this.up = false;
            this.down = false;
            this.left = false;
            this.right = false;
            this.rightUp = false;
            this.rightDown = false;
            this.rightLeft = false;
            this.rightRight = false;
            this.leftTrigger = false;
            this.rightTrigger = false;

            this.spareK = false;
            this.spareL = false;
            this.spareM = false;
            this.spareN = false;
            this.spareO = false;
            this.spareP = false;
            this.spareQ = false;
            this.spareR = false;
            this.spareS = false;
            this.spareT = false;
        }
    }

    // -------------------------------------------------------------------
    // INTERFACE METHODS
    // -------------------------------------------------------------------

    public boolean isTransparentMode() {
        // Read from the allow_transparency resource on every call, so it is fixed for a given
        // build.
        return getResources().getBoolean(R.bool.allow_transparency);
    }

    public String getFlavor() {
        return appConfig.getFlavor();
    }

    public boolean isTv() {
        return isTv;
    }

    public boolean isPremiumOnly(){ return false;}

    public boolean isDarkTheme() {
        // TVs are always dark. Elsewhere the dark_theme resource decides, unless sys_def_theme is
        // set on Android 10 or later; then the system night mode replaces it, with night yes
        // giving true and both night no and undefined giving false.
        if (isTv)  return true;

        boolean answer = getResources().getBoolean(R.bool.dark_theme);

        if (getResources().getBoolean(R.bool.sys_def_theme) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

            switch (nightModeFlags) {
                case Configuration.UI_MODE_NIGHT_YES:
                    answer = true;
                    break;
                default:
                    answer = false;
                    break;
            }
        }

        return answer;
    }

    public void signInToGames() {
        // This and the other scores calls below do nothing when ape_apps_scores_id is "0", because
        // gameScores is then never built.
        if (gameScores != null) gameScores.signIn();
    }

    public boolean isKidGlove() {
        return kidGloveAds;
    }

    public boolean isNoAdsPeriod() {
        return noAdsPeriod;
    }

    public void setGamesName(String playerName) {
        if (gameScores != null) gameScores.setPlayerName(playerName);
    }

    /**
     * Clears only this field; the bridge keeps the URI it was handed in setupWebView.
     */
    public void clearLaunchUri() {
        launchUri = null;
    }

    public void submitScore(String leaderboardId, int score) {
        if (gameScores != null) gameScores.submitScore(leaderboardId, score);
    }

    public void submitScoreWithTag(String leaderboardId, int score, String tag) {
        if (gameScores != null) gameScores.submitScoreWithTag(leaderboardId, score, tag);
    }

    public void returnResult(String action) {
        // Hands the action text back to the calling activity as EXTRA_TEXT with RESULT_OK, then
        // closes this activity.
        Intent resultData = new Intent();
        resultData.putExtra(Intent.EXTRA_TEXT, action);
        setResult(RESULT_OK, resultData);
        finish();
    }

    public void unlockAchievement(String achId, String score, String value) {
        if (gameScores != null) gameScores.unlockAchievement(achId, score, value);
    }

    public void reportGamesEvent(String achId, String score, String value) {
        if (gameScores != null) gameScores.reportEvent(achId, score, value);
    }

    public void setReadyForCallbacks() {
        callbacksReady = true;
    }

    private void focusWebView() {
        // Gives keyboard focus to the page's appFrame iframe; dispatchKeyEvent calls it for every
        // key it does not consume itself.
        runJavascript("javascript:appFrame.contentWindow.focus()");
    }

    private void refreshGamesSignIn() {
        if (appConfig != null) {
            // A sign-in refresh only applies to store "2" builds with a real google_play_game_id.
            if (appConfig.getStoreId().contentEquals("2") && !getString(R.string.google_play_game_id).contentEquals("0")) {
                if (gameScores != null) gameScores.refreshSignIn();
            }
        }
    }

    public void refreshGamesSignInLater() {
        // Posts the refresh to the UI thread, so callers on any thread can use it.
        runOnUiThread(this::refreshGamesSignIn);
    }

    public boolean isResumedState() {
        return resumed;
    }

    public void requestAudioFocus() {
        if (audioManager == null) return;
        // hasAudioFocus only turns true when the system grants the request; a refused request
        // leaves the flag as it was.
        int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) hasAudioFocus = true;
    }

    public void releaseAudioFocus() {
        if (audioManager == null) return;
        // The flag only clears when the abandon call reports success.
        int result = audioManager.abandonAudioFocus(audioFocusListener);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) hasAudioFocus = false;
    }

    public PremiumManager getPremiumManager() {
        return premiumManager;
    }

    public GameScores getGameScores() {
        return gameScores;
    }

    public Analytics getAnalytics() {
        return analytics;
    }

    public String getAppId() {
        return appConfig.getAppId();
    }

    public boolean isRenderCrashed() {
        return renderCrashed;
    }

    public String getSupportUrl() {
        // No support, privacy or terms links are provided here, so callers always get null.
        return null;
    }

    public String getPrivacyPolicyUrl() {
        return null;
    }

    public String getTermsUrl() {
        return null;
    }

    public void setSplashImage(String base64) {
        ImageView splashImage = findViewById(R.id.ivSplashScreenImage);

        // A null argument restores the bundled splash drawable instead of decoding anything.
        if (base64 == null) splashImage.setImageDrawable(getResources().getDrawable(R.drawable.splash));

        else {
            // Strips a PNG data-URL prefix so only base64 text remains, then turns spaces back
            // into '+', since '+' is a base64 character and a space is not.
            base64 = base64.replace("data:image/png;base64,", "");
            base64 = base64.replace(" ", "+");

            // Base64.decode throws IllegalArgumentException on malformed input, and BitmapFactory
            // returns null for bytes it cannot read, which leaves the ImageView with no image.
            byte[] decodedString = Base64.decode(base64.getBytes(), Base64.DEFAULT);
            splashImage.setImageBitmap(BitmapFactory.decodeStream(new ByteArrayInputStream(decodedString)));
        }
    }

    public void showSplashLoading(String msg) {
        // A null message shows "Loading..." instead.
        if (msg == null) msg = "Loading...";

        findViewById(R.id.rlSplashScreen).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.tvSplashLoading)).setText(msg);
    }

    public boolean canPurchasePremium() {
        // Already ad-free means there is nothing to buy. Store "2" needs a subscription id or
        // premium SKU and store "3" needs its SKU; past those checks the answer rests on paypal_id
        // alone, so a store "2" build with a SKU but paypal_id "0" still returns false.
        if (isAdFree()) return false;

        if (appConfig.getStoreId().contentEquals("2"))
            if (getString(R.string.gplay_sub_id).contentEquals("0") && getString(R.string.gplay_premium_sku).contentEquals("0"))
                return false;

        if (appConfig.getStoreId().contentEquals("3"))
            if (getString(R.string.amazon_premium_sku).contentEquals("0"))
                return false;

        return !getString(R.string.paypal_id).contentEquals("0");
    }

    public void showPremiumUpgradeDialog() {
        // Only logs a checkout event to analytics; the store label starts as PayPal and is swapped
        // for store ids "2" and "3".
        String storeName = "PayPal";
        if (appConfig.getStoreId().contentEquals("2")) {
            storeName = "Google Play";
        }
        if (appConfig.getStoreId().contentEquals("3")) {
            storeName = "Amazon Appstore";
        }

        analytics.logCheckout(getString(R.string.app_name) + " Premium Upgrade", storeName);
    }

    public void launchSongPicker() {
        // Opens the system audio picker over the external media store; the chosen track comes back
        // through onSongPicked. songPickerLauncher must already be registered by initAppSettings.
        Log.d("WAC", "LAUNCH THE SONG PICKER!");

        // Launch the song picker and get the result!
        Intent pickerIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        songPickerLauncher.launch(pickerIntent);
    }

    // -------------------------------------------------------------------
    // LIFECYCLE CALLBACKS
    // -------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Marks the activity resumed before anything else, so isResumedState answers true during
        // setup.
        resumed = true;

        // Get the UI mode manager
        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);

        // Is this an Android TV? If so, flag it as such!
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) isTv = true;

        // Read the app theme to use from preferences
        SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // Runs before super.onCreate and also fills appTheme, which initAppSettings receives and
        // refreshBanner reads later.
        applyTheme(prefs);

        super.onCreate(savedInstanceState);

        // The parsed launch data splits two ways: a data entry of type "amk" is a market code to
        // redeem, any other type supplies the launch URI later handed to the bridge.
        LaunchIntentParser.LaunchData launchData = LaunchIntentParser.parse(this, getIntent());

        if (launchData.hasData) {

            if (launchData.type.contentEquals("amk")) amkRedeem = true;

            else launchUri = launchData.uri;
        }

        if (launchData.hasIntentText) {

            // The longer of the trimmed text and trimmed subject wins: text "abc" with subject "
            // My Song Name " gives "My Song Name". When the text wins it is kept untrimmed, and a
            // wac_shortcut_intent extra, checked next, overrides both.
            launchSongUrl = launchData.intentText;

            if (launchData.intentSubject.trim().length() > launchSongUrl.trim().length()) launchSongUrl = launchData.intentSubject.trim();
        }

        // Is there a WAC shortcut?
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("wac_shortcut_intent"))
            launchSongUrl = getIntent().getExtras().getString("wac_shortcut_intent");

        // Get immutable app configuration
        WebAppApplication webApp = (WebAppApplication)getApplication();

        // Config and analytics are owned by the application object and shared with it, not built
        // here.
        appConfig = webApp.getAppConfig();
        analytics = webApp.getAnalytics();

        // PremiumManager takes isDarkTheme(), which reads isTv, so the TV check above must come
        // first.
        premiumManager = new PremiumManager(this, appConfig.getAccountId(), appConfig.isDebugMode(),
                appConfig.getVersionName(), isTv(), isDarkTheme());

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Initialize the screen resolution
        screenDensity = metrics.densityDpi;

        String deviceType;

        // On TVs, store "3" reports "firetv" and every other store "tv".
        if (isTv) {
            deviceType = "tv";

            if (appConfig.getStoreId().contentEquals("3")) deviceType = "firetv";
        }

        else {
            // Width in dp decides: 1080 px at density 2.625 is about 411 dp, a phone; 1600 px at
            // density 2.0 is 800 dp, a tablet.
            float widthDp = metrics.widthPixels / metrics.density;

            // Distinguish between phones and tablets
            deviceType = widthDp >= 600 ? "tablet" : "phone";
        }

        // Initialize the app market
        appMarket = new ApeMarket(this, getString(R.string.ape_market_id), appConfig.getStoreId(), isTv, deviceType);

        // Report the launch to analytics
        if (getString(R.string.run_from_server).contentEquals("0")) {
            // Launch reporting only runs for bundled builds (run_from_server "0"); server builds
            // skip analytics start, launch registration and version logging alike.
            analytics.start(appConfig.getAnalyticsId());
            appMarket.registerLaunch(appConfig.getAppId());

            if (isTv) {
                analytics.logEvent("TV App", "Opened", getString(R.string.app_name), true);

                if (appConfig.getStoreId().contentEquals("3")) analytics.logAppVersion("Web App Core v" + getString(R.string.web_app_core) + " for Fire TV", true);

                else analytics.logAppVersion("Web App Core v" + getString(R.string.web_app_core) + " for Android TV", true);
            }

            else analytics.logAppVersion("Web App Core v" + getString(R.string.web_app_core) + " for Android", true);

            // A second tracker is added only when a supplemental analytics id is set.
            if (!getString(R.string.supplemental_analytics_id).contentEquals("0"))
                analytics.addTracker(getString(R.string.supplemental_analytics_id), getString(R.string.app_name));
        }

        // The layout must be in place before initAppSettings, which looks up the ad containers,
        // the base layout and the WebView holder in it.
        this.setContentView(R.layout.new_layout);
        if (getResources().getBoolean(R.bool.keep_screen_on)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Is this an old game with one screen size?
        boolean legacyMode = getResources().getBoolean(R.bool.i_fgm);

        // An i_fgm build runs in full game mode, which isAdFree treats as ad-free.
        if (legacyMode) fullGameMode = true;

        // storeType must be set before setupPurchases passes it to BillingManager; billing in turn
        // must exist before the code redemption below and before setupWebView hands it to the
        // bridge. initAppSettings later sets the same value again.
        storeType = appConfig.getStoreId();
        apeMarketId = getString(R.string.ape_market_id);

        // Initialize app settings based on preferences
        setupPurchases();

        // Hardware volume keys adjust the music stream, the same stream audio focus is requested
        // for.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Redeem a market code if one was passed in
        if (amkRedeem) {
            amkRedeem = false;

            // launchData is the object parsed above; redemption uses billing, so it has to follow
            // setupPurchases.
            billing.redeemApeMarketCode(launchData.code, apeMarketId, getString(R.string.app_name));
        }

        // Copy files from an older home folder to the current one
        SharedPreferences.Editor prefEditor = prefs.edit();

        // When has_init_folder is set and the saved init_folder_path differs from the current
        // files directory, every top-level entry except "cache" and "audio" is copied across,
        // folders recursively. A failed entry is printed and skipped, and the rest still copy.
        String homePath = getFilesDir().getAbsolutePath();
        boolean hasInitFolder = prefs.getBoolean("has_init_folder", false);
        String initPath = prefs.getString("init_folder_path", "0");

        if (hasInitFolder) {
            if (!initPath.contentEquals(homePath)) {
                // Duplicate game folder contents to new folder!
                File legacySdcard = new File(initPath);
                // listFiles returns null when the path is missing or not a folder, which skips the
                // copy.
                File legacyFiles[] = legacySdcard.listFiles();

                if (legacyFiles != null) {
                    for (int i = 0; i < legacyFiles.length; i++) {
                        File currentFile = legacyFiles[i];
                        String fileName = currentFile.getName();

                        if (!fileName.contentEquals("cache") && !fileName.contentEquals("audio")) {
                            File modernFile = new File(homePath + "/" + fileName);

                            try {
                                copyFile(currentFile, modernFile);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // The flag is cleared whether or not a copy was needed, so the migration is attempted
            // only once.
            prefEditor.putBoolean("has_init_folder", false);
            prefEditor.apply();
        }

        initAppSettings(homePath, appTheme);
    }

    /**
     * Second half of start-up, run at the end of onCreate. It reads ad and scores ids, builds
     * scores, the WebView and bridge, ads and the song picker, then schedules the start page. The
     * order matters because setupWebView hands adContainer and baseDir to the bridge, and setupAds
     * then hands the ads to that bridge.
     */
    private void initAppSettings(String baseDirPath, String userTheme) {

        // Store id
        storeType = appConfig.getStoreId();

        // Get market ID
        apeMarketId = getString(R.string.ape_market_id);

        // Get AdMob App ID, Banner ID and Interstitial ID
        admobAppId = getString(R.string.admob_app);
        // An id of "0" in these resources means unset; setupAds may later overwrite the banner and
        // interstitial ids with "0".
        admobBannerId = getString(R.string.admob_id);
        admobInterstitialId = getString(R.string.admob_interstitial);

        // Are game scores used?
        if (!getString(R.string.ape_apps_scores_id).contentEquals("0")) {

            // GameScores is only built when ape_apps_scores_id is set; its sign-in listener
            // refreshes the Play Games button.
            gameScores = new GameScores(this, appConfig.getStoreId(), appConfig.getAppId(),
                    getString(R.string.ape_apps_scores_id),
                    getString(R.string.google_play_game_id), isTv());

            gameScores.setSignInListener(scoresListener);
        }

        // Base folder for app files
        baseDir = new File(baseDirPath);

        // Check if we are in a special no ad period
        noAdsPeriod = getResources().getBoolean(R.bool.gplay_no_ads_period);

        // Pick the banner container
        adContainer = findViewById(getResources().getBoolean(R.bool.banner_ad_on_top) ? R.id.ad_container_upper : R.id.ad_container);

        // In transparent mode the base layout pads itself for the system bars but still lets
        // children draw under that padding.
        if (isTransparentMode()) {
            ConstraintLayout baseLayout = findViewById(R.id.base_layout_view);

            baseLayout.setFitsSystemWindows(true);
            baseLayout.setClipToPadding(false);
        }

        // Needs adContainer and baseDir from above, since both are passed into the bridge here.
        setupWebView();

        // Bundled builds load the page from assets. Server builds use a per-app address built from
        // the app name, lowercased with spaces turned into hyphens so "My Game" becomes "my-game",
        // followed by a TV flag of "0" or "1" and the store id.
        startUrl = "file:///android_asset/html5/index.html";

        if (getString(R.string.run_from_server).contentEquals("1")) {
            String tvCode = "0";

            if (isTv) tvCode = "1";

            startUrl = "https://www.gamehost.example/" + getString(R.string.app_name).toLowerCase().replace(" ", "-") + "/androidhost/" + tvCode + "/" + appConfig.getStoreId() + "/";
        }

        // The orientation is locked to the current one only when ads may show and disable_banners
        // is "N".
        if (!isAdFree()) {
            // If using banner ads, orient the activity properly
            if (getString(R.string.disable_banners).contentEquals("N")) applyOrientation();
        }

        // Initialize the ad helper, interstitial ads and banner ads
        adHelper = new AdHelper(this);
        // Ads come after setupWebView because setupAds hands them to the bridge, which does not
        // exist before that call.
        setupAds();

        // Listen for audio focus changes
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Setup the song picker before starting up
        registerSongPicker();

        // Wait a fraction of a second before loading the url
        new Handler().postDelayed(this::loadStartUrl, 100);
    }

    /**
     * runJavascript passes any non-empty string to loadUrl, so it serves for page addresses as
     * well as script URLs. This runs 100 ms after initAppSettings and again after a renderer
     * crash.
     */
    private void loadStartUrl() {
        runJavascript(startUrl);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (webAppBridge != null) webAppBridge.onStart();

        if (gameScores != null) gameScores.onStart();
    }

    @Override
    public void onResume() {
        resumed = true;

        super.onResume();

        // Runs on every resume and resets all gamepad pressed flags, so a button held across a
        // pause never sends its up call.
        refreshInputDevices();

        if (bannerAds != null) bannerAds.resume();

        if (interstitialAds != null) interstitialAds.resume();
        if (billing != null) billing.onResume();
        if (webAppBridge != null) webAppBridge.onResume();

        // Skipped for store 3
        if (appConfig != null) {
            // On store "3" the WebView is neither resumed nor paused here, and its JavaScript
            // timers are left alone.
            if (!appConfig.getStoreId().contentEquals("3")) {
                if (webView != null) {
                    Log.d("WebAppCore", "resume webview");
                    webView.onResume();

                    // Optionally resume JavaScript timers
                    if (getResources().getBoolean(R.bool.pause_timers_on_pause)) webView.resumeTimers();
                }
            }
        }

        // The page's onResume is only called once it has reported both jsReady and callbacksReady.
        if (jsReady && callbacksReady) runJavascript("javascript:onResume()");

        // Re-reading the theme from prefs on every resume picks up a theme saved while the
        // activity was in the background.
        applyTheme(null);
    }

    @Override
    public void onPause() {
        resumed = false;

        if (bannerAds != null) bannerAds.pause();
        if (interstitialAds != null) interstitialAds.pause();

        // The page's onPause runs before audio focus is released and before the WebView itself is
        // paused, while its scripts can still run.
        runJavascript("javascript:onPause()");

        releaseAudioFocus();

        if (webAppBridge != null) webAppBridge.onPause();

        super.onPause();

        // Skipped for store 3
        if (appConfig != null) {
            if (!appConfig.getStoreId().contentEquals("3")) {
                if (webView != null) {
                    webView.onPause();

                    // Optionally pause JavaScript timers
                    if (getResources().getBoolean(R.bool.pause_timers_on_pause)) webView.pauseTimers();
                }
            }
        }
    }

    @Override
    public void onStop() {
        if (webAppBridge != null) webAppBridge.onStop();

        if (gameScores != null) gameScores.onStop();

        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (webAppBridge != null) webAppBridge.onDestroy();
        if (bannerAds != null) bannerAds.destroy();
        if (billing != null) billing.onDestroy();

        // The WebView is torn down 400 ms later by releaseWebView, which also ends the process.
        new Handler().postDelayed(this::releaseWebViewLater, 400);

        super.onDestroy();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (webAppBridge != null) webAppBridge.onActivityResult(requestCode, resultCode, data);

        // Scores only receives results for request code 114, while the bridge and billing see
        // every result.
        if (gameScores != null) if (requestCode == 114) gameScores.onActivityResult(requestCode, resultCode, data);

        billing.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void releaseWebViewLater() {releaseWebView();}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 142 answers the camera request made by PermissionWebChromeClient and 143 the audio
        // one. Only the first grant result is checked, so for 143 RECORD_AUDIO alone decides.
        if (requestCode == 142) {
            // CAMERA permission result
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingCameraRequest != null) {
                    pendingCameraRequest.grant(pendingCameraRequest.getResources());
                } else {
                    // No pending WebView request: let the bridge handle it
                    if (webAppBridge != null) webAppBridge.onCameraPermissionGranted();
                }
            } else if (pendingCameraRequest != null) {
                pendingCameraRequest.deny();
            }

            // Cleared in every case, so a later result cannot act on an old request.
            pendingCameraRequest = null;
        } else if (requestCode == 143) {
            // AUDIO permission result
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingAudioRequest != null) {
                    pendingAudioRequest.grant(pendingAudioRequest.getResources());
                }
            } else if (pendingAudioRequest != null) {
                pendingAudioRequest.deny();
            }

            pendingAudioRequest = null;
        } else {
            if (webAppBridge != null) {
                // Any other request code is passed to both the bridge and appConfig.
                webAppBridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

            if (appConfig != null) {
                appConfig.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Routes keys to the page. Back is always consumed: the down event calls interfaceBackPress
     * and the up event is swallowed, so back never reaches the default activity handling.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) return true;
            runJavascript("javascript:interfaceBackPress()");
            return true;
        }

        // Gamepads are checked before remotes, and the first handler that maps the key ends
        // dispatch; keys no handler maps fall through to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            for (int gamepadDeviceId : gamepadDeviceIds) {

                if (gamepadDeviceId == event.getDeviceId()) {
                    if (handleGamepadKeyDown(event.getKeyCode(), gamepadDeviceId)) return true;
                }
            }

            boolean handledNow = false;

            for (int keyboardDeviceId : keyboardDeviceIds) {
                if (keyboardDeviceId == event.getDeviceId()) {
                    // Marks the device as a known remote even when the key is not mapped, so the
                    // rescan below is skipped.
                    handledNow = true;

                    if (handleRemoteKeyDown(event.getKeyCode(), keyboardDeviceId)) return true;
                }
            }

            // A keyboard-and-d-pad event from a device missing from the remote list triggers a
            // rescan, so a newly attached remote is picked up for later events; this event itself
            // is not mapped, and the rescan also clears all gamepad flags.
            if (event.getSource() == (InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD) && !handledNow) refreshInputDevices();

            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                // The menu key toggles the toolbar when use_toolbar is "1", and otherwise calls
                // the page's onMenuPress.
                runJavascript(getString(R.string.use_toolbar).contentEquals("1") ? "javascript:toggleToolbar()" : "javascript:onMenuPress()");
                return true;
            }
        }

        if (event.getAction() == KeyEvent.ACTION_UP) {

            for (int gamepadDeviceId : gamepadDeviceIds) {

                if (gamepadDeviceId == event.getDeviceId()) {
                    if (handleGamepadKeyUp(event.getKeyCode(), gamepadDeviceId)) return true;
                }
            }

            for (int keyboardDeviceId : keyboardDeviceIds) {
                if (keyboardDeviceId == event.getDeviceId()) {
                    if (handleRemoteKeyUp(event.getKeyCode(), keyboardDeviceId)) return true;
                }
            }
        }

        // Every key not consumed above also refocuses the page's iframe before default dispatch.
        runOnUiThread(this::focusWebView);

        return super.dispatchKeyEvent(event);
    }

    @Override public boolean onGenericMotionEvent(MotionEvent event) {
        // Only move events from known gamepads are handled here, and the joystick result is
        // returned directly, so a move that changes no state returns false without reaching the
        // superclass.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            for (int gamepadDeviceId : gamepadDeviceIds) {
                if (gamepadDeviceId == event.getDeviceId()) {
                    return handleJoystickMotion(event, gamepadDeviceId);
                }
            }
        }

        return super.onGenericMotionEvent(event);
    }

    // -------------------------------------------------------------------
    // AUDIO FOCUS
    // -------------------------------------------------------------------

    AudioManager.OnAudioFocusChangeListener audioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {

                // Keeps hasAudioFocus current. A permanent loss also gives focus back, a transient
                // loss only clears the flag, and any other change, such as a duckable loss, leaves
                // it unchanged.
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            hasAudioFocus = true;
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS:
                            audioManager.abandonAudioFocus(this);
                            hasAudioFocus = false;
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            hasAudioFocus = false;
                            break;
                    }
                }
            };

    // -------------------------------------------------------------------
    // LOCAL HELPER METHODS
    // -------------------------------------------------------------------

    @SuppressLint("SourceLockedOrientationActivity") private void applyOrientation() {
        // Locks the activity to the orientation it has now by combining display rotation with
        // which side is longer. Example: rotation 90 with a 2400 x 1080 size gives landscape,
        // while rotation 90 with width below height gives reverse portrait; rotation 0 picks
        // portrait or landscape from the sizes alone.
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        int rotation = defaultDisplay.getRotation();
        Point size = new Point();
        defaultDisplay.getSize(size);

        int height = size.y;
        int width = size.x;

        // Lock the orientation the device currently has
        switch (rotation) {
            case Surface.ROTATION_90:
                if (width > height) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                break;

            case Surface.ROTATION_180:
                if (height > width) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                break;

            case Surface.ROTATION_270:
                if (width > height) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;

            default:
                if (height > width) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
        }
    }

    private void setupPurchases() {
        // Builds the billing manager from the store type and product ids. A premium purchase goes
        // to grantPremium with its token, and a coin purchase is passed to the page on the UI
        // thread. Five coin packs are registered per store, each SKU string paired with its coin
        // count.
        String apePayPalId = getString(R.string.paypal_id);
        String apeGplayId = getString(R.string.gplay_sub_id);
        String gplayPremiumSku = getString(R.string.gplay_premium_sku);
        String amazonPremiumSku = getString(R.string.amazon_premium_sku);

        billing = new BillingManager(this, storeType, apePayPalId, apeGplayId, gplayPremiumSku,
                amazonPremiumSku, appConfig.isDebugMode(), appConfig.getAccountId());

        billing.setPremiumListener(token -> handlePremiumPurchase(token));
        billing.setCoinsListener(coins -> queueApeCoinsPurchased(coins));

        billing.addGooglePlayCoinSku(getString(R.string.gplay_ape_coin_100_sku), 100);
        billing.addGooglePlayCoinSku(getString(R.string.gplay_ape_coin_500_sku), 500);
        billing.addGooglePlayCoinSku(getString(R.string.gplay_ape_coin_1000_sku), 1000);
        billing.addGooglePlayCoinSku(getString(R.string.gplay_ape_coin_2000_sku), 2000);
        billing.addGooglePlayCoinSku(getString(R.string.gplay_ape_coin_5000_sku), 5000);

        billing.addAmazonCoinSku(getString(R.string.amazon_ape_coin_100_sku), 100);
        billing.addAmazonCoinSku(getString(R.string.amazon_ape_coin_500_sku), 500);
        billing.addAmazonCoinSku(getString(R.string.amazon_ape_coin_1000_sku), 1000);
        billing.addAmazonCoinSku(getString(R.string.amazon_ape_coin_2000_sku), 2000);
        billing.addAmazonCoinSku(getString(R.string.amazon_ape_coin_5000_sku), 5000);

        // start comes last, so the listeners and every SKU are in place first.
        billing.start();
    }

    private void setupAds() {
        // Ad-free builds create no ad objects at all, so bannerAds and interstitialAds stay null
        // and the bridge never receives them.
        if (isAdFree()) return;

        if (appConfig.getStoreId().contentEquals("2")) {
            // On store "2" either kid_glove_advertising or gplay_no_ads_period turns on both
            // kid-glove ads and the no-ads period; a store "2" build with both off keeps them
            // false.
            noAdsPeriod = getResources().getBoolean(R.bool.gplay_no_ads_period);

            if (getResources().getBoolean(R.bool.kid_glove_advertising) || noAdsPeriod) {
                kidGloveAds = true;

                // Full no-ads period
                noAdsPeriod = true;
            }
        }

        else noAdsPeriod = false;

        // forceMediation is the inverse of admob_gplay_only. On store "3" without it the banner
        // and interstitial ids become "0"; other stores keep their ids.
        boolean forceMediation = !getResources().getBoolean(R.bool.admob_gplay_only);

        // AdMob limited to Google Play: drop its ids on store 3
        if (appConfig.getStoreId().contentEquals("3")) if (!forceMediation) {
            admobInterstitialId = "0";
            admobBannerId = "0";
        }

        interstitialAds = new InterstitialAds(this, appConfig.getStoreId(), admobInterstitialId, null, appConfig.isDebugMode());
        // The interstitial starts loading immediately, before the page asks for one.
        interstitialAds.load();

        bannerAds = new BannerAds(this, appConfig.getStoreId(), appConfig.isDebugMode(), admobAppId, admobBannerId, kidGloveAds, adHelper);
        bannerAds.setAnalytics(analytics);

        // The bridge was built in setupWebView before these objects existed, so they are handed
        // over here.
        webAppBridge.setAds(bannerAds, interstitialAds);
    }

    private void setupWebView() {
        // Creates a GameWebView in the holder, builds a new bridge around it and configures the
        // WebView. It also runs after a renderer crash, so each call makes a fresh WebView and
        // bridge. The bridge gets the current interstitialAds, billing and bannerAds fields, and
        // the two ad fields are still null on the first call.
        ArrayList<View> viewList = new ArrayList<>();
        // The ad container is the only view handed to the bridge.
        viewList.add(adContainer);

        FrameLayout webHolder = findViewById(R.id.wvHolder);
        webHolder.addView(webView = new GameWebView(this));

        // Allow transparent WebView if so desired
        if (isTransparentMode()) {
            // A transparent background on a software layer lets the activity's window show through
            // the page.
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webAppBridge = new WebAppBridge(this, viewList, baseDir, launchUri, interstitialAds, billing, bannerAds);

        // Page scripts reach the bridge as window.Android.
        webView.addJavascriptInterface(webAppBridge, "Android");
        webView.setWebViewClient(new PageWebViewClient());
        webView.setWebChromeClient(new PermissionWebChromeClient());
        webView.setHapticFeedbackEnabled(false);
        webView.setFocusable(true);

        WebSettings settings = webView.getSettings();

        // Scripts, database and DOM storage are on, and file and content access, including access
        // from file URLs to other files and origins, is allowed for pages loaded from file URLs.
        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);

        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);

        // Let audio play without a user gesture
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAppCacheEnabled(true);

        // Prefer cached content for server-based games
        if (getString(R.string.run_from_server).contentEquals("1")) {
            // Server builds read from the cache whenever a copy exists, even an expired one, and
            // only go to the network otherwise.
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    /**
     * Rebuilds both device lists and all gamepad states from the devices attached now. A device
     * counts as a gamepad only if it reports both the gamepad and joystick sources, and as a
     * remote only if it reports keyboard and d-pad sources with a non-alphabetic keyboard; one
     * device can land in both lists. Every call drops any held state.
     */
    private void refreshInputDevices() {
        gamepadDeviceIds = new ArrayList<Integer>();
        keyboardDeviceIds = new ArrayList<Integer>();
        gamepadStates = new TreeMap<Integer, GamepadState>();

        int[] deviceIds = InputDevice.getDeviceIds();
        for (int deviceId : deviceIds) {

            InputDevice dev = InputDevice.getDevice(deviceId);
            int sources = dev.getSources();

            // Scan for gamepads

            int gamepadSources = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;

            if ((sources & gamepadSources) == gamepadSources) {
                gamepadDeviceIds.add(deviceId);

                gamepadStates.put(deviceId, new GamepadState());
            }

            // Scan for remotes (non-alphabetic keyboards with a d-pad)

            int remoteSources = InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD;

            boolean isKeyboard = ((sources & remoteSources) == remoteSources)
                    && (dev.getKeyboardType() == InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC);

            if (isKeyboard) keyboardDeviceIds.add(deviceId);
        }
    }

    private void sendGamepadDown(String button, String deviceId) {
        // Calls the page's gamepadDown with button and device id as quoted strings, for example
        // gamepadDown('a','5').
        runJavascript("javascript:gamepadDown('" + button + "','" + deviceId + "')");
    }

    private void queueGamepadDown(String button, String deviceId) {
        // runOnUiThread runs the call at once on the UI thread and posts it otherwise, so the
        // handlers can call this from any thread.
        runOnUiThread(() -> sendGamepadDown(button, deviceId));
    }

    private void sendGamepadUp(String button, String deviceId) {
        runJavascript("javascript:gamepadUp('" + button + "','" + deviceId + "')");
    }

    private void queueGamepadUp(String button, String deviceId) {
        runOnUiThread(() -> sendGamepadUp(button, deviceId));
    }

    /**
     * Maps a gamepad key release to a page button name. Face, shoulder, stick and menu buttons
     * always send an up call; d-pad releases only send one when the stored flag says the direction
     * is down, then clear it. Unmapped keys return false so default dispatch still sees them.
     */
    private boolean handleGamepadKeyUp(int keycode, int deviceId) {
        String buttonName;
        String deviceName;

        switch (keycode) {
            case KeyEvent.KEYCODE_BUTTON_A:
                buttonName = "a";
                deviceName = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                buttonName = "b";
                deviceName = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                buttonName = "x";
                deviceName = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                buttonName = "y";
                deviceName = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
                buttonName = "lb";
                deviceName = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                buttonName = "rb";
                deviceName = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: // --> L3!
                buttonName = "ls";
                deviceName = Integer.toString(deviceId);
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: // --> R3!
                buttonName = "rs";
                deviceName = Integer.toString(deviceId);
                break;

            case KeyEvent.KEYCODE_BUTTON_START:
                buttonName = "start";
                deviceName = Integer.toString(deviceId);
                break;

            case KeyEvent.KEYCODE_BUTTON_SELECT:
                buttonName = "select";
                deviceName = Integer.toString(deviceId);
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                // A release for a direction not marked pressed, for example one the left stick
                // already released, is consumed without sending anything.
                if (!gamepadStates.get(deviceId).up) return true;
                queueGamepadUp("up", Integer.toString(deviceId));
                gamepadStates.get(deviceId).up = false;
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (!gamepadStates.get(deviceId).down) return true;
                queueGamepadUp("down", Integer.toString(deviceId));
                gamepadStates.get(deviceId).down = false;
                return true;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (!gamepadStates.get(deviceId).left) return true;
                queueGamepadUp("left", Integer.toString(deviceId));
                gamepadStates.get(deviceId).left = false;
                return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!gamepadStates.get(deviceId).right) return true;
                queueGamepadUp("right", Integer.toString(deviceId));
                gamepadStates.get(deviceId).right = false;
                return true;

            default:
                return false;
        }

        queueGamepadUp(buttonName, deviceName);

        return true;
    }

    /**
     * Press side of handleGamepadKeyUp. Buttons send a down call for every event, key repeats
     * included, while d-pad directions send one only when the flag was clear, so holding a d-pad
     * key sends a single gamepadDown.
     */
    private boolean handleGamepadKeyDown(int keyCode, int deviceId) {
        String buttonName;
        String deviceName;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A:
                buttonName = "a";
                deviceName = Integer.toString(deviceId);
                break;

            case KeyEvent.KEYCODE_BUTTON_B:
                buttonName = "b";
                deviceName = Integer.toString(deviceId);
                break;

            case KeyEvent.KEYCODE_BUTTON_X:
                buttonName = "x";
                deviceName = Integer.toString(deviceId);
                break;

            case KeyEvent.KEYCODE_BUTTON_Y:
                buttonName = "y";
                deviceName = Integer.toString(deviceId);
                break;

            case KeyEvent.KEYCODE_BUTTON_L1:
                buttonName = "lb";
                deviceName = Integer.toString(deviceId);
                break;

            case KeyEvent.KEYCODE_BUTTON_R1:
                buttonName = "rb";
                deviceName = Integer.toString(deviceId);
                break;

            case KeyEvent.KEYCODE_BUTTON_THUMBL: // --> L3!
                buttonName = "ls";
                deviceName = Integer.toString(deviceId);
                break;

            case KeyEvent.KEYCODE_BUTTON_THUMBR: // --> R3!
                buttonName = "rs";
                deviceName = Integer.toString(deviceId);
                break;

            case KeyEvent.KEYCODE_BUTTON_START:
                buttonName = "start";
                deviceName = Integer.toString(deviceId);
                break;

            case KeyEvent.KEYCODE_BUTTON_SELECT:
                buttonName = "select";
                deviceName = Integer.toString(deviceId);
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                // Already pressed, by an earlier repeat or by the left stick: consume without
                // sending.
                if (gamepadStates.get(deviceId).up) return true;
                queueGamepadDown("up", Integer.toString(deviceId));
                gamepadStates.get(deviceId).up = true;
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (gamepadStates.get(deviceId).down) return true;
                queueGamepadDown("down", Integer.toString(deviceId));
                gamepadStates.get(deviceId).down = true;
                return true;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (gamepadStates.get(deviceId).left) return true;
                queueGamepadDown("left", Integer.toString(deviceId));
                gamepadStates.get(deviceId).left = true;
                return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (gamepadStates.get(deviceId).right) return true;
                queueGamepadDown("right", Integer.toString(deviceId));
                gamepadStates.get(deviceId).right = true;
                return true;

            default:
                return false;
        }

        queueGamepadDown(buttonName, deviceName);

        return true;
    }

    /**
     * Maps TV remote keys onto gamepad names so the page sees one input scheme: center is "a",
     * rewind "lb", fast forward "rb" and play/pause "start". No state is kept, so key repeats send
     * repeated down calls.
     */
    private boolean handleRemoteKeyDown(int keyCode, int deviceId) {
        String buttonName;
        String deviceName;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                buttonName = "up";
                deviceName = Integer.toString(deviceId);
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                buttonName = "down";
                deviceName = Integer.toString(deviceId);
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                buttonName = "left";
                deviceName = Integer.toString(deviceId);
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                buttonName = "right";
                deviceName = Integer.toString(deviceId);
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
                buttonName = "a";
                deviceName = Integer.toString(deviceId);
                break;

            case KeyEvent.KEYCODE_MEDIA_REWIND:
                buttonName = "lb";
                deviceName = Integer.toString(deviceId);
                break;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                buttonName = "rb";
                deviceName = Integer.toString(deviceId);
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                buttonName = "start";
                deviceName = Integer.toString(deviceId);
                break;

            default:
                return false;
        }

        queueGamepadDown(buttonName, deviceName);

        return true;
    }

    /**
     * Release side of handleRemoteKeyDown, with the same key mapping.
     */
    private boolean handleRemoteKeyUp(int keycode, int deviceId) {
        String buttonName;
        String deviceName;

        switch (keycode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                buttonName = "up";
                deviceName = Integer.toString(deviceId);
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                buttonName = "down";
                deviceName = Integer.toString(deviceId);
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                buttonName = "left";
                deviceName = Integer.toString(deviceId);
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                buttonName = "right";
                deviceName = Integer.toString(deviceId);
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
                buttonName = "a";
                deviceName = Integer.toString(deviceId);
                break;

            case KeyEvent.KEYCODE_MEDIA_REWIND:
                buttonName = "lb";
                deviceName = Integer.toString(deviceId);
                break;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                buttonName = "rb";
                deviceName = Integer.toString(deviceId);
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                buttonName = "start";
                deviceName = Integer.toString(deviceId);
                break;

            default:
                return false;
        }

        queueGamepadUp(buttonName, deviceName);

        return true;
    }

    /**
     * Turns analog axes into digital presses with a 0.45 threshold on each side. A direction sends
     * a down call when its axis passes the threshold and its flag was clear, and an up call when
     * the axis falls back inside while the flag was set. Example: AXIS_X at -0.6 sends left down,
     * -0.5 next sends nothing, and -0.3 then sends left up. Returns true only when some flag
     * changed.
     */
    private boolean handleJoystickMotion(MotionEvent event, int deviceId) {
        // There are no states until refreshInputDevices has run once.
        if (gamepadStates == null) return false;

        boolean handled = false;

        for (int gamepadDeviceId : gamepadDeviceIds) {
            if (gamepadDeviceId == event.getDeviceId()) {
                // Left joystick
                if (event.getAxisValue(MotionEvent.AXIS_X) < -0.45f) {
                    if (!gamepadStates.get(gamepadDeviceId).left) {
                        gamepadStates.get(gamepadDeviceId).left = true;
                        queueGamepadDown("left", Integer.toString(gamepadDeviceId));
                        handled = true;
                    }

                } else {
                    if (gamepadStates.get(gamepadDeviceId).left) {
                        gamepadStates.get(gamepadDeviceId).left = false;
                        queueGamepadUp("left", Integer.toString(gamepadDeviceId));
                        handled = true;
                    }
                }

                if (event.getAxisValue(MotionEvent.AXIS_X) > 0.45f) {
                    if (!gamepadStates.get(gamepadDeviceId).right) {
                        gamepadStates.get(gamepadDeviceId).right = true;
                        queueGamepadDown("right", Integer.toString(gamepadDeviceId));
                        handled = true;
                    }

                } else {
                    if (gamepadStates.get(gamepadDeviceId).right) {
                        gamepadStates.get(gamepadDeviceId).right = false;
                        queueGamepadUp("right", Integer.toString(gamepadDeviceId));
                        handled = true;
                    }
                }

                if (event.getAxisValue(MotionEvent.AXIS_Y) < -0.45f) {
                    if (!gamepadStates.get(gamepadDeviceId).up) {
                        gamepadStates.get(gamepadDeviceId).up = true;
                        queueGamepadDown("up", Integer.toString(gamepadDeviceId));
                        handled = true;
                    }

                } else {
                    if (gamepadStates.get(gamepadDeviceId).up) {
                        gamepadStates.get(gamepadDeviceId).up = false;
                        queueGamepadUp("up", Integer.toString(gamepadDeviceId));
                        handled = true;
                    }
                }

                if (event.getAxisValue(MotionEvent.AXIS_Y) > 0.45f) {
                    if (!gamepadStates.get(gamepadDeviceId).down) {
                        gamepadStates.get(gamepadDeviceId).down = true;
                        queueGamepadDown("down", Integer.toString(gamepadDeviceId));
                        handled = true;
                    }

                } else {
                    if (gamepadStates.get(gamepadDeviceId).down) {
                        gamepadStates.get(gamepadDeviceId).down = false;
                        queueGamepadUp("down", Integer.toString(gamepadDeviceId));
                        handled = true;
                    }
                }

                // Right joystick
                if (event.getAxisValue(MotionEvent.AXIS_Z) < -0.45f) {
                    // The right stick reads AXIS_Z for horizontal and AXIS_RZ for vertical, sent
                    // to the page as rleft, rright, rup and rdown.
                    if (!gamepadStates.get(gamepadDeviceId).rightLeft) {
                        gamepadStates.get(gamepadDeviceId).rightLeft = true;
                        queueGamepadDown("rleft", Integer.toString(gamepadDeviceId));
                        handled = true;
                    }

                } else {
                    if (gamepadStates.get(gamepadDeviceId).rightLeft) {
                        gamepadStates.get(gamepadDeviceId).rightLeft = false;
                        queueGamepadUp("rleft", Integer.toString(gamepadDeviceId));
                        handled = true;
                    }
                }

                if (event.getAxisValue(MotionEvent.AXIS_Z) > 0.45f) {
                    if (!gamepadStates.get(gamepadDeviceId).rightRight) {
                        gamepadStates.get(gamepadDeviceId).rightRight = true;
                        queueGamepadDown("rright", Integer.toString(gamepadDeviceId));
                        handled = true;
                    }

                } else {
                    if (gamepadStates.get(gamepadDeviceId).rightRight) {
                        gamepadStates.get(gamepadDeviceId).rightRight = false;
                        queueGamepadUp("rright", Integer.toString(gamepadDeviceId));
                        handled = true;
                    }
                }

                if (event.getAxisValue(MotionEvent.AXIS_RZ) < -0.45f) {
                    if (!gamepadStates.get(gamepadDeviceId).rightUp) {
                        gamepadStates.get(gamepadDeviceId).rightUp = true;
                        queueGamepadDown("rup", Integer.toString(gamepadDeviceId));
                        handled = true;
                    }

                } else {
                    if (gamepadStates.get(gamepadDeviceId).rightUp) {
                        gamepadStates.get(gamepadDeviceId).rightUp = false;
                        queueGamepadUp("rup", Integer.toString(gamepadDeviceId));
                        handled = true;
                    }
                }

                if (event.getAxisValue(MotionEvent.AXIS_RZ) > 0.45f) {
                    if (!gamepadStates.get(gamepadDeviceId).rightDown) {
                        gamepadStates.get(gamepadDeviceId).rightDown = true;
                        queueGamepadDown("rdown", Integer.toString(gamepadDeviceId));
                        handled = true;
                    }

                } else {
                    if (gamepadStates.get(gamepadDeviceId).rightDown) {
                        gamepadStates.get(gamepadDeviceId).rightDown = false;
                        queueGamepadUp("rdown", Integer.toString(gamepadDeviceId));
                        handled = true;
                    }
                }

                // Triggers
                if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > 0.45f || event.getAxisValue(MotionEvent.AXIS_BRAKE) > 0.45f) {
                    // The left trigger counts as pressed when either LTRIGGER or BRAKE passes the
                    // threshold.
                    if (!gamepadStates.get(gamepadDeviceId).leftTrigger) {
                        gamepadStates.get(gamepadDeviceId).leftTrigger = true;
                        queueGamepadDown("lt", Integer.toString(gamepadDeviceId));
                        handled = true;
                    }

                } else {
                    if (gamepadStates.get(gamepadDeviceId).leftTrigger) {
                        gamepadStates.get(gamepadDeviceId).leftTrigger = false;
                        queueGamepadUp("lt", Integer.toString(gamepadDeviceId));
                        handled = true;
                    }
                }

                // The right trigger takes RTRIGGER, THROTTLE or GAS; any one past 0.45 holds it
                // down until all three fall back.
                if (event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > 0.45f || event.getAxisValue(MotionEvent.AXIS_THROTTLE) > 0.45f ||
                        event.getAxisValue(MotionEvent.AXIS_GAS) > 0.45f) {
                    if (!gamepadStates.get(gamepadDeviceId).rightTrigger) {
                        gamepadStates.get(gamepadDeviceId).rightTrigger = true;
                        queueGamepadDown("rt", Integer.toString(gamepadDeviceId));
                        handled = true;
                    }

                } else {
                    if (gamepadStates.get(gamepadDeviceId).rightTrigger) {
                        gamepadStates.get(gamepadDeviceId).rightTrigger = false;
                        queueGamepadUp("rt", Integer.toString(gamepadDeviceId));
                        handled = true;
                    }
                }
            }
        }

        return handled;
    }

    /**
     * Registration happens during onCreate, as the activity-result API requires before the
     * activity starts; results go to onSongPicked.
     */
    private void registerSongPicker() {
        // Register the launcher and result handler!
        songPickerLauncher = this.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onSongPicked(result));
    }

    /**
     * Starts looping the chosen track through the bridge, then reads its title from metadata and
     * passes it to the page. A cancelled pick carries no data, so the null access throws and ends
     * in the catch, which logs the message when there is one; a title lookup failure also lands
     * there, after playback has already started.
     */
    private void onSongPicked(ActivityResult result) {
        try {
            Intent data = result.getData();
            Uri uri = data.getData();

            Log.d("WAC", "GOT URI: " + uri.getPath());

            webAppBridge.loopAudioFromUri(uri);

            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(this, uri);

            String title = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            mediaMetadataRetriever.release();

            // The title may be null when the track carries none.
            runOnUiThread(() -> notifySongPicked(title));
        } catch (Exception e) {
            e.printStackTrace();

            if (e.getMessage() != null) this.logErrorEvent("Android WAC Error", "pickSong A", e.getMessage(), false);
        }

    }

    private void notifySongPicked(String title) {
        // Escape the title so it stays inside the JavaScript string
        String safeTitle = title == null ? null : title.replace("\\", "\\\\").replace("'", "\\'");
        runJavascript("javascript:wacCustomSongPicked('" + safeTitle +"');");
    }

    private void notifyApeCoinsPurchased(int coins) {
        // The coin count goes into the call unquoted, as a number.
        runJavascript("javascript:onApeCoinsPurchased(" + coins + ")");
    }

    private void queueApeCoinsPurchased(int coins) {
        runOnUiThread(() -> notifyApeCoinsPurchased(coins));
    }

    /**
     * Hides and empties the container when the app is ad-free, banners are disabled or a no-ads
     * period is on. Otherwise banners are shown in the current theme colour, except on TVs, where
     * nothing changes.
     */
    public void refreshBanner() {
        if (isAdFree() || !getString(R.string.disable_banners).contentEquals("N") || noAdsPeriod) {
            adContainer.removeAllViews();
            adContainer.setVisibility(View.GONE);
        }

        else {
            if (!isTv) bannerAds.show(adContainer, ThemeUtils.toColor(appTheme));
        }
    }

    /**
     * WebView subclass that reports itself as a text editor, so the soft keyboard can attach to
     * it, and leaves joystick moves to the activity.
     */
    public class GameWebView extends WebView {
        public GameWebView(Context context) {
            super(context);
        }

        @Override
        public boolean onCheckIsTextEditor() { return true; }

        // Joystick motion is left to the activity
        @Override
        public boolean onGenericMotionEvent(MotionEvent event) {
            // Joystick moves return false unhandled, so the activity's onGenericMotionEvent
            // receives them; all other motion goes to WebView.
            return event.isFromSource(InputDevice.SOURCE_CLASS_JOYSTICK) && event.getAction() == MotionEvent.ACTION_MOVE ? false : super.onGenericMotionEvent(event);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Reads app_theme, default "#000000", into appTheme and styles the window. Transparent builds
     * win over TV and TV over the phone styles; on phones hide_statusbar picks fullscreen or
     * normal and isDarkTheme picks dark or light. hide_softkeys adds sticky immersive flags and
     * lets content draw behind the system bars.
     */
    public void applyTheme(SharedPreferences prefs) {
        // Prepare and initialize the style for the app toolbar and system chrome
        if (prefs == null) prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);

        appTheme = prefs.getString("app_theme", "#000000");

        if (isTransparentMode()) {

            ThemeUtils.applyTransparent(this, appTheme);

            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        else if (isTv()) {

            // TVs always use the dark full screen style
            ThemeUtils.applyFullscreenDark(this, appTheme);

        } else {

            // Immersive Mode:

            // Hide status bar if applicable
            if (getString(R.string.hide_statusbar).contentEquals("1")) {

                if (!isDarkTheme()) {
                    ThemeUtils.applyFullscreenLight(this, appTheme);

                } else {
                    ThemeUtils.applyFullscreenDark(this, appTheme);
                }

            } else {

                if (!isDarkTheme()) {
                    ThemeUtils.applyLight(this, appTheme);

                } else {
                    ThemeUtils.applyDark(this, appTheme);
                }
            }

            // Hide soft navigation keys if applicable
            if (getString(R.string.hide_softkeys).contentEquals("1")) {

                int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

                getWindow().getDecorView().setSystemUiVisibility(flags);

                WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            }
        }
    }

    private void handlePremiumPurchase(String token) {
        grantPremium(token);
    }

    /**
     * Runs on every premium purchase callback: thanks the user, removes banners, records the sale
     * with the market and logs it to analytics. premium_price must parse as a number, since
     * Double.parseDouble throws otherwise.
     */
    private void grantPremium(String token) {
        Toast.makeText(this, "Thank you for your support!", Toast.LENGTH_LONG).show();

        hideBannersAfterPremium();

        appMarket.recordPremiumPurchase(getString(R.string.premium_price));

        analytics.logPurchase(getString(R.string.app_name) + " Premium Upgrade", token, Double.parseDouble(getString(R.string.premium_price)));
    }

    public String getLaunchSongUrl() {
        return launchSongUrl;
    }

    public boolean hasAudioFocusState() {
        return hasAudioFocus;
    }

    public void queuePlayGamesUpdate() {
        runOnUiThread(this::updatePlayGamesButton);
    }

    public void runJavascript(final String js) {
        // Ignores null and empty strings and does nothing without a WebView. Strings go to
        // loadUrl, so callers prefix scripts with javascript:.
        if (js == null) return;

        if (js.contentEquals("")) return;

        if (webView != null)
            webView.loadUrl(js);
    }

    public void runWebViewScript(final String js) {
        // Takes a bare script. Store "3" sends it through the javascript: URL path, and other
        // stores use evaluateJavascript with no result callback.
        if (appConfig.getStoreId().contentEquals("3")) runJavascript("javascript:" + js);

        else if (webView != null)
            webView.evaluateJavascript(js, null);
    }

    public void onSplashFinished() {
        findViewById(R.id.rlSplashScreen).setVisibility(View.GONE);

        // Only the first call after creation runs promptForReview, the consent request, the
        // premium offer and the first banner; the splash is hidden on every call.
        if (splashPending) {

            if (!isTv) {
                appConfig.promptForReview(this);
            }

            if (!isTv && appConfig.needsConsent()) {
                appConfig.requestConsent(this);
            }

            if (!isAdFree()) {
                appConfig.showPremiumOffer(this);
            }

            // Show the banner now that the splash screen is gone
            refreshBanner();
        }

        splashPending = false;
    }

    /**
     * The page's Play Games button is shown only on non-TV store "2" builds with a game id, scores
     * enabled and the player signed out; every other case sends false. Nothing is sent until the
     * page is jsReady.
     */
    private void updatePlayGamesButton() {
        String flag = "false";

        if (!isTv && appConfig != null) {

            if (appConfig.getStoreId().contentEquals("2") && !getString(R.string.google_play_game_id).contentEquals("0")) {

                if (gameScores != null) {

                    if (!gameScores.isSignedIn()) flag = "true";
                }
            }
        }

        if (jsReady) {
            runJavascript("javascript:setPlayGamesButtonVisible(" + flag + ")");
        }
    }

    /**
     * Ad-free when in full game mode, when demo_mode is "Y", or when either billing or the premium
     * manager reports premium. The checks run fresh on each call, so a purchase takes effect at
     * once.
     */
    public boolean isAdFree() {
        if (fullGameMode) return true;

        if (getString(R.string.demo_mode).contentEquals("Y")) return true;

        if (billing != null) {
            if (billing.isPremium()) return true;
        }

        if (premiumManager != null) {
            if (premiumManager.isPremium()) return true;
        }

        return false;
    }

    public WebAppBridge getWebAppBridge() {
        return webAppBridge;
    }

    public void setJsReady(boolean state) {
        jsReady = state;
    }

    public int dpToPx(int dp) {
        // Scales by densityDpi over the 160 dpi baseline and rounds: at 480 dpi 10 dp gives 30 px,
        // and at 420 dpi 10 dp gives 26.25, rounded to 26.
        float px = dp * (screenDensity / DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(px);
    }

    public void hideBannersAfterPremium() {
        // Clears native banners, then asks the page to finish its own premium handling through
        // finalizePremiumAndRemoveBannerAds.
        adContainer.removeAllViews();
        adContainer.setVisibility(View.GONE);

        runJavascript("javascript:finalizePremiumAndRemoveBannerAds()");
    }

    public void logErrorEvent(String category, String action, String label, boolean isFatal) {
        // Server builds send no error events.
        if (getString(R.string.run_from_server).contentEquals("0")) {
            if (analytics != null) analytics.logEvent(category, action, label, isFatal);
        }
    }

    public void logPurchase(String name, String productCode, String amount) {
        if (appMarket != null) {
            try {
                // Errors from the market call are printed and swallowed, so a logging failure
                // never reaches the caller.
                appMarket.logPurchase(appConfig.getAppId(), name, productCode, amount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // -----------------------------------
    // DUPLICATE A FILE FROM ONE PATH TO ANOTHER
    // -----------------------------------

    public static void copyFile(File src, File dst) throws IOException {
        // A folder is copied with its contents
        if (src.isDirectory()) {
            // Folders are recreated at the destination and copied child by child under the same
            // names; a null from listFiles copies nothing inside.
            dst.mkdirs();
            File[] children = src.listFiles();
            if (children != null) for (File child : children) copyFile(child, new File(dst, child.getName()));
            return;
        }

        // Files are streamed in 1024-byte chunks, overwriting any existing destination; both
        // streams close even if a read or write throws, and the IOException reaches the caller.
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Detaches and destroys the WebView: the bridge is dropped, the view removed, a blank page
     * loaded, the Android interface removed, history and cache cleared, then timers paused and the
     * view destroyed. It then ends the whole process with System.exit(0) whenever a WebView
     * existed, even if the holder was not found.
     */
    private void releaseWebView() {
        if (webView != null) {
            FrameLayout vgHolder = findViewById(R.id.wvHolder);

            if (vgHolder != null) {
                webAppBridge = null;

                vgHolder.removeView(webView);

                webView.loadUrl("about:blank");
                webView.removeAllViews();
                webView.removeJavascriptInterface("Android");
                webView.stopLoading();
                webView.clearHistory();
                webView.clearCache(true);

                webView.onPause();

                webView.destroyDrawingCache();

                // pauseTimers applies to every WebView in the process, not only this one.
                webView.pauseTimers();

                webView.destroy();

                webView = null;

                vgHolder.removeAllViews();
            }

            System.exit(0);
        }
    }

    private class PageWebViewClient extends WebViewClient {
        private void showReloadingMessage() {
            showSplashLoading("Reloading...");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (isTransparentMode()) {
                // The transparent background is set again after each page load.
                webView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        /**
         * Returning true tells the system the app handled the renderer loss, so the app process is
         * not killed with it. The dead WebView is removed and destroyed, the crash is logged with
         * the detail text or "Low Mem?", then a fresh WebView and bridge are built and the start
         * page is loaded again.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Recover if the WebView renderer dies
            renderCrashed = true;

            // The splash reads "Reloading..." while the page restarts.
            runOnUiThread(this::showReloadingMessage);

            webAppBridge = null;

            if (webView != null) {
                FrameLayout holder = findViewById(R.id.wvHolder);
                holder.removeView(webView);
                webView.destroy();
                webView = null;

                if (analytics != null) {
                    String reason = "Low Mem?";
                    if (detail != null) {
                        try {
                            reason = detail.toString();
                        } catch (Exception ignored) {
                        }
                    }
                    analytics.logEvent("Android WAC Error", "WebView Crash", reason, false);
                }
            }

            setupWebView();
            loadStartUrl();

            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Every navigation stays inside this WebView.
            return false;
        }
    }

    private class PermissionWebChromeClient extends WebChromeClient {
        @Override public boolean onConsoleMessage(ConsoleMessage cm) {
            // Page console output goes to logcat with its line and source; returning true marks
            // the message as handled.
            Log.d("Web App Core", cm.message() + " -- From line "
                    + cm.lineNumber() + " of "
                    + cm.sourceId());

            return true;
        }

        /**
         * Camera and microphone requests wait for the runtime permission, and the first capture
         * resource found decides which dialog is shown. A request for both camera and microphone
         * only asks for CAMERA, and a grant then grants every resource in the request. Requests
         * with no capture resource are granted straight away.
         */
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Before Android 6 permissions are granted at install time
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                request.grant(request.getResources());
                return;
            }

            String[] resources = request.getResources();
            for (String resource : resources) {
                switch (resource) {
                    case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                        pendingCameraRequest = request;
                        requestPermissions(
                                new String[]{Manifest.permission.CAMERA},
                                142);
                        return;
                    case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                        pendingAudioRequest = request;
                        requestPermissions(
                                new String[]{
                                        Manifest.permission.RECORD_AUDIO,
                                        Manifest.permission.MODIFY_AUDIO_SETTINGS
                                }, 143);
                        return;
                }
            }

            request.grant(resources);
        }
    }

    /**
     * Any sign-in change refreshes the Play Games button on the UI thread.
     */
    private GameScores.SignInListener scoresListener = new GameScores.SignInListener() {
        @Override
        public void onSignInChanged(Boolean signedIn) {
            queuePlayGamesUpdate();
        }
    };
}
