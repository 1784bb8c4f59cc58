/*
 * Describes one searchable UPnP property, the label shown for it and the operators a user may pick
 * for it. It turns a chosen operator index plus a value into either a UPnP search fragment or a
 * cache query. Both builders look the operator up by index in the allowed-operator array and hand
 * the property-specific part to that Operator. The cache variant then narrows the result to one
 * device and container.
 */
package org.solbevo.upnp.search;

import org.solbevo.upnp.cache.AbstractQuery;
import org.solbevo.upnp.cache.BaseQuery;
import org.solbevo.upnp.cache.Expression;
import org.solbevo.upnp.misc.Identifier;

/**
 * Defines a SearchCriterion to be used as
 * expression in the uPnP search query.
 *
 */
public class SearchCriterion {
	/** UPnP property to be used  */
	private final String property;
	
	/** Label for user */
	private final String label;
	
	/** Operators to be used */
	private final Operator[] arrAllowedOperators;
	
	/** Search type of this criterion */
	private final Class<?> searchType;
	
	/**
	 * Criteria built through this constructor search with String as the value type; subclasses can
	 * pass another type through the protected constructor.
	 */
	public SearchCriterion(final String property, final String label, final Operator[] arrAllowedOperators) {
		this(property, label, arrAllowedOperators, String.class);
	}
	
	protected SearchCriterion(final String property, final String label, final Operator[] arrAllowedOperators, final Class<?> searchType) {
		this.property = property;
		this.label = label;
		this.arrAllowedOperators = arrAllowedOperators;
		this.searchType = searchType;
	}

	protected Class<?> getSearchType() {
		return searchType;
	}
	
	/**
	 * @return the UPnP property to be used
	 */
	public String getPropertyName() {
		return property;
	}

	public String getLabel() {
		return label;
	}

	public Operator[] getOperators() {
		return arrAllowedOperators;
	}

	/**
	 * The operator's query carries a property-key test and a value test. They are copied into an
	 * array two slots longer so that a device-id equality and a hierarchy-contains test on the
	 * container id can be appended; two operator expressions become four. An index outside the
	 * operator array throws ArrayIndexOutOfBoundsException.
	 */
	public AbstractQuery buildSQLExpression(final Identifier.DeviceIdentifier deviceId,
			final Identifier.ContainerIdentifier containerId, final int indexOperator,  final String value) {
		Operator operator = arrAllowedOperators[indexOperator];
		BaseQuery exprSpecific = operator.buildSQLExpression(getPropertyName(), value, searchType);
		
		Expression[] arrExpr = exprSpecific.getExpressions();
		Expression[] newExpr = new Expression[arrExpr.length + 2];
		System.arraycopy(arrExpr, 0, newExpr, 0, arrExpr.length);
		newExpr[arrExpr.length] = new Expression(Expression.Key.Device, Operator.EQUALS, deviceId.getValue());
		newExpr[arrExpr.length + 1] = new Expression(Expression.Key.Hierarchy, Operator.CONTAINS, containerId.getValue());
		
		return new BaseQuery(newExpr);
	}
	
	/**
	 * Yields only this criterion's fragment: property name, the operator's UPnP name and, if
	 * given, the quoted value. Joining fragments with and/or happens in SearchMatcher.
	 */
	public String buildUPnPExpression(final int indexOperator, final String value) {
		StringBuffer ret = new StringBuffer();
		
        Operator operator = arrAllowedOperators[indexOperator];
        String critSpecific = operator.buildUPnPExpression(getPropertyName(), value, searchType);

		ret.append(critSpecific);

		return ret.toString();
	}
}
