package org.solbevo.upnp.classes.impl;

import java.net.URI;

import org.solbevo.upnp.classes.IUPnPAudioItem;

/**
 * Base implementation for a single audio item, as it might come from a local source.
 * 
 */
public abstract class AbstractLocalAudioItem extends AbstractLocalItem
    implements IUPnPAudioItem, ILocalElement {

  /** {@inheritDoc} */
  @Override
  public final URI[] getRelations() {
    // A fresh empty array is returned on each call and never null, so callers can iterate without
    // a null check.
    return new URI[0];
  }

  /** {@inheritDoc} */
  @Override
  public final String[] getRights() {
    return new String[0];
  }

  /** {@inheritDoc} */
  @Override
  public final String getLongDescription() {
    return null;
  }

  @Override
  public void dispose() {

    // nothing else to do
    super.dispose();
  }

  /** {@inheritDoc} */
  @Override
  public String getUPnPCLass() {
    // Fixed UPnP class for audio items; subclasses may override it with a more specific one.
    return "object.item.audioItem";
  }
}
