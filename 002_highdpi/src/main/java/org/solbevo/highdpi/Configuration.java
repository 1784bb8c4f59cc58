/*
 * Keeps one shared registry that maps DPI allocations to handlers and picks the handler for the
 * current display. initialize must run before determineCurrent, which otherwise throws. Selection
 * filters the registered allocations by the display's horizontal DPI and pixel width, sorts the
 * matches and wraps the first one with the default handler, so resources missing from it are
 * looked up in the default. A forced handler skips the selection.
 */
package org.solbevo.highdpi;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.swt.widgets.Display;

public class Configuration
{
	private static final Configuration instance = new Configuration();

	public static void initialize(Display display)
	{
		instance.dpiWidth = display.getDPI().x;
		instance.width = display.getBounds().width;
	}

	public static Configuration getInstance()
	{
		return instance;
	}

	private final Map<DPIAllocation, DPIHandler> mapAllocations = new HashMap<DPIAllocation, DPIHandler>();
	/**
	 * handler used as fallback if none allocation was found
	 */
	private DPIHandler defaultHandler = null;
	private DPIHandler forcedCurrent = null;
	/**
	 * Stays -1 until initialize runs; determineCurrent uses a negative value to detect that the
	 * display was never read.
	 */
	private int dpiWidth = -1;
	private int width = -1;

	private Configuration()
	{
	}

	public void setDefaultDPIHandler(DPIHandler defaultHandler)
	{
		this.defaultHandler = defaultHandler;
	}

	/**
	 * Keys are compared with DPIAllocation.equals, so registering the same limit and resolution
	 * twice throws. The first handler added becomes the default unless a default was already set.
	 */
	public void addDPIConfiguration(DPIAllocation allocation, DPIHandler handler) throws IllegalStateException
	{
		if (mapAllocations.containsKey(allocation))
		{
			throw new IllegalStateException("Allocation already present: " + allocation.toString());
		}
		mapAllocations.put(allocation, handler);
		if (defaultHandler == null)
		{
			defaultHandler = handler;
		}
	}

	public void forceCurrent(DPIHandler useAsCurrent)
	{
		this.forcedCurrent = useAsCurrent;
	}

	/**
	 * Will search for the best choice for the configuration based on the algorithm.
	 * The found item will be wrapped additional to ensure the default value will be used if resource not found.
	 */
	public DPIHandler determineCurrent() throws IllegalArgumentException, IllegalStateException
	{
		if (dpiWidth < 0)
		{
			throw new IllegalStateException("Not yet initialized");
		}

		// A forced handler wins even when no allocation matches, and it still falls back to the
		// default for resources.
		if (forcedCurrent != null)
		{
			return new WrappingHandler(defaultHandler, forcedCurrent);
		}
		
		List<Entry<DPIAllocation, DPIHandler>> possibles = filterPossibleHandlers();
		if (possibles.isEmpty())
		{
			// This result is not wrapped, and it is null if no handler was ever added or set.
			return defaultHandler;
		}
		else if (possibles.size() == 1)
		{
			return new WrappingHandler(defaultHandler, possibles.get(0).getValue());
		}

		Collections.sort(possibles, new DPIComparator());

		return new WrappingHandler(defaultHandler, possibles.get(0).getValue());
	}

	private List<Entry<DPIAllocation, DPIHandler>> filterPossibleHandlers()
	{
		List<Entry<DPIAllocation, DPIHandler>> result = new LinkedList<Entry<DPIAllocation, DPIHandler>>();
		for (Entry<DPIAllocation, DPIHandler> entry : mapAllocations.entrySet())
		{
			// An allocation is kept when its limit is -1 or at least the display DPI, and when it
			// has no resolution or that resolution's width is at least the display width. At 120
			// DPI, a limit of 96 is dropped, while 144 and -1 are kept.
			if (((entry.getKey().getDpiLimit() == -1 || entry.getKey().getDpiLimit() >= dpiWidth))
					&& (entry.getKey().getMinResolution() == null || entry.getKey().getMinResolution()
							.getWidth() >= width))
			{
				result.add(entry);
			}
		}
		return result;
	}

	private class DPIComparator implements Comparator<Entry<DPIAllocation, DPIHandler>>
	{
		@Override
		public int compare(Entry<DPIAllocation, DPIHandler> o1, Entry<DPIAllocation, DPIHandler> o2)
		{
			// Sorts by ascending DPI limit with -1 ranked last, so the lowest limit that still
			// fits wins. With equal limits, entries that have a resolution come first, ordered by
			// smaller width.
			if (o1.getKey().getDpiLimit() == o2.getKey().getDpiLimit())
			{
				// both with min display res
				if (o1.getKey().getMinResolution() != null && o2.getKey().getMinResolution() != null)
				{
					return o1.getKey().getMinResolution().getWidth() - o2.getKey().getMinResolution().getWidth();
				}
				// one without min display res
				else if (o1.getKey().getMinResolution() != null)
				{
					// other with min display res
					return -1;
				}
				else if (o2.getKey().getMinResolution() != null)
				{
					return 1;
				}
				return 0;
			}
			// one with unlimited DPI
			if (o1.getKey().getDpiLimit() < 0)
			{
				// Here o2 cannot be -1 as well, because equal limits returned above, so o2 is 0 or
				// more and the difference is positive without overflow.
				return Integer.MAX_VALUE - o2.getKey().getDpiLimit();
			}
			// other with unlimited DPI
			if (o2.getKey().getDpiLimit() < 0)
			{
				return o1.getKey().getDpiLimit() - Integer.MAX_VALUE;
			}
			return o1.getKey().getDpiLimit() - o2.getKey().getDpiLimit();
		}

	}
}
