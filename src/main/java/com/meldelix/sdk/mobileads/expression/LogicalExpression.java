/*
 * Combines child expressions with AND, OR or NOT; nodes are built only through the static
 * factories and are evaluated with short-circuiting. When the result is false, evaluate writes a
 * text description of the failing part into the context map under a fixed key, so the map passed
 * in must accept put. A parent that records a failure writes after its children and replaces their
 * entry.
 */
package com.meldelix.sdk.mobileads.expression;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Represents a logical and, or, or not of a list of contained expressions.
 *
 */
public class LogicalExpression implements Expression {
    /**
     * Context key under which evaluate records the text of the expression that caused a false
     * result.
     */
    public static final String KEY_FAILING_SECOND_LEVEL_EXPRESSION = "failedExpression";

    public static enum Operator {
        AND,
        OR,
        NOT
    }

    private final Operator operator;
    private final List<Expression> childExpressions;

    /**
     * Creates a set of ANDs across all the rules.
     *
     * @param rules
     */
    public static LogicalExpression and(Expression... rules) {
        // Null or empty rule arrays give null instead of a node, so callers must handle a null
        // expression.
        return ((rules == null) || (rules.length == 0)) ? null : new LogicalExpression(Operator.AND, rules);
    }

    /**
     * Creates a set of ORs across all the rules.
     *
     * @param rules
     */
    public static LogicalExpression or(Expression... rules) {
        return ((rules == null) || (rules.length == 0)) ? null : new LogicalExpression(Operator.OR, rules);
    }

    /**
     * Creates a NOT statement for the given rule.
     *
     * @param rule to negate
     */
    public static LogicalExpression not(Expression rule) {
        return (rule == null) ? null : new LogicalExpression(Operator.NOT, rule);
    }

    /**
     * The varargs are copied into a new list, so later changes to the caller's array do not affect
     * the node.
     */
    private LogicalExpression(Operator operator, Expression... childExpressions) {
        this.operator = operator;
        this.childExpressions = new ArrayList<Expression>(childExpressions.length);
        for (Expression child: childExpressions) {
            this.childExpressions.add(child);
        }
    }

    @Override
    public boolean evaluate(Map<String, Object> context) {
        boolean result = true;
        for (Expression child: childExpressions) {
            // Children run in order; NOT looks only at the first child, which the not() factory
            // guarantees exists.
            boolean childEval = child.evaluate(context);
            if (operator == Operator.NOT) {
                result = !childEval;
                if (!result) {
                    // NOT fails when its child passed, so the child's own text is recorded; for
                    // example, NOT (age > 18) with age 20 stores age > 18.0.
                    context.put(KEY_FAILING_SECOND_LEVEL_EXPRESSION, child.toString());
                }
                break;

            } else if ((operator == Operator.AND) && !childEval) {
                // AND stops at the first false child and records that child.
                result = false;
                context.put(KEY_FAILING_SECOND_LEVEL_EXPRESSION, child.toString());
                break;

            } else if ((operator == Operator.OR) && childEval) {
                // OR returns at the first true child, which skips the failure bookkeeping below.
                return true;
            }
        }

        // If this is an OR, then all children must have failed
        if (operator == Operator.OR) {
            result = false;
            // The text of the whole OR is recorded rather than that of any single child.
            context.put(KEY_FAILING_SECOND_LEVEL_EXPRESSION, this.toString());
        }

        return result;
    }

    public List<Expression> getChildExpressions() {
        return childExpressions;
    }

    public Object getOperator() {
        return operator;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        if (operator == Operator.NOT) {
            // NOT prints its single child, while AND and OR join their children with the operator
            // name, e.g. (a = x) OR (b = y), each part padded with spaces.
            builder.append("NOT (").append(childExpressions.get(0)).append(") ");
        } else {
            for (int i = 0; i < childExpressions.size(); i++) {
                if (i != 0) {
                    builder.append(operator);
                }
                builder.append(" (");
                builder.append(childExpressions.get(i));
                builder.append(") ");
            }
        }

        return builder.toString();
    }
}
