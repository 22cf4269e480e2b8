/*
 * Converts between JSON objects and Expression trees. fromJson reads a leaf (operator, attribute,
 * operand) when there is no association key, and otherwise a logical node whose rules array it
 * parses recursively. toJson walks a tree the other way and wraps each leaf operand in an object
 * with a value key, which fromJson and LeafExpression unwrap when reading it back. Parse errors
 * surface as IllegalArgumentException, while serialization errors yield null.
 */
package com.meldelix.sdk.mobileads.expression;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles converting an expression tree to and from JSON.
 *
 */
public class ExpressionSerializer {

    /**
     * Creates an expression tree from the corresponding json {@link JSONObject}.
     * Returns null if not valid.
     *
     * @param json json expression to parse
     * @return parsed expression
     */
    public static Expression fromJson(JSONObject json) {
        // Null or empty input, such as {}, yields no expression rather than an error.
        if ((json == null) || (json.length() == 0)) {
            return null;
        }

        Expression result = null;
        try {
            // The presence of association decides between a logical node and a leaf; the null
            // fallback is returned when the key is absent.
            String association = json.optString("association", null);
            if (association == null) {

                // getString throws JSONException when operator is missing, and the catch below
                // turns that into IllegalArgumentException.
                String op = json.getString("operator");
                // A NOT prefix is stripped and the rest parsed again as a leaf, e.g. "NOT IN"
                // becomes "IN" wrapped in NOT. A copy is rewritten; the caller's JSON object is left as is.
                if (op.startsWith("NOT")) {
                    JSONObject inner = new JSONObject(json.toString());
                    inner.put("operator", op.substring(3).trim());
                    result = LogicalExpression.not(fromJson(inner));

                } else {
                    JSONObject operandObject = json.optJSONObject("operand");
                    // The operand may be an object with a value key, which is how toJson writes
                    // scalars, so an object with value 5 gives 5; a raw value such as the array
                    // toJson writes for lists is passed through unchanged for LeafExpression to
                    // normalize.
                    Object operand = operandObject != null ? operandObject.opt("value") : json.opt("operand");
                    result = new LeafExpression(op,
                            json.getString("attribute"),
                            operand);
                }
            } else {
                JSONArray rules = json.getJSONArray("rules");
                if (rules.length() == 0) {
                    // An empty rules array yields null, matching and() and or(), which also return
                    // null for no rules.
                    result = null;
                } else {

                    // valueOf is case-sensitive and throws IllegalArgumentException for any name
                    // other than AND, OR or NOT, so a lower-case and fails.
                    LogicalExpression.Operator o = LogicalExpression.Operator.valueOf(association);
                    if (o == LogicalExpression.Operator.NOT) {
                        // A NOT association negates only the first rule; any later entries are
                        // ignored.
                        result = LogicalExpression.not(fromJson(rules.getJSONObject(0)));

                    } else {
                        Expression[] rulesArray = new Expression[rules.length()];
                        for (int i = 0; i < rules.length(); i++) {
                            // Each rule is parsed recursively, so a malformed nested rule fails
                            // the whole parse.
                            rulesArray[i] = fromJson(rules.getJSONObject(i));
                        }
                        // Only AND and OR can reach here, so anything that is not OR is built as
                        // AND.
                        result = (o == LogicalExpression.Operator.OR )
                                ? LogicalExpression.or(rulesArray) : LogicalExpression.and(rulesArray);
                    }
                }
            }

        } catch (JSONException e) {
            // The message embeds the full input JSON, and the JSONException is kept as the cause.
            throw new IllegalArgumentException("Got json that could not be parsed as an expression: " + json, e);
        }

        return result;
    }

    /**
     * Serializes an expression into json.
     *
     * @param expression expression to serialize
     * @return json representation, or null if it could not be serialized
     */
    public static JSONObject toJson(Expression expression) {
        if (expression == null) {
            return null;
        }

        JSONObject json = null;
        JSONArray array;

        try {
            // An expression that is neither a leaf nor a logical node falls through both branches
            // and returns null.
            if (expression instanceof LeafExpression) {
                LeafExpression leaf = (LeafExpression)expression;
                json = new JSONObject();
                json.put("operator", leaf.getOperator());
                json.put("attribute", leaf.getAttributeKey());

                JSONObject jsonValueContainer;

                // Only one operand is written, checked in the order list, string, number; a list
                // becomes an array of value objects, e.g. [a, b] becomes [{value: a}, {value: b}].
                // A leaf with no operand gets no operand key, so it reads back as a leaf with a
                // null operand.
                if (leaf.operandList != null) {
                    JSONArray jsonList = new JSONArray();
                    for (String operand: leaf.operandList) {
                        jsonValueContainer = new JSONObject();
                        jsonValueContainer.put("value", operand);
                        jsonList.put(jsonValueContainer);
                    }
                    json.put("operand", jsonList);
                } else if (leaf.operandString != null) {
                    jsonValueContainer = new JSONObject();
                    jsonValueContainer.put("value", leaf.operandString);
                    json.put("operand", jsonValueContainer);
                } else if (leaf.operandNumber != null) {
                    jsonValueContainer = new JSONObject();
                    jsonValueContainer.put("value", leaf.operandNumber);
                    json.put("operand", jsonValueContainer);
                }


            } else if (expression instanceof LogicalExpression) {
                LogicalExpression logical = (LogicalExpression)expression;
                json = new JSONObject();
                // The enum name (AND, OR or NOT) is written so that fromJson's valueOf can read it
                // back.
                json.put("association", logical.getOperator().toString());
                array = new JSONArray();

                for (Expression child: logical.getChildExpressions()) {
                    // Children are serialized recursively, in their stored order.
                    array.put(toJson(child));
                }
                json.put("rules", array);
            }

        } catch (JSONException e) {
            // Any JSONException raised while building, at this level or a nested one, discards the
            // whole partial result.
            json = null;
        }

        return json;
    }
}
