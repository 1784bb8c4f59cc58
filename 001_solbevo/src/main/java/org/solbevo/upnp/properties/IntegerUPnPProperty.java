package org.solbevo.upnp.properties;

import java.util.Comparator;

import org.solbevo.upnp.classes.IUPnPProperty;

/**
 * {@link IUPnPProperty} implementation to encapsulate a number of Integer
 * values.
 *
 */
public class IntegerUPnPProperty implements IUPnPProperty<Integer> {

	// ---------------------------------------------------------------------
	// Members
	// ---------------------------------------------------------------------
	private final String id;
	private final String label;
	/** Array of values of this property. */
	private final Integer[] values;

	// ---------------------------------------------------------------------
	// Constructor
	// ---------------------------------------------------------------------
	/**
	 * Creates a {@link IUPnPProperty} for an Integer-based property, whose
	 * values may be <i>null</i>.
	 * 
	 * @param label
	 *            Human-readable label to describe the property semantics.
	 * @param value
	 *            Integer value of the property, may be <i>null</i>.
	 */
	public IntegerUPnPProperty(final String id, final String label,
			final Integer value) {
		// A null value gives a one-element array holding null, not an empty array. Only a null
		// array leads to the empty case.
		this(id, label, new Integer[] { value });
	}

	public IntegerUPnPProperty(final String id, final String label,
			final Integer[] values) {
		this.id = id;
		this.label = label;
		// A null array becomes an empty array, so values is never null. Any other array is kept as
		// given, so later changes by the caller show through getValues().
		if (values == null) {
			this.values = new Integer[0];
		} else {
			this.values = values;
		}
	}

	// ---------------------------------------------------------------------
	// IUPnPProperty
	// ---------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see org.solbevo.upnp.classes.IUPnPProperty#compareTo(org.solbevo.upnp.classes.IUPnPProperty)
	 */
	@Override
	public int compareTo(IUPnPProperty<Integer> o) {
		// Any property sorts after a null one.
		if (o == null) {
			return 1;
		}
		// Properties are ordered first by how many values they hold. Example: {9} sorts before {1,
		// 2} because 1 < 2 values.
		if (values.length != o.getValues().length) {
			// Compare by number of values
			return Integer.compare(values.length, o.getValues().length);
		}
		if (values.length == 0) {
			return 0;
		}
		// With equal counts, only the first value decides the order; later values are ignored.
		// A null value sorts before any non-null value.
		return Comparator.nullsFirst(Comparator.<Integer>naturalOrder()).compare(values[0], o.getValues()[0]);
	}

	/* (non-Javadoc)
	 * @see org.solbevo.upnp.classes.IUPnPProperty#getValueType()
	 */
	@Override
	public Class<Integer> getValueType() {
		return Integer.class;
	}

	/* (non-Javadoc)
	 * @see org.solbevo.upnp.classes.IUPnPProperty#getId()
	 */
	@Override
	public String getId() {
		return id;
	}

	/* (non-Javadoc)
	 * @see org.solbevo.upnp.classes.IUPnPProperty#getValues()
	 */
	@Override
	public Integer[] getValues() {
		return values;
	}

	/* (non-Javadoc)
	 * @see org.solbevo.upnp.classes.IUPnPProperty#getLabel()
	 */
	@Override
	public String getLabel() {
		return label;
	}
}
