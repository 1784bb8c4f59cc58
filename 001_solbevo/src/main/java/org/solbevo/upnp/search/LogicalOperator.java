package org.solbevo.upnp.search;

/**
 * User variant of and/or expressions.
 * 
 */
public enum LogicalOperator {
	/**
	 * In an expression list, each operator joins its expression to the one before it.
	 */
	AND, OR;
}
