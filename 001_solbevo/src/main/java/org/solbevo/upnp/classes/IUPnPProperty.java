package org.solbevo.upnp.classes;

/**
 * A named, labelled property of an UPnP object holding one or more values.
 */
public interface IUPnPProperty<T> extends Comparable<IUPnPProperty<T>> {

	/**
	 * @return the property name as in DIDL-Lite (e.g. dc:title), may be <code>null</code>.
	 */
	String getId();

	/**
	 * @return human-readable label.
	 */
	String getLabel();

	T[] getValues();

	Class<T> getValueType();
}
