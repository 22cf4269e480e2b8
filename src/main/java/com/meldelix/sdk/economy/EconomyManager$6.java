/*
 * Reacts to the fraud screening of a real-money purchase. Rejection ends the purchase with an
 * error to the primary listener. A pass, or a screening failure or timeout, goes on to the store
 * front's purchase. Each outcome queues a tracking event with quantity 1.
 */
package com.meldelix.sdk.economy;

import android.app.Activity;

import com.meldelix.sdk.economy.listener.ScreenPurchaseListener;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;

import java.util.Map;

class EconomyManager$6
  implements ScreenPurchaseListener
{
  final EconomyManager manager;
  final String trackingId;
  final Item item;
  final Activity activity;
  final Map additionalProperties;

  EconomyManager$6(EconomyManager manager, String trackingId, Item item, Activity activity, Map additionalProperties)
  {
    this.manager = manager;
    this.trackingId = trackingId;
    this.item = item;
    this.activity = activity;
    this.additionalProperties = additionalProperties;
  }

  /**
   * Screening failure does not block the purchase: after the timeout-or-failure events are queued,
   * the purchase proceeds as if screened.
   */
  public final void onError(EconomyErrorCode errorCode, String message)
  {
    EconomyLog.w(EconomyManager.LOG_TAG, "Screen purchase - Failure (Allow anyway!)");
    EconomyTrackHelper.LogRealMoneyPurchaseCallPaymentProcessor();
    EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(this.trackingId, PurchaseTrackingEvent.PurchaseEventName.SCREEN_TIMED_OUT_OR_FAILED, null, message, this.item, 1, null));
    EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(this.trackingId, PurchaseTrackingEvent.PurchaseEventName.SCREEN_TIMED_OUT_OR_FAILED, null, message, this.item, 1, null));
    this.manager.mStoreFront.purchase(this.item, this.activity, this.additionalProperties, this.trackingId);
  }

  public final void onSuccess(boolean rejected)
  {
    // A rejected purchase reports PurchaseRejected for the item's SKU and never reaches the store
    // front.
    if (rejected)
    {
      EconomyLog.w(EconomyManager.LOG_TAG, "Screen purchase - REJECT!");
      EconomyTrackHelper.logRealMoneyPurchaseScreenRejected();
      EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(this.trackingId, PurchaseTrackingEvent.PurchaseEventName.SCREEN_REJECTED, null, "Screen Purchase was Rejected", this.item, 1, null));
      this.manager.mPrimaryListener.onPurchaseError(this.item.getSku(), EconomyErrorCode.PurchaseRejected, "Purchase was rejected by screening process");
      return;
    }
    // Tracked as a payment-processor call, the same as the failure path, before the purchase
    // starts.
    EconomyTrackHelper.LogRealMoneyPurchaseCallPaymentProcessor();
    EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(this.trackingId, PurchaseTrackingEvent.PurchaseEventName.SCREEN_SUCCEEDED, null, null, this.item, 1, null));
    this.manager.mStoreFront.purchase(this.item, this.activity, this.additionalProperties, this.trackingId);
  }
}
