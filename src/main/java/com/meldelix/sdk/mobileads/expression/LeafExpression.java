/*
 * Evaluates one comparison, key operator operand, against a context map. From the operator, the
 * constructor picks one operand form: a Number for the numeric comparisons, a list of strings for
 * the list operators, otherwise a single string, with strings trimmed, lower-cased and stripped of
 * double quotes. evaluate reads the context value, normalizes it the same way and compares the
 * two. A leaf whose operand failed to normalize, a null context and an unrecognised operator all
 * evaluate to false.
 */
package com.meldelix.sdk.mobileads.expression;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a single expression matched against 'context', a {@link Map} of objects.
 *
 */
public class LeafExpression implements Expression {

    /**
     * A key must start with a word character and contain no whitespace, so user_age passes but -x
     * does not.
     */
    private static final Pattern ATTRIBUTE_VALIDATION_PATTERN = Pattern.compile("\\w\\S*");
    /**
     * LITERAL mode makes these patterns match the characters themselves rather than their regex
     * meaning, which prepareRegex relies on.
     */
    private static final Pattern LITERAL_DOT_PATTERN = Pattern.compile(".", Pattern.LITERAL);
    private static final Pattern LITERAL_STAR_PATTERN = Pattern.compile("*", Pattern.LITERAL);
    private static final Pattern LITERAL_QUESTION_PATTERN = Pattern.compile("?", Pattern.LITERAL);
    /**
     * Double quotes are stripped from every string before any comparison.
     */
    private static final Pattern QUOTES_PATTERN = Pattern.compile("\"");

    private final String operator;
    private final String attributeKey;
    // All the operands that can be of different types
    String operandString = null;
    /**
     * The constructor sets at most one of the three operand fields; they are package-private so
     * ExpressionSerializer can read them directly.
     */
    Number operandNumber = null;
    List<String> operandList = null;

    /**
     * Creates an expression using [key] [operator] [value].
     * @param operator to use for eval
     * @param attributeKey key into the map of context maps
     * @param operand to check for
     */
    public LeafExpression(String operator, String attributeKey, Object operand) {
        // Operator and key are stored before any check, so an invalid leaf still serializes and
        // prints, but with no operand set it evaluates to false.
        this.operator = operator;
        this.attributeKey = attributeKey;
        // Every early return leaves all three operand fields null.
        if ((operator == null) || TextUtils.isEmpty(operator.trim()) || (attributeKey == null)) {
            return;
        }

        String operatorTrimmed = operator.trim();
        attributeKey = attributeKey.trim();

        if (TextUtils.isEmpty(attributeKey) || (operand == null)) {
            return;
        }

        // The trimmed key is validated here, so a key containing a space, such as first name, is
        // rejected.
        if (!ATTRIBUTE_VALIDATION_PATTERN.matcher(attributeKey).matches()) {
            return;
        } else if (operatorTrimmed.equals(">=")
            || operatorTrimmed.equals("<=")
            || operatorTrimmed.equals("<")
            || operatorTrimmed.equals(">")
            || operatorTrimmed.equals("==")) {
            // For example, > with operand 18 or the string 18 stores 18.0, while a non-numeric
            // string stores null.
            operandNumber = normalizeToNumber(operand);
        } else if (operatorTrimmed.equals("CONTAIN_ANY")
            || operatorTrimmed.equals("CONTAIN_ALL")
            || operatorTrimmed.equals("LIKE_ANY")
            || operatorTrimmed.equals("IN")) {
            // For example, IN with the string A, b stores the list [a, b].
            operandList = normalizeToList(operand);
        } else {
            // Every other operator, including =, <>, LIKE, CONTAIN and any unrecognised name,
            // takes a single string.
            operandString = normalizeToString(operand);
        }

    }

    /**
     * The three context getters normalize the attribute value exactly as the operand was
     * normalized, so both sides are compared in the same form.
     */
    private List<String> getListFromContext(Map<String, Object> context, String key) {
        return normalizeToList(context.get(key));
    }

    private Number getNumberFromContext(Map<String, Object> context, String key) {
        return normalizeToNumber(context.get(key));
    }

    private String getStringFromContext(Map<String, Object> context, String key) {
        return normalizeToString(context.get(key));
    }

    /**
     * Returns a string representation of the contained object, normalized as a list of strings.
     * @param parsed object
     * @return string list or null
     */
    private List<String> normalizeToList(Object parsed) {
        List<String> result = null;

        if (parsed != null) {
            // A JSON array keeps only the entries that normalize to a non-empty string; numbers
            // become their text and nested objects their value.
            if (parsed instanceof JSONArray) {
                JSONArray array = (JSONArray)parsed;
                result = new ArrayList<String>(array.length());

                int listSize = array.length();
                for (int i = 0; i < listSize; i++) {
                    String value = normalizeToString(array.opt(i));
                    if (value != null) {
                        result.add(value);
                    }
                }

            } else if (parsed instanceof String) {
                String value = normalizeToString(parsed);
                /*
                 * Converting to string here handles cases where the original string contains a comma.
                 * If the original value is separated by commas, split it into multiple values and add each one to the list.
                 */
                if (value != null) {
                    // A value without a comma becomes a one-element list; otherwise, for example,
                    // A, b,,c splits into [a, b, c], and the empty piece is dropped.
                    if (value.indexOf(',') < 0) {
                        result = value != null ? Collections.singletonList(value) : null;
                    } else {
                        String[] valueArray = value.split(",");
                        List<String> valueList = new ArrayList<String>(valueArray.length);
                        for (int j = 0; j < valueArray.length; j++) {
                            String valuePart = normalizeToString(valueArray[j]);
                            if (valuePart != null) {
                                valueList.add(valuePart);
                            }
                        }
                        result = valueList;
                    }
                }

            } else if (parsed instanceof JSONObject) {
                // An object is unwrapped through its value key, the shape toJson writes for
                // operands.
                result = normalizeToList(((JSONObject)parsed).opt("value"));

            } else if (parsed instanceof List) {
                // A Java List is handled the same way as a JSON array, so context values may be
                // plain lists.
                List listObj = (List)parsed;
                result = new ArrayList<String>(listObj.size());

                int listSize = listObj.size();
                for (int k = 0; k < listSize; k++) {
                    String value = normalizeToString(listObj.get(k));
                    if (value != null) {
                        result.add(value);
                    }
                }

            } else {
                // Any other type, such as a Number, becomes a one-element list; a Boolean
                // normalizes to null and therefore yields null.
                String value = normalizeToString(parsed);
                result = value != null ? Collections.singletonList(value) : null;
            }
        }

        // An empty list, for example from an empty array or a string of only commas, is reported
        // as null, so callers only test for null.
        if ((result != null) && result.isEmpty()) {
            result = null;
        }

        return result;
    }

    /**
     * Normalizes the value to a number, or null if invalid.
     *
     * @param parsed object to normalize
     * @return value as number
     */
    private Number normalizeToNumber(Object parsed) {
        Number result = null;

        if (parsed instanceof Number) {
            // Every number is widened to a Double, so integer and floating values compare by their
            // double value.
            result = ((Number)parsed).doubleValue();

        } else if (parsed instanceof JSONObject) {
            result = normalizeToNumber(((JSONObject)parsed).opt("value"));

        } else if (parsed instanceof String) {
            // The string is normalized first, so a value with surrounding quotes or spaces around
            // 42 parses as 42.0; unparsable text leaves the result null.
            try {
                String value = normalizeToString(parsed);
                if (value != null) {
                    result = Double.valueOf(value);
                }
            } catch (NumberFormatException errorIgnored) {}
        }

        return result;
    }

    /**
     * Normalizes the object into a lower case string.
     * @param parsed object to normalize
     * @return normalized value as string
     */
    private String normalizeToString(Object parsed) {
        String result = null;

        if (parsed instanceof Number) {
            // Numbers use their String.valueOf text, so an Integer 5 gives 5 and a Double 5 gives
            // 5.0.
            result = String.valueOf(parsed);

        } else if (parsed instanceof String) {
            // Quotes are removed, then the text is lower-cased with a fixed locale and trimmed, so
            // a quoted Foo with spaces around it becomes foo.
            result = QUOTES_PATTERN.matcher((String)parsed).replaceAll("").toLowerCase(Locale.US).trim();

        } else if (parsed instanceof JSONObject) {
            result = normalizeToString(((JSONObject)parsed).opt("value"));
        }

        // An empty result collapses to null, so callers treat it as absent.
        if (TextUtils.isEmpty(result)) {
            result = null;
        }

        return result;
    }

    /**
     * Normalizes a regex expression: replace . ? *
     * @param expression to normalize
     * @return normalized expression
     */
    private String prepareRegex(String expression) {
        // Dots are escaped first so that the dots later added for * and ? stay unescaped; for
        // example, *.jpg becomes .*\.jpg and a?c becomes a.c. Every other character keeps its
        // regex meaning.
        String result = LITERAL_DOT_PATTERN.matcher(expression).replaceAll("\\\\.");
        result = LITERAL_STAR_PATTERN.matcher(result).replaceAll(".*");
        result = LITERAL_QUESTION_PATTERN.matcher(result).replaceAll(".");
        return result;
    }


    @Override
    public boolean evaluate(Map<String, Object> context) {
        // A leaf with no usable operand, or a null context, never matches.
        if (((operandList == null)
            && (operandNumber == null)
            && (operandString == null))
            || (context == null)) {
            return false;
        }

        // Branches compare the stored operator field. A numeric branch can only be reached when
        // the constructor set operandNumber, because otherwise all operands are null and the check
        // above has already returned.
        if (operator.equals("==")) {
            Number contextNumber = getNumberFromContext(context, attributeKey);
            if (contextNumber == null) {
                return false;
            } else {
                // Exact double equality: 18 and the string 18.0 both normalize to 18.0 and match.
                return contextNumber.doubleValue() == operandNumber.doubleValue();
            }

        } else if (operator.equals("=")) {
            // = and <> compare normalized strings, so case and quotes are ignored; a missing
            // attribute makes both fail, so <> is not simply the inverse of =.
            String contextString = getStringFromContext(context, attributeKey);
            if (contextString == null) {
                return false;
            } else {
                return contextString.equals(operandString);
            }

        } else if (operator.equals("<>")) {
            String contextString = getStringFromContext(context, attributeKey);
            if (contextString == null) {
                return false;
            } else {
                return !contextString.equals(operandString);
            }

        } else if (operator.equals(">=")) {
            Number contextNumber = getNumberFromContext(context, attributeKey);
            if (contextNumber == null) {
                return false;
            } else {
                return contextNumber.doubleValue() >= operandNumber.doubleValue();
            }

        } else if (operator.equals("<=")) {
            Number contextNumber = getNumberFromContext(context, attributeKey);
            if (contextNumber == null) {
                return false;
            } else {
                return contextNumber.doubleValue() <= operandNumber.doubleValue();
            }

        } else if (operator.equals(">")) {
            Number contextNumber = getNumberFromContext(context, attributeKey);
            if (contextNumber == null) {
                return false;
            } else {
                return contextNumber.doubleValue() > operandNumber.doubleValue();
            }

        } else if (operator.equals("<")) {
            Number contextNumber = getNumberFromContext(context, attributeKey);
            if (contextNumber == null) {
                return false;
            } else {
                return contextNumber.doubleValue() < operandNumber.doubleValue();
            }

        } else if (operator.equals("LIKE")) {
            String contextString = getStringFromContext(context, attributeKey);
            if (contextString == null) {
                return false;
            } else {
                // Pattern.matches requires the whole value to match, so LIKE abc* matches abcdef
                // but not xabc.
                return Pattern.matches(prepareRegex(operandString), contextString);
            }

        } else if (operator.equals("LIKE_ANY")) {
            String contextString = getStringFromContext(context, attributeKey);
            if (contextString == null) {
                return false;
            } else {
                // LIKE_ANY succeeds on the first pattern that matches the whole value.
                for (String opListVal : operandList) {
                    if (Pattern.matches(prepareRegex(opListVal), contextString)) {
                        return true;
                    }
                }
            }

            return false;

        } else if (operator.equals("IN")) {
            String contextString = getStringFromContext(context, attributeKey);
            if (contextString == null) {
                return false;
            } else {
                // IN tests exact equality against each list entry, so IN a,b matches B but not ab.
                for (String opListVal : operandList) {
                    if (contextString.equals(opListVal)) {
                        return true;
                    }
                }
            }

            return false;

        } else if (operator.equals("CONTAIN")) {
            String contextString = getStringFromContext(context, attributeKey);
            if (contextString == null) {
                return false;

            } else {
                // CONTAIN is a substring test, so CONTAIN oo matches food.
                return contextString.contains(operandString);
            }

        } else if (operator.equals("CONTAIN_ANY")) {
            // The context value is turned into a list as well, so a comma-separated string such as
            // news, sports counts as two items.
            List<String> contextList = getListFromContext(context, attributeKey);
            if (contextList == null) {
                return false;
            } else {
                for (String opListVal : operandList) {
                    if (contextList.contains(opListVal)) {
                        return true;
                    }
                }
            }

            return false;

        } else if (operator.equals("CONTAIN_ALL")) {
            List<String> contextList = getListFromContext(context, attributeKey);
            if (contextList == null) {
                return false;
            } else {
                // CONTAIN_ALL holds when every operand item appears in the context list, in any
                // order.
                return contextList.containsAll(operandList);
            }

        } else if (operator.equals("AT_LEAST_OF_VERSION")) {
            return false;
        }

        return false;
    }

    /**
     * Both getters return the stored strings typed as Object, and ExpressionSerializer puts them
     * straight into JSON.
     */
    public Object getAttributeKey() {
        return attributeKey;
    }

    public Object getOperator() {
        return operator;
    }

    @Override
    public String toString() {
        // Prints the key, the operator and one operand; LogicalExpression stores this text in the
        // context when the leaf causes a failure.
        StringBuilder builder = new  StringBuilder();
        builder.append(attributeKey);
        builder.append(" ");
        builder.append(operator);
        builder.append(" ");

        // We assume only one operand has a value, ignore the rest
        if (operandNumber != null) {
            builder.append(operandNumber);
        } else if (operandList != null) {
            builder.append(operandList);
        } else {
            builder.append(operandString);
        }

        return builder.toString();
    }
}
