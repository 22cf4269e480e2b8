package com.meldelix.sdk.mobileads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.List;
import java.util.Map;

/**
 * Base functionality of the various kinds of creative adapters. This is a partial implementation, and must be
 * extended to be used.
 */
public abstract class BaseCreativeAdapter implements CreativeAdapter {

    /**
     * This delegate will receive callbacks from the creative adapter as things progress.
     *
     * It WILL BE set to null when the ad is destroyed.
     */
    protected CreativeAdapterDelegate mDelegate = null;

    /**
     * Ad *service* used when reporting interaction
     */
    protected final AdReportService mReportService;

    /**
     * This is the ad that this creative adapter will present.
     */
    protected LineItem mAd;

    /**
     * This is the ad content for this adapter
     */
    protected final AdContent mContent;

    /**
     * The container where the ad is being shown; may be null until set explicitly
     */
    protected AdContainer mContainer;

    protected BaseCreativeAdapter(LineItem ad,
                                  CreativeAdapterDelegate delegate,
                                  AdReportService reportService) {
        // A null content makes the other constructor pick the content from the ad itself.
        this(ad, delegate, reportService, null);
    }

    
            
    protected BaseCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate,
            AdReportService reportService, AdContent content) {
        // mAd must be assigned before selectAdContent runs, because that method reads
        // mAd.getAdContents().
        mDelegate = delegate;
        mAd = ad;
        if (content == null) {
            // This call runs during construction, before any subclass fields are initialized. An
            // override must rely only on mAd.
            mContent = selectAdContent();
        } else {
            mContent = content;
        }
        // This is assigned after selectAdContent, so mReportService is still null while content is
        // being selected.
        mReportService = reportService;
    }

    public void requestClose() {
        if (mDelegate != null) {
            mDelegate.onCreativeAdapterRequestClose(this);
        }
    }

    public boolean isSafeToRotate() {
        return true;
    }

    public boolean isSafeToReuse() {
        return false;
    }

    public boolean isAdTranslucent() {
        return false;
    }

    /**
     * Return true if this creative adapter should always be loaded as
     * soon as it is constructed.
     */
    public boolean isDirect() {
        return false;
    }

    public void onCallerActivityPause() {

    }

    public void onCallerActivityResume() {

    }
    public void onCloseAllowedChanged () {
        // Nothing happens until a container has been set or after destroyAd. Otherwise the close
        // button follows the delegate's current isCloseAllowed.
        if (mContainer != null && mDelegate != null) {
            if (mDelegate.isCloseAllowed()) {
                mContainer.showCloseButton();
            } else {
                mContainer.hideCloseButton();
            }
        }
    }

    public void onReusedAd(LineItem newAd) {

        // no-op

    }

    /**
     * mAd must be non-null here. The delegate is told only when the redirect URL is non-empty and
     * a delegate is attached.
     */
    protected void doClick() {
        String redirectUrl = mAd.getRedirectURL();
        if (!TextUtils.isEmpty(redirectUrl) && mDelegate != null) {
            mDelegate.openURL(redirectUrl);
            mDelegate.onClickedAd(this);
        }

        // The click is reported in every case, even with an empty URL or after destroyAd.
        mReportService.reportClick(mAd, redirectUrl);
    }

    public void showDirectAd() {
        // do nothing
    }

    public void showToast(String text, int duration) {
        // do nothing

    }

    /**
     * Texts come from the ad's watch-to-earn localization map. A missing map, a missing key or a
     * null value falls back to the English default. The positive button stops and the negative
     * button resumes.
     */
    protected static AlertDialog getConfirmDismissDialog(Context context, LineItem ad,
                                                      DialogInterface.OnClickListener stopClickListener,
                                                      DialogInterface.OnClickListener resumeClickListener) {
        String confirmDismissMessage = null;
        String confirmDismissStopButton = null;
        String confirmDismissResumeButton = null;

        Map<String, String> localizations = ad.getWatchToEarnLocalizationMap();
        if (localizations != null) {
            if (localizations.containsKey("confirmDismissMessage")) {
                confirmDismissMessage = localizations.get("confirmDismissMessage");
            }
            if (localizations.containsKey("confirmDismissStopButton")) {
                confirmDismissStopButton = localizations.get("confirmDismissStopButton");
            }
            if (localizations.containsKey("confirmDismissResumeButton")) {
                confirmDismissResumeButton = localizations.get("confirmDismissResumeButton");
            }
        }

        // This also covers a key that is present but mapped to null.
        if (confirmDismissMessage == null) {
            confirmDismissMessage = "Are you sure you want to exit? You won't get the reward.";
        }
        if (confirmDismissStopButton == null) {
            confirmDismissStopButton = "Yes";
        }
        if (confirmDismissResumeButton == null) {
            confirmDismissResumeButton = "No";
        }

        AlertDialog.Builder confirmDismissBuilder = new AlertDialog.Builder(context);
        confirmDismissBuilder.setMessage(confirmDismissMessage);
        confirmDismissBuilder.setPositiveButton(confirmDismissStopButton, stopClickListener);
        confirmDismissBuilder.setNegativeButton(confirmDismissResumeButton,resumeClickListener);
        AlertDialog confirmDismissDialog = confirmDismissBuilder.create();

        return confirmDismissDialog;

    }

    /**
     * Later delegate callbacks are skipped wherever mDelegate is null-checked, as in requestClose
     * and doClick.
     */
    public void destroyAd() {
        // release the delegate so no further callbacks are sent
        mDelegate = null;
    }

    /**
     * Only missing content is flagged here; subclasses may add further checks.
     */
    public AdValidation validateAd() {

        AdValidation validation = new AdValidation();
        if (mContent == null) {
            validation.errorMessage = "ad response had no content";
        }

        return validation;

    }

    CreativeAdapterDelegate getDelegate() {
        return mDelegate;
    }

    /**
     * Returns the first CONTENT or THIRDPARTY entry in list order and skips other classes.
     * getAdContents must be non-null.
     */
    protected AdContent selectAdContent() {
        List<AdContent> allContent = mAd.getAdContents();
        
                
        for (AdContent c : allContent) {

            AdContent.ContentClass contentClass = c.getContentClass();
            
                        
            if (AdContent.ContentClass.CONTENT.equals(contentClass)) {
                return c;
            } else if (AdContent.ContentClass.THIRDPARTY.equals(contentClass)) {
                return c;
            }

        }

        // No matching content leaves mContent null, which validateAd then reports.
        return null;

    }

}
