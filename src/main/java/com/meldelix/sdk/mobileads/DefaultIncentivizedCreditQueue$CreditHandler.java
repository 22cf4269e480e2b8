/*
 * Delivers incentivized credits to the app's delegate from a background looper and keeps retrying
 * them until they are processed or run out of attempts. Every message is handled on that looper,
 * so mPaused and mPendingSend are only touched on one thread, while mDelegate is written from
 * outside and is volatile. A QUEUE message sends every stored credit and reschedules itself,
 * IMMEDIATE persists and sends one new credit, PROCESSED drops a credit the app has handled, and
 * PAUSE and RESUME hold back and restart the periodic loop. Each attempt increments the credit's
 * notification count and then either saves it again or, at the retry limit, removes it from
 * storage.
 */
package com.meldelix.sdk.mobileads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meldelix.sdk.mobileads.adengine.PendingCreditStorage;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.List;

class DefaultIncentivizedCreditQueue$CreditHandler extends Handler {

    /**
     * Message codes read in handleMessage; the outer queue class builds its messages from them
     * too.
     */
    public static final int MESSAGE_TYPE_QUEUE = 1;
    public static final int MESSAGE_TYPE_IMMEDIATE = 2;
    public static final int MESSAGE_TYPE_PAUSE = 3;
    public static final int MESSAGE_TYPE_RESUME = 4;
    public static final int MESSAGE_TYPE_PROCESSED = 5;
    
    private final AdReportService mReportService;
    private final AdConfiguration mConfiguration;
    private final PendingCreditStorage mCreditStorage;
    private final Handler mMainHandler;
    /**
     * mPaused is set by PAUSE and cleared by RESUME; mPendingSend records that a QUEUE pass was
     * skipped while paused, so RESUME knows it must restart the loop.
     */
    private boolean mPaused, mPendingSend;
    /**
     * setAdsDelegate writes this directly from the caller's thread rather than through a message,
     * so it is volatile; it is read on the handler thread.
     */
    volatile AdsDelegate mDelegate;

    public DefaultIncentivizedCreditQueue$CreditHandler(PendingCreditStorage creditStorage, 
            AdReportService reportService,
            AdConfiguration configuration,
            Looper looper, Handler mainHandler) {
        super(looper);
        mCreditStorage = creditStorage;  
        mReportService = reportService;
        mConfiguration = configuration;
        mMainHandler = mainHandler;
    }

    private void handleQueuedCredits() {
        // A null result from storage is treated as no pending credits.
        List<IncentivizedCredit> credits = mCreditStorage.getPendingCredits();

        if (null != credits) {
            for (IncentivizedCredit credit : credits) {
                sendNotification(credit);
                if (AdLog.isEnabled()) AdLog.d(DefaultIncentivizedCreditQueue.LOG_TAG, "Notification sent for rewardClaim: " + credit.getRewardClaim());
            }
        }
    }

    private void runOnMainThread(Runnable runnable) {
        mMainHandler.post(runnable);
    }

    private void sendNotification(final IncentivizedCredit credit) {
        boolean notificationSucceeded = false;
        
        try {
            // Read once into a local so the posted runnable uses the same delegate this attempt
            // checked, even if the field changes before the main thread runs it.
            final AdsDelegate delegate = mDelegate;
            if (null != delegate) {
                // the delegate receives the credit on the main thread
                runOnMainThread(new Runnable() {
                    public void run() {
                        delegate.processCredit(credit);
                    }
                });
                // This is reported as a successful notify as soon as the runnable is posted;
                // whether processCredit finishes is not checked here.
                mReportService.reportIncentivizedCreditNotify(credit.getAdSlotName(),
                        credit.getNotificationCount(), false, true);
            } else {
                mReportService.reportIncentivizedCreditNotify(credit.getAdSlotName(),
                        credit.getNotificationCount(), false, notificationSucceeded);
                
                if (AdLog.isEnabled()) AdLog.e(DefaultIncentivizedCreditQueue.LOG_TAG, "No delegate configured to receive Incentivized Credit notifications");
            }
        } finally {
            // Runs even if posting or reporting throws, so every attempt counts toward the limit.
            // Example: with a retry limit of 3, the attempt that raises the count from 2 to 3
            // removes the credit and sends the final report, while at count 1 the credit is saved
            // back for the next pass.
            credit.incrementNotificationCount();
            
            // if we've exhausted the retry count, remove the credit from the queue
            if (credit.getNotificationCount() >= mConfiguration.getIncentivizedCreditRetryLimit()) {
                mCreditStorage.removeCredit(credit);
                // The final report reads mDelegate again, so success here means a delegate is set
                // at this moment.
                mReportService.reportIncentivizedCreditNotify(credit.getAdSlotName(),
                        credit.getNotificationCount(), true, null != mDelegate || notificationSucceeded);
            } else {
                mCreditStorage.saveCredit(credit);
            }   
        }
    }
    
    @Override
    public void handleMessage(Message message) {
        switch(message.what) {
        case MESSAGE_TYPE_QUEUE: {
            if (mPaused) {
                mPendingSend = true;
                if (AdLog.isEnabled()) AdLog.i(DefaultIncentivizedCreditQueue.LOG_TAG, "Deferred sending of credits, service is paused");
                break;
            }
            handleQueuedCredits();
            // Schedules the next pass. The configured interval is in seconds, so 30 becomes 30000
            // ms. This line is only reached when not paused, so a paused handler stops the loop.
            sendEmptyMessageDelayed(MESSAGE_TYPE_QUEUE, 1000l * mConfiguration.getIncentivizedCreditRetryInterval());
            break;
        }
        case MESSAGE_TYPE_IMMEDIATE: {
            if (message.obj instanceof IncentivizedCredit) {
                IncentivizedCredit credit = (IncentivizedCredit)message.obj;
                // The first step is to persist the credit just in case we don't successfully notify
                // the upstream delegate.
                mCreditStorage.saveCredit(credit);
                sendNotification(credit);
            } else if (AdLog.isEnabled()) {
                AdLog.e(DefaultIncentivizedCreditQueue.LOG_TAG, "Unexpected object type passed to credit handler: " + message.obj);
            }
            break;
        }
        case MESSAGE_TYPE_PAUSE: {
            mPaused = true;
            break;
        }
        case MESSAGE_TYPE_RESUME: {
            mPaused = false;
            if (mPendingSend) {
                mPendingSend = false;
                // Drops any QUEUE message still waiting, so resuming never leaves two periodic
                // loops running.
                removeMessages(MESSAGE_TYPE_QUEUE);
                sendEmptyMessage(MESSAGE_TYPE_QUEUE);
            }
            break;
        }
        case MESSAGE_TYPE_PROCESSED: {
            if (message.obj instanceof IncentivizedCredit) {
                IncentivizedCredit credit = (IncentivizedCredit)message.obj;
                mReportService
                    .reportIncentivizedCreditProcessed(credit.getAdSlotName());
                // Once removed, the credit is no longer seen by later QUEUE passes, which only
                // read what storage still holds.
                mCreditStorage.removeCredit(credit);
            } else if (AdLog.isEnabled()) {
                AdLog.e(DefaultIncentivizedCreditQueue.LOG_TAG, "Unexpected object type passed to credit handler: " + message.obj);
            }
            break;
        }
        default: {
            super.handleMessage(message);
            break;
        }
        }
    }

    public void pause() {
        // Pause and resume go through the message queue so the flags change on the handler thread,
        // in order with credit messages already queued.
        sendEmptyMessage(MESSAGE_TYPE_PAUSE);
    }

    public void resume() {
        sendEmptyMessage(MESSAGE_TYPE_RESUME);
    }

    public void setAdsDelegate(AdsDelegate delegate) {
        mDelegate = delegate;
    }
}
