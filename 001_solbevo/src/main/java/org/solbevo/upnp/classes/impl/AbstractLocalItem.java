package org.solbevo.upnp.classes.impl;

import java.net.URI;
import java.util.Collection;
import java.util.LinkedList;

import org.solbevo.upnp.classes.IUPnPItem;
import org.solbevo.upnp.classes.IUPnPProperty;
import org.solbevo.upnp.classes.IUPnPResource;
import org.solbevo.upnp.classes.LifecycleState;
import org.solbevo.upnp.command.misc.CommandUtil;
import org.solbevo.upnp.misc.Identifier;

/**
 * Base class for local {@link IUPnPItem} implementations.
 * 
 */
public abstract class AbstractLocalItem extends AbstractBaseUPnPElement implements
    IUPnPItem, ILocalElement {

  /** {@inheritDoc} */
  @Override
  public final LifecycleState getLifecycleState() {
    // local items are always ready
    return LifecycleState.READY;
  }

  /** {@inheritDoc} */
  @Override
  public Collection<IUPnPProperty> getProperties() {
    // A new empty list is returned on each call, so callers may add to it.
    return new LinkedList<IUPnPProperty>();
  }

  /** {@inheritDoc} */
  @Override
  public final Identifier.ContainerIdentifier getSemanticContainerId() {
    // This needs a parent container. On an item that was never prepared or was disposed, it throws
    // a NullPointerException.
    return (Identifier.ContainerIdentifier) getPhysicalParentContainer().getId();
  }

  /** {@inheritDoc} */
  @Override
  public boolean isRestricted() {
    return false;
  }

  /** {@inheritDoc} */
  @Override
  public URI getIconURI() {
    return null;
  }

  /** {@inheritDoc} */
  @Override
  public final String toXML() {
    // Builds the item element with id, parentID and restricted attributes, then the nested
    // content, then every resource. The result is passed through convertXMLToDIDL.
    StringBuffer sb = new StringBuffer();

    sb.append("<item");

    sb.append(" id=\"").append(getId().getValue()).append("\"");
    // parentID comes from getSemanticContainerId(), so an item without a parent cannot be
    // serialized.
    sb.append(" parentID=\"").append(getSemanticContainerId().getValue()).append("\"");

    sb.append(" restricted=\"").append(isRestricted() ? "1" : "0").append("\"");

    sb.append(">");

    sb.append(toXMLNestedContent());

    // append all resources of this item
    for (IUPnPResource resource : getResources()) {
      sb.append(resource.toXML());
    }

    sb.append("</item>");

    return CommandUtil.convertXMLToDIDL(sb.toString());
  }

  /**
   * This methods builds all nested content, used by {@link #toXML()}.
   * 
   * @return the nested media content send to a client.
   */
  protected abstract String toXMLNestedContent();

  @Override
  public void dispose() {

    // nothing else to do
    super.dispose();
  }
}
