// Stand-in for the ad service's banner ads: show() puts a plain placeholder banner, a coloured view
// with the word "Ad", into the container; the other calls are logged.
package common;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BannerAds {
    private static final String TAG = "BannerAds";

    private final Activity activity;

    public BannerAds(Activity activity, String storeId, boolean debugMode, String appId, String bannerId,
                     boolean kidGlove, AdHelper adHelper) {
        this.activity = activity;
        Log.d(TAG, "created store=" + storeId + " app=" + appId + " banner=" + bannerId + " kidGlove=" + kidGlove);
    }

    public void setAnalytics(Analytics analytics) {
        Log.d(TAG, "setAnalytics");
    }

    public void show(RelativeLayout container, int color) {
        Log.d(TAG, "show color=#" + Integer.toHexString(color));

        TextView banner = new TextView(activity);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundColor(color);
        banner.setTextColor(Color.luminance(color) > 0.5f ? Color.BLACK : Color.WHITE);

        int height = Math.round(50 * activity.getResources().getDisplayMetrics().density);

        container.removeAllViews();
        container.addView(banner, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
        container.setVisibility(View.VISIBLE);
    }

    public void resume() {
        Log.d(TAG, "resume");
    }

    public void pause() {
        Log.d(TAG, "pause");
    }

    public void destroy() {
        Log.d(TAG, "destroy");
    }
}
