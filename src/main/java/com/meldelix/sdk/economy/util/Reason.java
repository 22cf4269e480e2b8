package com.meldelix.sdk.economy.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for building a reason string for currency transactions.
 * Holds at most 9 reasons, none of which may contain '/' or ' ', and joins them
 * with '/' as the delimiter.
 *       Example: reason1/reason2/reason3
 */
public class Reason {
    private static final String LOG_TAG = Reason.class.getSimpleName();

    private String SPACE = " ";
    private String FORWARDSLASH = "/";

    private List<String> reasons;

    public Reason() {
        reasons = new ArrayList<String>();
    }

    /**
     * A null reason is stored as "". Reasons containing '/' or ' ', and any reason past the ninth,
     * are dropped with a warning rather than rejected with an exception.
     */
    public Reason addReason(String reason) {

        if (reason == null) {
            reason = "";
        }
        if (!reason.contains(FORWARDSLASH) && !reason.contains(SPACE) && reasons.size() < 9) {
            reasons.add(reason);
        } else {
            EconomyLog.w(LOG_TAG, "Attempting to add invalid reason; reason skipped. Reasons cannot contain '/' or ' ' " +
                "characters and cannot exceed a total of 9 reasons");
        }
        // Returns this so calls can be chained. ie: new Reason().addReason(a).addReason(b).buildReasonString()
        return this;
    }

    /**
     * Returns an empty string when no reason has been added. For
     * example, "a", "b" and "c" produce "a/b/c".
     */
    public String buildReasonString() {
        StringBuilder stringBuilder = new StringBuilder();
        int size = reasons.size();
        for (int i=0; i < size - 1; i++) {
            stringBuilder.append(reasons.get(i)).append(FORWARDSLASH);
        }
        // Append last element without a trailing forward slash
        if (size > 0) {
            stringBuilder.append(reasons.get(size - 1));
        }
        return stringBuilder.toString();
    }
}
