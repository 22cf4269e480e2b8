/*
 * Builds a Qihoo 360 pay request from an item and a caller-supplied payload map, launches it
 * through the 360 SDK, and turns the SDK's JSON result into listener callbacks and queued purchase
 * tracking events. purchase checks the activity, then asks getPayIntent for an intent;
 * getPayIntent reports any missing input through the listener and yields null. Otherwise the
 * intent and a per-purchase Cn360IDispatcherCallback go to Matrix.invokeActivity. The callback
 * carries the SKU and tracking id so the asynchronous result can be attributed. Restore is
 * reported as unsupported, and activity results are not handled because the outcome arrives
 * through the callback.
 */
package com.meldelix.sdk.economy.stores.cn360;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.qihoopay.insdk.activity.ContainerActivity;
import com.qihoopay.insdk.matrix.Matrix;
import com.qihoopay.sdk.protocols.IDispatcherCallback;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyEventManager;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.stores.BaseStoreFront;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class Cn360StoreFront extends BaseStoreFront {

    /**
     * Offered payment types, passed unchanged as pay_type_definition on every pay intent; this one
     * static array is shared by all purchases.
     */
    private static final String[] mPayTypeList = new String[] { "zfb",
            "jcard", "qihucard", "mobile_card" };

    public Cn360StoreFront() {
        super();
    }

    public void startup() {
        //nothing to do
    }

    public void updateItemPrices() {
    }

    /**
     * Errors are reported through the listener, not thrown. The payload must be non-null because
     * getPayIntent reads from it directly.
     */
    public void purchase(Item item, Activity activity, Map<String, String> payload, String trackingId) {

        if (activity == null) {
            getListener().onPurchaseError(item.getSku(), EconomyErrorCode.DeveloperError, "Activity is a required parameter");
            return;
        }

        Intent intent = getPayIntent(activity, item, payload);
        // A null intent means getPayIntent has already sent onPurchaseError, so returning here
        // avoids a second error report.
        if (intent == null) {
            return;
        }
        
        // A fresh callback per call keeps each purchase's SKU and tracking id separate, even when
        // several purchases are in flight.
        Cn360IDispatcherCallback callback = new Cn360IDispatcherCallback(item.getSku(), trackingId);
        Matrix.invokeActivity(activity, intent, callback);
    }

    public void closePurchase(RealMoneyPurchase purchase) {

    }

    /**
     * Fails at once: the restore failure is logged first, then the listener is told with
     * DeveloperError.
     */
    public void restoreNonConsumablePurchases() {
        EconomyTrackHelper.logPurchaseRestoreFailure(EconomyErrorCode.DeveloperError.toString());
        getListener().onRestoreNonConsumablePurchasesError(EconomyErrorCode.DeveloperError, "Restore non consumable purchases not supported.");
    }

    /**
     * Purchase results come back through Cn360IDispatcherCallback, not onActivityResult, so no
     * request code is reserved and handleActivityResult never claims a result.
     */
    public int getActivityRequestCode() {
        //always return -1
        return -1;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        //always return false
        return false;
    }


    /**
     * Checks required payload keys in a fixed order (accessToken, qihooUserId, appKey, privateKey,
     * appName) and reports only the first one missing before returning null. appKey and privateKey
     * are checked for presence only and are never put into the intent.
     */
    private Intent getPayIntent(Context ctx, Item item, Map<String, String> payload) {

        boolean isLandscape = false;
        // Boolean.parseBoolean yields true only for "true" in any letter case, so values such as
        // "1" or "yes" leave the screen in portrait.
        String isLandscapeValue = payload.get("isLandscape");
        if (isLandscapeValue != null) {
            isLandscape = Boolean.parseBoolean(isLandscapeValue);
        }

        Intent intent = null;

        String accessToken = payload.get("accessToken");
        if (accessToken == null) {
            getListener().onPurchaseError(item.getSku(), EconomyErrorCode.DeveloperError, "Access token is a required parameter");
            return intent;
        }

        String qihooUserId = payload.get("qihooUserId");
        if (qihooUserId == null) {
            getListener().onPurchaseError(item.getSku(), EconomyErrorCode.DeveloperError, "Qihoo User Id is a required parameter");
            return intent;
        }

        String appKey = payload.get("appKey");
        if (null == appKey) {
            getListener().onPurchaseError(item.getSku(), EconomyErrorCode.DeveloperError, "App Key is a required parameter");
            return intent;
        }

        String privateKey = payload.get("privateKey");
        if (null == privateKey) {
            getListener().onPurchaseError(item.getSku(), EconomyErrorCode.DeveloperError, "Private key is a required parameter");
            return intent;
        }

        String appName = payload.get("appName");
        if (appName == null) {
            getListener().onPurchaseError(item.getSku(), EconomyErrorCode.DeveloperError, "App name is a required parameter");
            return intent;
        }

        // The app user id comes from the shared EconomyManager, not the payload; appUserName is
        // optional.
        String appUserId = EconomyManager.getSharedManager().getZid();
        String appUserName = payload.get("appUserName");
        String productName = item.getLocalizedName();
        String productId = item.getSku();
        // The price is rounded to a whole number before being turned into text, so the SDK never
        // receives a fraction. For example, 5.6 becomes "6" and 5.4 becomes "5".
        String amount = "" + (int)Math.round(item.getLocalizedPrice().getPriceAsDouble());

        // Exactly one currency adjustment is required because its amount becomes the single rate
        // value; zero or several adjustments abort with DeveloperError.
        if (item.getCurrencyAdjustments().size() != 1) {
            getListener().onPurchaseError(item.getSku(), EconomyErrorCode.DeveloperError, "Item must only grant one type of currency");
            return intent;
        }

        // Example: an adjustment amount of 100 gives rate "100", sent alongside the rounded
        // amount.
        String rate = "" + ((AccountAdjustmentRecord) item.getCurrencyAdjustments().get(0)).getAmount();

        Bundle extras = new Bundle();
        extras.putBoolean("screen_orientation", isLandscape);
        extras.putString("access_token", accessToken);
        extras.putString("qihoo_user_id", qihooUserId);
        extras.putString("product_name", productName);
        extras.putString("product_id", productId);
        extras.putString("amount", amount);  // set yuanbao amount
        extras.putString("rate", rate);  //set product to yubao rate
        extras.putString("app_name", appName);  // game or app name.
        // app_user_name is left out entirely when absent rather than sent as null.
        if (appUserName != null) {
            extras.putString("app_user_name", appUserName);
        }
        extras.putString("app_user_id", appUserId);
        extras.putString("notify_uri", "http://notify.example");   // callback url.
        // Zid and Snid are echoed back as extension fields. Snid is joined with an empty string,
        // so a non-string value is sent as its text form.
        extras.putString("app_ext_1", EconomyManager.getSharedManager().getZid());  // data to be returned.
        extras.putString("app_ext_2", EconomyManager.getSharedManager().getSnid()+""); // data to be  returned.

        // payment types offered on the 360 pay screen
        extras.putStringArray("pay_type_definition", mPayTypeList);

        /***
         *  FUNCTIONCODE_PURCHASE = 2;
         */
        extras.putInt("function_code", 2);
        // The intent targets the 360 SDK's ContainerActivity, which receives all the extras above;
        // Matrix.invokeActivity launches it.
        intent = new Intent(ctx, ContainerActivity.class);
        intent.putExtras(extras);
        return intent;
    }

    /**
     * A non-static inner class, so it can reach the enclosing store front's listener.
     */
    class Cn360IDispatcherCallback implements IDispatcherCallback {

        private String mTrackingId;
        private String mItemSku;

        Cn360IDispatcherCallback(String itemSku, String trackingId) {
            mItemSku = itemSku;
            mTrackingId = trackingId;
        }

        @Override
        public void onFinished(String data) {
            EconomyLog.d("Cn360", "mPayCallback, data is " + data);
            JSONObject json;
            try {
                // Both error_code and error_msg must be present. A missing key or malformed data
                // throws JSONException, which is reported as ParseError with the exception's
                // message.
                json = new JSONObject(data);
                int errorCode = json.getInt("error_code");
                String errorMsg = json.getString("error_msg");
                EconomyLog.d("Cn360", "error code is " + errorCode);
                EconomyLog.d("Cn360", "error message is " + errorMsg);

                /***
                 * Error Code
                 * 0 -- 支付成功
                 * 1 -- 支付失败
                 * -1 -- 用户中途取消
                 */
                if (errorCode == 0) {
                    // On success, PAYMENT_COMPLETED is queued and then PURCHASE_SUCCEEDED, both
                    // under the same tracking id. The listener then gets success pending grant,
                    // with no purchase object.
                    EconomyTrackHelper.LogRealMoneyPurchaseSuccessPendingGrant();
                    EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(mTrackingId, PurchaseTrackingEvent.PurchaseEventName.PAYMENT_COMPLETED, null, null, null, 0, null));
                    EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(mTrackingId, PurchaseTrackingEvent.PurchaseEventName.PURCHASE_SUCCEEDED, null, null, null, 0, null));
                    getListener().onPurchaseSuccessPendingGrant(mItemSku, null);
                } else if (errorCode == 1) {
                    EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(mTrackingId, PurchaseTrackingEvent.PurchaseEventName.PAYMENT_FAILED, null, errorMsg !=null ? errorMsg:"Server Communication Error", null,  0, null));
                    // Failure is reported to the listener as ServerCommunicationError, carrying
                    // the SDK's own message.
                    getListener().onPurchaseError(mItemSku, EconomyErrorCode.ServerCommunicationError, errorMsg);
                } else if (errorCode == -1) {
                    EconomyTrackHelper.LogRealMoneyPurchaseSuccessPendingGrant();
                    // Cancellation queues PAYMENT_CANCELLED and then calls onPurchaseCancel. A
                    // code other than 0, 1 or -1 matches no branch, so no listener callback fires
                    // for it.
                    EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(mTrackingId, PurchaseTrackingEvent.PurchaseEventName.PAYMENT_CANCELLED, null, null, null,  0, null));
                    getListener().onPurchaseCancel(mItemSku, null);
                }
            } catch (JSONException e) {
                getListener().onPurchaseError(mItemSku, EconomyErrorCode.ParseError, e.getLocalizedMessage());
            }
        }
    }

}
