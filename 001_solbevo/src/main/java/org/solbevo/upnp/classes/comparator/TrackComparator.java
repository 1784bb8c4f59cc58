/*
 * Orders UPnP objects so that two music tracks compare by a key built from their original track
 * number (formatted by UPnPUtil.formatNumber with width 5) followed by the title; every other pair
 * uses the parent title ordering.
 */
package org.solbevo.upnp.classes.comparator;

import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.classes.IUPnPMusicTrack;
import org.solbevo.upnp.classes.IUPnPObject;

public class TrackComparator extends TitleComparator {

  public TrackComparator() {
    super();
  }

  @Override
  public int compare(final IUPnPObject o1, final IUPnPObject o2) {
    if (o1 instanceof IUPnPMusicTrack && o2 instanceof IUPnPMusicTrack) {
      String t1 =
          new StringBuilder(16).append(
              UPnPUtil.formatNumber(((IUPnPMusicTrack) o1)
                  .getOriginalTrackNumber(), 5)).append(o1.getTitle()).toString();
      String t2 =
          new StringBuilder(16).append(
              UPnPUtil.formatNumber(((IUPnPMusicTrack) o2)
                  .getOriginalTrackNumber(), 5)).append(o2.getTitle()).toString();
      // Plain string comparison of the combined keys, so the formatted number prefix is compared
      // before any title characters.
      return t1.compareTo(t2);
    }
    return super.compare(o1, o2);
  }
}
