/*
 * Shows the congratulations page as a transparent, non-scrolling web view centred in a
 * RelativeLayout parent and sized from the screen density. loadData uses a default raw page when
 * given no data; otherwise it fills a template's {% key %} placeholders from the map. It then
 * loads the result with no base URL.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import java.util.Map;
import java.util.regex.Matcher;

class IncentivizedCongratsView extends WebAdView {

    /** Told about the congratulations view by its host. */
    interface CongratsViewDelegate {
    }

    CongratsViewDelegate mDelegate;
    private Context mContext;

    IncentivizedCongratsView(Context context, CongratsViewDelegate delegate) {
        super(context);

        mDelegate = delegate;
        mContext = context;

        setWebViewClient(new WebViewClient());

        // Size scales with density against 240 dpi. At 480 dpi the scale is 2, so the view is 832
        // by 672 px including the 32 px padding, and the initial zoom is 100 × 832 / 532, about
        // 156 percent; at 240 dpi the view is 432 by 352 with zoom 81.
        final float scale = mContext.getResources().getDisplayMetrics().densityDpi / 240f;
        final float webScale = scale * 400f;
        final float webHeight = scale * 320f;
        final float padding = 32.0f;
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(webScale + padding), (int)(webHeight + padding));

        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        setLayoutParams(params);
        setInitialScale( (int)(100f * (webScale + padding) / (500f + padding)) );
        getSettings().setLoadWithOverviewMode(true);
        setBackgroundColor(Color.TRANSPARENT);
        setScrollingEnabled(false);
    }

    void loadData(Map<String, String> data) {
        String response;

        if (null == data) {
            response = ZMobileAdUtils.readRawTextFile(mContext,
                    AdResource.raw.w2e_congrats_default.id(mContext));
        } else {
            response = ZMobileAdUtils.readRawTextFile(mContext,
                    AdResource.raw.w2e_congrats.id(mContext));
            String placeholderPattern = "\\{%% %s %%\\}";

            for (Map.Entry<String, String> entry : data.entrySet()) {
                // String.format turns each %% into %, so for the key reward the regex is \{%
                // reward %\}, which matches every literal {% reward %} in the page.
                String placeholder = String.format(placeholderPattern, entry.getKey());
                // In a regex replacement, "$" and "\" are special, so values are quoted.
                response = response.replaceAll(placeholder, Matcher.quoteReplacement(entry.getValue()));
            }
        }

        loadHTMLData(null, response);
    }
}
