/*
 * A callback contract that hands a billing-library Purchase to onSuccess, or an integer error code
 * to onFail.
 */
package com.evvolia.payment;

import com.android.billingclient.api.Purchase;

public interface PurchaseListener {
    public void onSuccess(Purchase purchase);
    public void onFail(int errCode);
}
