/*
 * Drives the in-app billing plugin inside a Robolectric activity against a locally bound billing
 * service, reading results from UnityPlayer.sentMessages. Purchases signed with the private half
 * of KEYS pass the plugin's check against PUBLIC_KEY, while those signed with a freshly generated
 * key are rejected. The tests cover setup and a cancelled purchase with the activity's teardown,
 * buying with no service bound, restoring an owned item with its price, and consuming an owned
 * item while forged ones are left out. Because billing setup runs asynchronously, each test waits
 * on an observable outcome before asserting.
 */
package com.alvolor.unityplugins.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import com.alvolor.unity.CustomUnityPlayerActivity;
import com.alvolor.unityplugins.iap.util.IabBroadcastReceiver;
import com.unity3d.player.UnityPlayer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import localservers.BillingServiceStandIn;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import testing.Loop;

@RunWith(RobolectricTestRunner.class)
public class IapPluginTest {
    /**
     * Generated once per class. The plugin gets its public half, and sign uses its private half
     * for purchases that must be accepted.
     */
    private static final KeyPair KEYS = newKeyPair();
    private static final String PUBLIC_KEY = Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);

    private final Application application = RuntimeEnvironment.getApplication();
    private ActivityController<CustomUnityPlayerActivity> controller;
    private CustomUnityPlayerActivity activity;
    private BillingServiceStandIn billing;

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Produces a SHA1withRSA signature over the UTF-8 bytes of data, Base64-encoded without line
     * breaks, in the same form as PUBLIC_KEY.
     */
    private static String sign(String data, PrivateKey key) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    /**
     * Builds the purchase record for a SKU. The order id is derived from the SKU, so test 3 can
     * expect GPA.noads back.
     */
    private static String purchaseJson(String sku) throws Exception {
        return new JSONObject().put("orderId", "GPA." + sku).put("packageName", "com.privavio.gaterusher")
                .put("productId", sku).put("purchaseToken", "token-" + sku).put("purchaseState", 0).toString();
    }

    @Before
    public void setUp() {
        // sentMessages is static and outlives each test, so it is cleared before the activity is
        // built.
        UnityPlayer.sentMessages.clear();
        controller = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup();
        activity = controller.get();
    }

    /**
     * The tests treat coins and gems as consumed items and noads as a restored one. initBilling
     * returns before setup ends, so callers pass the condition that marks the query as done.
     */
    private void initBillingUntil(BooleanSupplier queried) {
        IapPlugin.initBilling(PUBLIC_KEY, "coins,gems", "noads");
        Loop.until(queried);
    }

    private String lastMessage() {
        return UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1);
    }

    @Test
    public void setupThenCancelledPurchaseFlow() throws Exception {
        billing = BillingServiceStandIn.bind(application);
        billing.addProduct("inapp", "noads", 990000, "USD");
        // A positive price for noads shows the product query has finished.
        initBillingUntil(() -> IapPlugin.GetLocalizedPrice("noads") > 0);
        assertTrue(IapPlugin.IsHelperSetup());
        // Setup registers an IabBroadcastReceiver. The test checks later that destroying the
        // activity removes it.
        assertTrue(shadowOf(application).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof IabBroadcastReceiver));
        // Nothing is owned, so setup sends Unity no messages.
        assertTrue(UnityPlayer.sentMessages.isEmpty());

        IapPlugin.buyProduct("coins");
        // The purchase screen is launched as an intent sender under this request code, which the
        // plugin expects back in onActivityResult.
        assertEquals(11323, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        billing.answerPurchaseScreen(activity);
        // The billing service's reply to the purchase screen reaches Unity as a cancel message
        // whose Error holds -1005.
        assertTrue(lastMessage().startsWith("UI.OnTransactionCancel {\"Error\":"));
        assertTrue(lastMessage().contains("-1005"));

        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        // A count of two shows the broadcast caused another subscription query after the one
        // during setup.
        Loop.until(() -> Collections.frequency(billing.calls, "getPurchases subs") == 2);
        // Tearing the activity down unregisters the receiver and unbinds the billing service
        // connection.
        controller.pause().stop().destroy();
        assertFalse(shadowOf(application).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof IabBroadcastReceiver));
        Loop.until(() -> shadowOf(application).getUnboundServiceConnections().size() == 1);
    }

    @Test
    public void withoutServiceBuyFails() {
        IapPlugin.initBilling(PUBLIC_KEY, "coins", "noads");
        // No billing service is bound here, so setup never completes.
        assertFalse(IapPlugin.IsHelperSetup());
        IapPlugin.buyProduct("coins");
        // With no helper, the failure message carries an empty purchase with only the SKU and the
        // inapp item type filled in, and Error 0003.
        assertEquals("UI.OnTransactionFailed {\"OrderID\":\"\",\"PackageName\":\"\",\"SkuID\":\"coins\",\"PurchaseTime\":0,\"PurchaseState\":0,"
                + "\"DeveloperPayload\":\"\",\"Signature\":\"\",\"ItemType\":\"inapp\",\"Receipt\":\"\",\"Error\":\"0003\"}", lastMessage());
    }

    @Test
    public void ownedNonConsumableIsRestoredWithPrice() throws Exception {
        billing = BillingServiceStandIn.bind(application);
        billing.addProduct("inapp", "noads", 2990000, "EUR");
        // Signed with KEYS, so the plugin accepts this owned purchase.
        billing.addPurchase("inapp", purchaseJson("noads"), sign(purchaseJson("noads"), KEYS.getPrivate()));
        initBillingUntil(() -> !UnityPlayer.sentMessages.isEmpty());
        JSONObject restored = new JSONObject(UnityPlayer.sentMessages.get(0).substring("UI.OnTransactionRestored ".length()));
        assertEquals("GPA.noads", restored.getString("OrderID"));
        assertEquals("noads", restored.getString("SkuID"));
        // Worked example: the product price 2990000 arrives as 2.99, which is one millionth of the
        // stored value.
        assertEquals(2.99, restored.getDouble("PriceLocalized"), 1e-9);
        assertEquals("EUR", restored.getString("PriceCurrencyCode"));
        assertEquals(1, UnityPlayer.sentMessages.size());

        IapPlugin.restorePurchases();
        assertTrue(UnityPlayer.sentMessages.get(1).startsWith("UI.OnTransactionRestored"));
        // Restoring sends the owned item again, then a popup message with an empty payload after
        // its trailing space.
        assertEquals("SYS_GameController.ShowRestorePopup ", UnityPlayer.sentMessages.get(2));
        assertEquals(2.99, IapPlugin.GetLocalizedPrice("noads"), 1e-9);
        // Unknown SKUs report -1 rather than a price.
        assertEquals(-1, IapPlugin.GetLocalizedPrice("unknown"), 0);
        assertEquals("EUR", IapPlugin.GetPriceCurrencyCode());

        // Buying an item already owned reports it as restored and launches no purchase screen.
        IapPlugin.buyProduct("noads");
        assertTrue(lastMessage().startsWith("UI.OnTransactionRestored"));
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void ownedConsumableIsCompletedAndConsumedAndForgeriesAreLeftOut() throws Exception {
        billing = BillingServiceStandIn.bind(application);
        // coins is signed with an unrelated key, so the plugin must ignore it. gems is signed with
        // KEYS.
        billing.addPurchase("inapp", purchaseJson("coins"), sign(purchaseJson("coins"), newKeyPair().getPrivate()));
        billing.addPurchase("inapp", purchaseJson("gems"), sign(purchaseJson("gems"), KEYS.getPrivate()));
        initBillingUntil(() -> !UnityPlayer.sentMessages.isEmpty());
        // Only the validly signed gems purchase is reported, and it counts as complete, not
        // restored.
        assertEquals(1, UnityPlayer.sentMessages.size());
        assertTrue(lastMessage().startsWith("UI.OnTransactionComplete") && lastMessage().contains("\"SkuID\":\"gems\""));

        IapPlugin.consumeProduct("gems");
        // Consuming removes gems from the service and sends a second complete message.
        Loop.until(() -> !billing.owns("gems") && UnityPlayer.sentMessages.size() == 2);
        assertTrue(lastMessage().startsWith("UI.OnTransactionComplete") && lastMessage().contains("\"SkuID\":\"gems\""));
        // The forged coins purchase is never consumed and stays owned.
        assertTrue(billing.owns("coins"));

        IapPlugin.buyProduct("noads");
        // Feeds the plugin a successful purchase result directly under its request code, with data
        // signed by a fresh key.
        shadowOf(activity).callOnActivityResult(11323, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchaseJson("noads")).putExtra("INAPP_DATA_SIGNATURE", sign(purchaseJson("noads"), newKeyPair().getPrivate())));
        // The bad signature turns the success into a failure whose Error holds -1003.
        assertTrue(lastMessage().startsWith("UI.OnTransactionFailed {\"Error\":") && lastMessage().contains("-1003"));
    }
}
