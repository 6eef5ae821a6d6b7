/*
 * Declares an empty interface that has no methods for implementers to provide.
 */
package com.evvolia.payment;

public interface PurchaseAsyncListener {
}
