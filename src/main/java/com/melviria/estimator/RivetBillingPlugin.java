/*
 * Bridges Google Play Billing subscriptions to the web layer as a Capacitor plugin. queryProducts
 * fetches subscription details and caches them, and purchase looks the chosen product up in that
 * cache, so a query must succeed before a purchase can start. restorePurchases lists owned
 * subscriptions. The outcome of a launched purchase arrives separately, through
 * onPurchasesUpdated, as a purchaseUpdated event. Replies and events all carry the billing
 * response code and its debug message.
 */
package com.melviria.estimator;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

@CapacitorPlugin(name = "RivetBilling")
public class RivetBillingPlugin extends Plugin implements PurchasesUpdatedListener {

    /**
     * Built once in load and shared by every method, then closed in handleOnDestroy.
     */
    private BillingClient billingClient;
    /**
     * Maps product ID to the details from the latest successful query, because purchase needs the
     * ProductDetails object itself and not just the ID.
     */
    private final Map<String, ProductDetails> productCache = new HashMap<>();

    @Override
    public void load() {
        // Registering this plugin as the listener routes launchBillingFlow results to
        // onPurchasesUpdated rather than back to the purchase call.
        billingClient = BillingClient.newBuilder(getContext())
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .enablePrepaidPlans()
                .build())
            .enableAutoServiceReconnection()
            .build();
    }

    private interface ConnectedAction {
        void run();
    }

    /**
     * If the client is ready, the action runs at once. Otherwise a connection is started and the
     * action runs only on an OK setup result. A failed setup resolves the call rather than
     * rejecting it, so the web side must check responseCode.
     */
    private void whenConnected(final PluginCall call, final ConnectedAction action) {
        if (billingClient.isReady()) {
            action.run();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    action.run();
                } else {
                    call.resolve(resultObject(result));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @PluginMethod
    public void queryProducts(final PluginCall call) {
        // A missing productIds argument becomes an empty array and ends in the rejection below.
        final JSArray productIds = call.getArray("productIds", new JSArray());
        final List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        try {
            for (int index = 0; index < productIds.length(); index++) {
                // Null and empty entries are skipped, so ["a", null, ""] yields one product, and
                // each ID is queried as a subscription.
                final String productId = productIds.isNull(index) ? null : productIds.getString(index);
                if (productId != null && !productId.isEmpty()) {
                    products.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build());
                }
            }
        } catch (JSONException error) {
            call.reject("Product IDs are invalid.", error);
            return;
        }
        if (products.isEmpty()) {
            call.reject("At least one Google Play product ID is required.");
            return;
        }

        // The query runs only once connected, and its result goes straight to resolveProducts.
        whenConnected(call, () -> billingClient.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(products).build(),
            (result, details) -> resolveProducts(call, result, details)));
    }

    /**
     * Replies with responseCode, debugMessage and a products array. On a non-OK code the array is
     * empty and the earlier cache is left as it was.
     */
    private void resolveProducts(PluginCall call, BillingResult result, QueryProductDetailsResult details) {
        final JSObject payload = resultObject(result);
        final JSArray products = new JSArray();

        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // The cache is cleared only on success, so a product absent from the newest query can
            // no longer be purchased.
            productCache.clear();
            for (ProductDetails product : details.getProductDetailsList()) {
                productCache.put(product.getProductId(), product);
                final JSObject productObject = new JSObject();
                productObject.put("productId", product.getProductId());
                productObject.put("title", product.getTitle());
                productObject.put("description", product.getDescription());

                final JSArray offers = new JSArray();
                final List<ProductDetails.SubscriptionOfferDetails> subscriptionOffers =
                    product.getSubscriptionOfferDetails();
                if (subscriptionOffers != null) {
                    for (ProductDetails.SubscriptionOfferDetails offer : subscriptionOffers) {
                        final JSObject offerObject = new JSObject();
                        offerObject.put("basePlanId", offer.getBasePlanId());
                        offerObject.put("offerId", offer.getOfferId());
                        offerObject.put("offerToken", offer.getOfferToken());

                        final List<ProductDetails.PricingPhase> phases =
                            offer.getPricingPhases().getPricingPhaseList();
                        if (!phases.isEmpty()) {
                            // The last pricing phase is taken as the recurring price. For phases
                            // [free trial at 0 micros, monthly at 4,990,000 micros] the offer
                            // reports 4,990,000 micros, which is 4.99 in priceCurrencyCode, with
                            // the monthly billing period.
                            final ProductDetails.PricingPhase finalPhase = phases.get(phases.size() - 1);
                            offerObject.put("formattedPrice", finalPhase.getFormattedPrice());
                            offerObject.put("priceAmountMicros", finalPhase.getPriceAmountMicros());
                            offerObject.put("priceCurrencyCode", finalPhase.getPriceCurrencyCode());
                            offerObject.put("billingPeriod", finalPhase.getBillingPeriod());
                            offerObject.put("recurrenceMode", finalPhase.getRecurrenceMode());
                        }
                        // An offer with no phases is still listed, just without price fields.
                        offers.put(offerObject);
                    }
                }
                productObject.put("offers", offers);
                products.put(productObject);
            }
        }

        payload.put("products", products);
        call.resolve(payload);
    }

    /**
     * Opens the Play purchase screen for a cached product and offer token. The call resolves with
     * the launch result only, and the purchase outcome comes later as a purchaseUpdated event.
     */
    @PluginMethod
    public void purchase(PluginCall call) {
        final String productId = call.getString("productId", "");
        final String offerToken = call.getString("offerToken", "");
        final String obfuscatedAccountId = call.getString("obfuscatedAccountId", "");
        // A missing productId defaults to an empty string. That string is never a cache key,
        // because queryProducts skips empty IDs, so the call is rejected below.
        final ProductDetails product = productCache.get(productId);

        if (product == null) {
            call.reject("Refresh Google Play products before purchasing.");
            return;
        }

        final AppCompatActivity activity = getActivity();
        if (activity == null) {
            call.reject("The Google Play purchase screen cannot open right now.");
            return;
        }

        final BillingFlowParams.ProductDetailsParams productParams =
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(product)
                .setOfferToken(offerToken)
                .build();

        final BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(Collections.singletonList(productParams));
        // The account ID is attached only when one is given; an empty string means none.
        if (!obfuscatedAccountId.isEmpty()) {
            flowParams.setObfuscatedAccountId(obfuscatedAccountId);
        }
        call.resolve(resultObject(billingClient.launchBillingFlow(activity, flowParams.build())));
    }

    @PluginMethod
    public void restorePurchases(PluginCall call) {
        // Lists subscriptions only, and replies with responseCode and debugMessage plus a
        // purchases array.
        whenConnected(call, () -> billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
            (result, purchases) -> {
                final JSObject payload = resultObject(result);
                payload.put("purchases", serializePurchases(purchases));
                call.resolve(payload);
            }));
    }

    /**
     * Forwards flow results from purchase, and any other updates the client reports, to the web
     * layer.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        final JSObject payload = resultObject(result);
        // A null list becomes an empty array, so listeners always see a purchases field.
        payload.put("purchases", serializePurchases(purchases == null ? new ArrayList<>() : purchases));
        // The final true asks Capacitor to keep the event until a listener registers, so an update
        // that arrives before the web side subscribes is still delivered.
        notifyListeners("purchaseUpdated", payload, true);
    }

    private JSArray serializePurchases(List<Purchase> purchases) {
        final JSArray output = new JSArray();
        for (Purchase purchase : purchases) {
            final JSObject item = new JSObject();
            item.put("orderId", purchase.getOrderId());
            item.put("packageName", purchase.getPackageName());
            item.put("productIds", new JSArray(purchase.getProducts()));
            item.put("purchaseTime", purchase.getPurchaseTime());
            item.put("purchaseToken", purchase.getPurchaseToken());
            // Any state other than PURCHASED or PENDING is reported as unspecified.
            item.put("purchaseState", purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                ? "purchased"
                : purchase.getPurchaseState() == Purchase.PurchaseState.PENDING
                    ? "pending"
                    : "unspecified");
            item.put("acknowledged", purchase.isAcknowledged());
            item.put("autoRenewing", purchase.isAutoRenewing());
            output.put(item);
        }
        return output;
    }

    /**
     * Gives every reply and event the same base shape: the numeric Play response code plus its
     * debug text.
     */
    private JSObject resultObject(BillingResult result) {
        final JSObject object = new JSObject();
        object.put("responseCode", result.getResponseCode());
        object.put("debugMessage", result.getDebugMessage());
        return object;
    }

    /**
     * The null check covers a plugin whose load never ran.
     */
    @Override
    protected void handleOnDestroy() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }
}
