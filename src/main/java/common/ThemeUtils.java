/*
 * Colours the status and navigation bars from a theme colour string, choosing light or dark icons,
 * optionally hiding the status bar, or making both bars transparent. Every public apply method
 * goes through applyBars except applyTransparent, which only sets both bar colours to transparent.
 */
package common;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class ThemeUtils {

    // Parse a theme colour such as "#333333"
    public static int toColor(String color) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, and that
        // exception reaches the caller of every apply method except applyTransparent.
        return Color.parseColor(color);
    }

    // Bars in the theme colour with dark icons
    public static void applyLight(Activity activity, String color) {
        applyBars(activity, toColor(color), true);
    }

    // Bars in the theme colour with light icons
    public static void applyDark(Activity activity, String color) {
        applyBars(activity, toColor(color), false);
    }

    public static void applyFullscreenLight(Activity activity, String color) {
        applyLight(activity, color);
        // FLAG_FULLSCREEN hides the status bar; it is added after the bar colours and icon
        // appearance are set.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void applyFullscreenDark(Activity activity, String color) {
        applyDark(activity, color);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void applyTransparent(Activity activity, String color) {
        Window window = activity.getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
    }

    private static void applyBars(Activity activity, int color, boolean light) {
        Window window = activity.getWindow();
        // Without FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, the window does not paint the bar colours set
        // on the next two lines.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        window.setNavigationBarColor(color);

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        // light=true asks for dark icons on a light bar, which the light-theme test reads back as
        // APPEARANCE_LIGHT_STATUS_BARS.
        controller.setAppearanceLightStatusBars(light);
        controller.setAppearanceLightNavigationBars(light);
    }
}
