/*
 * Owns the background thread and handler that deliver incentivized credits, and forwards the
 * public queue calls to that handler as messages. start must run first: it builds the main-thread
 * handler, the shared credit storage, the background HandlerThread and the CreditHandler, then
 * sends the first QUEUE message to begin periodic retries. addCredit, onCreditProcessed, pause,
 * resume and setAdsDelegate all use mCreditHandler, so they need start to have run and destroy not
 * yet.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.meldelix.sdk.mobileads.adengine.PendingCreditStorage;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.List;

class DefaultIncentivizedCreditQueue implements IncentivizedCreditQueue {
    
    static final String LOG_TAG = DefaultIncentivizedCreditQueue.class.getSimpleName();
    
    private final AdReportService mReportService;
    private final AdConfiguration mConfiguration;
    private HandlerThread mCreditThread;
    private DefaultIncentivizedCreditQueue$CreditHandler mCreditHandler;
    private PendingCreditStorage mCreditStorage;
    private Handler mMainHandler;
    
    DefaultIncentivizedCreditQueue(AdReportService reportService, AdConfiguration configuration) {
        mReportService = reportService;
        mConfiguration = configuration;
    }

    public void addCredit(IncentivizedCredit credit) {
        // Null credits and credits missing required fields are dropped silently; valid ones go to
        // the handler thread, which saves each one before notifying.
        if ((null != credit) && credit.hasRequiredFields()) {
            mCreditHandler.sendMessage(mCreditHandler.obtainMessage(DefaultIncentivizedCreditQueue$CreditHandler.MESSAGE_TYPE_IMMEDIATE, credit));
        }
    }

    public void destroy() {
        if (null != mCreditHandler) {
            // Cleared before the thread quits so no queued or delayed credit message stays on its
            // looper.
            mCreditHandler.removeCallbacksAndMessages(null); // remove 1) any queued up messages, and 2) pending messages
            mCreditHandler = null;
        }
        
        if (null != mCreditThread) {
            mCreditThread.quit();
            mCreditThread = null;
        }
        
        if (null != mMainHandler) {
            // Removes delegate callbacks already posted to the main thread, so processCredit does
            // not run after destroy.
            mMainHandler.removeCallbacksAndMessages(null); // remove any pending callbacks
            mMainHandler = null;
        }
    }
    
    @Override
    public List<IncentivizedCredit> getCredits() {
        // Before start there is no storage, so an empty list is returned; destroy does not clear
        // the storage, so its credits are still returned afterwards.
        return (null == mCreditStorage) ?
                new ArrayList<IncentivizedCredit>() : mCreditStorage.getPendingCredits();
    }

    @Override
    public void onCreditProcessed(IncentivizedCredit credit) {
        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "Removing credit for rewardClaim: " + credit.getRewardClaim());
        }
        
        mCreditHandler.sendMessage(mCreditHandler.obtainMessage(DefaultIncentivizedCreditQueue$CreditHandler.MESSAGE_TYPE_PROCESSED, credit));
    }
    
    @Override
    public void pause() {
        mCreditHandler.pause();
    }

    @Override
    public void resume() {
        mCreditHandler.resume();
        
    }

    @Override
    public void setAdsDelegate(AdsDelegate delegate) {
        mCreditHandler.setAdsDelegate(delegate);
    }
    
    @Override
    public void start(Context applicationContext, AdsDelegate delegate, ClientConfigOptions options) {
        mMainHandler = new Handler(applicationContext.getMainLooper());
        mCreditStorage = PendingCreditStorage.getSharedStorage(applicationContext);
        mCreditThread = new HandlerThread("AdsIncentivizedCreditThread", Process.THREAD_PRIORITY_BACKGROUND);
        mCreditThread.start();
        mCreditHandler = new DefaultIncentivizedCreditQueue$CreditHandler(mCreditStorage, mReportService, mConfiguration, mCreditThread.getLooper(), mMainHandler);
        mCreditHandler.setAdsDelegate(delegate);
        // Starts the first pass right away; CreditHandler then repeats it every retry interval.
        mCreditHandler.sendEmptyMessage(DefaultIncentivizedCreditQueue$CreditHandler.MESSAGE_TYPE_QUEUE);
    }
}
