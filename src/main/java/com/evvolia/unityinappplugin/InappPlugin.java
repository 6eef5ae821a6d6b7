/*
 * Bridges Unity game code to Google Play Billing through the PaymentManager singleton and reports
 * results back to a named Unity GameObject with UnitySendMessage. init records the target object
 * name and product ids, then starts the connection with three listeners. When setup finishes, the
 * setup listener queries purchases, passes both id lists to PaymentManager and requests product
 * details. Prices come back on "inappPriceInfo", and purchase outcomes on "purchaseSuccess" or
 * "purchaseFailed".
 */
package com.evvolia.unityinappplugin;

import android.annotation.SuppressLint;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.evvolia.payment.PaymentManager;
import com.evvolia.payment.PurchaseListener;
import com.unity3d.player.UnityPlayer;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InappPlugin {
    private String TAG = "InappPlugin";
    private String GAMEOBJECT_NAME = "InappManager";

    private static InappPlugin _instance;

    /**
     * Lazily creates the single shared instance on first call and returns the same one afterwards.
     */
    public static InappPlugin getInstance()
    {
        if(_instance == null)
            _instance = new InappPlugin();
        return _instance;
    }

    /**
     * Ids from Unity; init appends without clearing, so calling init twice leaves duplicates here.
     */
    ArrayList<String> itemIds = new ArrayList<String>();
    ArrayList<String> noConsumeItemIds = new ArrayList<String>();


    private boolean isSetupFinish = false;
    /**
     * Does nothing unless PaymentManager reports it was initialized, so calling this before init
     * has no effect.
     */
    void disconnect(){
        if(PaymentManager.bInitialized) {
            PaymentManager.getInstance(UnityPlayer.currentActivity).destroy();
        }
    }

    BillingClientStateListener _billingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            PaymentManager.getInstance(UnityPlayer.currentActivity).queryPurchases();
            // Both lists are passed in before the details request on the next lines starts.
            PaymentManager.getInstance(UnityPlayer.currentActivity).resetmSkuIdList(itemIds);
            PaymentManager.getInstance(UnityPlayer.currentActivity).resetmNoConsumeSkuIdList(noConsumeItemIds);
            PaymentManager.getInstance(UnityPlayer.currentActivity).getSkuDetailsAsync();

            // Set only after the setup work above, and read by checkPlayPass.
            isSetupFinish = true;

            checkPlayPass();
        }

        @Override
        public void onBillingServiceDisconnected() {

        }
    };
    ProductDetailsResponseListener _productDetailsResponseListener = new ProductDetailsResponseListener() {
        @Override
        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
            // On any non-OK response, Unity receives no price message at all.
            if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                return;

            JSONArray arr = new JSONArray();
            for (ProductDetails productDetails:productDetailsList) {
                String skuId = productDetails.getProductId();
                // Takes the store's ready-formatted display string rather than a numeric amount.
                String priceStr = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("pid", skuId);
                    obj.put("price", priceStr);
                    arr.put(obj);
                } catch (JSONException e){
                    e.printStackTrace();
                }
            }
            // Sends a JSON array such as [{"pid":"gem_100","price":"$0.99"}], one entry per
            // returned product.
            UnityPlayer.UnitySendMessage(GAMEOBJECT_NAME,  "inappPriceInfo", arr.toString());
        }
    };

    public void checkPlayPass(){
        // Returns early until setup has finished; after that the method does nothing further.
        if(!isSetupFinish)
            return;
    }


    public void init(String objectName, String[] strIds, String[] strNoConsumeIds)
    {
        // Every later message goes to this object name, replacing the default "InappManager".
        GAMEOBJECT_NAME = objectName;

        for(String str : strIds)
        {
            itemIds.add(str);
        }
        for(String str : strNoConsumeIds)
        {
            noConsumeItemIds.add(str);
        }

        // The id lists are filled before this call because the setup callback reads them.
        PaymentManager.getInstance(UnityPlayer.currentActivity).initialize(_billingClientStateListener, _productDetailsResponseListener, _purchaseListener);
    }

    public void purchase(String sku) {
        PaymentManager.getInstance(UnityPlayer.currentActivity).purchase(sku);
    }

    PurchaseListener _purchaseListener = new PurchaseListener() {
        @Override
        public void onSuccess(Purchase purchase) {
            @SuppressLint("SimpleDateFormat")
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(new Date(purchase.getPurchaseTime()));
            JSONArray arr = new JSONArray();
            // Only products already in the cached details list are reported, so a purchase with no
            // cached match still sends purchaseSuccess, but with an empty array.
            if(PaymentManager.getInstance(UnityPlayer.currentActivity).mProductDetailsList_item != null)
            {
                for(int i = 0; i < PaymentManager.getInstance(UnityPlayer.currentActivity).mProductDetailsList_item.size(); i++) {
                    ProductDetails sku = PaymentManager.getInstance(UnityPlayer.currentActivity).mProductDetailsList_item.get(i);

                    for(int j = 0; j < purchase.getProducts().size(); j++) {
                        if (sku.getProductId().equals(purchase.getProducts().get(j))) {
                            // Converts micros to units, e.g. 990000 becomes 990000 / 1000000 =
                            // 0.99, sent as the string "0.99".
                            String price = BigDecimal.valueOf(sku.getOneTimePurchaseOfferDetails().getPriceAmountMicros()).divide(BigDecimal.valueOf(1000000)).toString();
                            String cc = sku.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("pid", sku.getProductId());
                                obj.put("orderid", purchase.getOrderId());
                                obj.put("date", date);
                                obj.put("price", price);
                                obj.put("currency", cc);
                                arr.put(obj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            UnityPlayer.UnitySendMessage(GAMEOBJECT_NAME,  "purchaseSuccess", arr.toString());
        }

        @Override
        public void onFail(int responseCode) {
            // Passes the billing response code as a decimal string, e.g. "1".
            UnityPlayer.UnitySendMessage(GAMEOBJECT_NAME,  "purchaseFailed", String.valueOf(responseCode));
        }
    };

}
