/*
 * Serves a directory of the local file system, or the list of file system roots when the base is
 * null, as a pageable UPnP content source. browseDirectChildren asks loadChildren for one page of
 * sorted entries, and handleEntry turns each entry into a container, album, playlist, track,
 * broadcast, video or image object, or skips it. Each object produced is given a new LocalBrowse
 * rooted at its own file, so browsing further down repeats the same steps one level deeper. The
 * device identifier and the child count are computed once in the constructor.
 */
package org.solbevo.upnp.internal;

import java.io.File;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.classes.impl.AbstractBaseUPnPElement;
import org.solbevo.upnp.classes.impl.LocalAudioBroadcast;
import org.solbevo.upnp.classes.impl.LocalComputerM3UUPnPPlaylistContainer;
import org.solbevo.upnp.classes.impl.LocalComputerUPnPContainer;
import org.solbevo.upnp.classes.impl.LocalComputerUPnPMusicAlbum;
import org.solbevo.upnp.classes.impl.LocalImageItem;
import org.solbevo.upnp.classes.impl.LocalMusicTrack;
import org.solbevo.upnp.classes.impl.LocalVideoItem;
import org.solbevo.upnp.http.server.LocalUtil;
import org.solbevo.upnp.misc.IContentSource;
import org.solbevo.upnp.misc.Identifier;

public class LocalBrowse implements IContentSource {
    private static final Logger LOG = Logger.getLogger(IContentSource.class.getName());

    private final Identifier.DeviceIdentifier deviceId;

    private final File source;
    /**
     * Counts every name in the directory, hidden and unsupported ones included, so it can be
     * larger than the number of objects browsing yields.
     */
    private final int childCount;

    public LocalBrowse(final File base) {
        this.source = base;
        this.deviceId = determineDeviceIdentifier(base);
        this.childCount = caclulateNumberOfEntries(base);
    }

    public File getBase() {
        return source;
    }

    public int getChildCount() {
        return childCount;
    }

    private static Identifier.DeviceIdentifier determineDeviceIdentifier(final File base) {
        // determine the device name
        if (base == null) {
            // The root list has no single drive, so a fixed name is used.
            return new Identifier.DeviceIdentifier("Computer");
        }

        File drive = base;
        while (drive.getParentFile() != null) {
            drive = drive.getParentFile();
        }
        // A file system root has an empty name, so its path is used instead; for example
        // /home/u/music climbs to / and the identifier becomes /.
        if (drive.getName() == null || drive.getName().length() == 0) {
            return new Identifier.DeviceIdentifier(drive.getPath());
        }
        return new Identifier.DeviceIdentifier(drive.getName());
    }

    @Override
    public Identifier.DeviceIdentifier getSourceIdentifier() {
        return deviceId;
    }

    @Override
    public boolean isSupportedSortingCriterion(final String suggestedCriterion) {
        // No sorting criterion is accepted; entries always come in name order.
        return false;
    }

    @Override
    public ParseContentResult browseDirectChildren(final IUPnPContainer parentContainer, final int indexStart, int count, final String sortCriteriaExpression) throws RemoteException {
        try {
            final ParseContentResult result = new ParseContentResult();

            final List<IUPnPObject> items = new LinkedList<>();
            // Entries are read from this source's base, not from the container argument, which
            // only becomes the parent of the created objects.
            final boolean isLimit = loadChildren(parentContainer, items, source, indexStart, count);
            // loadChildren returns true when the listing ran out within this page or the start lay
            // past its end; the total is then the number of items collected here, otherwise the
            // full entry count of the base.
            if (!isLimit) {
                result.setTotal(caclulateNumberOfEntries(source));
            } else {
                result.setTotal(items.size());
            }
            result.addItems(items);
            return result;
        } catch (final Exception ex) {
            // Any failure, including an interrupted sleep in loadChildren, is printed and reported
            // as a null result.
            ex.printStackTrace();
            return null;
        }
    }

    private boolean loadChildren(final IUPnPContainer parentContainer,
            final List<IUPnPObject> listItemChildren, final File dirParent,
            final int indexStart, final int count) throws InterruptedException {

        // root
        if (dirParent == null) {
            final File[] arrRoots = File.listRoots();
            if (arrRoots == null) {
                return true;
            }
            if ((arrRoots.length - 1) < indexStart) {
                return true;
            }
            int i;
            // Stops after count objects, at the end of the array, or after count entries have been
            // examined, so skipped entries still use up the page.
            for (i = indexStart; listItemChildren.size() < count && i < arrRoots.length && (i - indexStart) < count; i++) {
                final AbstractBaseUPnPElement item = handleEntry(arrRoots[i]);
                if (item != null) {
                    listItemChildren.add((IUPnPObject) item);
                    item.prepareHierarchy(new LocalBrowse(arrRoots[i]), parentContainer);
                }
            }
            if (i >= arrRoots.length) {
                return true;
            }
            return false;
        }

        // normal folder
        final String[] arrNames = dirParent.list();
        if (arrNames == null) {
            // we can't list the content of this dir, so there is nothing to do
            return true;
        }
        // Sorting gives a stable order across calls, which the index-based paging depends on;
        // String order puts upper-case names before lower-case ones.
        Arrays.sort(arrNames);

        if ((arrNames.length - 1) < indexStart) {
            return true;
        }

        int i = indexStart;
        // Example: with 10 names, indexStart 5 and count 3, indexes 5 to 7 are examined and i ends
        // at 8, so false is returned because more entries remain.
        for (; listItemChildren.size() < count && i < arrNames.length && (i - indexStart) < count; i++) {
            final File entry = new File(dirParent, arrNames[i]);
            final AbstractBaseUPnPElement item = handleEntry(entry);
            if (item != null) {
                listItemChildren.add((IUPnPObject) item);
                item.prepareHierarchy(new LocalBrowse(entry), parentContainer);
            }
            // Pauses 10 ms per examined entry; an interrupt here propagates as
            // InterruptedException.
            Thread.sleep(10);
        }
        if (i >= arrNames.length) {
            return true;
        }
        return false;
    }

    private AbstractBaseUPnPElement handleEntry(final File entry) {
        if (entry.getName() != null && entry.getName().length() > 0
                && entry.getName().charAt(0) == '.') {
            // hidden file
            return null;
        }
        // a directory without sub directories but with music files is an album
        if (entry.isDirectory()) {
            // An unreadable directory counts as having neither subdirectories nor music, so it
            // becomes a plain container.
            if (!containsDirectories(entry) && containsMusicFiles(entry)) {
                return new LocalComputerUPnPMusicAlbum(entry);
            }

            // Containers are identified by their absolute path.
            return new LocalComputerUPnPContainer(new Identifier.ContainerIdentifier(
                    entry.getAbsolutePath()));
        }
        // Entries that are neither a directory nor a regular file are skipped.
        if (!entry.isFile()) {
            return null;
        }

        // local files
        if (entry.getName().toLowerCase().endsWith(".m3u")) {
            return new LocalComputerM3UUPnPPlaylistContainer(entry);
        }

        if (LocalUtil.isSupportedJAudioTaggerFile(entry)) {
            try {
                // If tag reading fails, the failure is logged at FINE and the entry falls through
                // to the streaming checks below.
                final AudioFile mediaFile = AudioFileIO.read(entry);
                if (mediaFile == null) {
                    return null;
                }
                final LocalMusicTrack musicTrack = new LocalMusicTrack(
                        mediaFile);
                return musicTrack;
            } catch (final Exception e) {
                LOG.log(Level.FINE, new StringBuilder("The file ")
                        .append(entry.getAbsolutePath())
                        .append(" isn't added as media file").toString(), e);
            }
        }

        String name = entry.getName();
        final int indexExtension = name.lastIndexOf('.');
        if (indexExtension > 0) {
            // Display name example: My_Song.live.mp3 becomes My Song.live; only the last extension
            // is cut.
            name = name.substring(0, indexExtension);
        }
        name = name.replace('_', ' ');

        if (LocalUtil.isSupportedAudioStreamingFile(entry)) {
            // The checks run audio, video, image in that order; a failing audio or video
            // constructor falls through to the next check, a failing image one yields null.
            try {
                return new LocalAudioBroadcast(entry, name);
            } catch (final Exception e) {
            }
        }
        if (LocalUtil.isSupportedVideoStreamingFile(entry)) {
            try {
                return new LocalVideoItem(entry, name);
            } catch (final Exception e) {
            }
        }
        if (LocalUtil.isSupportedImageStreamingFile(entry)) {
            try {
                return new LocalImageItem(entry, name);
            } catch (final Exception e) {
                return null;
            }
        }
        return null;
    }

    private static boolean containsDirectories(final File dir) {
        final File[] entries = dir.listFiles();
        if (entries == null) {
            return false;
        }

        for (final File entry : entries) {
            if (entry.isDirectory()) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsMusicFiles(final File dir) {
        final File[] entries = dir.listFiles();
        if (entries == null) {
            return false;
        }

        for (int i = 0; i < entries.length; i++) {
            if (LocalUtil.isSupportedAudioStreamingFile(entries[i])) {
                return true;
            }
            if (LocalUtil.isSupportedJAudioTaggerFile(entries[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts roots when dir is null; a non-directory or unlistable path counts as 0.
     */
    private static int caclulateNumberOfEntries(final File dir) {
        if (dir == null) {
            // root
            final File[] roots = File.listRoots();
            if (roots == null) {
                return 0;
            }
            return roots.length;
        }
        if (!dir.isDirectory()) {
            return 0;
        }

        final String[] entries = dir.list();
        if (entries == null) {
            return 0;
        }
        return entries.length;
    }
}
