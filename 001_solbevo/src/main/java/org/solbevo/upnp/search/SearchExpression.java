/*
 * Holds one row of a user-built search: the logical operator joining it to the previous row, the
 * criterion, the index of the chosen operator among that criterion's allowed operators, and the
 * entered value with a separate display label. Query building goes to the criterion with the
 * stored index and value, while the human-readable form is assembled here.
 */
package org.solbevo.upnp.search;

import org.solbevo.upnp.cache.AbstractQuery;
import org.solbevo.upnp.misc.Identifier;

/**
 * Defines an expression made by user and therefore visible to user.
 * Will be converted in other expressions.
 * 
 */
public class SearchExpression<T> {
	private final LogicalOperator logOperator;
	private final SearchCriterion criterion;
	private final int operatorIndex;
	private final String label;
	private final String value;
	
	/**
	 * The provider argument is kept as the display label; value is what goes into queries and
	 * matching.
	 */
	public SearchExpression(final LogicalOperator logOperator, final SearchCriterion criterion, final int operatorIndex, final String provider, final String value) {
		this.logOperator = logOperator;
		this.criterion = criterion;
		this.operatorIndex = operatorIndex;
		this.label = provider;
		this.value = value;
	}
	
	public LogicalOperator getLogicalOperator() {
		return logOperator;
	}
	
	public SearchCriterion getCriterion() {
		return criterion;
	}
	
	public String getValue() {
		return value;
	}
	
	/**
	 * Resolved through the criterion on each call, so operatorIndex must stay within its operator
	 * array.
	 */
	public Operator getOperator() {
		return criterion.getOperators()[operatorIndex];
	}
	
	/**
	 * Shows criterion label and operator label, then the quoted display label. The quoted part
	 * appears only when value is non-empty, so an EXIST row shows just the two labels.
	 */
	public String buildHumanReadableExpression() {
		StringBuffer ret = new StringBuffer();
		ret.append(criterion.getLabel());
		ret.append(" ");
		ret.append(getOperator().toString());
		
		if(value != null && value.toString().length() > 0) {
			ret.append(" \"");
			ret.append(label);
			ret.append("\"");
		}
		
		return ret.toString();
	}


	public AbstractQuery buildSQLExpression(final Identifier.DeviceIdentifier deviceId, final Identifier.ContainerIdentifier containerId) {
		return criterion.buildSQLExpression(deviceId, containerId, operatorIndex, value);
	}

	/**
	 * Builds the UPnP search string of this expression.
	 */
	public String buildUPnPExpression() {
		return criterion.buildUPnPExpression(operatorIndex, value);
	}
}
