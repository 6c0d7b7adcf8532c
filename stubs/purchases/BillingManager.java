// Stand-in for the billing services (Google Play, Amazon, PayPal): keeps the listeners and SKUs and
// answers unpaid. A purchase request is logged and grants nothing; only a test's own call to
// completePurchase() completes one, and a market code redemption is refused.
package purchases;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class BillingManager {
    private static final String TAG = "BillingManager";

    public interface PremiumListener {
        void onPremiumPurchased(String token);
    }

    public interface CoinsListener {
        void onCoinsPurchased(int coins);
    }

    private final String storeType;
    private final String premiumSku;
    private final Map<String, Integer> googlePlayCoinSkus = new TreeMap<>();
    private final Map<String, Integer> amazonCoinSkus = new TreeMap<>();

    private PremiumListener premiumListener;
    private CoinsListener coinsListener;
    private boolean premium = false;

    public BillingManager(Activity activity, String storeType, String payPalId, String googlePlaySubId,
                          String googlePlayPremiumSku, String amazonPremiumSku, boolean debugMode, String accountId) {
        this.storeType = storeType;

        if (storeType.contentEquals("2")) premiumSku = googlePlayPremiumSku;
        else if (storeType.contentEquals("3")) premiumSku = amazonPremiumSku;
        else premiumSku = payPalId;

        Log.d(TAG, "created store=" + storeType + " premiumSku=" + premiumSku);
    }

    public void setPremiumListener(PremiumListener listener) {
        premiumListener = listener;
    }

    public void setCoinsListener(CoinsListener listener) {
        coinsListener = listener;
    }

    public void addGooglePlayCoinSku(String sku, int coins) {
        googlePlayCoinSkus.put(sku, coins);
    }

    public void addAmazonCoinSku(String sku, int coins) {
        amazonCoinSkus.put(sku, coins);
    }

    private Map<String, Integer> coinSkus() {
        return storeType.contentEquals("3") ? amazonCoinSkus : googlePlayCoinSkus;
    }

    public void start() {
        Log.d(TAG, "start");
    }

    public boolean isPremium() {
        return premium;
    }

    public void purchasePremium() {
        Log.d(TAG, "purchasePremium sku=" + premiumSku + " store=" + storeType);
    }

    public void purchaseCoins(int coins) {
        String sku = null;

        for (Map.Entry<String, Integer> entry : coinSkus().entrySet()) {
            if (entry.getValue() == coins) sku = entry.getKey();
        }

        Log.d(TAG, "purchaseCoins " + coins + " sku=" + sku + " store=" + storeType);
    }

    // Test-only: the store completes a purchase of this SKU
    public void completePurchase(String sku, String token) {
        Log.d(TAG, "completePurchase " + sku);

        if (sku.contentEquals(premiumSku)) {
            premium = true;
            if (premiumListener != null) premiumListener.onPremiumPurchased(token);
        }

        else if (coinSkus().containsKey(sku) && coinsListener != null) coinsListener.onCoinsPurchased(coinSkus().get(sku));
    }

    public void redeemApeMarketCode(String code, String marketId, String appName) {
        Log.d(TAG, "redeemApeMarketCode " + code + " market=" + marketId + " refused");
    }

    public void onResume() {
        Log.d(TAG, "onResume");
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }
}
