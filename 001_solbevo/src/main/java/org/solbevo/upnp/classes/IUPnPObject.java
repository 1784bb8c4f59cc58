package org.solbevo.upnp.classes;

import java.util.Collection;

import org.solbevo.upnp.misc.Identifier;

/**
 * Base of all UPnP content directory objects (upnp:class object).
 */
public interface IUPnPObject {

	LifecycleState getLifecycleState();

	<ID extends Identifier> ID getId();

	/**
	 * @return the id of the parent container as given by the content (parentID), may be
	 *         <code>null</code>.
	 */
	Identifier.ContainerIdentifier getSemanticContainerId();

	String getTitle();

	String getCreator();

	String getUPnPCLass();

	boolean isRestricted();

	IUPnPResource[] getResources();

	Collection<IUPnPProperty> getProperties();

	/**
	 * @return the property or <code>null</code> if unknown or not set.
	 */
	IUPnPProperty getProperty(String propertyName);

	/**
	 * @return the DIDL-Lite document of this object.
	 */
	String toXML();

	/**
	 * @return the container holding this object, <code>null</code> for a root container.
	 */
	IUPnPContainer getPhysicalParentContainer();

	Identifier.DeviceIdentifier getSourceIdentifier();

	void dispose();
}
