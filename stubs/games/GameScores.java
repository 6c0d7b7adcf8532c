// Stand-in for the game services (sign-in, leaderboards, achievements): signs in locally and
// logs the rest.
package games;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class GameScores {
    private static final String TAG = "GameScores";

    public interface SignInListener {
        void onSignInChanged(Boolean signedIn);
    }

    private SignInListener signInListener;
    private boolean signedIn = false;

    public GameScores(Activity activity, String storeId, String appId, String scoresId, String playGamesId, boolean isTv) {
        Log.d(TAG, "created store=" + storeId + " scores=" + scoresId + " playGames=" + playGamesId);
    }

    public void setSignInListener(SignInListener listener) {
        signInListener = listener;
    }

    public void signIn() {
        Log.d(TAG, "signIn");
        signedIn = true;
        if (signInListener != null) signInListener.onSignInChanged(true);
    }

    public void refreshSignIn() {
        Log.d(TAG, "refreshSignIn signedIn=" + signedIn);
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public void setPlayerName(String playerName) {
        Log.d(TAG, "setPlayerName " + playerName);
    }

    public void submitScore(String leaderboardId, int score) {
        Log.d(TAG, "submitScore " + leaderboardId + " " + score);
    }

    public void submitScoreWithTag(String leaderboardId, int score, String tag) {
        Log.d(TAG, "submitScoreWithTag " + leaderboardId + " " + score + " " + tag);
    }

    public void unlockAchievement(String achId, String score, String value) {
        Log.d(TAG, "unlockAchievement " + achId + " " + score + " " + value);
    }

    public void reportEvent(String eventId, String score, String value) {
        Log.d(TAG, "reportEvent " + eventId + " " + score + " " + value);
    }

    public void onStart() {
        Log.d(TAG, "onStart");
    }

    public void onStop() {
        Log.d(TAG, "onStop");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }
}
