package org.solbevo.highdpi;

import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handler to wrap a default one and the special used for DPI.
 * The default will be used if not found on the DPI version (fallback).
 */
class WrappingHandler implements DPIHandler
{
	private static final Logger LOG = Logger.getLogger(DPIHandler.class.getName());

	private final DPIHandler defaultHandler;
	private final DPIHandler delegate;

	/**
	 * Scale factors always come from the delegate; only resolve falls back to the default.
	 */
	public WrappingHandler(DPIHandler defaultHandler, DPIHandler delegate)
	{
		this.defaultHandler = defaultHandler;
		this.delegate = delegate;
	}

	@Override
	public double getGeneralScaleFactor()
	{
		return delegate.getGeneralScaleFactor();
	}

	@Override
	public double getFontScaleFactor()
	{
		return delegate.getFontScaleFactor();
	}

	@Override
	public URL resolve(String pluginId, String entry)
	{
		// The default is asked only when it is a different instance, so the same lookup is never
		// repeated.
		URL url = delegate.resolve(pluginId, entry);
		// image cannot be resolved so use the default one (that may scaled if necessary)
		if (url == null && delegate != defaultHandler)
		{
			url = defaultHandler.resolve(pluginId, entry);
			if (url != null)
			{
				// Logged only when the fallback succeeded; a miss in both returns null without a
				// message.
				LOG.log(Level.WARNING,
						"No perfect resource found on DPI dependend storage for '" + pluginId + "|" + entry
								+ "'. Use default that must scaled!");
			}
		}
		return url;
	}

}
