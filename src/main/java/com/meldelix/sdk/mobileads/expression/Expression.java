package com.meldelix.sdk.mobileads.expression;

import java.util.Map;

/**
 * A client targeting rule, evaluated against a context map of attribute values.
 */
public interface Expression {

    /**
     * @param context attribute values to match against; may receive the failing rule's text
     * @return true if the context satisfies this rule
     */
    boolean evaluate(Map<String, Object> context);
}
