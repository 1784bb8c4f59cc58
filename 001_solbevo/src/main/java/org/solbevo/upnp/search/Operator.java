package org.solbevo.upnp.search;

import org.solbevo.upnp.Messages;
import org.solbevo.upnp.cache.BaseQuery;
import org.solbevo.upnp.cache.Expression;

/**
 * The permitted operators as named by the UPnP ContentDirectory standard.
 * 
 * Every operator has two texts: one for UPnP queries and one human readable.
 *                                                                                     
 */
public enum Operator {
		 /**
		  * The boolean tells whether the operator takes a value. An array limits the value to
		  * those UPnP classes.
		  */
		 CONTAINS ("contains",  Messages.Operator_Contains, true),
		 CONTAINSNOT ("doesNotContain",  Messages.Operator_ContainsNot, true),
		 DERIVEDFROM_UPNP_CLASS("derivedfrom",  Messages.Operator_DerivedFrom, 
				 new DefinedValue[] {
			 		DefinedValue.ALBUM,
					DefinedValue.MUSIC_ALBUM,
					DefinedValue.AUDIOITEM,
					DefinedValue.MUSICTRACK,
					DefinedValue.GENRE,
					DefinedValue.MUSICGENRE
				 }),
		 /**
		  * Shares the UPnP text "=" with EQUALS and differs only in its restricted values and
		  * label.
		  */
		 EQUALS_UPNP_CLASS("=",   Messages.Operator_IsUPnPClass, 
				 new DefinedValue[] {
			 		DefinedValue.ALBUM,
					DefinedValue.MUSIC_ALBUM,
					DefinedValue.AUDIOITEM,
					DefinedValue.MUSICTRACK,
					DefinedValue.GENRE,
					DefinedValue.MUSICGENRE
				 }),
	     NOTEQUALS_UPNP_CLASS("!=",   Messages.Operator_NotEquals, 
	    		 new DefinedValue[] {
			 		DefinedValue.ALBUM,
					DefinedValue.MUSIC_ALBUM,
					DefinedValue.AUDIOITEM,
					DefinedValue.MUSICTRACK,
					DefinedValue.GENRE,
					DefinedValue.MUSICGENRE
				 }),
		 
		 EQUALS("=",   Messages.Operator_IsEquals, true), 
		 GREATER(">",  Messages.Operator_IsGreaterThan, true), 
		 LESS("<",     Messages.Operator_IsLessThan, true), 
		 GREATEREQUALS(">=", Messages.Operator_IsGreateOrEqualsTo, true), 
		 LESSEQUALS("<=",    Messages.Operator_IsLessOrEqualsTo, true), 
	     NOTEQUALS("!=", Messages.Operator_IsOtherThan, true), 
		 /**
		  * EXIST and NOTEXIST both emit "exists". buildUPnPExpression tells them apart by
		  * appending true or false.
		  */
		 EXIST ("exists",  Messages.Operator_IsSet, false), 
		 NOTEXIST ("exists",  Messages.Operator_IsNotSet, false);
	
	/** UPnP name/representation of this operator */
	private final String value;

	/** Human readable name of operator */
	private final String label;
	
	/** Determines if this operator can use any value or not */
	private final boolean canHaveValue;

	/** Restricted values */
	private final DefinedValue[] arrRestrictedValues;
	
	Operator(final String value, final String label, boolean canHaveValue) {
		this(value, label, canHaveValue, null);
	}

	Operator(final String value, final String label, final DefinedValue[] arrRestrictedValues) {
		this(value, label, true, arrRestrictedValues);
	}
	
	Operator(final String value, final String label, boolean canHaveValue, final DefinedValue[] arrRestrictedValues) {
		this.value = value;
		this.label = label;
		this.canHaveValue = canHaveValue;
		this.arrRestrictedValues = arrRestrictedValues;
	}


	/**
	 * @return the UPnP representation of the operator
	 */
	public String getUPnPName() {
		return value;
	}
	
	/**
	 * Returns allowed values for this entry, or null if the values are not restricted.
	 */
	public DefinedValue[] getAllowedValues() {
		return arrRestrictedValues;
	}
	
	/**
	 * Returns true if this operator can have values, false if not.
	 * 
	 * For example is {@link Operator#EQUALS} able to have a value,
	 * but {@link Operator#EXIST} not.
	 */
	public boolean canHaveValue() {
		return canHaveValue;
	}
	
	/**
	 * @return A human readable label for this operator.
	 */
	public String getLabel() {
		return label;
	}
	
	/**
	 * Replaces every occurrence of the char. For example, replacing '"' with "\\\"" turns a"b into
	 * a\"b.
	 */
	private String replace(final String text, final char toReplace, final String replacement) {
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch != toReplace) {
				ret.append(ch);
			} else {
				ret.append(replacement);
			}
		}
		return ret.toString();
	}

	@SuppressWarnings("unused")
	public BaseQuery buildSQLExpression(final String propertyName, final String propertyValue, final Class<?> searchType) {
		Expression exprProperty = new Expression(Expression.Key.Property_Key, Operator.EQUALS, propertyName);
		Expression exprValue = new Expression(Expression.Key.Property_Value, this, propertyValue);

		return new BaseQuery(exprProperty, exprValue);
	}

	public String buildUPnPExpression(final String propertyName, final String propertyValue, final Class<?> propertyValueType) {
		StringBuffer ret = new StringBuffer();
		ret.append(propertyName);
		ret.append(" ");
		ret.append(getUPnPName());

		// A non-empty value is quoted with inner backslashes and quotes escaped, as in artist contains "x".
		// Without a value only EXIST and NOTEXIST get true or false appended. Other operators end
		// bare after the operator.
		if (propertyValue != null && propertyValue.length() > 0) {
			ret.append(" \"");
			ret.append(replace(replace(propertyValue, '\\', "\\\\"), '"', "\\\""));
			ret.append("\"");
		} else {
			if (equals(EXIST)) {
				ret.append(" true");
			} else if (equals(NOTEXIST)) {
				ret.append(" false");
			}
		}

		return ret.toString();
	}
	
	/**
	 * Returns the label so that UI lists show readable text.
	 */
	@Override
	public String toString() {
		return getLabel();
	}
}
