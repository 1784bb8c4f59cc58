/*
 * Exposes one local image file as a UPnP image item. The constructor captures the title, the
 * file's modification date and a path-based identifier once, and wraps the file in a single stream
 * resource. The XML fragment, the property list and single-property lookups all read these fixed
 * values, so later changes to the file are not reflected. The same resource also supplies the icon
 * URI.
 */
package org.solbevo.upnp.classes.impl;

import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.Date;

import org.solbevo.upnp.Messages;
import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.classes.IUPnPImageItem;
import org.solbevo.upnp.classes.IUPnPProperty;
import org.solbevo.upnp.classes.IUPnPResource;
import org.solbevo.upnp.misc.Identifier;
import org.solbevo.upnp.properties.DateUPnPProperty;
import org.solbevo.upnp.properties.StringUPnPProperty;

public class LocalImageItem extends AbstractLocalItem implements IUPnPImageItem, ILocalElement
{

    private final String title;
    private final Identifier id;
    private final StreamResource resource;
    private final Date date;

    /**
     * The date comes from lastModified, which gives 0 (the epoch) rather than null for a missing
     * file, so getDate here never returns null. The id is the decimal form of the File's hash, so
     * two File objects for the same path give the same id.
     */
    public LocalImageItem(File file, String title)
    {
        super();
        this.resource = new LocalGenericStreamResource(file);
        this.title = title;
        this.date = new Date(file.lastModified());
        this.id = new Identifier(Integer.toString(file.hashCode()));
    }

    public IUPnPResource[] getResources()
    {
        return new IUPnPResource[]
        {
            this.resource
        };
    }

    /**
     * The icon is the image file itself, taken from the resource's URI source, not a separate
     * thumbnail.
     */
    public URI getIconURI()
    {
        return this.resource.getURISource().getURI();
    }

    public String getTitle()
    {
        return this.title;
    }

    /**
     * Unchecked cast: the type the caller asks for must accept a plain Identifier, because that is
     * what is stored.
     */
    public <ID extends Identifier> ID getId()
    {
        return (ID) this.id;
    }

    public String getCreator()
    {
        // this is not stored with the file
        return null;
    }

    public String getUPnPCLass()
    {
        return "object.item.imageItem";
    }

    @Override
    protected String toXMLNestedContent()
    {
        StringBuffer buff = new StringBuffer();
        // class
        buff.append("<upnp:class>").append(UPnPUtil.encodeXML(getUPnPCLass())).append("</upnp:class>");
        // title
        buff.append("<dc:title>").append(UPnPUtil.encodeXML(getTitle())).append("</dc:title>");
        // date
        Date date = getDate();
        if (date != null)
        {
            buff.append("<dc:date>").append(UPnPUtil.encodeXML(XPathUtil.DATEFORMAT.format(date)))
                    .append("</dc:date>");
        }
        return buff.toString();

    }

    @Override
    public Collection<IUPnPProperty> getProperties()
    {
        Collection<IUPnPProperty> listProperties = super.getProperties();

        addPropertyIfNotNull(listProperties, "dc:title");
        addPropertyIfNotNull(listProperties, "dc:date");

        IUPnPProperty resourceProperty = this.resource.toUPnPProperty();
        if (resourceProperty != null)
        {
            listProperties.add(resourceProperty);
        }
        return listProperties;
    }

    @Override
    public IUPnPProperty getProperty(String propertyName)
    {
        if (propertyName == null)
        {
            return null;
        }
        if ("dc:title".equals(propertyName))
        {
            return new StringUPnPProperty("dc:title", Messages.UPnPObject_PropertyTitle, getTitle());
        }
        else if ("dc:date".equals(propertyName))
        {
            return new DateUPnPProperty("dc:date", "Date", getDate());
        }
        // Names other than title and date give null here instead of falling back to the superclass
        // lookup.
        return null;
    }

    public String getLongDescription()
    {
        return null;
    }

    public String getStorageMedium()
    {
        return null;
    }

    public String getRating()
    {
        return null;
    }

    public String getDescription()
    {
        return null;
    }

    public String[] getPublishers()
    {
        return null;
    }

    public String[] getRights()
    {
        return null;
    }

    public Date getDate()
    {
        return this.date;
    }

    @Override
    public void dispose()
    {
        super.dispose();
    }
}
