/*
 * Robolectric tests that drive the QuanoDorManager singleton against StandInStore, which is bound
 * under the store's bind intent. The manager's answers to Unity are read back from ShadowLog
 * entries tagged UnitySendMessage. Each test starts the game activity first and disposes the
 * singleton afterwards, because every test shares the one manager.
 */
package com.quanodor.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInStore;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class QuanoDorManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance for all tests, which is why tearDown disposes it.
     */
    private final QuanoDorManager manager = QuanoDorManager.GetInstance();

    @Before
    public void setUp() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    @After
    public void tearDown() {
        QuanoDorManager.GetInstance().dispose();
    }

    /** What Unity's QuanoDorListener received for this method, as JSON. */
    public static List<JSONObject> received(String method) throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        // Entries look like "<callback object> <method> <json>", so the JSON is whatever follows
        // the prefix.
        String prefix = QuanoDorManager.UNITY_CALLBACK_OBJECT + " " + method + " ";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage"))
            if (item.msg.startsWith(prefix))
                messages.add(new JSONObject(item.msg.substring(prefix.length())));
        return messages;
    }

    /** Lets the main looper and the background threads run until done, or five seconds pass. */
    private static void idleUntil(BooleanSupplier done) throws Exception {
        // 500 steps of 10 ms, about five seconds. Sleeping lets the worker threads run, and idling
        // the looper delivers what they posted.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** The store installed, as Android binds it. */
    public static void installStore(Application app) {
        // Matches the intent IabHelper binds with, so bindService succeeds and connects to
        // StandInStore.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "StandInStore"), new StandInStore(app));
    }

    /** Waits for the first answer to this method and gives its response code. */
    public static int response(String method) throws Exception {
        // The check catches exceptions itself because BooleanSupplier cannot throw.
        idleUntil(() -> { try { return !received(method).isEmpty(); } catch (Exception e) { return false; } });
        // If no answer came within the wait, get(0) throws and the test fails.
        return received(method).get(0).getInt("response");
    }

    private void connected(String... skus) throws Exception {
        installStore(app);
        manager.connect(skus, "app-public-key");
        // Waits for the connect answer without checking its code.
        response("OnConnectComplete");
    }

    private QuanoDorActivity openPurchaseScreen() {
        // Robolectric records started activities instead of launching them, so the screen is built
        // from the recorded intent.
        Intent opened = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(QuanoDorActivity.class, opened).setup().get();
    }

    @Test
    public void connectSetsTheHelperUp() throws Exception {
        installStore(app);
        manager.connect(new String[] {"gold"}, "app-public-key");
        assertEquals(0, response("OnConnectComplete"));
    }

    @Test
    public void connectFailsWithoutTheStore() throws Exception {
        manager.connect(new String[] {"gold"}, "app-public-key");
        // With no service registered the bind fails, giving BILLING_UNAVAILABLE (3).
        assertEquals(3, response("OnConnectComplete"));
    }

    /**
     * Twenty SKUs come back in product passes of 8, 8 and 4, the second starting at sku8, with
     * three purchase passes and one finish.
     */
    @Test
    public void twentyProductsComeInPassesOfEightThenOneFinish() throws Exception {
        String[] skus = new String[20];
        for (int i = 0; i < skus.length; i++)
            skus[i] = "sku" + i;
        connected(skus);

        manager.retrieveProducDetails();
        assertEquals(0, response("OnQueryInventoryFinish"));
        List<JSONObject> passes = received("OnProductsReceive");
        assertEquals(3, passes.size());
        assertEquals(8, passes.get(0).getJSONArray("products").length());
        assertEquals("sku8", passes.get(1).getJSONArray("products").getJSONObject(0).getString("productId"));
        assertEquals(4, passes.get(2).getJSONArray("products").length());
        assertEquals(3, received("OnPurchasesReceive").size());
        assertEquals(1, received("OnQueryInventoryFinish").size());
    }

    @Test
    public void aCancelledPurchaseIsReportedAndItsScreenCloses() throws Exception {
        connected("gold");

        manager.purchase("gold", "payload");
        QuanoDorActivity screen = openPurchaseScreen();
        // The manager starts the store's intent sender with request code 999.
        assertEquals(999, shadowOf(screen).getLastIntentSenderRequest().requestCode);
        // No data and RESULT_CANCELED should come back as -1005 and close the screen.
        shadowOf(screen).callOnActivityResult(999, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(-1005, response("OnPurchaseFinish"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aForgedSubscriptionFailsTheSignatureCheck() throws Exception {
        connected("monthly");

        manager.subscribe("monthly", "payload");
        QuanoDorActivity screen = openPurchaseScreen();
        // The signature cannot verify against the connect key, so the purchase should answer
        // -1003, and consuming that SKU afterwards should answer -1010.
        Intent forged = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"monthly\",\"purchaseToken\":\"t\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        shadowOf(screen).callOnActivityResult(999, Activity.RESULT_OK, forged);

        assertEquals(-1003, response("OnPurchaseFinish"));
        manager.consume("monthly");
        assertEquals(-1010, response("OnConsumeFinish"));
    }

    @Test
    public void callsBeforeConnectOrAfterDisposeReportNotConnected() throws Exception {
        // Before connect, each call should answer -1000 rather than touch the billing service.
        manager.retrieveProducDetails();
        manager.consume("gold");
        assertEquals(-1000, response("OnQueryInventoryFinish"));
        assertEquals(-1000, response("OnConsumeFinish"));

        connected("gold");
        manager.dispose();
        // dispose should unbind the single service connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        QuanoDorManager.GetInstance().purchase("gold", "payload");
        assertEquals(-1000, response("OnPurchaseFinish"));
    }

    @Test
    public void thePurchaseScreenOpenedWithoutARequestCloses() {
        // With no request pending, the screen finishes in onCreate.
        QuanoDorManager.sendRequest = false;
        QuanoDorActivity screen = Robolectric.buildActivity(QuanoDorActivity.class).setup().get();
        assertTrue(screen.isFinishing());
    }
}
