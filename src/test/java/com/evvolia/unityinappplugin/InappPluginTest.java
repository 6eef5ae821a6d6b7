/*
 * Drives InappPlugin through a mocked BillingClient and checks the messages logged under the Unity
 * tag. setUp routes BillingClient.newBuilder to a builder whose build returns the mock, and
 * scripts each store call to answer OK; only the owned-purchases query answers later, through the
 * main looper. storeAnswers plays the store's purchase callback, and unity() collects the logged
 * messages so assertions can compare their text and order.
 */
package com.evvolia.unityinappplugin;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import android.app.Activity;
import android.os.*;

import com.android.billingclient.api.*;
import com.evvolia.payment.PaymentManager;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.*;
import org.robolectric.shadows.*;

// A Mockito BillingClient stands in for the Play Store; only this test code makes it pay.
@RunWith(RobolectricTestRunner.class)
public class InappPluginTest {
    BillingClient client = mock(BillingClient.class);
    /**
     * Static mocks are per thread and must be closed before the next test creates one, which
     * tearDown does.
     */
    MockedStatic<BillingClient> store = mockStatic(BillingClient.class);
    /**
     * Purchases the store reports as already owned; a test fills it before init.
     */
    List<Purchase> owned = new ArrayList<>();

    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    static ProductDetails details(String id, long micros) throws Exception {
        // Built through the private String constructor by reflection. For micros 990000 the
        // formatted price is $0.99, since 990000 / 1e6 = 0.99.
        Constructor<ProductDetails> c = ProductDetails.class.getDeclaredConstructor(String.class);
        c.setAccessible(true);
        return c.newInstance("{'productId':'" + id + "','type':'inapp','oneTimePurchaseOfferDetails':{'priceAmountMicros':" + micros
                + ",'priceCurrencyCode':'USD','formattedPrice':'$" + micros / 1e6 + "'}}");
    }

    static Purchase purchase(String id, boolean acknowledged) throws Exception {
        // purchaseTime 43200000 ms is noon of 1970-01-01 UTC, so the reported date stays on that
        // day in zones within twelve hours of UTC. No purchaseState is given, and the consume and
        // acknowledge checks pass only if it reads as PURCHASED.
        return new Purchase("{'orderId':'GPA.1','productId':'" + id + "','purchaseTime':43200000,'purchaseToken':'t',"
                + "'acknowledged':" + acknowledged + "}", "");
    }

    static String unity() {
        String s = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            s += item.msg.replace('"', '\'') + "\n";
        return s;
    }

    @Before
    public void setUp() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).get();
        // RETURNS_SELF makes every chained setter return the builder, so the code under test
        // reaches build() and gets the mock.
        BillingClient.Builder builder = mock(BillingClient.Builder.class, RETURNS_SELF);
        when(builder.build()).thenReturn(client);
        store.when(() -> BillingClient.newBuilder(any())).thenReturn(builder);
        List<ProductDetails> products = Arrays.asList(details("gem", 990000), details("noads", 2990000));
        doAnswer(a -> { a.<BillingClientStateListener>getArgument(0).onBillingSetupFinished(result(OK)); return null; })
                .when(client).startConnection(any());
        doAnswer(a -> { a.<ProductDetailsResponseListener>getArgument(1).onProductDetailsResponse(result(OK), products); return null; })
                .when(client).queryProductDetailsAsync(any(), any());
        // As the Play Store does, it answers after setup has returned.
        doAnswer(a -> new Handler(Looper.getMainLooper()).post(() -> a.<PurchasesResponseListener>getArgument(1).onQueryPurchasesResponse(result(OK), owned)))
                .when(client).queryPurchasesAsync(any(QueryPurchasesParams.class), any());
        doAnswer(a -> { a.<ConsumeResponseListener>getArgument(1).onConsumeResponse(result(OK), "t"); return null; })
                .when(client).consumeAsync(any(), any());
        doAnswer(a -> { a.<AcknowledgePurchaseResponseListener>getArgument(1).onAcknowledgePurchaseResponse(result(OK)); return null; })
                .when(client).acknowledgePurchase(any(), any());
        when(client.launchBillingFlow(any(), any())).thenReturn(result(OK));
    }

    @After
    public void tearDown() {
        store.close();
    }

    void init() {
        InappPlugin.getInstance().init("InappManager", new String[]{"gem"}, new String[]{"noads"});
    }

    // The store's answer to a purchase.
    void storeAnswers(int code, Purchase... purchases) {
        PaymentManager.getInstance(null).onPurchasesUpdated(result(code), Arrays.asList(purchases));
    }

    @Test
    public void setupSendsPricesAndConsumesOwnedPurchase() throws Exception {
        owned.add(purchase("gem", false));
        init();
        // The owned purchase is posted to the main looper, so it is handled only once the looper
        // idles.
        ShadowLooper.idleMainLooper();
        verify(client).consumeAsync(any(), any());
        assertTrue(unity(), unity().contains("InappManager purchaseSuccess [{'pid':'gem'"));
        // Prices come first because the details answer is synchronous while owned purchases wait
        // for the looper.
        assertTrue(unity(), unity().startsWith("InappManager inappPriceInfo [{'pid':'gem','price':'$0.99'},{'pid':'noads','price':'$2.99'}]\n"));
    }

    @Test
    public void buyingConsumesOrAcknowledgesAndReports() throws Exception {
        init();
        InappPlugin.getInstance().purchase("gem");
        storeAnswers(OK, purchase("gem", false));
        verify(client).consumeAsync(any(), any());
        assertTrue(unity(), unity().matches("(?s).*purchaseSuccess \\[\\{'pid':'gem','orderid':'GPA.1','date':'1970-01-01 .*',"
                + "'price':'0.99','currency':'USD'}]\n"));
        // The unacknowledged noads is acknowledged and the acknowledged one reported directly;
        // gem's single consume stays the only one.
        storeAnswers(OK, purchase("noads", false), purchase("noads", true));
        verify(client).consumeAsync(any(), any());
        verify(client).acknowledgePurchase(any(), any());
        // Split yields three parts when the text holds two noads successes.
        assertEquals(3, unity().split("purchaseSuccess \\[\\{'pid':'noads'").length);
    }

    @Test
    public void failuresSendTheirCode() throws Exception {
        init();
        InappPlugin.getInstance().purchase("gem");
        storeAnswers(USER_CANCELED);
        InappPlugin.getInstance().purchase("unknown");
        // USER_CANCELED arrives as 1, and the unknown sku, absent from the cached details, as
        // ITEM_UNAVAILABLE, 4, in that order.
        assertTrue(unity(), unity().endsWith("purchaseFailed 1\nInappManager purchaseFailed 4\n"));
    }

    @Test
    public void disconnectEndsTheConnection() {
        init();
        InappPlugin.getInstance().disconnect();
        verify(client).endConnection();
    }
}
