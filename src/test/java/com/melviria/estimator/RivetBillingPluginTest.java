/*
 * Drives the RivetBilling plugin end to end: each test sends calls through Page into the real
 * bridge, while a Mockito BillingClient, swapped in before every test, answers queries and
 * launches through stubbed listeners. send pairs Page.call with Page.answer, so tests read the
 * resolved data or error exactly as the page would. monthly and purchase build product and
 * purchase mocks; answerProducts restubs queryProductDetailsAsync, and each new stub replaces the
 * one before. The expected JSON strings fix both field order and which fields are left out.
 */
package com.melviria.estimator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;

/** Calls go through MainActivity's bridge to a mock BillingClient that answers as Play would. */
@RunWith(RobolectricTestRunner.class)
public class RivetBillingPluginTest {

    private final BillingClient billing = mock(BillingClient.class);
    private Page page;

    @Before
    public void start() throws Exception {
        page = new Page();
        // Stubbed true so the plugin treats the client as connected; only the failed-connection
        // test overrides it.
        when(billing.isReady()).thenReturn(true);
        page.handBillingClient(billing);
    }

    private JSONObject send(String methodName, String options) throws Exception {
        // Options are parsed from a string so tests can write them as literal JSON; the result is
        // the whole answer, holding either data or error.
        return page.answer(page.call(methodName, new JSONObject(options)));
    }

    private static BillingResult result(int responseCode) {
        // The debug message carries the code, such as "code 2", so the expected JSON shows which
        // result passed through.
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage("code " + responseCode).build();
    }

    private void answerProducts(int responseCode, ProductDetails... products) {
        // Calls the listener at argument 1 synchronously inside the mocked query, as if Play had
        // answered at once.
        doAnswer(query -> {
            query.<ProductDetailsResponseListener>getArgument(1).onProductDetailsResponse(result(responseCode),
                QueryProductDetailsResult.create(Arrays.asList(products), Collections.emptyList()));
            return null;
        }).when(billing).queryProductDetailsAsync(any(), any());
    }

    /** monthly has one offer: a free trial, then 9.99 a month. */
    private static ProductDetails monthly() {
        // The trial phase stubs only its price; the reported offer takes every price field from
        // the recurring phase after it.
        final ProductDetails.PricingPhase trial = mock(ProductDetails.PricingPhase.class);
        when(trial.getFormattedPrice()).thenReturn("Free");
        final ProductDetails.PricingPhase recurring = mock(ProductDetails.PricingPhase.class);
        when(recurring.getFormattedPrice()).thenReturn("$9.99");
        when(recurring.getPriceAmountMicros()).thenReturn(9990000L);
        when(recurring.getPriceCurrencyCode()).thenReturn("USD");
        when(recurring.getBillingPeriod()).thenReturn("P1M");
        when(recurring.getRecurrenceMode()).thenReturn(ProductDetails.RecurrenceMode.INFINITE_RECURRING);
        final List<ProductDetails.PricingPhase> phases = Arrays.asList(trial, recurring);
        final ProductDetails.SubscriptionOfferDetails offer =
            mock(ProductDetails.SubscriptionOfferDetails.class, RETURNS_DEEP_STUBS);
        when(offer.getBasePlanId()).thenReturn("plan");
        when(offer.getOfferId()).thenReturn("trial");
        when(offer.getOfferToken()).thenReturn("token");
        when(offer.getPricingPhases().getPricingPhaseList()).thenReturn(phases);
        final ProductDetails product = mock(ProductDetails.class);
        when(product.getProductId()).thenReturn("monthly");
        when(product.getTitle()).thenReturn("Monthly");
        when(product.getSubscriptionOfferDetails()).thenReturn(Collections.singletonList(offer));
        // Billing 8.0.0 reads the package name through this obfuscated getter to launch the flow.
        when(product.zza()).thenReturn("com.melviria.estimator");
        return product;
    }

    @Test
    public void queryProductsRejectsCallsWithoutAnyProductId() throws Exception {
        // Covers both a missing productIds and a list holding only null and empty entries, so
        // blank IDs are dropped before the check.
        for (String options : new String[] {"{}", "{\"productIds\":[null,\"\"]}"}) {
            assertEquals("At least one Google Play product ID is required.",
                send("queryProducts", options).getJSONObject("error").getString("message"));
        }
        verify(billing, never()).queryProductDetailsAsync(any(), any());
    }

    @Test
    public void queryProductsReportsTheLastPricingPhaseOfEachOffer() throws Exception {
        // A bare mock returns no title and null offers, which come out as a missing title and an
        // empty offers array.
        final ProductDetails lifetime = mock(ProductDetails.class);
        when(lifetime.getProductId()).thenReturn("lifetime");
        answerProducts(BillingResponseCode.OK, monthly(), lifetime);

        // Price fields match the recurring phase, not the Free trial, and recurrenceMode 1 is the
        // stubbed INFINITE_RECURRING.
        assertEquals("{\"responseCode\":0,\"debugMessage\":\"code 0\",\"products\":["
                + "{\"productId\":\"monthly\",\"title\":\"Monthly\",\"offers\":[{\"basePlanId\":\"plan\","
                + "\"offerId\":\"trial\",\"offerToken\":\"token\",\"formattedPrice\":\"$9.99\",\"priceAmountMicros\":"
                + "9990000,\"priceCurrencyCode\":\"USD\",\"billingPeriod\":\"P1M\",\"recurrenceMode\":1}]},"
                + "{\"productId\":\"lifetime\",\"offers\":[]}]}",
            send("queryProducts", "{\"productIds\":[\"monthly\",\"lifetime\"]}").getString("data"));
    }

    @Test
    public void purchaseLaunchesPlayForTheLastQueriedProducts() throws Exception {
        final String purchase = "{\"productId\":\"monthly\",\"offerToken\":\"token\",\"obfuscatedAccountId\":";
        // Before any successful query the plugin holds no products to launch, so purchase resolves
        // with an error.
        assertEquals("Refresh Google Play products before purchasing.",
            send("purchase", purchase + "\"\"}").getJSONObject("error").getString("message"));
        final ProductDetails monthly = monthly();
        answerProducts(BillingResponseCode.OK, monthly);
        send("queryProducts", "{\"productIds\":[\"monthly\"]}");
        // This failed query returns no products, yet the launches below still use monthly, so a
        // failed query leaves the last successful products in place.
        answerProducts(BillingResponseCode.SERVICE_UNAVAILABLE);
        assertEquals("{\"responseCode\":2,\"debugMessage\":\"code 2\",\"products\":[]}",
            send("queryProducts", "{\"productIds\":[\"monthly\"]}").getString("data"));
        // Matches only launches given MainActivity itself as the activity.
        when(billing.launchBillingFlow(eq(page.controller.get()), any()))
            .thenReturn(result(BillingResponseCode.ITEM_ALREADY_OWNED));

        // The launch's response code comes back as data rather than as an error.
        assertEquals(BillingResponseCode.ITEM_ALREADY_OWNED,
            send("purchase", purchase + "\"account\"}").getJSONObject("data").getInt("responseCode"));
        send("purchase", purchase + "\"\"}");

        final ArgumentCaptor<BillingFlowParams> params = ArgumentCaptor.forClass(BillingFlowParams.class);
        // Two launches, because the first purchase was rejected before reaching Play.
        verify(billing, times(2)).launchBillingFlow(any(), params.capture());
        // Billing 8.0.0 gives its parameters through obfuscated getters: zzk the products, zze the account ID.
        final BillingFlowParams.ProductDetailsParams product =
            (BillingFlowParams.ProductDetailsParams) params.getAllValues().get(0).zzk().get(0);
        assertEquals(monthly, product.zza());
        assertEquals("token", product.zzb());
        assertEquals("account", params.getAllValues().get(0).zze());
        assertNull(params.getAllValues().get(1).zze());
    }

    private static Purchase purchase(int state) {
        final Purchase purchase = mock(Purchase.class);
        when(purchase.getPurchaseState()).thenReturn(state);
        // Other getters stay Mockito defaults, which is why acknowledged is false and the other
        // purchases carry no order ID.
        when(purchase.getProducts()).thenReturn(Collections.singletonList("monthly"));
        return purchase;
    }

    @Test
    public void restorePurchasesNamesEachPurchaseState() throws Exception {
        final Purchase paid = purchase(Purchase.PurchaseState.PURCHASED);
        when(paid.getOrderId()).thenReturn("GPA.1");
        when(paid.getPackageName()).thenReturn("com.melviria.estimator");
        when(paid.getPurchaseTime()).thenReturn(1700000000000L);
        when(paid.getPurchaseToken()).thenReturn("token");
        when(paid.isAutoRenewing()).thenReturn(true);
        final List<Purchase> purchases = Arrays.asList(paid,
            purchase(Purchase.PurchaseState.PENDING), purchase(Purchase.PurchaseState.UNSPECIFIED_STATE));
        doAnswer(query -> {
            query.<PurchasesResponseListener>getArgument(1)
                .onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases);
            return null;
        }).when(billing).queryPurchasesAsync(any(QueryPurchasesParams.class), any());

        final JSONArray restored = send("restorePurchases", "{}").getJSONObject("data").getJSONArray("purchases");

        assertEquals("{\"orderId\":\"GPA.1\",\"packageName\":\"com.melviria.estimator\",\"productIds\":[\"monthly\"],"
                + "\"purchaseTime\":1700000000000,\"purchaseToken\":\"token\",\"purchaseState\":\"purchased\","
                + "\"acknowledged\":false,\"autoRenewing\":true}",
            restored.getString(0));
        assertEquals("pending", restored.getJSONObject(1).getString("purchaseState"));
        assertEquals("unspecified", restored.getJSONObject(2).getString("purchaseState"));
    }

    @Test
    public void aFailedConnectionResolvesWithTheSetupResult() throws Exception {
        // Not ready forces a connection attempt before restorePurchases can query.
        when(billing.isReady()).thenReturn(false);
        doAnswer(connect -> {
            connect.<BillingClientStateListener>getArgument(0)
                .onBillingSetupFinished(result(BillingResponseCode.BILLING_UNAVAILABLE));
            return null;
        }).when(billing).startConnection(any());

        // The setup failure resolves as data with only code and message, no purchases key, and no
        // error.
        assertEquals("{\"responseCode\":3,\"debugMessage\":\"code 3\"}",
            send("restorePurchases", "{}").getString("data"));
    }

    @Test
    public void purchaseUpdatedIsKeptUntilAListenerSubscribes() throws Exception {
        // Fires before any listener is registered, with null purchases.
        page.plugin().onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);

        // The kept event is delivered under addListener's callback ID, which answer returns first;
        // null purchases come out as an empty array.
        assertEquals("{\"responseCode\":1,\"debugMessage\":\"code 1\",\"purchases\":[]}",
            send("addListener", "{\"eventName\":\"purchaseUpdated\"}").getString("data"));
    }
}
