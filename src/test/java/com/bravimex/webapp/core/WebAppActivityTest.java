/*
 * Drives WebAppActivity through Robolectric and checks what it does with key and gamepad input,
 * pausing, the page's camera and microphone requests, a renderer crash, an old home folder, theme
 * and window flags, and a TV. Input devices are added to the shadow InputManager before launch(),
 * ahead of any event that names their id. Most checks read the WebView's last loaded URL, because
 * calls to the page show up there as javascript: URLs.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravimex.games.ape.punch.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

public class WebAppActivityTest extends AppTestBase {

    /**
     * The sources and keyboard type describe the device: a gamepad and joystick in one test, a
     * non-alphabetic keyboard with a d-pad standing for a TV remote in another.
     */
    private static void addInputDevice(int id, int sources, int keyboardType) {
        InputManager inputManager = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(id).setName("device " + id)
                .setSources(sources).setKeyboardType(keyboardType).build());
    }

    private void key(int action, int keyCode, int deviceId) {
        long now = SystemClock.uptimeMillis();
        // KeyEvent arguments are down time, event time, action, key code, repeat 0, meta state 0,
        // device id and scan code 0. Sending it through dispatchKeyEvent follows the path a real
        // key press takes.
        activity.dispatchKeyEvent(new KeyEvent(now, now, action, keyCode, 0, 0, deviceId, 0));
    }

    private void axis(int deviceId, int axis, float value) {
        // Passes the same axis twice, so this form moves one axis only.
        axis(deviceId, axis, value, axis, value);
    }

    private void axis(int deviceId, int axis, float value, int otherAxis, float otherValue) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        // Only the named axes get values and the rest stay 0, so AXIS_Y is centred whenever only
        // AXIS_X is moved.
        coords.setAxisValue(axis, value);
        coords.setAxisValue(otherAxis, otherValue);
        long now = SystemClock.uptimeMillis();
        // One pointer, with meta state 0, button state 0, precisions 1 and 1, the device id, edge
        // flags 0, SOURCE_JOYSTICK and flags 0. Joystick motion reaches the activity through
        // onGenericMotionEvent.
        activity.onGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[]{properties}, new MotionEvent.PointerCoords[]{coords},
                0, 0, 1, 1, deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0));
    }

    private static int barsAppearance(Window window) {
        // Masks off everything but the light-status-bar bit, so the result is either
        // APPEARANCE_LIGHT_STATUS_BARS or 0.
        return window.getInsetsController().getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
    }

    @Test
    public void backAndMenuKeysGoToPage() {
        launch();

        // Back goes to the page on key down only; after the up event the last URL is still the
        // start page.
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
        assertEquals(START_URL, lastUrl());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
        assertEquals("javascript:interfaceBackPress()", lastUrl());

        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 0);
        assertEquals("javascript:onMenuPress()", lastUrl());
    }

    @Test
    public void gamepadButtonsDpadAndAxesGoToPage() {
        addInputDevice(7, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK, InputDevice.KEYBOARD_TYPE_NONE);
        launch();

        // Buttons are sent by short name together with the device id, here 'a' for device 7.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 7);
        assertEquals("javascript:gamepadDown('a','7')", lastUrl());

        // A held d-pad direction is sent once until released
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 7);
        assertEquals("javascript:gamepadDown('up','7')", lastUrl());
        // With the d-pad still held, the second DPAD_UP down sends nothing, so the last URL is the
        // release of A.
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 7);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 7);
        assertEquals("javascript:gamepadUp('a','7')", lastUrl());
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP, 7);
        assertEquals("javascript:gamepadUp('up','7')", lastUrl());

        // An X of -0.8 presses 'left', and moving it back to 0.2 releases it.
        axis(7, MotionEvent.AXIS_X, -0.8f);
        assertEquals("javascript:gamepadDown('left','7')", lastUrl());
        axis(7, MotionEvent.AXIS_X, 0.2f);
        assertEquals("javascript:gamepadUp('left','7')", lastUrl());
        // A diagonal released to the centre in one motion releases both directions
        axis(7, MotionEvent.AXIS_X, -0.8f, MotionEvent.AXIS_Y, -0.8f);
        // The diagonal presses both left and up, with up sent last; the move to centre releases
        // both, again with up last.
        assertEquals("javascript:gamepadDown('up','7')", lastUrl());
        axis(7, MotionEvent.AXIS_X, 0f, MotionEvent.AXIS_Y, 0f);
        assertEquals("javascript:gamepadUp('up','7')", lastUrl());
        // The right stick has names of its own: a negative RZ presses 'rup'.
        axis(7, MotionEvent.AXIS_RZ, -0.8f);
        assertEquals("javascript:gamepadDown('rup','7')", lastUrl());
        axis(7, MotionEvent.AXIS_RZ, 0f);
        // A trigger value of 0.9 on AXIS_LTRIGGER presses 'lt'.
        axis(7, MotionEvent.AXIS_LTRIGGER, 0.9f);
        assertEquals("javascript:gamepadDown('lt','7')", lastUrl());
    }

    @Test
    public void tvRemoteKeysMapToGamepadButtons() {
        addInputDevice(8, InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD, InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC);
        launch();

        // For a TV-remote device, DPAD_CENTER acts as 'a' and MEDIA_PLAY_PAUSE as 'start'.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 8);
        assertEquals("javascript:gamepadDown('a','8')", lastUrl());
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 8);
        assertEquals("javascript:gamepadUp('start','8')", lastUrl());
    }

    @Test
    public void pausePausesPageWebViewAndAudio() {
        launch();
        // Audio focus is taken first so the test can show that pausing gives it up.
        bridge().requestAudioFocus();

        controller.pause();

        assertEquals("javascript:onPause()", lastUrl());
        assertTrue(shadowOf(webView()).wasOnPauseCalled());
        assertFalse(bridge().hasAudioFocusState());
    }

    /**
     * A PermissionRequest that records what the activity grants. deny() records nothing, so
     * granted stays null when the request is refused.
     */
    private static class PageRequest extends PermissionRequest {
        private final String resource;
        String[] granted;

        PageRequest(String resource) {
            this.resource = resource;
        }

        @Override public android.net.Uri getOrigin() { return android.net.Uri.parse(START_URL); }
        @Override public String[] getResources() { return new String[]{resource}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() {}
    }

    @Test
    public void pageCameraAndMicrophoneFollowPermission() {
        launch();

        PageRequest camera = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        shadowOf(webView()).getWebChromeClient().onPermissionRequest(camera);
        // Camera requests use request code 142 and microphone requests 143, and the permission
        // result for that code settles the page's request.
        assertEquals(142, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(142, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting CAMERA grants the page exactly the video-capture resource it asked for.
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, camera.granted[0]);

        PageRequest microphone = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(webView()).getWebChromeClient().onPermissionRequest(microphone);
        assertEquals(143, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(143, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denied RECORD_AUDIO leaves the page request ungranted.
        assertNull(microphone.granted);
    }

    @Test
    public void rendererCrashRebuildsWebViewAndReloads() {
        launch();
        WebView crashed = webView();
        WebAppBridge oldBridge = bridge();

        // A null detail is enough to set off the rebuild.
        shadowOf(crashed).getWebViewClient().onRenderProcessGone(crashed, null);

        // The crashed WebView is destroyed and replaced with a new WebView and a new bridge. The
        // splash shows "Reloading...", the start page loads again, and the crash is logged as an
        // analytics error event.
        assertTrue(shadowOf(crashed).wasDestroyCalled());
        assertEquals("Reloading...", ((TextView) activity.findViewById(R.id.tvSplashLoading)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlSplashScreen).getVisibility());
        assertNotSame(crashed, webView());
        assertNotSame(oldBridge, bridge());
        assertTrue(bridge().isRenderCrashed());
        assertTrue(logged("Analytics", "logEvent Android WAC Error | WebView Crash | Low Mem?"));
        assertEquals(START_URL, lastUrl());
    }

    @Test
    public void oldHomeFolderIsCopiedExceptCacheAndAudio() throws Exception {
        File oldHome = Files.createTempDirectory("old-home").toFile();
        // save.dat must arrive in the new home, while the entries named cache and audio must not.
        Files.writeString(new File(oldHome, "save.dat").toPath(), "level=4");
        Files.writeString(new File(oldHome, "cache").toPath(), "x");
        Files.writeString(new File(oldHome, "audio").toPath(), "x");
        Context app = RuntimeEnvironment.getApplication();
        // has_init_folder and init_folder_path in the "prefs" file point the activity at the old
        // folder.
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("has_init_folder", true).putString("init_folder_path", oldHome.getAbsolutePath()).commit();

        launch();

        File home = activity.getFilesDir();
        assertEquals("level=4", Files.readString(new File(home, "save.dat").toPath()));
        assertFalse(new File(home, "cache").exists());
        assertFalse(new File(home, "audio").exists());
        // Reading with a default of true means a missing key would fail too; the activity must
        // have written false explicitly.
        assertFalse(app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("has_init_folder", true));
    }

    @Test
    public void lightThemeColoursBarsKeepsScreenOnAndLocksOrientation() {
        // app_theme holds the colour string; '#336699' produces a light theme in this test.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("app_theme", "#336699").commit();
        launch();

        Window window = activity.getWindow();
        assertEquals(Color.parseColor("#336699"), window.getStatusBarColor());
        assertEquals(Color.parseColor("#336699"), window.getNavigationBarColor());
        // The light-status-bar bit is set, the appearance applyBars gives when light is true.
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, barsAppearance(window));
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Besides the colours, the activity keeps the screen on and locks the orientation to
        // portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "night")
    public void systemNightModeGivesDarkTheme() {
        // Under the night qualifier the page is told the theme is dark, and the status-bar icons
        // are not light.
        launch();

        assertTrue(bridge().isDarkTheme());
        assertEquals(0, barsAppearance(activity.getWindow()));
    }

    @Test
    public void televisionIsTvAppWithoutBannerReviewOrConsent() {
        UiModeManager uiModeManager = RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class);
        // Switching the UI mode to TELEVISION before launch makes the activity behave as on a TV.
        shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        launch();

        assertTrue(bridge().isTv());
        assertTrue(bridge().isDarkTheme());
        // A TV gets the dark theme and fullscreen, and ApeMarket logs device=tv.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(logged("ApeMarket", "device=tv"));

        // After the splash, a TV gets no banner child and skips the review prompt and consent
        // request that a phone logs.
        bridge().onSplashFinished();
        RelativeLayout banner = activity.findViewById(R.id.ad_container);
        assertEquals(0, banner.getChildCount());
        assertFalse(logged("AppConfig", "promptForReview"));
        assertFalse(logged("AppConfig", "requestConsent"));
    }
}
