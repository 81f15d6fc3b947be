package localservers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's billing service, bound for the BIND intent through Robolectric.
 * It answers unpaid: billing is supported, nothing is owned, and the purchase screen of a buy
 * intent comes back RESULT_CANCELED. Only a test's own calls give it products and owned
 * purchases (with signatures the test makes). It keeps the calls it gets in calls.
 */
public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private static final String PLAY_STORE = "com.android.vending";

    public final List<String> calls = new CopyOnWriteArrayList<String>();
    private final Application application;
    private final Map<String, String[]> products = new LinkedHashMap<String, String[]>();
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

    private BillingServiceStandIn(Application application) {
        this.application = application;
    }

    /** Makes the BIND intent resolve to, and bind, a new stand-in. */
    public static BillingServiceStandIn bind(Application application) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(PLAY_STORE);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = PLAY_STORE;
        resolveInfo.serviceInfo.name = "InAppBillingService";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(bind, resolveInfo);
        BillingServiceStandIn service = new BillingServiceStandIn(application);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(PLAY_STORE, "InAppBillingService"), service);
        return service;
    }

    public synchronized void addProduct(String type, String sku, long priceMicros, String currencyCode) throws JSONException {
        JSONObject details = new JSONObject().put("productId", sku).put("type", type)
                .put("price_amount_micros", priceMicros).put("price_currency_code", currencyCode);
        products.put(sku, new String[] {type, details.toString()});
    }

    /** Adds an owned purchase: the purchase JSON (with productId and purchaseToken) and its signature. */
    public synchronized void addPurchase(String type, String purchaseData, String signature) throws JSONException {
        owned.put(new JSONObject(purchaseData).getString("productId"), new String[] {type, purchaseData, signature});
    }

    public synchronized boolean owns(String sku) {
        return owned.containsKey(sku);
    }

    /** The purchase screen the buy intent opened closes unpaid: RESULT_CANCELED reaches the activity. */
    public void answerPurchaseScreen(Activity activity) {
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
    }

    /**
     * Answers 0 for any apiVersion and type, whereas the Play Store answers with an error code for
     * versions or types it does not support.
     */
    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        calls.add("isBillingSupported " + type);
        return 0;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        calls.add("getSkuDetails " + type);
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String[] product = products.get(sku);
            if (product != null && product[0].equals(type)) {
                details.add(product[1]);
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    /**
     * apiVersion, packageName and developerPayload are ignored here. The Play Store keeps the
     * payload with the purchase it records, but nothing here records a purchase.
     */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        calls.add("getBuyIntent " + sku);
        Bundle answer = new Bundle();
        if (owned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", 7);
            return answer;
        }
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage(PLAY_STORE).putExtra("sku", sku);
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(application, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /**
     * continuationToken is ignored and no continuation token is ever put in the answer, so all
     * owned purchases of the type come back in one answer, unlike the Play Store, which may split
     * them across several answers.
     */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        calls.add("getPurchases " + type);
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
            if (purchase.getValue()[0].equals(type)) {
                skus.add(purchase.getKey());
                data.add(purchase.getValue()[1]);
                signatures.add(purchase.getValue()[2]);
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        calls.add("consumePurchase " + purchaseToken);
        for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
            try {
                if (purchase.getValue()[0].equals("inapp") && purchaseToken.equals(new JSONObject(purchase.getValue()[1]).getString("purchaseToken"))) {
                    owned.remove(purchase.getKey());
                    return 0;
                }
            } catch (JSONException e) {
                return 6;
            }
        }
        return 8;
    }
}
