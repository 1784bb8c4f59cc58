/*
 * Presents a media file as a UPnP video item, with a title supplied by the caller and the file
 * served as a generic stream resource. The title is the only metadata it provides: dc:title is the
 * only property name answered, the other video getters return null, and the XML holds just the
 * class and the title.
 */
package org.solbevo.upnp.classes.impl;

import java.io.File;
import java.net.URI;
import java.util.Collection;

import org.solbevo.upnp.Messages;
import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.classes.IUPnPProperty;
import org.solbevo.upnp.classes.IUPnPResource;
import org.solbevo.upnp.classes.IUPnPVideoItem;
import org.solbevo.upnp.misc.Identifier;
import org.solbevo.upnp.properties.StringUPnPProperty;

public class LocalVideoItem extends AbstractLocalItem implements IUPnPVideoItem, ILocalElement {
	private final Identifier id;
	private final StreamResource resource;
	private final String title;

	public LocalVideoItem(File file, String title) throws IllegalArgumentException {
		this.title = title;
		this.resource = new LocalGenericStreamResource(file);
		// The identifier is the decimal string of File.hashCode, so the same path always gives the
		// same id.
		this.id = new Identifier(Integer.toString(file.hashCode()));
	}

	@Override
	public IUPnPResource[] getResources() {
		return new IUPnPResource[] {resource};
	}

	@Override
	public String getTitle() {
		return title;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <ID extends Identifier> ID getId() {
		return (ID) id;
	}

	@Override
	public String getCreator() {
		return null;
	}

	/**
	 * Adds the standard video property names to the base collection, although getProperty answers
	 * none of them.
	 */
	@Override
	public Collection<IUPnPProperty> getProperties() {
		final Collection<IUPnPProperty> listProperties = super.getProperties();
		addPropertyIfNotNull(listProperties, "upnp:genre");
		addPropertyIfNotNull(listProperties, "upnp:producer");
		addPropertyIfNotNull(listProperties, "upnp:longDescription");
		addPropertyIfNotNull(listProperties, "dc:description");
		addPropertyIfNotNull(listProperties, "dc:publisher");
		addPropertyIfNotNull(listProperties, "dc:relation");
		addPropertyIfNotNull(listProperties, "dc:language");
		return listProperties;
	}

	/**
	 * Only dc:title is answered. It is built even when the title is null.
	 */
	@Override
	public IUPnPProperty getProperty(String propertyName) {
		if (propertyName == null) {
			return null;
		} else if ("dc:title".equals(propertyName)) {
			return new StringUPnPProperty("dc:title", Messages.UPnPObject_PropertyTitle, getTitle());
		}
		return null;
	}

	@Override
	public String[] getGenres() {
		return null;
	}

	@Override
	public String getLongDescription() {
		return null;
	}

	@Override
	public String[] getProducers() {
		return null;
	}

	@Override
	public String[] getPublishers() {
		return null;
	}

	@Override
	public String[] getLanguages() {
		return null;
	}

	@Override
	public URI[] getRelations() {
		return null;
	}

	@Override
	public String getDescription() {
		return null;
	}

	/**
	 * Only the class and title elements are written.
	 */
	@Override
	protected String toXMLNestedContent() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append("<upnp:class>").append(UPnPUtil.encodeXML(getUPnPCLass())).append("</upnp:class>");
		buffer.append("<dc:title>").append(UPnPUtil.encodeXML(getTitle())).append("</dc:title>");
		return buffer.toString();
	}

	@Override
	public String getUPnPCLass() {
		return "object.item.videoItem";
	}

	@Override
	public void dispose() {
		super.dispose();
	}
}
