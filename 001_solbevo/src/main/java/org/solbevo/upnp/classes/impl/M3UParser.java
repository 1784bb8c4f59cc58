/*
 * Reads an M3U playlist file once, in the constructor, into a list of titles and URI sources. It
 * then acts as a content source that turns a requested slice of that list into playable UPnP
 * items. The header decides whether #EXTINF lines supply titles. Each entry resolves to a URL or
 * to an absolute, drive-letter or playlist-relative file path. Items are built again on every
 * browse, and entries found unloadable lower the reported total.
 */
package org.solbevo.upnp.classes.impl;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.classes.IUPnPItem;
import org.solbevo.upnp.http.server.LocalUtil;
import org.solbevo.upnp.internal.LocalBrowse;
import org.solbevo.upnp.internal.ParseContentResult;
import org.solbevo.upnp.misc.FileExtension;
import org.solbevo.upnp.misc.IContentSource;
import org.solbevo.upnp.misc.IURISource;
import org.solbevo.upnp.misc.Identifier;

public class M3UParser implements IContentSource {
	private static final Logger LOG = Logger.getLogger(M3UParser.class.getName());

	public static final String M3U_FILE_EXTENSION = ".m3u";
	private static final String M3U_EXTENDEDTYPE_MAKRER = "#EXTM3U";
	private static final String M3U_META_MAKRER = "#EXTINF:";


	/**
	 * A parsed playlist line. The invalid flag records that the entry has already been counted out
	 * of the total.
	 */
	private static class Entry {
		String title = null;
		IURISource uriSource = null;
		boolean invalid = false;
	}

	private final List<Entry> listEntries = new ArrayList<Entry>();

	/**
	 * Set to the parsed entry count when the end of the file is reached, then only lowered during
	 * browsing.
	 */
	private int numberOfValidEntries = 0;


	private final Identifier.DeviceIdentifier driveId;

	public M3UParser(LocalBrowse owningSource) {
		this.driveId = owningSource.getSourceIdentifier();

		final File fileM3UPlaylist = owningSource.getBase();
		// An empty file leaves the entry list empty. Larger files cap the read buffer at 100000
		// characters.
		int length = (int) fileM3UPlaylist.length();
		if (length == 0) { //empty file
			return;
		}
		if (length > 100000) {//for to long playlists we do not need more buffering
			length = 100000;
		}
		BufferedReader reader = null;
		try {
			try {
				reader = new BufferedReader(new FileReader(fileM3UPlaylist), length);
				// The mark lets the reader go back to the start after peeking at the
				// seven-character header.
				reader.mark(10);
				boolean extended = false;
				final char[] buffer = new char[M3U_EXTENDEDTYPE_MAKRER.length()];
				// This exception is caught by the outer handler, so a file shorter than the header
				// produces no entries.
				if (reader.read(buffer) < M3U_EXTENDEDTYPE_MAKRER.length()) {
					throw new RuntimeException("to short file for a m3u playlist");
				}
				// The header check ignores case, so "#extm3u" also switches on extended parsing.
				// The rest of the header line is then skipped.
				if (String.valueOf(buffer).equalsIgnoreCase(M3U_EXTENDEDTYPE_MAKRER)) {
					extended = true; //set back reader if we need to
					reader.reset();
					nextLine(reader);//done, move to next line
				} else {
					reader.reset();
				}

				final File dir = fileM3UPlaylist.getParentFile();
				// Reads entries until parseLines signals the end with an EOFException. Any other
				// failure is logged, and parsing carries on with the following lines.
				while (true) {
					try {
						final Entry tmp = parseLines(reader, extended, dir);
						if (tmp != null) {
							listEntries.add(tmp);
						}
					} catch (EOFException e) {
						numberOfValidEntries = listEntries.size();
						break;
					} catch (Exception ex) {
						LOG.log(Level.FINE, "Problem parsing *.m3u file", ex);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Reads lines for a single entry and returns null for a line that gives no entry. In extended
	 * mode that covers blank lines and unknown comments. "#EXTINF:123,Artist - Song" takes the
	 * title "Artist - Song", while "#EXTINF:123" takes "123".
	 */
	private Entry parseLines(BufferedReader reader, boolean canHaveMeta, File dirBase)
		throws EOFException, Exception {
		final Entry entry = new Entry();
		String line = nextLine(reader);
		if (canHaveMeta) { //check for meta info
			if (line == null) {
				throw new EOFException();
			}
			line = line.trim();
			if (line.isEmpty()) {
				return null;
			}
			if (line.startsWith(M3U_META_MAKRER) && (line.length() > M3U_META_MAKRER.length())) {
				final int indexComma = line.indexOf(',', M3U_META_MAKRER.length());
				if ((indexComma > -1) && (indexComma < (line.length() - 1))) {
					entry.title = line.substring(indexComma + 1).trim();
				} else {
					entry.title = line.substring(M3U_META_MAKRER.length()).trim();
				}
				line = null; //done, move to next line
			} else if (line.startsWith("#")) { //ignore unknown comment
				return null;
			}
		}
		// After a meta line, or in plain mode, comment lines are skipped until a path line
		// appears.
		if (line == null) {
			line = nextLine(reader);
		}
		while ((line != null) && line.startsWith("#")) {
			line = nextLine(reader);
		}
		if (line == null) {
			throw new EOFException();
		}
		String trackString = line.trim();
		// Paths shorter than three characters are dropped, which also keeps the charAt(1) check
		// below in range.
		if (trackString.length() < 3) {
			return null;
		}
		// Backslashes become slashes, so "C:\Music\a.mp3" becomes "C:/Music/a.mp3".
		trackString = trackString.replace('\\', '/');
		//check different variants
		//1. try as URI
		entry.uriSource = tryAsUri(trackString);
		if (entry.uriSource == null) {
			//2. try as absolute file
			if (trackString.charAt(0) == '/') {
				final File trackFile = new File(trackString);
				entry.uriSource = new FileURISource(trackFile);
			} else if (trackString.charAt(1) == ':') {
				//windows style file
				final File trackFile = new File("/" + trackString); //we must add the "/"
				entry.uriSource = new FileURISource(trackFile);
			} else if (dirBase != null) {
				//assume relative path
				final File trackFile = new File(dirBase, trackString);
				entry.uriSource = new FileURISource(trackFile);
			}
		}
		if (entry.uriSource == null) {
			return null;
		}
		// Without a meta title, a bare name is its own title, and anything with a slash uses its
		// URI path.
		if (entry.title == null) {
			if (trackString.indexOf('/') < 0) {
				entry.title = trackString;
			} else {
				entry.title = entry.uriSource.getURI().getPath();
			}
		}
		return entry;
	}

	private IURISource tryAsUri(String urlString) {
		try {
			final URL url = new URL(urlString);
			final URI uri = url.toURI();
			return new RemoteURISource(uri);
		} catch (MalformedURLException e) {
			return null;
		} catch (URISyntaxException e) {
			return null;
		}
	}

	/**
	 * A read error counts as end of input, which ends parsing through an EOFException.
	 */
	private String nextLine(BufferedReader reader) {
		try {
			return reader.readLine();
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public Identifier.DeviceIdentifier getSourceIdentifier() {
		return driveId;
	}

	@Override
	public boolean isSupportedSortingCriterion(String suggestedCriterion) {
		return false;
	}

	/**
	 * With 10 entries, start 8 and count 5, only entries 8 and 9 are built. The total shown is the
	 * valid count known so far, so it can shrink on later calls.
	 */
	@Override
	public ParseContentResult browseDirectChildren(IUPnPContainer parentContainer, int indexStart, int count, String sortCriteriaExpression) throws RemoteException {
		if (listEntries.isEmpty()) {
			return null;
		}
		final int size = listEntries.size();
		if (indexStart >= size) {
			return null;
		}

		final ParseContentResult result = new ParseContentResult();

		int max = indexStart + count; //calculate upper boundary
		for (int i = indexStart; (i < max) && (i < size); i++) {
			final IUPnPItem entry = parseEntry(listEntries.get(i));
			if (entry == null) {
				// Each unloadable entry lowers the reported total once, when it is first found.
				if (!listEntries.get(i).invalid) {
					listEntries.get(i).invalid = true;
					numberOfValidEntries--;
				}
				continue;
			}
			((AbstractBaseUPnPElement) entry).prepareHierarchy(this, parentContainer);
			result.addItem(entry);
		}
		result.setTotal(numberOfValidEntries);
		return result;
	}

	/**
	 * A missing file gives null. A file jaudiotagger supports becomes a music track, and other
	 * supported files become a broadcast titled from the playlist. Non-file sources always become
	 * a broadcast.
	 */
	private IUPnPItem parseEntry(Entry entry) {
		if (entry.uriSource instanceof FileURISource) {
			final File file = ((FileURISource) entry.uriSource).getFile();
			if (!file.exists()) {
				LOG.warning("Cannot load file " + file.getAbsolutePath() + " from playlist");
				return null;
			}
			if (LocalUtil.isSupportedJAudioTaggerFile(file)) {
				try {
					final AudioFile mediaFile = AudioFileIO.read(file);
					if (mediaFile == null) {
						return null;
					}
					return new LocalMusicTrack(mediaFile);
				} catch (Exception e) {
					// mp4 files that cannot be read as tagged audio fall through to the generic handling
					if (!FileExtension.MP4.hasExtension(file)) {
						LOG.warning("Unsupported media file " + file.getAbsolutePath() + " from playlist");
						return null;
					}
				}
			}
			if (LocalUtil.isSupportedFile(file)) {
				try {
					return new LocalAudioBroadcast(file, entry.title);
				} catch (Exception e) {
					LOG.warning("Unsupported media file " + file.getAbsolutePath() + " from playlist");
					return null;
				}
			}
		} else {
			try {
				return new LocalAudioBroadcast(entry.uriSource, entry.title);
			} catch (Exception e) {
				return null;
			}
		}
		return null; //not supported
	}
}
