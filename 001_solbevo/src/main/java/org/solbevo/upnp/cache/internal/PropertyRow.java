/*
 * Immutable name/value property bound to a UPnPIdentifier, used to persist values such as a
 * device's SystemUpdateID. Its static isSet helpers also serve UPnPIdentifier's argument checks.
 */
package org.solbevo.upnp.cache.internal;

import org.solbevo.upnp.cache.ICacheProperty;
import org.solbevo.upnp.misc.Identifier;

/**
 * Mapping of a property to cache it.
 */
@SuppressWarnings("javadoc")
class PropertyRow implements ICacheProperty {
  private final UPnPIdentifier identifier;
  private final String propertyName;
  private final String propertyValue;

  
  public PropertyRow(final UPnPIdentifier identifier, final String propertyName, final String propertyValue) {
    this.identifier = identifier;
    this.propertyName = propertyName;
    this.propertyValue = propertyValue;

    // Empty strings count as missing, like null; the fields are assigned first, but no instance
    // escapes when the check throws.
    if (identifier == null || !isSet(propertyName) || !isSet(propertyValue)) {
      throw new IllegalArgumentException("Argument missing");
    }
  }

  
  /**
   * Treats an Identifier as unset when it is null or its value is null or empty.
   */
  static boolean isSet(final Identifier argument) {
    if (argument == null) {
      return false;
    }
    if (argument.getValue() == null) {
      return false;
    }
    if (argument.getValue().length() == 0) {
      return false;
    }
    return true;
  }

  
  static boolean isSet(final String argument) {
    if (argument == null) {
      return false;
    }
    if (argument.length() == 0) {
      return false;
    }
    return true;
  }

  
  @Override
  public UPnPIdentifier getIdentifier() {
    return identifier;
  }

  
  @Override
  public String getPropertyName() {
    return propertyName;
  }

  
  @Override
  public String getPropertyValue() {
    return propertyValue;
  }

}
