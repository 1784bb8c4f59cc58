package org.solbevo.upnp.elp;

import org.eclipse.swt.graphics.Image;
import org.solbevo.upnp.classes.IUPnPObject;

/**
 * This interface should be implemented within a plugin, so that the application can open media items locally and within its own process using the player all implementations provide.
 * <p>
 * A implementation gets registered via the Eclipse PlugIn Extension Point 'org.solbevo.upnp.elp', in case it should do anything.
 * This way the application is able to determine all available external local players to provide the server results.
 */
public interface IExternalLocalPlayerAdapter {
	/**
	 * The name of the player (for usage in for instance menu entries).
	 * 
	 * @return The fancy name of the player.
	 */
	public String getName();

	/**
	 * An optional icon of the application, it might be shown in a menu, just to be nice.
	 * 
	 * @return A icon of the player, may be {@code null}.
	 */
	public Image getIcon();

	/**
	 * Whether this player is able to open the UPnP item locally.
	 * 
	 * @param item
	 *            The object to be opened.
	 * @return Whether this object can be opened.
	 */
	public boolean canOpen(IUPnPObject item);

	/**
	 * Opens the provided object in it (must launch for instance a new process to do so).
	 * This function is only called for items which had been declared as "can be opened".
	 * 
	 * @param item
	 *            The object to open.
	 * @throws RuntimeException
	 *             The requested action could not be executed.
	 */
	public void open(IUPnPObject item) throws RuntimeException;
}
