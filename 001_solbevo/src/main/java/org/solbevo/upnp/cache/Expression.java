package org.solbevo.upnp.cache;

import org.solbevo.upnp.search.Operator;

/**
 * A single comparison of a cache column (key) against a value.
 */
public final class Expression {

    /**
     * Used to define the left side of the query.
     */
    public enum Key {
        /**
         * Each key maps to one column in toSqlWhereCondition; a new key needs a case there, or
         * rendering throws.
         */
        Device, Container, Item, Hierarchy, Property_Key, Property_Value
    }

    /**
     * The used key type.
     * 
     * @see org.solbevo.upnp.cache.Expression.Key
     */
    private final Key type;
    /**
     * The value to use for the evaluation against the defined key.
     */
    private final String value;
    /**
     * the operator used when processing this expression.
     */
    private final Operator operator;

    /**
     * Creates an expression with the Key (see {@link Expression.Key}), the
     * Operator (see {@link org.solbevo.upnp.search.Operator}) and the value to
     * check for.
     * 
     * @param key
     *            the Key type
     * @param operator
     *            the operator performing the operation
     * @param value
     *            the value to check for
     * @throws IllegalArgumentException
     *             if any argument missing or invalid
     */
    public Expression(Key key, Operator operator, String value)
            throws IllegalArgumentException {
        super();
        // The operator is not checked here; a null operator reaches the switch in
        // validateParameters and throws NullPointerException.
        if (key == null || value == null) {
            throw new IllegalArgumentException("Argument missing");
        }

        // ** check value for errors **
        this.value = validateParameters(key, operator, value);

        // ** save **
        this.type = key;
        this.operator = operator;
    }

    /**
     * 
     * 
     * @param key
     *            the Key used
     * @param operator
     *            the operator used for evaluation
     * @param value
     *            the value used for evaluation
     * @throws IllegalArgumentException
     *             if an illegal operator for the expression is being used
     * @return the parsed and checked value
     */
    private String validateParameters(Key key, Operator operator, String value)
            throws IllegalArgumentException {
        String output = null;

        switch (operator) {
        // ** basic expression parameters **
            case CONTAINS:
            case CONTAINSNOT:
            case EQUALS:
            case GREATER:
            case LESS:
            case GREATEREQUALS:
            case LESSEQUALS:
            case NOTEQUALS:
            case EXIST:
            case NOTEXIST:
                switch (key) {
                    case Hierarchy:
                        // "12" is stored as "#12#" and rendered as LIKE '%#12#%', so a match needs
                        // '#' on both sides of the id.
                        if (operator != Operator.CONTAINS) {
                            throw new IllegalArgumentException(
                                    "For a hierarchy expression content only CONTAINS is supported as operator.");
                        }
                        // make the value "hard"
                        output = '#' + value + '#';
                        break;
                    default:
                        output = value;
                }
                break;

            // ** unsupported types **

            case EQUALS_UPNP_CLASS:
            case NOTEQUALS_UPNP_CLASS:
            case DERIVEDFROM_UPNP_CLASS:
                // These operators are refused at construction, so they never reach SQL rendering.
                throw new IllegalArgumentException(
                        "Unsupported operator type for cache (SQL)");
            default:
                // A new Operator constant lands here until it is handled both here and in
                // toSqlWhereCondition.
                throw new IllegalArgumentException("Not implemented operator type "
                        + operator);
        }

        // ** return **
        return output;
    }

    /**
     * 
     * @return the key type of the expression.
     */
    public final Key getType() {
        return this.type;
    }

    /**
     * 
     * @return the value associated with the expression (depending on the
     *         operator this may absent)
     */
    public final String getValue() {
        return this.value;
    }

    /**
     * Creates a SQL WHERE condition out of this instance.
     * 
     * @param escapeChar
     *            the escape char to be used for SQL LIKE
     * @return a processed String (example: [value]
     * 
     *         <pre>
     *           LCASE(value) LIKE LCASE('%abcd%') ESCAPE 'X'
     *         </pre>
     * 
     */
    public String toSqlWhereCondition(char escapeChar) {
        // ** init **
        final boolean lowerCase = (this.type == Key.Property_Value);
        StringBuffer output = new StringBuffer();

        // ** left part **
        if (lowerCase) {
            // Only Property_Value is lowered, which makes its CONTAINS, CONTAINSNOT and EQUALS
            // case-insensitive; GREATER, LESS and similar wrap only the column.
            output.append("LCASE(");
        }

        switch (this.type) {
            case Device:
                output.append("deviceId");
                break;
            case Container:
                output.append("containerId");
                break;
            case Item:
                output.append("itemId");
                break;
            case Hierarchy:
                output.append("parentcontainerHierarchyIds");
                break;
            case Property_Key:
                output.append("key");
                break;
            case Property_Value:
                output.append("value");
                break;
            default:
                // Reached only if a Key constant exists without a case here.
                throw new IllegalArgumentException("Not supported key type: "
                        + this.type);
        }

        if (lowerCase) {
            output.append(')');
        }

        // ** inbetween **
        switch (this.operator) {
            // Falls through into CONTAINS, giving "itemId NOT LIKE '%v%' ESCAPE 'X'".
            case CONTAINSNOT:
                output.append(" NOT");
            case CONTAINS:
                output.append(" LIKE ");

                if (lowerCase) {
                    output.append("LCASE(");
                }

                // Wrapping in '%' gives a substring match; the value's own '%' and '_' are
                // escaped, so "a_b" matches only literally.
                output.append("'%");
                output.append(AbstractQuery.escapeCharacters(this.value,
                        escapeChar, true));
                output.append("%'");

                if (lowerCase) {
                    output.append(')');
                }

                // This must be the character passed to escapeCharacters, or the escaped wildcards
                // act as wildcards again.
                output.append(" ESCAPE '");
                output.append(escapeChar);
                output.append("'");
                break;
            case EQUALS:
                // Without LIKE, '%' and '_' are not escaped; escaping with '!' would turn "a_b"
                // into "a!_b" and miss the row.
                output.append("=");
                if (lowerCase) {
                    output.append("LCASE(");
                }
                output.append("'");
                output.append(AbstractQuery.escapeCharacters(this.value,
                        escapeChar, false));
                output.append("'");
                if (lowerCase) {
                    output.append(')');
                }
                break;
            case GREATER:
                // Quoted values compare as text, so '10' sorts before '9'.
                output.append(">'");
                output.append(AbstractQuery.escapeCharacters(this.value,
                        escapeChar, false));
                output.append("'");
                break;
            case LESS:
                output.append("<'");
                output.append(AbstractQuery.escapeCharacters(this.value,
                        escapeChar, false));
                output.append("'");
                break;
            case GREATEREQUALS:
                output.append(">='");
                output.append(AbstractQuery.escapeCharacters(this.value,
                        escapeChar, false));
                output.append("'");
                break;
            case LESSEQUALS:
                output.append("<='");
                output.append(AbstractQuery.escapeCharacters(this.value,
                        escapeChar, false));
                output.append("'");
                break;
            case NOTEQUALS:
                output.append("<>'");
                output.append(AbstractQuery.escapeCharacters(this.value,
                        escapeChar, false));
                output.append("'");
                break;
            case EXIST:
                // The value is ignored here, though the constructor still requires it non-null.
                output.append(" IS NOT NULL");
                break;
            case NOTEXIST:
                output.append(" IS NULL");
                break;
            // Unreachable, since validateParameters admits only the operators handled above.
            default:
                // should never be reached
                return null;
        }

        // ** return **
        return output.toString();
    }
}
