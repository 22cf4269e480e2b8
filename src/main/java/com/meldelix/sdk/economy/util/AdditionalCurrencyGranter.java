package com.meldelix.sdk.economy.util;

import com.meldelix.sdk.economy.model.RealMoneyPurchase;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries an extra currency grant with a real money purchase: the grant rides in the developer
 * payload, which becomes the purchase's x_data, and is signed there with the client receipt key
 * so the server can check it.
 */
public class AdditionalCurrencyGranter {
    private static final String LOG_TAG = AdditionalCurrencyGranter.class.getSimpleName();

    static final String GRANT_KEY = "additional_currency_grant";
    static final String SIGNATURE_KEY = "additional_currency_grant_signature";

    /**
     * Puts the grant into the payload as JSON, e.g. {"coins":100}.
     */
    public static void prepareAdjustment(Map<String, String> payload, Map<String, Long> grant) {
        // Replaces any earlier grant in the payload; the amounts go in as JSON numbers.
        payload.put(GRANT_KEY, new JSONObject(grant).toString());
    }

    /**
     * Signs the grant found in the purchase's x_data; the signed text is the codes in order with
     * their amounts, e.g. "coins,100,gems,5". A purchase without a grant is left as it is.
     */
    public static void applySignature(RealMoneyPurchase purchase) {
        JSONObject xData = purchase.getXData();
        // Nothing to sign without x_data or a grant, e.g. a purchase made without
        // prepareAdjustment.
        if (xData == null || !xData.has(GRANT_KEY)) {
            return;
        }
        try {
            JSONObject grant = new JSONObject(xData.getString(GRANT_KEY));
            // TreeMap sorts the codes, so the signed text doesn't depend on JSON key order:
            // {"gems":5,"coins":100} signs "coins,100,gems,5".
            Map<String, Long> sorted = new TreeMap<String, Long>();
            Iterator<String> codes = grant.keys();
            while (codes.hasNext()) {
                String code = codes.next();
                sorted.put(code, grant.getLong(code));
            }
            StringBuilder message = new StringBuilder();
            for (Map.Entry<String, Long> entry : sorted.entrySet()) {
                if (message.length() > 0) {
                    message.append(',');
                }
                message.append(entry.getKey()).append(',').append(entry.getValue());
            }
            // The key given to EconomyConfiguration.initialize; the server checks the signature
            // with the same key.
            String key = EconomyConfiguration.sharedConfiguration().getClientReceiptKey();
            xData.put(SIGNATURE_KEY, SignatureGenerator.generate(message.toString(), key));
        } catch (JSONException e) {
            // A grant that isn't valid JSON, or that has an amount that isn't a number, is logged
            // and left unsigned.
            EconomyLog.e(LOG_TAG, "Could not sign the additional currency grant", e);
        }
    }
}
