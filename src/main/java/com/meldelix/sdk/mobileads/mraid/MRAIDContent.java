package com.meldelix.sdk.mobileads.mraid;

import android.content.Context;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.execution.MainThreadExecutor;
import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.network.SimpleHttpRequest;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.resource.MRAIDBridgeJavascript;
import com.meldelix.sdk.mobileads.resource.MRAIDExternalJavascript;

import java.util.concurrent.Executor;

/**
 * The page an MRAIDWebView shows: HTML given, or fetched from its URL by load(). The data handed
 * to the web view carries the bridge script (and the mraid_ext script when the page uses it).
 */
public class MRAIDContent {
    private final String mURL;
    private final String mBaseURL;
    /**
     * Not final, because load() fills it in from the fetched page.
     */
    private String mHTML;
    private final Context mContext;

    public MRAIDContent(String url, String html, Context context) {
        this(url, null, html, context);
    }

    public MRAIDContent(String url, String baseUrl, String html, Context context) {
        mURL = url;
        mBaseURL = baseUrl;
        mHTML = html;
        mContext = context;
    }

    /**
     * HTML content is shown as given, with its base URL; URL content is fetched when loaded.
     */
    public static MRAIDContent createFromAdContent(AdContent content, Context context) {
        // Any payload type other than HTML is treated as a URL to fetch.
        if (content.getPayloadType() == AdContent.PayloadType.HTML) {
            return new MRAIDContent(null, content.getPayloadBaseUrl(), content.getPayload(), context);
        }
        // URL with no HTML, so load() fetches the page.
        return new MRAIDContent(content.getPayload(), null, context);
    }

    /**
     * Fetches the page on the executor if no HTML was given, then hands this content to the block
     * on the main thread; if the fetch failed, getData() is null.
     */
    public void load(Executor executor, final CompletionBlock<MRAIDContent> block) {
        // Nothing to fetch: either HTML was given, or there is no URL either, and then getData()
        // is null. The result is still posted, so the block always runs later on the main thread,
        // never inline.
        if (mHTML != null || mURL == null) {
            MainThreadExecutor.postResult(this, block);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SimpleHttpResponse response = new SimpleHttpRequest(mURL, "GET").executeSynchronously();
                // Only status 200 counts. Any other status leaves mHTML null and getData() null,
                // yet the block is posted either way.
                if (response.getStatusCode() == 200) {
                    mHTML = response.getBodyAsString();
                }
                MainThreadExecutor.postResult(MRAIDContent.this, block);
            }
        });
    }

    /**
     * @return the HTML with the bridge scripts, or null if there is none
     */
    public String getData() {
        if (mHTML == null) {
            return null;
        }
        // The bridge goes first, so window.mraid exists before the page's own scripts run. A page
        // containing "mraid_ext" gets the bridge, then the ext script, then the page.
        return MRAIDBridgeJavascript.JS + (isUsingMRAIDExtensions() ? MRAIDExternalJavascript.JS : "") + mHTML;
    }

    /**
     * @return the URL the page's relative links resolve against
     */
    public String getURL() {
        // HTML content resolves against its payload base URL, fetched content against the URL it
        // came from.
        return mBaseURL != null ? mBaseURL : mURL;
    }

    public String getMimeType() {
        return "text/html";
    }

    public String getEncoding() {
        return "UTF-8";
    }

    /**
     * @return true if the page calls the mraid_ext extensions
     */
    public boolean isUsingMRAIDExtensions() {
        // A plain substring test: any mention of mraid_ext, even inside a page comment, adds the
        // ext script.
        return mHTML != null && mHTML.contains("mraid_ext");
    }
}
