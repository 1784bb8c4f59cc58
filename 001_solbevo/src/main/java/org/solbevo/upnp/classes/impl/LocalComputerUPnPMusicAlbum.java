package org.solbevo.upnp.classes.impl;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.solbevo.upnp.Messages;
import org.solbevo.upnp.classes.IUPnPMusicAlbum;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.classes.IUPnPProperty;
import org.solbevo.upnp.classes.comparator.TrackComparator;
import org.solbevo.upnp.misc.Identifier;
import org.solbevo.upnp.misc.ViewContentColumn;
import org.solbevo.upnp.properties.StringUPnPProperty;

/**
 * UPnP Music Album container of local files.
 */
public class LocalComputerUPnPMusicAlbum extends LocalComputerUPnPContainer
    implements IUPnPMusicAlbum
{
    
    /**
     * Comparator used to sort children of this music album.
     */
    private final TrackComparator comparator = new TrackComparator();
    /**
     * List of URIs for possible folder representations.
     */
    private final List<URI> listAlbumUris = new ArrayList<URI>();
    
    /**
     * Create a new music album.
     * @param dir dir containing the content.
     */
    public LocalComputerUPnPMusicAlbum(File dir)
    {
        // The id is built from the absolute path, so the same directory reached through different
        // relative paths gets the same identifier.
        super(new Identifier.ContainerIdentifier(dir.getAbsolutePath()));
        // At most one image is ever stored. If none is found the list stays empty and
        // getAlbumArtURIs returns an empty array.
        URI uri = findFolderImage(dir);
        if (uri != null)
        {
            listAlbumUris.add(uri);
        }
    }
    
    /**
     * searches the associated directory for a folder image.
     * If a image file with name <code>folder.jpg</code>, <code>.folder.png</code>,
     * <code>folder.gif</code> or <code>coverart.jpg</code> (ignoring case)
     * is found, the URI of this file is returned, otherwise <code>null</code>.
     * @param dir directory to search
     * @return URI URI of image or <code>null</code>
     */
    static private URI findFolderImage(File dir)
    {
        // listFiles returns null when dir is not a directory or cannot be read. That case is
        // handled below like "no match".
        File[] arrFiles = dir.listFiles(new FilenameFilter()
        {
            
            // awful implementation .. would probably better check for image formats or just use a Regex
            public boolean accept(File dir, String name)
            {
                // Lowercasing with a fixed locale keeps matching independent of the default
                // locale. A Turkish default, for example, would turn "GIF" into a dotless-i form
                // that never equals "folder.gif".
                if (name.toLowerCase(Locale.ENGLISH).equals("folder.jpg"))
                {
                    return true;
                }
                if (name.toLowerCase(Locale.ENGLISH).equals(".folder.png"))
                {
                    return true;
                }
                if (name.toLowerCase(Locale.ENGLISH).equals("folder.gif"))
                {
                    return true;
                }
                if (name.toLowerCase(Locale.ENGLISH).equals("coverart.jpg"))
                {
                    return true;
                }
                return false;
            }
        });
        // return first image
        if (arrFiles != null && arrFiles.length > 0)
        {
            // listFiles gives no ordering guarantee, so when several names match, which image wins
            // is not defined.
            return arrFiles[0].toURI();
        }
        // no image found
        return null;
    }

    @Override
    protected Comparator<IUPnPObject> getChildItemComparator()
    {
        return comparator;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.solbevo.upnp.classes.impl.AbstractUPnPObject#getUPnPCLass()
     */
    @Override
    public String getUPnPCLass()
    {
        return "object.container.album.musicAlbum";
    }

    /**
     * Returns a new array on each call. Changes made to it do not reach the internal list.
     */
    public URI[] getAlbumArtURIs()
    {
        return listAlbumUris.toArray(new URI[listAlbumUris.size()]);
    }

    /*
     * (non-Javadoc)
     *
     * @see org.solbevo.upnp.classes.IUPnPMusicAlbum#getArtists()
     */
    public String[] getArtists()
    {
        return new String[0];
    }

    /*
     * (non-Javadoc)
     *
     * @see org.solbevo.upnp.classes.IUPnPMusicAlbum#getGenres()
     */
    public String[] getGenres()
    {
        return new String[0];
    }

    /*
     * (non-Javadoc)
     *
     * @see org.solbevo.upnp.classes.IUPnPMusicAlbum#getProducers()
     */
    public String[] getProducers()
    {
        return new String[0];
    }

    /*
     * (non-Javadoc)
     *
     * @see org.solbevo.upnp.classes.IUPnPMusicAlbum#getTOC()
     */
    public String getTOC()
    {
        return null;
    }
 
    public String[] getContributors()
    {
        return new String[0];
    }

    public Date getDate()
    {
        // Without a base file there is no date, and the dc:date property then falls back to the
        // parent lookup.
        if (getLocalContentSource().getBase() == null)
        {
            return null;
        }
        // File.lastModified returns 0 for a missing file, which yields a Date at the epoch rather
        // than null.
        return new Date(getLocalContentSource().getBase().lastModified());
    }

    public String getDescription()
    {
        return null;
    }

    public String getLongDescription()
    {
        return null;
    }

    public String[] getPublishers()
    {
        return new String[0];
    }

    public URI[] getRelations()
    {
        return new URI[0];
    }

    public String[] getRights()
    {
        return new String[0];
    }

    public String getStorageMedium()
    {
        return null;
    }
    @Override
    public ViewContentColumn[] getViewConfiguration()
    {
        return new ViewContentColumn[]{TRACKNUMBER, TITLE};
    }

    @Override
    public Collection<IUPnPProperty> getProperties()
    {
        // Parent properties come first; the album-specific names are appended after them in this
        // order.
        Collection<IUPnPProperty> listProperties = super.getProperties();
        addPropertyIfNotNull(listProperties, "dc:contributor");
        addPropertyIfNotNull(listProperties, "dc:date");
        addPropertyIfNotNull(listProperties, "upnp:longDescription");
        addPropertyIfNotNull(listProperties, "dc:description");
        addPropertyIfNotNull(listProperties, "dc:publisher");
        addPropertyIfNotNull(listProperties, "dc:relation");
        addPropertyIfNotNull(listProperties, "dc:rights");
        addPropertyIfNotNull(listProperties, "upnp:storageMedium");
        return listProperties;
    }
    
    @Override
    public IUPnPProperty getProperty(String propertyName)
    {
        // dc:date is reported as the year only, e.g. "2007", not a full date. Calendar.getInstance
        // uses the default time zone, so a modification time near New Year can map to either year.
        if ("dc:date".equals(propertyName) && getDate() != null)
        {
            Calendar cal = Calendar.getInstance();
            cal.setTime(getDate());
            return new StringUPnPProperty("dc:date", Messages.Album_PropertyYear, Integer.toString(cal.get(Calendar.YEAR)));
        }
        return super.getProperty(propertyName);
    }

}
