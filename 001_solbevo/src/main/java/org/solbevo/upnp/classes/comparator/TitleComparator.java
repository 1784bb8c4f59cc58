package org.solbevo.upnp.classes.comparator;

import java.util.Comparator;

import org.solbevo.upnp.classes.IUPnPObject;

/**
 * Orders UPnP objects by their title, ignoring case.
 */
public class TitleComparator implements Comparator<IUPnPObject> {

  @Override
  public int compare(final IUPnPObject o1, final IUPnPObject o2) {
    return o1.getTitle().compareToIgnoreCase(o2.getTitle());
  }
}
