package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.meldelix.sdk.mobileads.mraid.MRAIDBridge;
import com.meldelix.sdk.mobileads.mraid.MRAIDContent;
import com.meldelix.sdk.mobileads.mraid.MRAIDDelegate;
import com.meldelix.sdk.mobileads.mraid.MRAIDSupportedFeatures;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.mraid.util.Dips;
import com.meldelix.sdk.mobileads.mraid.util.MRAIDBaseDelegate;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MRAIDDelegate used in conjunction with {@link MRAIDCreativeAdapter}
 */
class AdapterMRAIDDelegate extends MRAIDBaseDelegate {

    /**
     * Shared with the adapter, whose fields this delegate reads and replaces directly, including
     * mWebView.
     */
    final MRAIDCreativeAdapter adapter;

    AdapterMRAIDDelegate(final MRAIDCreativeAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Adds up left offsets up the parent chain until the parent is the root view. The view must be
     * attached, or the cast or recursion fails at the top.
     */
    private int getRelativeLeft(View myView) {
        if (myView.getParent() == myView.getRootView()) {
            return myView.getLeft();
        } else {
            return myView.getLeft() + getRelativeLeft((View) myView.getParent());
        }
    }

    /**
     * Same walk as getRelativeLeft, for top offsets.
     */
    private int getRelativeTop(View myView) {
        if (myView.getParent() == myView.getRootView()) {
            return myView.getTop();
        } else {
            return myView.getTop() + getRelativeTop((View) myView.getParent());
        }
    }

    /**
     * Checks a resize request in pixels, against the root view's bounds. A missing or mistyped key
     * throws JSONException, which ends up as false.
     */
    private boolean isValidResizePlacement(final MRAIDWebView webview, final JSONObject json) {
        try {
            final boolean allowOffscreen = json.getBoolean("allowOffscreen");

            final ViewGroup parent = (ViewGroup) webview.getRootView();

            final Rect parentRect = new Rect(parent.getLeft(), parent.getTop(),
                    parent.getRight(), parent.getBottom());

            final int xOffset = Dips.dipsToIntPixels(json.getInt("offsetX"), adapter.mWebView.getContext());
            final int yOffset = Dips.dipsToIntPixels(json.getInt("offsetY"), adapter.mWebView.getContext());

            final int width = Dips.dipsToIntPixels(json.getInt("width"), adapter.mWebView.getContext());
            final int height = Dips.dipsToIntPixels(json.getInt("height"), adapter.mWebView.getContext());

            final ViewGroup oparent;

            // The banner parent saved on the first resize is used because the web view has since
            // been moved into the holder layout.
            if (adapter.originalParentView != null) {
                oparent = adapter.originalParentView;
            } else {
                oparent = (ViewGroup) adapter.mWebView.getParent();
            }

            final int top = (yOffset) + (getRelativeTop(oparent));
            final int left = (xOffset) + (getRelativeLeft(oparent));

            /** No offscreen means the resize layout will appear fully within the
             defined screen/app area. */
            if (!allowOffscreen) {
                Rect resized = new Rect(left, top, left + width, top + height);
                if (parentRect.contains(resized))
                    return true;
                else {
                    // check if it is equal to rootView if is positioned at
                    // bottom
                    int sy = top - Math.abs(top + height - parentRect.height());
                    Rect resized2 = new Rect(left, sy, left + width, sy + height);
                    if (parentRect.contains(resized2))
                        return true;
                }
            } else /** close button must always be clickable or visible */ {
                final String closeButton = json.getString("customClosePosition");

                /** Right now we only support those close buttons that appear on
                 the top right corner of the container. */
                if (closeButton != null && closeButton.equals("top-right")) {
                    // Only the top-right corner point has to lie inside the root. Other close
                    // positions fall through to false.
                    if (parentRect.contains((left + width), top)) {
                        return true;
                    } else {
                        Log.e(MRAIDCreativeAdapter.LOG_TAG, "Allow Offscreen was true, but close-button was out of bounds");
                        return false;
                    }
                }
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Restores the size and margins recorded on the first resize. If defaultDimensions is null,
     * the exception is only logged.
     */
    private void undoResizeChanges() {
        try {
            final RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) adapter.mWebView.getLayoutParams();
            rp.width = adapter.defaultDimensions.w;
            rp.height = adapter.defaultDimensions.h;
            rp.topMargin = adapter.defaultDimensions.y;
            rp.leftMargin = adapter.defaultDimensions.x;
            adapter.mWebView.setLayoutParams(rp);
        } catch (final Exception e) {
            e.printStackTrace();
            Log.e("ERROR", e.getMessage());
        }
    }

    @Override
    public void close(final MRAIDWebView webview) {
        /**
         * Special case for inline. When an inline ad gets closed, check if it
         * is already in resized state. If it is, then it is moved back to its
         * default dimensions before the regular close handling.
         */
        if (adapter.mPlacementType == MRAIDWebView.PlacementType.Inline &&
            adapter.mWebView.getViewState() == MRAIDWebView.ViewState.Resized) {
            // A resized inline ad returns to its default size and the creative receives that size
            // in dp before the normal close handling runs.
            undoResizeChanges();

            adapter.mDelegate.onAdCollapsed();

            if (adapter.defaultDimensions != null) {
                final float w = Dips.pixelsToFloatDips(adapter.defaultDimensions.w,
                        adapter.mWebView.getContext());

                final float h = Dips.pixelsToFloatDips(adapter.defaultDimensions.h,
                        adapter.mWebView.getContext());

                final MRAIDBridge bridge = adapter.mWebView.getBridge();

                final String sizeChangeJsonStr = bridge.createJsonForSizechange(w, h).toString();

                bridge.sendChangeEvent(sizeChangeJsonStr);
            }
        }
        /**
         * Regular processing of default state of ad / interstitial
         */
        adapter.handleClose();
    }

    @Override
    public void collapse(final MRAIDWebView webview) {
        // Collapse merges with close, as we simply destroy the WebView and
        // related banner structures

        adapter.handleCloseExpanded();
        /**
         * Send a size change event when the ad goes back to "default" state.
         */
        adapter.mWebView.getBridge().fireSizeChangeEvent(adapter.mWebView);
    }

    @Override
    public void credit(final MRAIDWebView webview, final String provider, final String customData) {
        if (!TextUtils.isEmpty(provider) && !TextUtils.isEmpty(customData)) {
            adapter.mAd.getIncentivizedCredit().updateProviderPayload(provider, customData);
        }

        // Delegate callback
        if (adapter.mDelegate != null) {
            adapter.mDelegate.onIncentivizedAdCredit();
        }
    }

    /**
     * Handles expand by moving the web view into a new interstitial activity.
     *
     * @param webview The MRAID WebView that hit expand
     * @return Whether or not the expand was successful
     */
    @Override
    public boolean expand(final MRAIDWebView webview) {
        final boolean expandSuccess;

        // With no container there is nothing to detach from, and expand fails without changing
        // state.
        if (adapter.mContainer != null) {
            ((ViewGroup) adapter.mWebView.getParent()).removeView(adapter.mWebView);

            // Set before the activity starts, so destroyAd() is ignored from this point on.
            adapter.mIsExpanded = true;

            final Intent intent = new Intent(adapter.mContext, InterstitialActivity.class);
            // The activity gets only the delegate id and finds the adapter through
            // InterstitialAdContainerDelegateProvider.
            intent.putExtra("DELEGATE_ID",
                    adapter.mInterstitialContainerDelegateId.getId());

            if (webview.orientationProperties != null) {
                final String orientProp = webview.orientationProperties.toString();

                intent.putExtra("orientationProperties", orientProp);
            }

            // The full-screen size is sent before the new activity starts.
            adapter.sendExpandSizeChange(webview);

            adapter.mContext.startActivity(intent);
            expandSuccess = true;
        } else {
            expandSuccess = false;
        }

        return expandSuccess;
    }

    /**
     * Returns 0 when the platform has no status_bar_height dimension.
     */
    public int getStatusBarHeight(final Context context) {
        int height = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            height = context.getResources().getDimensionPixelSize(resourceId);

        return height;
    }

    @Override
    public MRAIDSupportedFeatures getSupportedFeatures(final MRAIDWebView webview) {
        final boolean isFacebookSupported = (adapter.getFacebookDelegate() != null);
        return new MRAIDSupportedFeatures(adapter.mContext, isFacebookSupported);
    }

    @Override
    public void hideView(final MRAIDWebView webview, final View view) {
        if (adapter.mContainer != null) {
            adapter.mContainer.hideOverlay(view);
            adapter.mWebView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFailedToLoad(final MRAIDWebView webview) {
        // Only the first load or failure result reaches the delegate. Later ones are dropped.
        if (adapter.mDelegate != null && !adapter.mLoadComplete) {
            adapter.mDelegate.onFailedToLoadAd(
                    adapter, "Unable to load MRAID");
        }
        adapter.mLoadComplete = true;
    }

    @Override
    public void onLoaded(final MRAIDWebView webview) {
        if (adapter.mDelegate != null &&
                !adapter.mLoadComplete) {
            adapter.mDelegate.onLoadedAd(adapter);
        }

        adapter.mLoadComplete = true;

        // The size event fires on every load, including reloads after collapse.
        adapter.mWebView.getBridge().fireSizeChangeEvent(adapter.mWebView);
    }

    /**
     * Replaces the web view with an interstitial one that loads expandingUrl, and shows it in a
     * new activity. Without a container nothing happens.
     */
    @Override
    public void openMRAID(final MRAIDWebView webview, final String expandingUrl) {
        if (adapter.mContainer != null) {
            adapter.mIsExpanded = true;

            ((ViewGroup) adapter.mWebView.getParent()).removeView(adapter.mWebView);

            adapter.mWebView.removeAllViews();
            adapter.mWebView.destroy();
            adapter.mWebView = null;

            { //Create and launch a new interstitial activity
                adapter.mWebView = new MRAIDWebView(adapter.mContext,
                        new AdapterMRAIDDelegate(adapter));
                adapter.mWebView.setMRAIDInternalEnabled(adapter.supportsInternalFeatures());
                adapter.mWebView.setPlacementType(MRAIDWebView.PlacementType.Interstitial);

                adapter.mWebView.loadMRAIDContent(new MRAIDContent(expandingUrl,
                        null, adapter.mContext));

                final Intent intent = new Intent(adapter.mContext, InterstitialActivity.class);
                intent.putExtra("DELEGATE_ID",
                        adapter.mInterstitialContainerDelegateId.getId());

                adapter.mContext.startActivity(intent);
            }
        }
    }

    @Override
    public void openURL(final MRAIDWebView webview, final String url) {
        adapter.openWithUrl(url, true);
    }

    @Override
    public boolean playVideo(final MRAIDWebView webview, final String url,
            final MRAIDDelegate.PlayVideoCallback callback) {
        // This always reports success. Load failures come back later through the callback.
        adapter.playVideo(url, callback);

        return true;
    }

    @Override
    public void proceed(final MRAIDWebView webview) {
        if (adapter.mDelegate != null) {
            adapter.mDelegate.handleSerialW2EProceed();
        }
    }

    @Override
    public void report(final MRAIDWebView webview, final String reportFormat, final JSONObject reportParams) {
        adapter.mReportService.report(adapter.mAd, reportFormat, reportParams);
    }

    /**
     * Handle MRAID resize() call from the client side. It will include all the
     * parameters in the {@link JSONObject} param of the method.
     *
     * @param webview The MRAID WebView that requested the resize
     * @param resizeParams {@link JSONObject} containing all the parameters for
     *            resize from the client to SDK. <ul>
     *            <li><b>height</b>
     *            : requested size anchored on top-left corner of ad(default)-
     *            <i>int</i>
     *            <li>width
     *            : requested size anchored on top-left corner of ad (default)-
     *            <i>int</i>
     *            <li>offsetX
     *            : Offset from the top-left corner of the default ad position
     *            horizontal axis-<i>int</i>
     *            <li>offsetY
     *            : Offset from the top-left corner of the default ad position
     *            vertical axis-<i>int</i>
     *            <li>customClosePosition
     *            -<i>string</i>
     *            <li>allowOffscreen-<i>boolean</i>
     *            </ul>
     * @param bridge A reference to the MRAID Bridge to fire size/error events.
     * @return True if the resize attempt was successful; false otherwise.
     */
    @Override
    public boolean resize(final MRAIDWebView webview, final JSONObject resizeParams,
                          final MRAIDBridge bridge) {
        // Validated to make sure the request is reasonable
        if (!isValidResizePlacement(webview, resizeParams)) {
            Log.e(MRAIDCreativeAdapter.LOG_TAG, "MRAID resize() error: invalid resize placement received");
            bridge.sendErrorEvent(
                    MRAIDBridge.encodeAndQuoteAsJavascriptParameter("MRAID resize() error: " +
                            "invalid resize placement received"));
            return false;
        }

        // Only inline ads resize. An interstitial gets false with no error event.
        if (adapter.mPlacementType == MRAIDWebView.PlacementType.Inline) {

            // Bind these values once, as their position in AdLayout does not change.
            if (adapter.defaultDimensions == null) {
                final int xPos = getRelativeLeft(adapter.mWebView);
                final int yPos = getRelativeTop(adapter.mWebView);

                final int webviewWidth = adapter.mWebView.getWidth();
                final int webviewHeight = adapter.mWebView.getHeight();

                adapter.defaultDimensions = new BannerDimensions(xPos, yPos, webviewWidth, webviewHeight);
            }

            try {
                final int xOffset = Dips.dipsToIntPixels(resizeParams.getInt("offsetX"), adapter.mWebView.getContext());
                int yOffset = Dips.dipsToIntPixels(resizeParams.getInt("offsetY"), adapter.mWebView.getContext());

                final int width = Dips.dipsToIntPixels(resizeParams.getInt("width"), adapter.mWebView.getContext());
                final int height = Dips.dipsToIntPixels(resizeParams.getInt("height"), adapter.mWebView.getContext());

                final boolean allowOffscreen = resizeParams.getBoolean("allowOffscreen");


                final ViewGroup parent = (ViewGroup) webview.getRootView();

                // The web view's current parent; remembered when it is the banner itself
                ViewGroup maybeParent = (ViewGroup) adapter.mWebView.getParent();
                // The parent is remembered only while it is the BannerView. Once in the holder,
                // the web view's parent is the holder instead.
                if (maybeParent instanceof BannerView) {
                    adapter.originalParentView = maybeParent;
                }

                final float jsonWidth = Dips.pixelsToFloatDips(width, adapter.mWebView.getContext());
                final float jsonHeight = Dips.pixelsToFloatDips(height, adapter.mWebView.getContext());
                final String sizeChangeJsonStr = bridge.createJsonForSizechange(jsonWidth, jsonHeight).toString();

                // The creative is told the new size in dp before the layout changes.
                bridge.sendChangeEvent(sizeChangeJsonStr);

                /** First resize: the web view is moved into a holder layout
                 * added to the root view. */
                if (adapter.resizedBannerHolder == null) {
                    if (!allowOffscreen) {
                        /** Check to see if it was already in the screen. If not, shift Y-offset appropriately. */
                        int x = (xOffset) + (getRelativeLeft(maybeParent));
                        int y = (yOffset) + (getRelativeTop(maybeParent));
                        Rect boundRect = new Rect(parent.getLeft(), parent.getTop(), parent.getRight(), parent.getBottom());
                        Rect scaleRect = new Rect(x, y, x + width, y + height);
                        if (!boundRect.contains(scaleRect) && !allowOffscreen) {
                            int diff = Math.abs(y + height - boundRect.height());
                            int value = y - diff;

                            scaleRect.set(x, value, x + width, value + height);

                            if (boundRect.contains(scaleRect)) {
                                // Same upward shift as isValidResizePlacement, applied only if the
                                // shifted rectangle fits. The offset is stored so later resizes
                                // reuse it.
                                yOffset = yOffset - diff;

                                adapter.bottomExpansion = true;
                                adapter.yBottomExpansionOffset = yOffset;
                            }
                        }
                    }

                    adapter.resizedBannerHolder = new RelativeLayout(webview.getContext());
                    final RelativeLayout.LayoutParams resizedParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    adapter.resizedBannerHolder.setLayoutParams(resizedParams);

                    // Move the web view from its parent into the holder on the root view
                    maybeParent.removeView(adapter.mWebView);
                    adapter.resizedBannerHolder.addView(adapter.mWebView);
                    parent.addView(adapter.resizedBannerHolder);

                    // Apply new layout params based on new XYWH
                    final RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)
                            adapter.mWebView.getLayoutParams();

                    rp.width = width;
                    rp.height = height;

                    /** Position relative to the original parent, with the requested offset */
                    rp.leftMargin = (xOffset) + (getRelativeLeft(maybeParent));
                    rp.topMargin = (getRelativeTop(maybeParent)) + (yOffset);

                    adapter.mWebView.setLayoutParams(rp);

                    // Anchor to the top-left corner
                    adapter.resizedBannerHolder.setGravity(Gravity.TOP | Gravity.LEFT);
                } else {
                    // Already resized: if bottom expanded, render at the stored 'Y' offset
                    {
                        if (adapter.bottomExpansion) {
                            yOffset = adapter.yBottomExpansionOffset;
                        }
                    }

                    final RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)
                            adapter.mWebView.getLayoutParams();

                    rp.width = width;
                    rp.height = height;

                    /** Position relative to the default dimensions */
                    rp.leftMargin = xOffset + adapter.defaultDimensions.x;
                    rp.topMargin = yOffset + adapter.defaultDimensions.y;
                    adapter.mWebView.setLayoutParams(rp);
                    adapter.resizedBannerHolder.setGravity(Gravity.TOP | Gravity.LEFT);
                }

                // Notify delegate as banner has resized
                adapter.mDelegate.onAdResized();

                return true;
            } catch (final Exception e) {
                e.printStackTrace();
                final String errorMsg = "MRAID resize() error" + e.getMessage();
                Log.e(MRAIDCreativeAdapter.LOG_TAG, errorMsg);
                bridge.sendErrorEvent(MRAIDBridge.encodeAndQuoteAsJavascriptParameter(errorMsg));
            }
        }
        return false;
    }

    @Override
    public boolean showFacebookRequestDialog(final Map<String, String> dialogParams,
                                             final MRAIDDelegate.FacebookRequestDialogCallback callback) {
        final FacebookDelegate facebook = adapter.getFacebookDelegate();
        if(facebook != null) {
            facebook.showRequestDialog(adapter.mContext, dialogParams, callback);
        }
        // Returns true even when there is no Facebook delegate and no dialog is shown.
        return true;
    }

    @Override
    public boolean showView(final MRAIDWebView webview, final View view) {
        if (adapter.mContainer != null) {
            // GONE rather than INVISIBLE, so the web view takes no layout space while the overlay
            // is up.
            adapter.mWebView.setVisibility(View.GONE);
            // show overlay on top of everything by centering on the whole window
            adapter.mContainer.showAdOverlayCentred(view);
            return true;
        }

        return false;
    }

    @Override
    public void useCustomClose(final MRAIDWebView webview, final boolean useCustomClose) {
        adapter.setUseCustomClose(useCustomClose);
    }
}
