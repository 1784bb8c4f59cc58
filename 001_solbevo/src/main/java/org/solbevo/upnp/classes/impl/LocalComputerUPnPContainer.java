package org.solbevo.upnp.classes.impl;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.solbevo.upnp.Activator;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.cache.ICacheManager;
import org.solbevo.upnp.classes.IUPnPProperty;
import org.solbevo.upnp.internal.LocalBrowse;
import org.solbevo.upnp.misc.IContentSource;
import org.solbevo.upnp.misc.Identifier;
import org.solbevo.upnp.properties.StringUPnPProperty;

/**
 * <p>
 * Class to host a container from local computer.
 * </p>
 *
 */
public class LocalComputerUPnPContainer extends AbstractLocalComputerUPnPContainer {
	
	private static final Logger LOG = Logger.getLogger(LocalComputerUPnPContainer.class.getName());
		
	/**
	 * <p>
	 * The modification time of the associated directory at last access. Can be
	 * used to detect modifications on a container's contents quite easily.
	 * </p>
	 */
	private long lastModified = -1;

	
	/**
	 * Creates a new container object with the specified id.
	 * @param id the id associated with the container
	 */
	public LocalComputerUPnPContainer(Identifier.ContainerIdentifier id) {
		super(id);
	}
	

	/**
	 * <p>
	 * Creates the root host container instance.
	 * </p>
	 * 
	 * @return A container instance representing the host computer's whole file
	 *         system. If there is exactly one file system root, it is used as
	 *         the container's base directory; otherwise no base directory is set.
	 */	
	public static LocalComputerUPnPContainer createRootContainer() {
		File[] entries = File.listRoots();
		File directory = null;
		// A base directory is set only when there is exactly one root. With several roots or none,
		// the base stays null.
		if (entries != null && entries.length == 1)
			directory = entries[0];

		// "-1" is the id of the root container.
		LocalComputerUPnPContainer container = new LocalComputerUPnPContainer(new Identifier.ContainerIdentifier("-1"));
		LocalBrowse source = new LocalBrowse(directory);
		container.prepareHierarchy(source, null);
		ICacheManager indexManager = Activator.getCacheManager();
		// Caching is switched off for the root source's identifier after its hierarchy is
		// prepared.
		indexManager.deactivateCache(source.getSourceIdentifier());
		return container;
	}


	@Override
	public void validateContent() {
		// Without a base directory there is nothing to watch, so the content is never revalidated.
		if (getLocalContentSource().getBase() == null)
			return;
		long currentModificationTime = getLocalContentSource().getBase().lastModified();
		// The first call only records the time. A newer time later clears the children and resets
		// to -1, so the next call records the new time. For example, 1000 then 2000 clears, and
		// the next call stores 2000.
		if (lastModified < 0) {
			lastModified = currentModificationTime;
		} else if (currentModificationTime > lastModified) {
			LOG.log(Level.FINE, new StringBuilder("Modification in directory ").append(getLocalContentSource().getBase().getAbsolutePath()).append(" detected, force reload of content").toString());
			lastModified = -1;
			clear(); // force reload of childs
		}		
	}
	
	/**
	 * Returns the local content source as found on the hard disk.
	 * @return local content source
	 */
	protected LocalBrowse getLocalContentSource() {
		// Assumes the content source is a LocalBrowse.
		return (LocalBrowse)getContentSource();
	}


	@Override
	protected IContentSource getContentLoader() {
		// return content loader based on passed browse object
		return getContentSource();
	}


	@Override
	public int getChildCount() {
		// The count comes from the content source, not from the loaded children.
		return getLocalContentSource().getChildCount();
	}


	@Override
	public Collection<IUPnPProperty> getProperties() {
		Collection<IUPnPProperty> listProperties = new LinkedList<IUPnPProperty>();
		addPropertyIfNotNull(listProperties, "dc:title");
		return listProperties;
	}


	@Override
	public IUPnPProperty getProperty(String propertyName) {
		if (propertyName == null)
			return null;
		
		File directory = getLocalContentSource().getBase();
		// dc:title is offered only when there is a base directory.
		if ("dc:title".equals(propertyName)
				&& directory != null) {
			return new StringUPnPProperty("dc:title",
					Messages.UPnPObject_PropertyTitle, getTitle());
		}
		
		return null;
	}


	@Override
	public String getTitle() {
		File directory = getLocalContentSource().getBase();
		// The root container, which has no physical parent, or one without a directory, uses the
		// source identifier's label.
		if (getPhysicalParentContainer() != null && directory != null) {
			// File.getName is empty for a file system root such as "/", so the path "/" is shown
			// instead.
			if (directory.getName() != null && directory.getName().length() != 0) {
				return directory.getName();
			} else {
				return directory.getPath();
			}
		} else {
			return getLocalContentSource().getSourceIdentifier().getLabel();
		}
	}
}
