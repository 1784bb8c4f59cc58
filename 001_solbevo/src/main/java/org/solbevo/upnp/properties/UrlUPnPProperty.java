package org.solbevo.upnp.properties;

import java.net.URL;
import java.util.Comparator;

import org.solbevo.upnp.classes.IUPnPProperty;

/**
 * {@link IUPnPProperty} implementation to encapsulate an array of {@link URL}s.
 *
 */
public class UrlUPnPProperty implements IUPnPProperty<URL> {

	// ---------------------------------------------------------------------
	// Members
	// ---------------------------------------------------------------------
	private final String id;
	private final String label;
	/** Array of values of this property. */
	private final URL[] values;

	// ---------------------------------------------------------------------
	// Constructor
	// ---------------------------------------------------------------------
	/**
	 * Creates a {@link IUPnPProperty} for a URL-based property, whose values
	 * may be <i>null</i>.
	 * 
	 * @param label
	 *            Human-readable label to describe the property semantics.
	 * @param value
	 *            Value of this property, may be <i>null</i>. URL's may not be
	 *            validated w.r.t. to correctness.
	 */
	public UrlUPnPProperty(final String id, final String label,
			final URL value) {
		// A null value gives a one-element array holding null, not an empty array. Only a null
		// array leads to the empty case.
		this(id, label, new URL[] { value });
	}

	public UrlUPnPProperty(final String id, final String label,
			final URL[] values) {
		this.id = id;
		this.label = label;
		// A null array becomes an empty array, so values is never null. Any other array is kept as
		// given, so later changes by the caller show through getValues().
		if (values == null) {
			this.values = new URL[0];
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
	public int compareTo(IUPnPProperty<URL> o) {
		// Any property sorts after a null one.
		if (o == null) {
			return 1;
		}
		// Properties are ordered first by how many values they hold, and only then by content.
		if (values.length != o.getValues().length) {
			// Compare by number of values
			return Integer.compare(values.length, o.getValues().length);
		}
		if (values.length == 0) {
			return 0;
		}
		// A null value sorts before any non-null value.
		return Comparator.nullsFirst(Comparator.comparing(URL::toExternalForm)).compare(values[0], o.getValues()[0]);
	}

	/* (non-Javadoc)
	 * @see org.solbevo.upnp.classes.IUPnPProperty#getValueType()
	 */
	@Override
	public Class<URL> getValueType() {
		return URL.class;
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
	public URL[] getValues() {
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
