/*
 * Abstract base for the network layer that purchase and data code call through, with one request
 * method per server operation, each reporting back through a RemoteRequestListener. The static
 * getInstance picks the DAPI or HTTP subclass from the shared configuration's network mode. The
 * base class holds state the subclasses share: the application context and screen-size bucket set
 * by initialize, and airplane-mode and stopped flags set from outside. It also supplies helpers
 * that build common request fields: a comma-joined list of acknowledged player message codes, and
 * the device time zone name and offset.
 */
package com.meldelix.sdk.economy.remoteservice;

import android.content.Context;
import android.content.res.Configuration;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyConfiguration.NetworkMode;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RemoteService
{
    private static final String LOG_TAG = RemoteService.class.getSimpleName();
    protected Context mContext;
    /**
     * Stays -1 until initialize reads the screen configuration successfully, so -1 means the size
     * is unknown.
     */
    protected int mScreenLayout = -1;
    protected boolean mAirplaneMode = false;
    protected boolean mRemoteServiceStopped = false;
    
    public static RemoteService getInstance()
    {
        // The mode is read on every call, so changing the configured network mode sends later
        // calls to the other subclass; each branch returns that subclass's own instance.
        return EconomyConfiguration.sharedConfiguration().getNetworkMode() == NetworkMode.DAPI ? DapiRemoteService.getInstance()
                : HttpRemoteService.getInstance();
    }

    /**
     * Status code that subclasses pass to onError; BaseStoreFront compares error codes against it
     * to tell a server rejection, which marks the transaction FAILED or RECONCILED, from other
     * errors, which leave it for a retry.
     */
    public static int getServerRejectedRequestCode()
    {
        return 428;
    }

    public abstract void finishIAPPurchase(JSONObject transactionData, RemoteRequestListener listener);

    /**
     * Joins the codes of the player messages the in-memory cache returns for the flag true, for
     * example codes A and B give "A,B". If an exception occurs it is logged and whatever was built
     * so far is returned.
     */
    protected String getAcknowledgedPlayerMessageCodes()
    {
        StringBuilder builder = new StringBuilder();
        try {
            List<PlayerMessage> messages = LocalStorage.getInstance().getInMemoryCache().getPlayerMessages(true);
            for (PlayerMessage message : messages) {
                builder.append(message.getCode());
                builder.append(",");
            }
            // Removes the trailing comma only when at least one code was appended; without this
            // guard an empty list would call deleteCharAt(-1) and throw.
            if (!messages.isEmpty()) {
                builder.deleteCharAt(builder.length() - 1);
            }
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not get acknowledged player messages codes", e);
        }

        return builder.toString();
    }
    
    protected String getTimeZone()
    {
        TimeZone tz = TimeZone.getDefault();
        // Asks for the daylight-saving short name only when the current moment is in daylight
        // time, so the same zone reports its summer or winter abbreviation.
        return tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.SHORT);
    }

    protected String getTimeZoneOffset()
    {
        // The "Z" pattern formats the current offset from UTC as sign, hours and minutes, for
        // example "-0800".
        SimpleDateFormat format = new SimpleDateFormat("Z", Locale.getDefault());
        return format.format(new Date());
    }

    public void initialize(Context appContext)
    {
        mContext = appContext;
        
        try
        {
            // The mask keeps only the screen-size bits of screenLayout; if anything here throws,
            // mScreenLayout keeps its -1.
            mScreenLayout = mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        }
        catch (Exception e)
        {
            EconomyLog.e(LOG_TAG, "Could not determine screen layout value!", e);
        }
    }

    public boolean isAirplaneMode()
    {
        return mAirplaneMode;
    }

    public boolean isRemoteServiceStopped() {
        return mRemoteServiceStopped;
    }

    public abstract void logCount(JSONObject allCounts);

    public abstract void mapPlayer(JSONObject mappingData, RemoteRequestListener listener);

    public abstract void mergePlayerData(RemoteRequestListener listener);

    public abstract void onDestroy();

    public abstract void recordEvents(JSONArray eventsJSONArray, RemoteRequestListener listener);

    public abstract void storeCounters(JSONObject countersJSON, RemoteRequestListener listener);

    public void setAirplaneMode(boolean netState)
    {
        mAirplaneMode = netState;
    }

    public void setRemoteServiceStopped(boolean remoteServiceStopped) {
        mRemoteServiceStopped = remoteServiceStopped;
    }

    public abstract void storeCustomAttributes(JSONObject customAttributes, RemoteRequestListener listener);

    public abstract void fetchStartupData(RemoteRequestListener listener);

    public abstract void fetchItemCatalog(RemoteRequestListener listener);

    public abstract void fetchCurrenciesAndGoods(RemoteRequestListener listener);

    public abstract void fetchUserAccountData(RemoteRequestListener listener);

    public abstract void fetchAllCustomAttributes(JSONObject variableArray, RemoteRequestListener listener); 

    public abstract void applyIncentive(JSONObject transaction, RemoteRequestListener listener);

    public abstract void prepareIncentive(JSONObject transaction, RemoteRequestListener listener);

    public abstract void createVirtualTransaction(JSONObject transaction, RemoteRequestListener listener);

    public abstract void createVirtualTransactions(JSONArray transactions, RemoteRequestListener listener);

    public abstract void fetchRealMoneyPurchases(JSONObject transactionCodes, RemoteRequestListener listener);

    public abstract void revertTransactions(JSONObject transactions, RemoteRequestListener listener);

    public abstract void createIAPPurchase(JSONObject transactionData, RemoteRequestListener listener);

    /**
     * Subclasses that keep local request state can override this; the base version has nothing to
     * clear.
     */
    public void wipeAll() {
        // no op
    }
    
    public abstract void screenIAPPurchase(JSONObject transactionData, RemoteRequestListener listener);

    public abstract void failIAPPurchase(JSONObject transactionData, RemoteRequestListener listener);

}
