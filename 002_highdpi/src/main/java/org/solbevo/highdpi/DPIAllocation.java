/*
 * Immutable key for a handler: a DPI upper limit, where -1 means unlimited, plus an optional
 * display resolution. equals and hashCode both cover these two fields, which lets Configuration
 * use it as a map key and reject duplicates.
 */
package org.solbevo.highdpi;

public final class DPIAllocation
{
	private final int dpiLimit;
	private final DisplayResolution minResolution;

	public DPIAllocation(int dpiLimit)
	{
		this(dpiLimit, null);
	}

	public DPIAllocation(int dpiLimit, DisplayResolution minResolution)
	{
		super();
		this.dpiLimit = dpiLimit;
		this.minResolution = minResolution;
		// Runs after the fields are assigned. The values -1 and 0 or above pass, and any other
		// negative throws.
		if (dpiLimit < 0 && dpiLimit != -1)
		{
			throw new IllegalArgumentException("DPI limit must be > 0 or -1 for unlimited");
		}
	}

	public int getDpiLimit()
	{
		return dpiLimit;
	}

	public DisplayResolution getMinResolution()
	{
		return minResolution;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + this.dpiLimit;
		result = prime * result + ((this.minResolution == null) ? 0 : this.minResolution.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		DPIAllocation other = (DPIAllocation) obj;
		if (this.dpiLimit != other.dpiLimit)
		{
			return false;
		}
		if (this.minResolution == null)
		{
			if (other.minResolution != null)
			{
				return false;
			}
		}
		else if (!this.minResolution.equals(other.minResolution))
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("DPIAllocation [dpiLimit=");
		builder.append(this.dpiLimit);
		builder.append(", ");
		// With no resolution, the text still ends with the separator before the closing bracket.
		if (this.minResolution != null)
		{
			builder.append("minResolution=");
			builder.append(this.minResolution);
		}
		builder.append("]");
		return builder.toString();
	}

}
