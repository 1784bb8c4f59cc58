package org.solbevo.highdpi.generic;

import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.solbevo.highdpi.DPIHandler;

/**
 * Default handler that delivers values from a configured sub-directory specific for each plugin.
 *
 */
public class DefaultDPIHandler implements DPIHandler
{
	private final String resourceSubDirectory;
	// IMAGE
	private final double scaleFactorImage;
	// FONT
	private final double scaleFactorFont;

	/**
	 * @param resourceSubDirectory must not be NULL and not empty, sub directory where images are located
	 * @param scaleFactorImage images will be scaled using that factor
	 * @param scaleFactorFont fonts will be scaled using that factor
	 * @throws IllegalArgumentException if the sub directory is NULL or empty
	 */
	public DefaultDPIHandler(String resourceSubDirectory, double scaleFactorImage, double scaleFactorFont)
			throws IllegalArgumentException
	{
		if (resourceSubDirectory == null || resourceSubDirectory.isEmpty())
		{
			throw new IllegalArgumentException("sub directory required");
		}
		// Bundle entry paths use '/', so backslashes are normalized once here.
		String dirPath = resourceSubDirectory.replace('\\', '/');
		this.resourceSubDirectory = dirPath;
		this.scaleFactorImage = scaleFactorImage;
		this.scaleFactorFont = scaleFactorFont;
	}

	@Override
	public double getGeneralScaleFactor()
	{
		return scaleFactorImage;
	}

	@Override
	public double getFontScaleFactor()
	{
		return scaleFactorFont;
	}

	@Override
	public URL resolve(String pluginId, String entry)
	{
		Bundle bundle = Platform.getBundle(pluginId);
		// An unknown plugin id gives null, the same not-found signal as a missing entry.
		if (bundle == null)
		{
			return null;
		}
		String dirPath = resourceSubDirectory;
		// Adds a separator only when neither side has one, so "icons" + "a.png" and "icons" +
		// "/a.png" both give "icons/a.png".
		if (dirPath.endsWith("/") && entry.startsWith("/"))
		{
			entry = entry.substring(1);
		}
		else if (!dirPath.endsWith("/") && !entry.startsWith("/"))
		{
			dirPath += "/";
		}
		// getEntry searches only this bundle and returns null when the path does not exist.
		return bundle.getEntry(dirPath + entry);
	}

}
