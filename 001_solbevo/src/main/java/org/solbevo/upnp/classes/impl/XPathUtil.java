package org.solbevo.upnp.classes.impl;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.command.misc.UPnPNamespace;

/**
 * Utility class for the XPath evaluation
 */
public class XPathUtil {

	/**
	 * Shared by every expression compiled in this package; it must carry the UPnP namespace
	 * context before anything compiles dc: or upnp: paths.
	 */
	private static final XPath xpath;

	/**
	 * Only the date part is read; parse stops after the day, so any trailing time text is ignored.
	 */
	public static final SimpleDateFormat DATEFORMAT = new SimpleDateFormat(
			"yyyy-MM-dd");

	static {
		XPathFactory factory = XPathFactory.newInstance();
		xpath = factory.newXPath();
		xpath.setNamespaceContext(UPnPNamespace.INSTANCE);
	}

	/**
	 * evaluates a string property, returning <code>null</code> if the XPath
	 * evaluator returns the empty string
	 */
	public static String evaluateString(final XPathExpression expression,
			final Node node) {
		try {
			// A STRING evaluation gives the string value of the first matching node, or "" when
			// none matches, so a missing and an empty element both yield null.
			String result = (String) expression.evaluate(node,
					XPathConstants.STRING);

			if (result != null && result.length() != 0) {
				return result;
			} else {
				return null;
			}
		} catch (XPathExpressionException e) {
			return null;
		}
	}

	/**
	 * evaluates a boolean property, returning <code>false</code> if the return
	 * value is not <code>1</code>
	 */
	public static boolean evaluateBoolean(final XPathExpression expression,
			final Node node) {
		try {
			// Only the exact text "1" counts as true; "true", "0" or any other value gives false.
			String result = (String) expression.evaluate(node,
					XPathConstants.STRING);

			if (result == "") {
				return false;
			} else if (result.equals("1")) {
				return true;
			} else {
				return false;
			}
		} catch (XPathExpressionException e) {
			return false;
		}
	}

	/**
	 * evaluates an integer property, returning the given default value if the
	 * return value is not parseable as an integer
	 */
	public static int evaluateInteger(final XPathExpression expression,
			final Node node, final int defaultValue) {
		try {
			String result = (String) expression.evaluate(node,
					XPathConstants.STRING);

			if (result == null || result == "") {
				return defaultValue;
			} else {
				// Non-numeric or out-of-range text throws and returns the default, e.g. "12a" or
				// "2147483648".
				return Integer.parseInt(result);
			}
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * evaluates a long property, returning the given default value if the
	 * return value is not parseable as a long
	 */
	public static long evaluateLong(final XPathExpression expression,
			final Node node, final long defaultValue) {
		try {
			String result = (String) expression.evaluate(node,
					XPathConstants.STRING);

			if (result == null || result == "") {
				return defaultValue;
			} else {
				// parseLong does not trim, so " 5" with surrounding spaces also yields the
				// default.
				return Long.parseLong(result);
			}
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * evaluates an URI property, returning <code>null</code> if the return value
	 * is not parseable as an URI
	 */
	public static URI evaluateURI(final XPathExpression expression,
			final Node node) {
		try {
			String result = (String) expression.evaluate(node,
					XPathConstants.STRING);

			if (result == "") {
				return null;
			} else {
				return UPnPUtil.parseURI(result);
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * evaluates a date property, returning the given default value if the
	 * return value is not parseable as a date
	 */
	public static Date evaluateDate(final XPathExpression expression,
			final Node node, final Date defaultValue) {
		try {
			String result = (String) expression.evaluate(node,
					XPathConstants.STRING);

			if (result == null || result == "") {
				return defaultValue;
			} else {
				// A ParseException from text not in yyyy-MM-dd form returns the default.
				return DATEFORMAT.parse(result);
			}
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static XPath getXPath() {
		return xpath;
	}

}
