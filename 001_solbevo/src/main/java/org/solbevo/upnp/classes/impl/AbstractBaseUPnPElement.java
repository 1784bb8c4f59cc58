package org.solbevo.upnp.classes.impl;

import java.util.Collection;

import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.classes.IUPnPProperty;
import org.solbevo.upnp.misc.IContentSource;
import org.solbevo.upnp.misc.Identifier;

/**
 * Base class for all object of the MediaTree plug-in. Offers access to the related
 * {@link IContentSource} and the parent container, if available. Both are maintained until the
 * call to {@link #dispose()}.
 * 
 */
public abstract class AbstractBaseUPnPElement {

  private IContentSource source = null;
  private IUPnPContainer parentContainer = null;

  /**
   * Builds a relation to its physical parent container and it's {@link IContentSource}. This method
   * is allowed to be called again with the same parameters (idempotent). Additionally, especially
   * the parent container could be <code>null</code>, in case of a root device.
   * 
   * @param theSource the {@link IContentSource} which to use from now on.
   * @param parentContainer the parent container, if the element is part of a parent container, else
   * <code>null</code>.
   * 
   * @throws IllegalStateException if the same {@link IUPnPObject} has been assigned to another
   * parent container or source.
   */
  public final void prepareHierarchy(
      final IContentSource theSource, final IUPnPContainer parentContainer)
      throws IllegalArgumentException, IllegalStateException {
    // Parent and source are compared by reference, and each check applies only once a value is
    // set. A later call must pass the same instances, and passing null after a parent was set is
    // rejected too.
    if (this.parentContainer != null) {
      if (this.parentContainer != parentContainer) {
        throw new IllegalStateException(
            "Already child of an parent container");
      }
    }
    if (this.source != null) {
      if (this.source != theSource) {
        throw new IllegalStateException("Source already set");
      }
    }
    // Both fields are assigned only after both checks have passed, so a rejected call leaves the
    // existing relation untouched.
    this.source = theSource;
    this.parentContainer = parentContainer;
  }

  /**
   * @return the {@link IContentSource} for this object or <code>null</code> if not set or the
   * object was disposed.
   */
  protected final IContentSource getContentSource() {
    return source;
  }

  /**
   * @return the source identifier of the {@link IContentSource}, or <code>null</code> if no source
   * is set.
   */
  public Identifier.DeviceIdentifier getSourceIdentifier() {
    // Null before prepareHierarchy() has been called and again after dispose().
    if (source == null) {
      return null;
    }
    return source.getSourceIdentifier();
  }

  /**
   * @return the parent, i.e. the {@link IUPnPContainer} containing this item. A parent container is
   * <code>null</code> only for a root device. Will never return a logical parent container if a
   * container has been added to another logical parent, but will always return the physical parent,
   * so that this element can be found by resolving the parent container layer.
   */
  public final IUPnPContainer getPhysicalParentContainer() {
    return parentContainer;
  }

  /**
   * @return the logical parent, i.e,. the {@link IUPnPContainer} for this item that should be used
   * to build the parent hierarchy.
   */
  public IUPnPContainer getLogicaParentContainer() {
    return parentContainer;
  }

  /**
   * After this, prepareHierarchy() accepts any source and parent again, because both checks only
   * apply to fields that are already set.
   */
  protected void dispose() {
    this.source = null;
    this.parentContainer = null;
  }

  /**
   * Implement this method to use {@link #addPropertyIfNotNull(Collection, String)} and
   * {@link #determineSinglePropertyValue(String)} (and perhaps other property like methods).
   * 
   * @param propertyName property to be retrieved.
   * @return the property for the given propertyName, if already set, or <code>null</code> if
   * not set, yet.
   */
  protected abstract IUPnPProperty getProperty(String propertyName);

  /**
   * Adds the property identified by it's name to the given {@link Collection}. If property is not
   * set, yet, nothing is added.
   * 
   * @param listResult the {@link Collection} of {@link IUPnPProperty} as a result of the properties
   * access.
   * @param propertyName the name (overriding URI).
   */
  protected final void addPropertyIfNotNull(final Collection<IUPnPProperty> listResult,
      final String propertyName) {
    IUPnPProperty property = getProperty(propertyName);
    if (property == null) {
      return;
    }

    listResult.add(property);
  }

  /**
   * Returns a <b>single</b> value for the given propertyName. Throws an exception if property
   * contains multiple values.
   * 
   * @param <T> the expected return type.
   * @param propertyName the name (overriding URI).
   * @return the first (and only) element of property if existing and only a single element is
   * contained.
   */
  @SuppressWarnings("unchecked")
  protected final <T> T determineSinglePropertyValue(final String propertyName) {
    IUPnPProperty property = getProperty(propertyName);
    if (property == null) {
      return null;
    }

    // A missing property, a null value array and an empty one all give null, so callers cannot
    // tell them apart. The result is cast to T unchecked, so a wrong T only fails where the caller
    // uses the value.
    Object[] types = property.getValues();

    if (types == null || types.length == 0) {
      return null;
    }
    // Several values are an error rather than a reason to pick the first.
    if (types.length > 1) {
      throw new IllegalStateException("single value expected");
    }

    // this single generated warning is OK
    return (T) types[0];
  }
}
