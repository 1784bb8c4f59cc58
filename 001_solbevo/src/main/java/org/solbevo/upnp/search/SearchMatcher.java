/*
 * Evaluates a user's list of search expressions against UPnP objects, and converts the same list
 * into a cache query or a UPnP search string. The constructor turns the list once into a tree of
 * Condition objects: a root OR whose children are single leaves or AND groups, so AND binds
 * tighter than OR. isSatisfied walks that tree. The query builders instead read the stored list
 * directly, grouping runs of equal logical operators or joining fragments left to right. The first
 * expression's logical operator is ignored by the matching tree and the UPnP string.
 */
package org.solbevo.upnp.search;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.cache.AbstractQuery;
import org.solbevo.upnp.cache.CompoundQuery;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.classes.IUPnPProperty;
import org.solbevo.upnp.misc.Identifier;

/**
 * Compares properties with field searches.
 * 
 */
public class SearchMatcher {
	private final Logger LOG = Logger.getLogger(SearchMatcher.class.getName());

	/**
	 * One node of the matching tree; leaves test a single expression and AND/OR nodes combine
	 * their children.
	 */
	private static interface Condition {
		public boolean isSatisfied(IUPnPObject uPnPProperty);
	}
	
	/**
	 * Leaf that tests one expression against a property of the scope object. Only String-valued
	 * properties and the CONTAINS, CONTAINSNOT, EQUALS, NOTEQUALS and EXIST operators are
	 * evaluated; NOTEXIST is answered only for an absent property.
	 */
	private class DefaultCondition implements Condition {
		private final SearchCriterion criterion;

		private final Operator operator;

		/** Converted to lower case */
		private final String value;

		DefaultCondition(final SearchExpression expr) {
			criterion = expr.getCriterion();
			operator = expr.getOperator();
			// Lowercased once here so CONTAINS can test it against the lowercased joined values;
			// EQUALS compares ignoring case anyway.
			value = expr.getValue() == null ? null : expr.getValue().toLowerCase();
		}

		public boolean isSatisfied(final IUPnPObject scope) {
			IUPnPProperty<?> property = scope.getProperty(criterion
					.getPropertyName());

			// An absent property satisfies only NOTEXIST; every other operator, EXIST included,
			// fails.
			if (property == null) {
				if (operator.equals(Operator.NOTEXIST)) {
					return true;
				} else {
					return false;
				}
			}

			// Non-String types are rejected before the switch, whose EQUALS branches cast the
			// values to String[].
			if (!String.class.isAssignableFrom(property.getValueType())) {
				LOG.log(Level.SEVERE,
						"Unsupported property type "
								+ property.getValueType()
								+ "; must be of type String");
				return false;
			}

			switch (operator) {
			case CONTAINS:
				// Substring search over the lowercased text that arrayToString builds from all
				// values.
				return UPnPUtil.arrayToString(property.getValues())
						.toLowerCase().contains(value);
			case CONTAINSNOT:
				return !UPnPUtil.arrayToString(property.getValues())
						.toLowerCase().contains(value);
			case EQUALS:
				return isEquals((String[]) property.getValues());
			case NOTEQUALS:
				return !isEquals((String[]) property.getValues());
			// A present property with an empty value array does not count as existing.
			case EXIST:
				if(property.getValues().length > 0) {
					return true;
				}
				return false;
			// Reached by NOTEXIST on a present property and by the relational and UPnP-class
			// operators; each logs a warning and fails.
			default:
				LOG.log(Level.WARNING, "Unsupported search operator: "
						+ operator);
			}
			return false;
		}

		/**
		 * True when any one value equals the search value ignoring case, e.g. values [Rock, Pop]
		 * with value "pop"; an empty array gives false.
		 */
		private boolean isEquals(final String[] values) {
			for (String v : values) {
				if (v.equalsIgnoreCase(value)) {
					return true;
				}
			}
			return false;
		}
	}

	private class AND implements Condition {
		private final ArrayList<Condition> nestedConditions = new ArrayList<Condition>();

		public void addCondition(final Condition c) {
			nestedConditions.add(c);
		}

		/**
		 * Stops at the first failing child; an AND with no children is satisfied.
		 */
		public boolean isSatisfied(final IUPnPObject scope) {
			for (Condition c : nestedConditions) {
				if (!c.isSatisfied(scope)) {
					return false;
				}
			}

			return true;
		}
	}

	private class OR implements Condition {
		private final ArrayList<Condition> nestedConditions = new ArrayList<Condition>();

		public void addCondition(final Condition c) {
			nestedConditions.add(c);
		}

		public boolean isSatisfied(final IUPnPObject scope) {
			// An OR without children counts as satisfied rather than failing.
			if (nestedConditions.isEmpty()) {
				return true;
			}

			for (Condition c : nestedConditions) {
				if (c.isSatisfied(scope)) {
					return true;
				}
			}

			return false;
		}
	}

	private final List<SearchExpression> listExpressions;

	private final Condition condition;

	public SearchMatcher(final List<SearchExpression> listExpressions)
			throws IllegalArgumentException {
		// A null or empty list is rejected, so later code can always read index 0.
		if (listExpressions == null || listExpressions.isEmpty()) {
			throw new IllegalArgumentException();
		}

		this.listExpressions = listExpressions;
		condition = toCondition(listExpressions);
	}

	/**
	 * Converts a list of AND/OR expressions rules to a Condition.
	 * @param listExpressions
	 * @throws IllegalArgumentException
	 */
	private Condition toCondition(final List<SearchExpression> listExpressions) throws IllegalArgumentException {
		// A single expression becomes a bare leaf; its logical operator is not consulted.
		if (listExpressions.size() == 1) {
			return new DefaultCondition(listExpressions.get(0));
		}

		// 1) Build strict OR expression
		OR rootOR = new OR();
		
		// Current AND expression, if set
		AND currentAnd = null;
		
		// Each pass places expression i-1, using expression i's operator to decide whether i-1
		// joins an AND group. Trace A, AND B, OR C: i=1 opens an AND, adds it to the root and puts
		// A in it; i=2 adds B to that AND and closes it; C is placed after the loop, giving
		// OR(AND(A,B), C).
		for (int i = 1; i < listExpressions.size(); i++) {
			SearchExpression expression = listExpressions.get(i);

			if (expression.getLogicalOperator().equals(LogicalOperator.AND)) {
				// create AND if not defined
				if (currentAnd == null) {
					currentAnd = new AND();
					
					// add to OR
					rootOR.addCondition(currentAnd);
				}

				// add expression to current AND
				currentAnd.addCondition(new DefaultCondition(
						listExpressions.get(i - 1)));
			} else if (expression.getLogicalOperator().equals(LogicalOperator.OR)) {
				// The left operand of an OR still ends an open AND chain before that chain is
				// closed.
				if (currentAnd != null) {
					// previous expression still belongs to the current AND
					currentAnd.addCondition(new DefaultCondition(
							listExpressions.get(i - 1)));
				} else {
					// no AND -> stick in OR root expression
					rootOR.addCondition(new DefaultCondition(
									listExpressions.get(i - 1)));
				}

				// reset AND
				currentAnd = null;
				
			} else {
				throw new IllegalArgumentException();
			}
		}
		
		// The last expression has no follower, so it joins the open AND if one exists, otherwise
		// the root OR.
		if (currentAnd != null) {
			currentAnd.addCondition(new DefaultCondition(
					listExpressions.get(listExpressions.size() - 1)));
		}else {
			rootOR.addCondition(new DefaultCondition(
					listExpressions.get(listExpressions.size() - 1)));
		}
		return rootOR;
	}

	public boolean isSatisfied(final IUPnPObject scope) {
		return condition.isSatisfied(scope);
	}

	/**
	 * Builds one compound cache query that joins the given expressions with a single logical
	 * operator, each expression already scoped to the device and container.
	 */
	private AbstractQuery convertQuery(final Identifier.DeviceIdentifier deviceId,
			final Identifier.ContainerIdentifier containerId,
			final LogicalOperator operator, final List<SearchExpression> listUIQueries) {
		List<AbstractQuery> listSQLQueries = new ArrayList<AbstractQuery>(
				listUIQueries.size());
		for (SearchExpression expression : listUIQueries) {
			listSQLQueries.add(expression.buildSQLExpression(deviceId,
					containerId));
		}

		return new CompoundQuery(operator,
				listSQLQueries.toArray(new AbstractQuery[listSQLQueries.size()]));
	}

	/**
	 * Converts this matcher to an SQL search expression.
	 * 
	 * @throws IllegalStateException
	 */
	public AbstractQuery buildSQLPSearchExpression(final Identifier.DeviceIdentifier deviceId, final Identifier.ContainerIdentifier containerId)
			throws IllegalStateException {
		// consecutive expressions with equal logical operators are merged
		// into one nested query

		// single case -> just return it, not nested expression
		if (listExpressions.size() == 1) {
			return listExpressions.get(0).buildSQLExpression(deviceId, containerId);
		}

		List<AbstractQuery> listNestedQueries = new LinkedList<AbstractQuery>();

		// currently only two possibilities: AND or OR
		LogicalOperator operator = null;
		List<SearchExpression> listEqualOpsQueries = new LinkedList<SearchExpression>();
		// Groups runs of equal logical operators. Trace e0..e4 with operators [-, AND, AND, OR,
		// OR]: e0 and e1 set AND, e2 joins, e3 differs so AND(e0,e1,e2) is closed, and e3 is read
		// again to open OR(e3,e4).
		for (int i = 0; i < listExpressions.size(); i++) {
			SearchExpression expression = listExpressions.get(i);

			if (operator != null
					&& operator != expression.getLogicalOperator()) {
				// close and clear expression
				listNestedQueries.add(convertQuery(deviceId, containerId, operator,
						listEqualOpsQueries));
				listEqualOpsQueries.clear();

				// reset and try to analyze again
				operator = null;
				// Steps back so the expression that ended the group is examined again and starts
				// the next group instead of being dropped.
				i--;
			} else {
				// The first expression's operator is left for the outer compound, so a group's
				// operator comes from its second member onward.
				if(i > 0) {	// skip first logical operator, is already in parent
					operator = expression.getLogicalOperator();
				}

				listEqualOpsQueries.add(expression);
			}
		}

		// close the last group
		if (!listEqualOpsQueries.isEmpty()) {
			// The final group has no later operator change to close it; a list whose later
			// operators all match yields one nested group.
			listNestedQueries.add(convertQuery(deviceId, containerId, operator,
					listEqualOpsQueries));
		}

		// The outer compound takes the first expression's logical operator, which the grouping
		// loop skipped.
		return new CompoundQuery(listExpressions.get(0).getLogicalOperator(),
				listNestedQueries.toArray(new AbstractQuery[listNestedQueries
						.size()]));
	}

	/**
	 * Joins the expressions with their logical operators to a string for
	 * UPnP searches.
	 */
	public String buildUPnPSearchExpression() {
		StringBuffer ret = new StringBuffer();

		// Joins fragments left to right without parentheses; the first expression's logical
		// operator is never written.
		for (int i = 0; i < listExpressions.size(); i++) {
			SearchExpression expression = listExpressions.get(i);

			if (i > 0) {
				if (expression.getLogicalOperator().equals(LogicalOperator.AND)) {
					ret.append(" and ");
				} else if (expression.getLogicalOperator().equals(LogicalOperator.OR)) {
					ret.append(" or ");
				} else {
					ret.append(" <unknown logical operator> ");
				}
			}

			ret.append(expression.buildUPnPExpression());
		}
		return ret.toString();
	}

}
