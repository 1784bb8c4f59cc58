package org.solbevo.upnp.cache;

import org.solbevo.upnp.search.LogicalOperator;

/**
 * 
 * Compound query class connecting subordinated queries via a single logical
 * conjunction (AND or OR).
 * 
 * 
 */
public class CompoundQuery extends AbstractQuery {

    /**
     * Stores the defined conjunction connection the queries.
     */
    private final LogicalOperator operator;
    /**
     * The sub queries to connect via a single logical operator.
     */
    private final AbstractQuery[] arrQueries;

    /**
     * Creates a compound query instance connecting the given sub queries via
     * the {@link LogicalOperator} given.
     * 
     * @param op
     *            the logical operator
     * @param queries
     *            one or more sub queries
     * @throws IllegalArgumentException
     *             if an argument missing or invalid
     */
    public CompoundQuery(LogicalOperator op, AbstractQuery... queries)
            throws IllegalArgumentException {
        // Checked here because switching on a null operator in toSqlWhereCondition would throw
        // NullPointerException.
        if (op != null) {
            this.operator = op;
        } else {
            throw new IllegalArgumentException("Operator missing");
        }
        // At least one sub query is required; each is rendered recursively and kept as given.
        if (queries == null || queries.length == 0) {
            throw new IllegalArgumentException("Queries required");
        }
        this.arrQueries = queries;
    }

    @Override
    public String toSqlWhereCondition(char escapeChar) {
        // ** init **
        StringBuffer output = new StringBuffer();

        // ** work **
        if (this.arrQueries.length > 1) {
            // Parentheses are added only for two or more sub queries; a single one is returned as
            // it renders itself. An OR over two BaseQuery objects gives "((a) OR (b))".
            output.append('(');
        }

        for (int i = 0; i < this.arrQueries.length; ++i) {
            // A separator goes before every sub query except the first; only AND and OR produce
            // one.
            if (i > 0) {
                // operator
                switch (this.operator) {
                    case AND:
                        output.append(" AND ");
                        break;
                    case OR:
                        output.append(" OR ");
                        break;
                    default:
                }
            }
            // recursive...
            output.append(this.arrQueries[i].toSqlWhereCondition(escapeChar));
        }

        if (this.arrQueries.length > 1) {
            output.append(')');
        }

        // ** return **
        return output.toString();
    }
}
