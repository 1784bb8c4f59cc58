package org.solbevo.upnp.classes.impl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Collection;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.solbevo.upnp.Messages;
import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.classes.IUPnPAudioBroadcast;
import org.solbevo.upnp.classes.IUPnPProperty;
import org.solbevo.upnp.classes.IUPnPResource;
import org.solbevo.upnp.misc.IURISource;
import org.solbevo.upnp.misc.Identifier;
import org.solbevo.upnp.misc.SoundUtil;
import org.solbevo.upnp.properties.StringUPnPProperty;

/**
 * Audio broadcast on local device
 * 
 */
public class LocalAudioBroadcast extends AbstractLocalAudioItem implements
		IUPnPAudioBroadcast {

	/**
	 * Track title
	 */
	private final String title;
	/**
	 * Track Id
	 */
	private final Identifier id;
	
	/**
	 * Stream resource
	 */
	private final StreamResource resource;
	
	
	/**
	 * Creates stream item for stream hosted by media server
	 * 
	 * @param file the stream file
	 * @param title the title of the stream
	 * @throws IllegalArgumentException
	 */
	public LocalAudioBroadcast(File file, String title) throws IllegalArgumentException {
		super();
		this.title = title;
		resource = new LocalGenericStreamResource(file);
		// The id is derived from the file's path hash, so the same path always gives the same id.
		id = new Identifier(Integer.toString(file.hashCode()));
	}

	
	/**
	 * Creates stream item for stream hosted by external server
	 * 
	 * @param uriSource the URI source where stream is read
	 * @param title the title of the stream
	 * @throws UnsupportedAudioFileException if the stream type does not support to be hosted by an UPnP Media Server
	 */
	public LocalAudioBroadcast(IURISource uriSource, String title) throws UnsupportedAudioFileException {
		super();
		this.title = title;
		InputStream is =  null;
		AudioInputStream ais = null;
		try {
			// The stream is opened only to detect its audio format. It is closed again in the
			// finally block.
			URLConnection connection = uriSource.getURI().toURL().openConnection();
			is = connection.getInputStream();
			// Format detection reads the header and resets, which needs mark/reset.
			// BufferedInputStream supplies this when the connection stream lacks it.
			if (!is.markSupported())
				is = new BufferedInputStream(is);
			
			ais = SoundUtil.getNonBlockingAudioInputStream(is, 500L);
			AudioFormat srcFormat = ais.getFormat();
			
			resource = new LocalAudioStreamResource(uriSource, srcFormat);
			
		} catch(UnsupportedAudioFileException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new UnsupportedAudioFileException(ex.getMessage());
		} finally {
			// The audio stream is closed before the underlying stream. Close errors are ignored.
			try {
				if (ais != null)
					ais.close();
				
				if (is != null)
					is.close();
			} catch (IOException ioe) {
				// ignored, the stream was only opened to detect its format
			}
		}
		
		// The id is set only after format detection succeeded. Equal URIs give equal ids.
		id = new Identifier(Integer.toString(uriSource.getURI().hashCode()));
	}
	
	
	@Override
	public String getUPnPCLass() {
		return "object.item.audioItem.audioBroadcast";
	}

	@Override
	public String[] getGenres() {
		// This item carries no metadata beyond the title. null means not available, and
		// getChannelNr uses -1 for that.
		return null;
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public String[] getPublishers() {
		return null;
	}

	@Override
	public String getLanguage() {
		return null;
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
		return (ID)id;
	}

	@Override
	public String getCreator() {
		return null;
	}
	
	
	@Override
	public Collection<IUPnPProperty> getProperties() {
		Collection<IUPnPProperty> listProperties = super.getProperties();
		addPropertyIfNotNull(listProperties, "dc:title");
		// The resource contributes its own property when it has one.
		IUPnPProperty resourceProperty = resource.toUPnPProperty();
		if (resourceProperty != null) {			
			listProperties.add(resourceProperty);
		}
		return listProperties;
	}
	
	@Override
	public IUPnPProperty getProperty(String propertyName) {
		// Only dc:title is answered. Any other name returns null without asking the base class.
		if (propertyName == null)
			return null;
		if ("dc:title".equals(propertyName)) {
			return new StringUPnPProperty("dc:title",
					Messages.UPnPObject_PropertyTitle, getTitle());
		}
		return null;
	}


	@Override
	public String getRegion() {
		return null;
	}


	@Override
	public String getRadioCallSign() {
		return null;
	}


	@Override
	public String getRadioStationID() {
		return null;
	}


	@Override
	public String getRadioBand() {
		return null;
	}


	@Override
	public int getChannelNr() {
		return -1;
	}


	@Override
	protected String toXMLNestedContent() {
		StringBuffer buffer = new StringBuffer();
		
		// The nested content is just class and title, both XML-encoded.
		buffer.append("<upnp:class>").append(UPnPUtil.encodeXML(getUPnPCLass())).append("</upnp:class>");			
		buffer.append("<dc:title>").append(UPnPUtil.encodeXML(getTitle())).append("</dc:title>");
		return buffer.toString();

	}
}
