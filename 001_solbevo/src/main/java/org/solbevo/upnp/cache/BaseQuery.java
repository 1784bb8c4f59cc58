package org.solbevo.upnp.cache;

/**
 * 
 * Class for query expression reflecting defined logical connections ("AND").
 * 
 * 
 */
public final class BaseQuery extends AbstractQuery {

    /**
     * The contained expressions connected in an exclusive logical "and" (AND).
     */
    private final Expression[] arrExpressions;

    /**
     * Creates a class combining all the contained expressions via an "and"
     * (AND).
     * 
     * @param expressions
     *            the expressions as varargs, e.g.
     *            {@link org.solbevo.upnp.cache.BaseQuery#BaseQuery(Expression...)}
     *            (a <code>new Expression(...)</code>,a
     *            <code>new Expression(...)</code>)
     * @throws IllegalArgumentException
     *             if argument missing or invalid
     */

    public BaseQuery(Expression... expressions) throws IllegalArgumentException {
        // An empty list, or one holding only nulls, is rejected, so the result is never a bare
        // "()". The caller's array is kept, not copied, so later changes to it alter the SQL.
        if (expressions == null || expressions.length == 0) {
            throw new IllegalArgumentException("Expressions required");
        }
        boolean hasExpression = false;
        for (Expression expression : expressions) {
            hasExpression |= expression != null;
        }
        if (!hasExpression) {
            throw new IllegalArgumentException("Expressions required");
        }

        // ** save **
        this.arrExpressions = expressions;
    }

    /**
     * 
     * @return Returns expressions contained in this instance.
     */
    public Expression[] getExpressions() {
        // ** return **
        return this.arrExpressions;
    }

    @Override
    public String toSqlWhereCondition(char escapeChar) {
        // ** init **
        StringBuffer output = new StringBuffer();

        // ** work **
        output.append('(');

        for (int i = 0; i < this.arrExpressions.length; ++i) {
            // Null entries are skipped and add no text.
            if (this.arrExpressions[i] != null) {
                if (output.length() > 1) {
                    output.append(" AND ");
                }
                output.append(this.arrExpressions[i].toSqlWhereCondition(escapeChar));
            }
        }

        // The group is always parenthesised, even for one expression, so it can sit inside an OR
        // without changing precedence, e.g. "(a AND b)".
        output.append(')');

        // ** return **
        return output.toString();
    }
}
