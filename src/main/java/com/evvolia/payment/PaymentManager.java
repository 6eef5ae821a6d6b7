/*
 * Wraps a Play Billing client for the one-time products of one activity. initialize connects the
 * client, getSkuDetailsAsync caches the product details that purchase must search, and purchases
 * reach handlePurchases from either the store's update callback or queryPurchases. Consumable ids
 * are consumed and non-consumable ids acknowledged, and each outcome reaches the PurchaseListener
 * as onSuccess or onFail.
 */
package com.evvolia.payment;

import android.app.Activity;

import com.android.billingclient.api.*;
import com.android.billingclient.api.BillingClient.BillingResponseCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PaymentManager implements PurchasesUpdatedListener {
    /**
     * Static, and set as soon as the connection starts, before the state listener learns whether
     * setup succeeded.
     */
    public static boolean bInitialized = false;

    private static PaymentManager _instance;

    /**
     * Only the first call's activity is used; later calls return the same instance whatever they
     * pass, even null.
     */
    public static PaymentManager getInstance(Activity activity)
    {
        if(_instance == null)
            _instance = new PaymentManager(activity);
        return _instance;
    }

    private Activity mActivity;
    private BillingClient mBillingClient;
    private ProductDetailsResponseListener mProductDetailsResponseListener;
    private PurchaseListener mPurchaseListener;

    ArrayList<String> mSkuIdList = new ArrayList<String>();
    /**
     * An id in both lists is treated as consumable, since handlePurchases checks mSkuIdList first.
     */
    ArrayList<String> mNoConsumeSkuIdList = new ArrayList<String>();
    /**
     * Set only by a successful details query; until then every purchase fails with
     * ITEM_UNAVAILABLE.
     */
    public List<ProductDetails> mProductDetailsList_item;

    private PaymentManager(Activity activity) {
        mActivity = activity;
    }

    /**
     * Must run before any method that uses the client, which is null until here. Pending one-time
     * purchases are enabled, so some purchases arrive in a state that handlePurchases skips.
     */
    public void initialize(BillingClientStateListener stateListener, ProductDetailsResponseListener productDetailsResponseListener, PurchaseListener purchaseListener)
    {
        mProductDetailsResponseListener = productDetailsResponseListener;
        mPurchaseListener = purchaseListener;
        mBillingClient = BillingClient.newBuilder(mActivity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        mBillingClient.startConnection(stateListener);
        bInitialized = true;
    }

    public void resetmSkuIdList(ArrayList<String> ids) {
        mSkuIdList = new ArrayList<String>(ids);
    }

    public void resetmNoConsumeSkuIdList(ArrayList<String> ids) {
        mNoConsumeSkuIdList = new ArrayList<String>(ids);
    }

    public void getSkuDetailsAsync()
    {
        List<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>();
        // Both lists go out as one INAPP query, e.g. [gem] and [noads] become a single query for
        // gem and noads.
        ArrayList<String> ids = new ArrayList<String>(mSkuIdList);
        ids.addAll(mNoConsumeSkuIdList);
        for(String id : ids)
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(BillingClient.ProductType.INAPP).build());
        mBillingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), (billingResult, productDetailsList) -> {
            // A failed query keeps the previous cache, but the listener hears every outcome.
            if(billingResult.getResponseCode() == BillingResponseCode.OK)
                mProductDetailsList_item = productDetailsList;
            mProductDetailsResponseListener.onProductDetailsResponse(billingResult, productDetailsList);
        });
    }

    public void purchase(String sku)
    {
        // Stays ITEM_UNAVAILABLE when nothing matches, so an unknown sku is reported as a failure;
        // the loop does not stop at a match, so the last match decides the code.
        int code = BillingResponseCode.ITEM_UNAVAILABLE;
        for(int i = 0; mProductDetailsList_item != null && i < mProductDetailsList_item.size(); i++) {
            if(mProductDetailsList_item.get(i).getProductId().equals(sku)) {
                code = mBillingClient.launchBillingFlow(mActivity, BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(mProductDetailsList_item.get(i)).build())).build()).getResponseCode();
            }
        }
        // A flow launched OK reports nothing here; its outcome comes later through
        // onPurchasesUpdated.
        if(code != BillingResponseCode.OK)
            mPurchaseListener.onFail(code);
    }

    public void queryPurchases()
    {
        // A failed query is dropped without telling the listener.
        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (billingResult, purchases) -> {
            if(billingResult.getResponseCode() == BillingResponseCode.OK)
                handlePurchases(purchases);
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        // A non-OK answer reports only its code; an OK answer with a null list does nothing.
        if(billingResult.getResponseCode() != BillingResponseCode.OK)
            mPurchaseListener.onFail(billingResult.getResponseCode());
        else if(purchases != null)
            handlePurchases(purchases);
    }

    // Consumables are consumed, non-consumables acknowledged; each is reported once that answers OK.
    private void handlePurchases(List<Purchase> purchases)
    {
        for(Purchase purchase : purchases) {
            if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                continue;
            // Only the first product id counts; an id in neither list is neither handled nor
            // reported.
            String id = purchase.getProducts().get(0);
            if(mSkuIdList.contains(id)) {
                mBillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                        (billingResult, token) -> report(billingResult, purchase));
            } else if(mNoConsumeSkuIdList.contains(id)) {
                if(purchase.isAcknowledged())
                    mPurchaseListener.onSuccess(purchase);
                else
                    mBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                            billingResult -> report(billingResult, purchase));
            }
        }
    }

    private void report(BillingResult billingResult, Purchase purchase)
    {
        if(billingResult.getResponseCode() == BillingResponseCode.OK)
            mPurchaseListener.onSuccess(purchase);
        else
            mPurchaseListener.onFail(billingResult.getResponseCode());
    }

    public void destroy()
    {
        mBillingClient.endConnection();
        bInitialized = false;
    }
}
