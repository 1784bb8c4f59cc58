package org.solbevo.upnp.cache;

import org.solbevo.upnp.cache.internal.DBHandler;

/**
 * Base class for simple expressions or complex expressions.
 */
public abstract class AbstractQuery {

    /**
     * Formats the query to be used in a SQL WHERE condition part.
     * 
     * @param escapeChar
     *            the character to escape special characters (case sensitive)
     * @return the sql fragment representing this query as SQL WHERE condition
     *         (e.g. "(key = 'abcd' AND value LIKE 'abcd' ESCAPE 'X')")
     */
    public abstract String toSqlWhereCondition(char escapeChar);

    /**
     * Escapes the String for usage within a LIKE sql expression or condition.
     * 
     * @param toEscape
     *            the String to process
     * @param escapeChar
     *            the character escaping LIKE expression special characters,
     *            specified with the escaping rule key
     * @param forLike
     *            if true also escape '%' and '_' aka wildcard characters
     * @return the processed String having all the special characters escaped
     */
    public static String escapeCharacters(String toEscape, char escapeChar,
            boolean forLike) {
        String output = toEscape;

        if (forLike) {
            // Wildcards are prefixed first, so the added escape characters also pass through
            // escapeValue. With '!', "50%_x" becomes "50!%!_x".
            output = output.replace(String.valueOf(escapeChar), "" + escapeChar + escapeChar);
            output = output.replace("%", escapeChar + "%");
            output = output.replace("_", escapeChar + "_");
        }

        // Applied in both modes, so plain comparisons get the same value escaping as LIKE
        // patterns.
        output = DBHandler.escapeValue(output);

        return output;
    }
}
