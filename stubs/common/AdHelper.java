// Stand-in for the ad service's helper: logs its creation.
package common;

import android.app.Activity;
import android.util.Log;

public class AdHelper {
    public AdHelper(Activity activity) {
        Log.d("AdHelper", "created");
    }
}
