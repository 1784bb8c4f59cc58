/*
 * Presents one tagged audio file read by jaudiotagger as a UPnP music track, turning its tag
 * fields into metadata values, named properties and nested XML elements. Each getter reads the tag
 * on demand, and albums, artists, genres and the year are cached after their first successful
 * lookup. Property lookups and the XML writer both build on those getters, so they all see the
 * same cached values. Album art is offered only when the tag carries artwork whose MIME type maps
 * to a DLNA thumbnail profile, and the URI is served from the track's own resource.
 */
package org.solbevo.upnp.classes.impl;

import java.net.URI;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.id3.AbstractTagFrame;
import org.jaudiotagger.tag.id3.framebody.AbstractFrameBodyTextInfo;
import org.jaudiotagger.tag.id3.framebody.FrameBodyCOMM;
import org.jaudiotagger.tag.id3.framebody.FrameBodyPOPM;
import org.jaudiotagger.tag.id3.framebody.FrameBodyTRCK;
import org.jaudiotagger.tag.images.Artwork;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.classes.IUPnPMusicTrack;
import org.solbevo.upnp.classes.IUPnPProperty;
import org.solbevo.upnp.classes.IUPnPResource;
import org.solbevo.upnp.command.misc.UPnPNamespace;
import org.solbevo.upnp.http.server.LocalUtil;
import org.solbevo.upnp.http.server.QueryParameter;
import org.solbevo.upnp.misc.IURISource;
import org.solbevo.upnp.misc.Identifier;
import org.solbevo.upnp.properties.StringUPnPProperty;

public class LocalMusicTrack extends AbstractLocalAudioItem implements IUPnPMusicTrack {
	private final AudioFile mediaFile;
	private final Identifier id;
	private final LocalJAudioTaggerResource resource;
	/**
	 * DLNA thumbnail profile for the embedded artwork; null turns off every album art output, and
	 * a failed URI build resets it to null for good.
	 */
	private String dlnaThumbnailPictureType = null;

	private Date year = null;
	private String[] arrAlbums = null;
	private String[] arrArtists = null;
	private String[] arrGenres = null;

	public LocalMusicTrack(AudioFile mediaFile) throws RuntimeException {
		this.mediaFile = mediaFile;
		this.resource = new LocalJAudioTaggerResource(mediaFile);
		// The identifier is the decimal string of File.hashCode, so it follows the file path
		// rather than the tag content.
		this.id = new Identifier(Integer.toString(mediaFile.getFile().hashCode()));
		// Only the first artwork is checked, and a file without a tag is treated as having no
		// artwork.
		final Artwork artwork = ((mediaFile.getTag() == null) ? (null) : (mediaFile.getTag().getFirstArtwork()));
		if (artwork != null) {
			this.dlnaThumbnailPictureType = LocalUtil.determineDLNAThumnailFormatProfileIdForMimeType(artwork.getMimeType());
		}
	}

	/**
	 * Returns one entry per tag field for the key, in tag order. Entries may be null when a field
	 * cannot be read as text, and the array is empty when there is no tag or no such field.
	 */
	private String[] determineStringValues(FieldKey key) {
		final Tag tag = mediaFile.getTag();
		if (tag == null) {
			return new String[0];
		}
		final List<TagField> list = tag.getFields(key);
		if ((list == null) || list.isEmpty()) {
			return new String[0];
		}
		final String[] arr = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			arr[i] = LocalMusicTrack.extractFieldValue(list.get(i));
		}
		return arr;
	}

	/**
	 * The default applies only when the tag is missing or empty. A tag that simply lacks the key
	 * yields null through extractFieldValue, and an UnsupportedOperationException also yields
	 * null, not the default.
	 */
	private String determineStringValue(FieldKey key, String defaultValue) {
		try {
			final Tag tag = mediaFile.getTag();
			if ((tag == null) || tag.isEmpty()) {
				return defaultValue;
			}
			return LocalMusicTrack.extractFieldValue(tag.getFirstField(key));
		} catch (UnsupportedOperationException e) {
			return null;
		}
	}

	/**
	 * ID3 frames are read by body type, and a popularimeter body gives its rating as a decimal
	 * string. Other frame bodies give null, and any field that is not an ID3 frame uses its
	 * toString form.
	 */
	private static String extractFieldValue(TagField field) {
		if ((field == null) || field.isEmpty()) {
			return null;
		}
		if (field instanceof AbstractTagFrame) {
			final AbstractTagFrame frame = (AbstractTagFrame) field;
			if (frame.getBody() instanceof AbstractFrameBodyTextInfo) {
				return ((AbstractFrameBodyTextInfo) frame.getBody()).getText();
			} else if (frame.getBody() instanceof FrameBodyCOMM) {
				return ((FrameBodyCOMM) frame.getBody()).getText();
			} else if (frame.getBody() instanceof FrameBodyTRCK) {
				return ((FrameBodyTRCK) frame.getBody()).getText();
			} else if (frame.getBody() instanceof FrameBodyPOPM) {
				return Long.toString(((FrameBodyPOPM) frame.getBody()).getRating());
			} else {
				System.out.println("unsupported field type: " + frame.getBody().getClass());
				return null;
			}
		} else {
			return field.toString(); //fall back for unsupported frames
		}
	}

	/**
	 * Non-numeric text such as "2003-05" makes Integer.valueOf fail and returns null rather than
	 * throwing.
	 */
	private Integer determineIntegerValue(FieldKey key) {
		final String value = determineStringValue(key, null);
		if (value == null) {
			return null;
		}
		try {
			return Integer.valueOf(value);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public URI getIconURI() {
		return getAlbumArtURI();
	}

	/**
	 * On any failure the thumbnail profile is cleared, so every later call returns null at once
	 * without retrying.
	 */
	@Override
	public URI getAlbumArtURI() {
		if (dlnaThumbnailPictureType == null) {
			return null;
		}
		try {
			final IURISource uriFile = resource.getURISource();
			if (uriFile == null) {
				return null;
			}
			return LocalUtil.buildAccessURI(uriFile.getURI(), null, new QueryParameter("albumArt", null));
		} catch (Exception e) {
			dlnaThumbnailPictureType = null;
			return null;
		}
	}

	@Override
	public String[] getAlbums() {
		// An empty array is not null, so even a missing album is looked up only once.
		if (arrAlbums != null) {
			return arrAlbums;
		}
		arrAlbums = determineStringValues(FieldKey.ALBUM);
		return arrAlbums;
	}

	@Override
	public String[] getArtists() {
		if (arrArtists != null) {
			return arrArtists;
		}
		arrArtists = determineStringValues(FieldKey.ARTIST);
		return arrArtists;
	}

	@Override
	public String[] getContributors() {
		return null;
	}

	/**
	 * Only a successful result is cached. A missing or unparsable year is read again on each call.
	 */
	@Override
	public Date getDate() {
		if (year != null) {
			return year;
		}
		final Integer value = determineIntegerValue(FieldKey.YEAR);
		if (value == null) {
			return null;
		}
		try {
			final Calendar cal = Calendar.getInstance();
			// A tag year of 1999 becomes January 1, 1999 in the default time zone. The time of day
			// is left at the current clock values, because only year, month and day are set.
			cal.set(value.intValue(), 0, 1);
			year = cal.getTime();
			return year;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Takes the part before a slash, so "7/12" gives 7. A missing or non-numeric value gives -1.
	 */
	@Override
	public int getOriginalTrackNumber() {
		String value = determineStringValue(FieldKey.TRACK, null);
		if (value == null) {
			return -1;
		}
		final int iTrackOf = value.indexOf('/');
		if (iTrackOf > -1) {
			value = value.substring(0, iTrackOf);
		}
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return -1;
		}
	}

	@Override
	public String[] getPlaylists() {
		return new String[0];
	}

	@Override
	public String getStorageMedium() {
		return null;
	}

	@Override
	public String getDescription() {
		return determineStringValue(FieldKey.COMMENT, null);
	}

	@Override
	public String[] getGenres() {
		if (arrGenres != null) {
			return arrGenres;
		}
		arrGenres = determineStringValues(FieldKey.GENRE);
		// A numeric genre reference such as "(17)Rock" is reduced to "Rock", and "(17)" alone
		// becomes an empty string. The stripped values are what gets cached, so this runs once.
		for (int i = 0; i < arrGenres.length; i++) {
			if ((arrGenres[i] != null) && arrGenres[i].startsWith("(")) { //handling numberic reference
				final int index = arrGenres[i].indexOf(')');
				if (index >= 0) {
					arrGenres[i] = arrGenres[i].substring(index + 1);
				}
			}
		}
		return arrGenres;
	}

	@Override
	public String getLanguage() {
		return determineStringValue(FieldKey.LANGUAGE, null);
	}

	@Override
	public String[] getPublishers() {
		return determineStringValues(FieldKey.RECORD_LABEL);
	}

	@Override
	public IUPnPResource[] getResources() {
		return new IUPnPResource[] {resource};
	}

	@Override
	public String getCreator() {
		return determineStringValue(FieldKey.COMPOSER, null);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <ID extends Identifier> ID getId() {
		return (ID) id;
	}

	@Override
	public String getTitle() {
		return determineStringValue(FieldKey.TITLE, AudioFile.getBaseFilename(mediaFile.getFile()));
	}

	@Override
	public String getUPnPCLass() {
		return "object.item.audioItem.musicTrack";
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	/**
	 * Appends these names to the base property collection in a fixed order.
	 */
	@Override
	public Collection<IUPnPProperty> getProperties() {
		final Collection<IUPnPProperty> listProperties = super.getProperties();
		addPropertyIfNotNull(listProperties, "upnp:album"); //special property
		addPropertyIfNotNull(listProperties, "dc:creator");
		addPropertyIfNotNull(listProperties, "dc:publisher");
		addPropertyIfNotNull(listProperties, "upnp:genre");
		addPropertyIfNotNull(listProperties, "dc:description");
		addPropertyIfNotNull(listProperties, "upnp:originalTrackNumber"); //special property
		addPropertyIfNotNull(listProperties, "upnp:rating"); //special property
		addPropertyIfNotNull(listProperties, "dc:title");
		addPropertyIfNotNull(listProperties, "upnp:artist");
		addPropertyIfNotNull(listProperties, "dc:date");
		return listProperties;
	}

	/**
	 * A name matches only when its value is present: arrays must be non-empty, strings non-null
	 * and the track number at least zero. Any other name falls through to null.
	 */
	@Override
	public IUPnPProperty getProperty(String propertyName) {
		if (propertyName == null) {
			return null;
		} else if ("upnp:album".equals(propertyName) && (getAlbums().length > 0)) {
			return new StringUPnPProperty("upnp:album", Messages.LocalMusicTrack_PropertyAlbums, getAlbums());
		} else if ("dc:creator".equals(propertyName) && (getCreator() != null)) {
			return new StringUPnPProperty("dc:creator", Messages.LocalMusicTrack_PropertyCreator, getCreator());
		} else if ("dc:publisher".equals(propertyName) && (getPublishers().length > 0)) {
			return new StringUPnPProperty("dc:publisher", Messages.LocalMusicTrack_PropertyPublishers, getPublishers());
		} else if ("upnp:genre".equals(propertyName) && (getGenres().length > 0)) {
			return new StringUPnPProperty("upnp:genre", Messages.LocalMusicTrack_PropertyGenres, getGenres());
		} else if ("dc:description".equals(propertyName) && (getDescription() != null)) {
			return new StringUPnPProperty("dc:description", Messages.LocalMusicTrack_PropertyDescription, getDescription());
		} else if ("upnp:originalTrackNumber".equals(propertyName) && (getOriginalTrackNumber() > -1)) {
			return new StringUPnPProperty("upnp:originalTrackNumber", Messages.LocalMusicTrack_PropertyOriginalTrack, Integer.toString(getOriginalTrackNumber()));
		}
		determineIntegerValue(FieldKey.RATING);
		if ("dc:title".equals(propertyName) && (getTitle() != null)) {
			return new StringUPnPProperty("dc:title", Messages.LocalMusicTrack_PropertyTitle, getTitle());
		} else if ("upnp:artist".equals(propertyName) && (getArtists().length > 0)) {
			return new StringUPnPProperty("upnp:artist", Messages.LocalMusicTrack_PropertyArtists, getArtists());
		}
		// The date is reduced to its year, so January 1, 1999 gives "1999".
		final Date date = getDate();
		if ("dc:date".equals(propertyName) && (date != null)) {
			final Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			return new StringUPnPProperty("dc:date", Messages.LocalMusicTrack_PropertyYear, Integer.toString(cal.get(Calendar.YEAR)));
		}
		return null;
	}

	/**
	 * Writes albums and artists first, one element per value, then class, title, the optional date
	 * and track number, and last the album art.
	 */
	@Override
	protected String toXMLNestedContent() {
		final StringBuffer buffer = new StringBuffer();
		final String[] albums = getAlbums();
		for (int i = 0; i < albums.length; i++) {
			buffer.append("<upnp:album>").append(UPnPUtil.encodeXML(albums[i])).append("</upnp:album>");
		}
		final String[] artists = getArtists();
		for (int i = 0; i < artists.length; i++) {
			buffer.append("<upnp:artist>").append(UPnPUtil.encodeXML(artists[i])).append("</upnp:artist>");
		}
		buffer.append("<upnp:class>").append(UPnPUtil.encodeXML(getUPnPCLass())).append("</upnp:class>");
		buffer.append("<dc:title>").append(UPnPUtil.encodeXML(getTitle())).append("</dc:title>");
		final Date date = getDate();
		if (date != null) {
			buffer.append("<dc:date>").append(UPnPUtil.encodeXML(XPathUtil.DATEFORMAT.format(date))).append("</dc:date>");
		}
		// Only numbers above zero are written, so a parsed track 0 shows up as a property but not
		// here.
		if (getOriginalTrackNumber() > 0) {
			buffer.append("<upnp:originalTrackNumber>").append(Integer.toString(getOriginalTrackNumber())).append("</upnp:originalTrackNumber>");
		}
		//TODO dc:description, dc:relation, dc:rights, dc:contributor, upnp:longDescription, upnp:genre and upnp:DVDRegionCode
		final URI uriAlbumArt = getAlbumArtURI();
		if (uriAlbumArt != null) {
			buffer.append("<upnp:albumArtURI");
			if (dlnaThumbnailPictureType != null) {
				buffer.append(" dlna:profileID=\"").append(dlnaThumbnailPictureType).append("\"");
				buffer.append(" xmlns:dlna=\"").append(UPnPNamespace.NS_DLNA_METADATA).append("\"");
			}
			buffer.append(">").append(uriAlbumArt.toString()).append("</upnp:albumArtURI>");
		}
		return buffer.toString();
	}
}
