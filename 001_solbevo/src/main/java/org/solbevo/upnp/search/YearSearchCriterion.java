package org.solbevo.upnp.search;

import java.util.Date;

import org.solbevo.upnp.Messages;

/**
 * Criterium on a property that represents a year. The "dc:date" property is
 * used to define the search criterium.
 * 
 */
public class YearSearchCriterion extends SearchCriterion {

	/**
	 * Default constructor that creates an year criterium.
	 */
	public YearSearchCriterion() {
		// Operator order is positional: buildUPnPExpression looks operators up by index in this
		// array, so reordering it changes what an index means.
		super("dc:date", //$NON-NLS-1$
				Messages.YearSearchCriterion_YearLabel,
				new Operator[] { Operator.EQUALS, Operator.NOTEQUALS,
						Operator.GREATER, Operator.GREATEREQUALS, Operator.LESS,
						Operator.LESSEQUALS, Operator.EXIST, Operator.NOTEXIST },
				Date.class);
	}

	/**
	 * Builds the UPnP expression on the "dc:date" property by mapping the year
	 * to its first day ("-01-01") or last day ("-12-31").
	 *
	 */
	@Override
	public String buildUPnPExpression(int indexOperator, String value) {
		// indexOperator is an index into the array given to the constructor; a value outside it
		// throws ArrayIndexOutOfBoundsException.
		Operator operator = getOperators()[indexOperator];
		StringBuffer buffer = new StringBuffer();

		// An equality on a year becomes a closed range over the whole year: value "Y" yields
		// (dc:date GREATEREQUALS "Y-01-01" and dc:date LESSEQUALS "Y-12-31").
		if (operator.equals(Operator.EQUALS)) {
			buffer.append("("); //$NON-NLS-1$
			buffer.append(getPropertyName());
			buffer.append(" "); //$NON-NLS-1$
			buffer.append(Operator.GREATEREQUALS.getUPnPName());
			buffer.append(" \""); //$NON-NLS-1$
			buffer.append(value);
			buffer.append("-01-01\""); //$NON-NLS-1$
			buffer.append(" and "); //$NON-NLS-1$
			buffer.append(getPropertyName());
			buffer.append(" "); //$NON-NLS-1$
			buffer.append(Operator.LESSEQUALS.getUPnPName());
			buffer.append(" \""); //$NON-NLS-1$
			buffer.append(value);
			buffer.append("-12-31\""); //$NON-NLS-1$
			buffer.append(")"); //$NON-NLS-1$
		} else if (operator.equals(Operator.NOTEQUALS)) {
			// The complement of the EQUALS range: before the first day or after the last day of
			// the year.
			buffer.append("("); //$NON-NLS-1$
			buffer.append(getPropertyName());
			buffer.append(" "); //$NON-NLS-1$
			buffer.append(Operator.LESS.getUPnPName());
			buffer.append(" \""); //$NON-NLS-1$
			buffer.append(value);
			buffer.append("-01-01\""); //$NON-NLS-1$
			buffer.append(" or "); //$NON-NLS-1$
			buffer.append(getPropertyName());
			buffer.append(" "); //$NON-NLS-1$
			buffer.append(Operator.GREATER.getUPnPName());
			buffer.append(" \""); //$NON-NLS-1$
			buffer.append(value);
			buffer.append("-12-31\""); //$NON-NLS-1$
			buffer.append(")"); //$NON-NLS-1$
		} else if (operator.equals(Operator.LESS)
				|| operator.equals(Operator.LESSEQUALS)) {
			// LESS compares against the first day of the year, LESSEQUALS against the last day.
			buffer.append(getPropertyName());
			buffer.append(" "); //$NON-NLS-1$
			buffer.append(operator.getUPnPName());
			buffer.append(" \""); //$NON-NLS-1$
			buffer.append(value);
			buffer.append(operator.equals(Operator.LESS) ? "-01-01\"" : "-12-31\""); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (operator.equals(Operator.GREATER)
				|| operator.equals(Operator.GREATEREQUALS)) {
			// GREATER compares against the last day of the year, GREATEREQUALS against the first day.
			buffer.append(getPropertyName());
			buffer.append(" "); //$NON-NLS-1$
			buffer.append(operator.getUPnPName());
			buffer.append(" \""); //$NON-NLS-1$
			buffer.append(value);
			buffer.append(operator.equals(Operator.GREATER) ? "-12-31\"" : "-01-01\""); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			if (operator.equals(Operator.EXIST)
					|| operator.equals(Operator.NOTEXIST)) {
				// Existence tests ignore the year value, so the superclass expression is used
				// unchanged.
				return super.buildUPnPExpression(indexOperator, value);
			} else {
				// Any other operator leaves the buffer empty, so an empty string is returned.
				System.err.println("Unsupported operator"); //$NON-NLS-1$
			}
		}
		return buffer.toString();
	}

}
