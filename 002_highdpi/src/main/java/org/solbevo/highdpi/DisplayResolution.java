/*
 * Value type for a width and height in pixels, equal by both values and printed as "WxH", for
 * example 640x480.
 */
package org.solbevo.highdpi;

/**
 * Immutable display size in pixels, the optional minimum resolution of a {@link DPIAllocation}.
 */
public final class DisplayResolution
{
	private final int width;
	private final int height;

	public DisplayResolution(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	@Override
	public int hashCode()
	{
		// For 640x480 this gives 31*640+480 = 20320; the factor 31 lets swapped sizes such as
		// 480x640 hash differently.
		return 31 * width + height;
	}

	@Override
	public boolean equals(Object obj)
	{
		// instanceof is false for null, so equals(null) returns false.
		if (!(obj instanceof DisplayResolution))
		{
			return false;
		}
		DisplayResolution other = (DisplayResolution) obj;
		return width == other.width && height == other.height;
	}

	@Override
	public String toString()
	{
		return width + "x" + height;
	}
}
