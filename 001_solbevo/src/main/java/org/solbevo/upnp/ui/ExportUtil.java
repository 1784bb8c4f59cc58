/*
 * Copies selected UPnP music tracks into a local directory and can append an M3U playlist for
 * them. export walks the selection depth-first through transferSelectionRecursive to collect
 * exportable tracks. It can then deduplicate and shuffle them, and it hands each one to
 * writeTrack. writeTrack picks the target path through determineFileInDirectoryStructure, which
 * reads the static dirBase and directoryStructure that export sets first. It then either streams
 * the bytes with size progress or encodes FLAC to MP3 and tags the result. saveM3UPlaylist is
 * separate: it writes a playlist of resource URIs without copying anything.
 */
package org.solbevo.upnp.ui;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.solbevo.lame.Activator;
import org.solbevo.lame.Converter;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.ProtocolDefinition;
import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.classes.IUPnPMusicTrack;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.classes.IUPnPResource;
import org.solbevo.upnp.misc.IURISource;
import org.solbevo.upnp.misc.IterableList;
import org.solbevo.upnp.misc.PlaylistUtil;

public class ExportUtil {


	private static final Logger LOG = Logger.getLogger(ExportUtil.class.getName());


	/**
	 * getTitle maps each layout to its localized label; None falls through to the default branch.
	 */
	public static enum DirectoryStructure {
		None, Artist_Album, Artist, Album, Genre;
		
		public String getTitle(){
			switch (this){
			case Artist_Album : return Messages.ExportUtil_DirectoryStructure_Artist_Album;
			case Artist : return Messages.ExportUtil_DirectoryStructure_Artist;
			case Album : return Messages.ExportUtil_DirectoryStructure_Album;
			case Genre : return Messages.ExportUtil_DirectoryStructure_Genre;
			default : return Messages.ExportUtil_DirectoryStructure_None;
			}
		}
		
	}

	/**
	 * Fields are package-private and set directly by callers. dir is both the export root and the
	 * folder that receives playlist.m3u. The defaults give a plain copy into dir with no playlist.
	 */
	public static class ExportConfiguration {
		File dir = null;
		boolean filterDuplicates = false;
		DirectoryStructure directoryStructure = DirectoryStructure.None;

		boolean exportM3U = false;
		boolean convertFlac2Mp3 = false;
		boolean selectFilesInRandomOrder = false;
	}

	/**
	 * Lets one track's subtask label be extended with the transferred size while keeping the plain
	 * label shown from construction on.
	 */
	private static class MonitorViewWithTransfer {

		private final IProgressMonitor delegate;
		private final String subTaskName;

		MonitorViewWithTransfer(final IProgressMonitor delegate, final String subTaskName) {
			this.delegate = delegate;
			this.subTaskName = subTaskName;

			delegate.subTask(subTaskName);
		}

		public boolean isCanceled() {
			return delegate.isCanceled();
		}

		/**
		 * For example, "Album/Title" becomes "Album/Title (12 KiB)".
		 */
		public void setTransferValue(String value) {
			delegate.subTask(subTaskName + " (" + value + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}

	}
	
	/**
	 * Tells export to abort the whole run instead of skipping one track; writeTrack throws it when
	 * less than 1,000,000 bytes remain usable.
	 */
	private static class DiskFullException extends IOException {
		private static final long serialVersionUID = 1L;
	}

	private static final double KILO = 1024.0;
	private static final DecimalFormat FORMAT = new DecimalFormat("0.#");//$NON-NLS-1$
	static {
		FORMAT.setGroupingSize(3);
		FORMAT.setGroupingUsed(true);
		// Truncates instead of rounding, so 1.999 MiB is shown as "1.99 MiB".
		FORMAT.setRoundingMode(RoundingMode.DOWN);
	}

	/**
	 * Copied from the settings at the start of export and read by
	 * determineFileInDirectoryStructure, so that method depends on export having run first.
	 */
	private static File dirBase = null;
	private static DirectoryStructure directoryStructure = DirectoryStructure.None;

	/**
	 * Set at the start of export and reset in its finally block, including on cancel and early
	 * return.
	 */
	private static boolean exportRunning = false;

	public static boolean isExportRunning() {
		return exportRunning;
	}

	public static void export(final List<IUPnPObject> listSelection,
			final ExportConfiguration settings, final IProgressMonitor monitor) {

		// A null configuration returns before the flag or the monitor is touched.
		if (settings == null)
			return;

		exportRunning = true;
		PrintStream m3uWriter = null;
		try {

			dirBase = settings.dir;
			directoryStructure = settings.directoryStructure;

			// The first phase counts as a single unit of work while the selection is scanned.
			monitor.beginTask(
					Messages.ExportUtil_ProgressMonitorTaskName1,
					1);

			// analyze all selected objects and extract the "music title" objects
			List<IUPnPMusicTrack> listAllContent = new LinkedList<IUPnPMusicTrack>();

			for (IUPnPObject selection : listSelection) {

				transferSelectionRecursive(selection,
						listAllContent, monitor);

				// Cancelling during the scan stops before any file is written; the finally block
				// still clears the flag.
				if (monitor.isCanceled())
					return;
			}

			// filter duplicates
			if (settings.filterDuplicates)
				listAllContent = PlaylistUtil.removeDuplicates(listAllContent);

			// sort in random order
			if (settings.selectFilesInRandomOrder)
				Collections.shuffle(listAllContent);

			// create playlist file if necessary
			File fileM3UList = new File(settings.dir, "playlist.m3u"); //$NON-NLS-1$
			// A new playlist gets the #EXTM3U header, while an existing one is appended after an
			// empty separator line. If the file can't be opened, the writer stays null and the
			// tracks are still exported, just without entries.
			if (settings.exportM3U){
				try {
					if (!fileM3UList.exists()){
						m3uWriter = new PrintStream(fileM3UList, "UTF-8"); //$NON-NLS-1$
						m3uWriter.println("#EXTM3U"); //$NON-NLS-1$
					} else {
						m3uWriter = new PrintStream(new FileOutputStream(
								fileM3UList, true), true, "UTF-8");
						m3uWriter.println("");						 //$NON-NLS-1$
					}

				} catch (IOException e) {
					m3uWriter = null;
				}
			}
			// Restarts the monitor for the copy phase with one unit of work per collected track.
			monitor.beginTask(Messages.ExportUtil_ProgressMonitorTaskName2, listAllContent.size());
			monitor.subTask(""); //$NON-NLS-1$

			for (IUPnPMusicTrack track : listAllContent) {

				String albums = UPnPUtil.arrayToString(track.getAlbums());
				String subTaskName = (albums != null ? (albums + "/") : "") + track.getTitle(); //$NON-NLS-1$ //$NON-NLS-2$

				MonitorViewWithTransfer mwt = new MonitorViewWithTransfer(monitor, subTaskName);

				try {
					// Conversion is only requested when a converter is available; writeTrack
					// further limits it to FLAC resources.
					File fileTrack = writeTrack(track, settings.convertFlac2Mp3 && Activator.getConverter() != null, mwt);
					// writeTrack returns null for skipped, already existing or failed tracks, so
					// those get no playlist entry.
					if (fileTrack != null && m3uWriter != null){
						String m3uEntry = createM3UEntryLines(settings.dir, fileTrack, track);
						m3uWriter.println(m3uEntry);
					}

					if (monitor.isCanceled())
						return;

				} catch (DiskFullException e) {
					// A full disk shows an error status, cancels the monitor and ends the export.
					// Any other exception is printed and the loop moves on to the next track.
					org.solbevo.upnp.Activator.showStatus(new Status(IStatus.ERROR, "org.solbevo.upnp", Messages.ExportUtil_DiskFull)); //$NON-NLS-1$
					monitor.setCanceled(true);
					monitor.done();
					return;
				} catch( Exception ex){
					ex.printStackTrace();
				}

				monitor.worked(1);
			}

		} finally {
			exportRunning = false;
			if (m3uWriter != null)
				m3uWriter.close();
		}
	}

	/**
	 * writes an M3U-Playlist to disk
	 * 
	 * @param playlistFile
	 * @param listItems
	 * @param monitor
	 */
	public static void saveM3UPlaylist(File playlistFile,
			Collection<IUPnPObject> listItems, IProgressMonitor monitor) {

		// try-with-resources closes the file even on the cancel return, and the finally block
		// always calls done.
		try (PrintStream m3uWriter = new PrintStream(playlistFile, "UTF-8");) {

			m3uWriter.println("#EXTM3U"); //$NON-NLS-1$

			monitor.beginTask("Saving...", listItems.size()); //$NON-NLS-1$

			for (IUPnPObject track : listItems) {

				monitor.subTask(track.getTitle());

				// Only the first resource is used. An object without resources throws here, and
				// the catch below then ends the save with the entries written so far.
				IUPnPResource res = track.getResources()[0];
				long ms = UPnPUtil.parseDurationToMillis(res.getDuration());

				// The entry path is the absolute URI in ASCII form, not a relative file path.
				String m3uEntry = createM3UEntryLines(res.getURISource().getURI().toASCIIString(),	//
						track.getTitle(), ms);
				m3uWriter.println(m3uEntry);

				if (monitor.isCanceled())
					return;

				monitor.worked(1);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			monitor.done();
		}
	}

	/**
	 * Makes the path relative by cutting off the base directory and one separator. For example,
	 * base /music and file /music/X/01 - T.mp3 give "X/01 - T.mp3". A file outside the base keeps
	 * its absolute path.
	 */
	private static String createM3UEntryLines(File dir, File fileTrack,
			IUPnPMusicTrack track) {

		if (fileTrack == null)
			return null;

		String baseDir = dir.getAbsolutePath();
		String filepath = fileTrack.getAbsolutePath();

		String relativeFilepath = filepath;
		if (filepath.startsWith(baseDir))
			relativeFilepath = filepath.substring(baseDir.length() + 1);

		long ms = UPnPUtil.parseDurationToMillis(track.getResources()[0]
				.getDuration());

		return createM3UEntryLines(relativeFilepath, track.getTitle(), ms);
	}

	/**
	 * Builds two lines, "#EXTINF:<seconds>,<title>" and the path. A duration below 1 ms is written
	 * as -1 (unknown); otherwise it is truncated to whole seconds, so 215900 ms gives 215.
	 */
	private static String createM3UEntryLines(String relativeFilepath,
			final String title, long durationInMillis) {

		StringBuilder buffer = new StringBuilder();
		buffer.append("#EXTINF:"); //$NON-NLS-1$

		if (durationInMillis < 1)
			buffer.append("-1"); //$NON-NLS-1$
		else
			buffer.append(Long.toString(durationInMillis / 1000));

		buffer.append(',');
		buffer.append(title);

		buffer.append('\n');
		buffer.append(relativeFilepath);

		return buffer.toString();
	}

	/**
	 * With Album or Artist_Album, the name starts with the track number padded to two digits, so
	 * track 3 gives "03 - ". With None, every file goes into the base directory as "Artist - Album
	 * - Title.ext". A missing artist, album or genre becomes "<unknown>", which sanitizing turns
	 * into "_unknown_".
	 */
	private static File determineFileInDirectoryStructure(IUPnPMusicTrack track, boolean asMp3){
		
		File dir = dirBase;

		final IUPnPResource resource = track.getResources()[0];
		StringBuffer bufferFileName = new StringBuffer(50);
		String remainingFilename = null;

		switch (directoryStructure) {
		case Artist_Album:
		case Album:
			if (track.getOriginalTrackNumber() > 0) {
				bufferFileName.append(UPnPUtil.formatNumber(
						track.getOriginalTrackNumber(), 2));
				bufferFileName.append(" - "); //$NON-NLS-1$
			}

			// no break, bufferFileName filled...
		default:
			// do nothing
		}

		String artists = UPnPUtil.arrayToString(track.getArtists());
		if (artists == null || artists.isEmpty())
			artists = "<unknown>"; //$NON-NLS-1$
		artists = transformToValidFileName(artists);

		String albums = UPnPUtil.arrayToString(track.getAlbums());
		if (albums == null || albums.isEmpty())
			albums = "<unknown>"; //$NON-NLS-1$

		albums = transformToValidFileName(albums);

		switch (directoryStructure) {
		case Artist:
			dir = new File(dir, artists);
			break;
		case Album:
			dir = new File(dir, albums);
			break;
		case Artist_Album:
			File dirArtists = new File(dir, artists);
			File dirArtistsAlbums = new File(dirArtists, albums);
			dir = dirArtistsAlbums;
			break;
		case Genre:
			String genres = UPnPUtil.arrayToString(track.getGenres());
			if (genres == null || genres.isEmpty())
				genres = "<unknown>"; //$NON-NLS-1$
			genres = transformToValidFileName(genres);
			File dirGenre = new File(dir, genres);
			dir = dirGenre;
			break;
		default:
			bufferFileName.append(artists);
			bufferFileName.append(" - "); //$NON-NLS-1$
			bufferFileName.append(albums);
			bufferFileName.append(" - "); //$NON-NLS-1$
		}

		bufferFileName.append(track.getTitle());
		bufferFileName.append('.');
		if (asMp3)
			bufferFileName.append("mp3");
		else
			bufferFileName.append(getFileExtension(resource.getProtocolInfo()));
		
		remainingFilename = bufferFileName.toString();
		// The whole name is sanitized once more, which mainly affects the raw title; the already
		// sanitized parts pass unchanged.
		String fileName = transformToValidFileName(remainingFilename);

		// Creates any missing folders before anything is written, so they remain even if the track
		// later fails.
		dir.mkdirs();

		File file = new File(dir, fileName);
		
		return file;
	}

	/**
	 * Returns the written file, or null when there is no URI source, when the target already
	 * exists (existing files are never overwritten) or when writing failed.
	 */
	private static File writeTrack(final IUPnPMusicTrack track, boolean convertFlac2Mp3,
			final MonitorViewWithTransfer monitor) throws Exception, DiskFullException {

		// just copy the first resource...
		final IUPnPResource resource = track.getResources()[0];

		final IURISource uriSource = resource.getURISource();
		if (uriSource == null)
			return null;
		
		// Conversion needs both the flag and a FLAC resource; the same value decides whether the
		// target gets the .mp3 extension.
		boolean needsMp3Conversion = convertFlac2Mp3 && resource.getProtocolInfo().isCompatible(ProtocolDefinition.PROTOCOL_FLAC_AUDIO);
		File file = determineFileInDirectoryStructure(track, needsMp3Conversion);
		File fileWritten = file;
		try {
			// activate the resource (if necessary)
			if (uriSource.needsActivation())
				uriSource.activate();

			if (!file.exists()) {

				// The output is opened before the input. If opening the input fails, the output is
				// closed and the rethrown exception reaches the outer catch, which deletes the
				// empty file.
				final FileOutputStream output = new FileOutputStream(file);
				InputStream input;
				try {
					input = uriSource.getURI().toURL().openStream();
				} catch (Exception e) {
					output.close();
					throw e;
				}
				try {
					if (needsMp3Conversion){
						// The buffer holds at least 50000 bytes, or more if available() reports
						// more. The mark allows up to bufferSize bytes to be re-read after a
						// reset.
						int bufferSize = input.available() > 50000 ? input.available() : 50000;
						input = new BufferedInputStream(input, bufferSize);						
						input.mark(bufferSize);						 
						streamAsMp3File((BufferedInputStream) input, output);
					}
					else
						streamToFile(input, output, monitor);
				} finally{
					input.close();
					output.close();
				}

				// Tagging runs only after both streams are closed, so the complete MP3 is read.
				if (needsMp3Conversion){
					insertMp3Tags(track, file);
				}					

			} else
				fileWritten = null;

		} catch (Exception e) {
			// Free space is checked first. Any failure while less than 1,000,000 bytes are usable
			// counts as a full disk, whatever the actual exception was. The partial file is
			// deleted either way.
			boolean diskFull = file.getUsableSpace() < 1000000L;

			if (file.exists()) // delete incompletely downloaded file
				file.delete();

			fileWritten =  null;

			if (diskFull)
				throw new DiskFullException();
			
			// Cancellations raised by streamToFile are not logged; other failures are logged at
			// FINE and the track is skipped.
			if (!(e instanceof CancellationException))
				LOG.log(Level.FINE,
						"Couldn't write " + file.getName(), //$NON-NLS-1$
						e);
		}
		return fileWritten;
	}

	private static void streamAsMp3File(BufferedInputStream input, FileOutputStream output) throws Exception{
		Converter converter = Activator.getConverter();
		converter.encodeFile(input, output);
	}
	
	/**
	 * addField adds one field per artist and per album. Any failure is only logged, and the MP3
	 * stays untagged.
	 */
	private static void insertMp3Tags(IUPnPMusicTrack track, File file){
		try{
			AudioFile mediaFile = AudioFileIO.read(file);
			if (track.getTitle() != null)
				mediaFile.getTagOrCreateAndSetDefault().addField(FieldKey.TITLE, track.getTitle() );
			
			for (String artist : track.getArtists()) {
				mediaFile.getTagOrCreateAndSetDefault().addField(FieldKey.ARTIST, artist);
			}
			for (String album : track.getAlbums()) {
				mediaFile.getTagOrCreateAndSetDefault().addField(FieldKey.ALBUM, album);
			}
			
			mediaFile.commit();
		}catch(Exception ex){
			LOG.log(Level.WARNING, "Couldn't open/write MP3 file '" + file.getName() +"' for tagging." , ex);
		}
	}

	/**
	 * Copies in 1 KiB chunks and checks for cancellation after each read. Progress is shown
	 * whenever the byte count passes the next 10 KiB boundary: the first chunk (1024 / 10240 > 0)
	 * updates at once, and the next update comes after more than 10240 bytes.
	 */
	private static void streamToFile(InputStream input, FileOutputStream output,
			MonitorViewWithTransfer monitor) throws Exception, CancellationException {

		byte[] buffer = new byte[1024];
		int length = input.read(buffer);
			
		int monitorCount = 0;
		long size = 0;
		while (length > -1) {			
			output.write(buffer, 0, length);
			
			length = input.read(buffer);
			
			if (monitor.isCanceled()) 
				throw new CancellationException();

			size += length;
			if (size / (10.0 * KILO) > monitorCount) {
				monitor.setTransferValue( transformToSizeString(size) );
				monitorCount++;
			}
		}
	}

	/**
	 * For example, 500 gives "500 Byte"; 1536 gives "1 KiB" (1.5 truncated); and 1,572,864 gives
	 * "1.50 MiB". Each call replaces the pattern of the shared format.
	 */
	static String transformToSizeString(final long value) {

		if (value <= 0)
			return "0 Byte"; //$NON-NLS-1$
		
		if (value < KILO)
			return Long.toString(value) + " Byte"; //$NON-NLS-1$

		if (value < KILO * KILO) {
			FORMAT.applyPattern("0 KiB"); //$NON-NLS-1$
			return FORMAT.format(value / KILO);
		}

		if (value < KILO * KILO * KILO) {
			FORMAT.applyPattern("0.00 MiB"); //$NON-NLS-1$
			return FORMAT.format(value / (KILO * KILO));
		}

		// Gigabyte values show two to three decimals, for example "2.125 GiB".
		FORMAT.applyPattern("0.00# GiB"); //$NON-NLS-1$
		return FORMAT.format(value / (KILO * KILO * KILO));
	}

	/**
	 * Replaces every character outside the allowed set with '_' and keeps the length the same, so
	 * "AC/DC: Live?" becomes "AC_DC_ Live_".
	 */
	private static String transformToValidFileName(final String input) {

		StringBuffer buffer = new StringBuffer(input.length());

		for (char c : input.toCharArray()) {
			if (c >= 'A' && c <= 'Z' || // allow A-Z
					c >= 'a' && c <= 'z' || // allow a-z
					c >= '0' && c <= '9' || // allow digits
					c == '-' || c == '(' || c == ')' || c=='&' || // allow some special characters
					c == ' ' || c ==',' || c == '[' || c ==']' || // allow some special characters
					c == '\u00c4' || c == '\u00dc' || c =='\u00d6' || c == '\u00e4' || c == '\u00fc' || c == '\u00f6' || // allow umlauts
					c == '.' || c == '\'') // allow dots and apostrophs
				buffer.append(c);
			else
				buffer.append('_');
		}

		String result = buffer.toString();
		// names made only of dots would refer to the current or parent directory
		if (result.matches("\\.+")) //$NON-NLS-1$
			return result.replace('.', '_');

		return result;
	}

	/**
	 * Depth-first: tracks are kept only if exportable, containers are expanded through
	 * getAllChilds(null), and other objects are ignored. The list order follows the traversal
	 * order, and each visited title is shown as a subtask.
	 */
	private static void transferSelectionRecursive(IUPnPObject selection,
			List<IUPnPMusicTrack> listAllContent, IProgressMonitor monitor) {
		
		// subtask (to avoid impression deadlock)
		monitor.subTask(selection.getTitle());

		// collects exportable tracks (recursive)
		if (selection instanceof IUPnPMusicTrack ){
			if (isExportableContent((IUPnPMusicTrack) selection))
				listAllContent.add((IUPnPMusicTrack) selection);
			return;
		} 
		if (selection instanceof IUPnPContainer){
			IterableList<IUPnPObject> itChilds = ((IUPnPContainer)selection).getAllChilds(null);
			for (int i = 0; i < itChilds.size(); i++) 
				transferSelectionRecursive(itChilds.get(i), listAllContent, monitor);
			return;
		} 
		
	}

	/**
	 * A track is exportable only if it has at least one resource and its first resource's protocol
	 * maps to a file extension.
	 */
	private static boolean isExportableContent(IUPnPMusicTrack musicTrack) {
		IUPnPResource[] arrResources = musicTrack.getResources();
		if (arrResources != null && arrResources.length >= 1)
			if (getFileExtension(arrResources[0].getProtocolInfo()) != null)
				return true;

		return false;
	}

	/**
	 * The first match wins, checked in the order FLAC, OGG, MPEG, WMA, WAX. null marks the
	 * protocol as unsupported, which keeps the track out of the export.
	 */
	private static String getFileExtension(ProtocolDefinition protocol) {

		if (protocol.isCompatible(ProtocolDefinition.PROTOCOL_FLAC_AUDIO))
			return "flac"; //$NON-NLS-1$

		if (protocol.isCompatible(ProtocolDefinition.PROTOCOL_OGG_AUDIO))
			return "ogg"; //$NON-NLS-1$

		if (protocol.isCompatible(ProtocolDefinition.PROTOCOL_MPEG_AUDIO))
			return "mp3"; //$NON-NLS-1$

		if (protocol.isCompatible(ProtocolDefinition.PROTOCOL_WMA))
			return "wma"; //$NON-NLS-1$
				
		if (protocol.isCompatible(ProtocolDefinition.PROTOCOL_WAX))
			return "wax"; //$NON-NLS-1$

		return null;
	}

}
