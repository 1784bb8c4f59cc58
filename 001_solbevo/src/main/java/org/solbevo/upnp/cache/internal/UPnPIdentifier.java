/*
 * Addresses a cached UPnP object by device, container and object id, each required to be
 * non-empty. Equality, hashing and ordering all work on one combined string, so they agree with
 * each other.
 */
package org.solbevo.upnp.cache.internal;

/**
 * Contains the way a particular UPnP object can be addressed.
 */
public class UPnPIdentifier implements Comparable<UPnPIdentifier> {
  private final String deviceId;
  private final String containerId;
  private final String id;
  private final String objectID;
  
  
  public UPnPIdentifier(String deviceId, String containerId, String id) {
    this.deviceId = deviceId;
    this.containerId = containerId;
    this.id = id;
    
    // Checked with PropertyRow.isSet, so null and empty strings are both rejected.
    if (!PropertyRow.isSet(deviceId) || !PropertyRow.isSet(containerId) || !PropertyRow.isSet(id)) {
      throw new IllegalArgumentException("Argument missing");
    }
    // For example ("dev", "c1", "7") gives "dev#c1#7".
    objectID = new StringBuilder(deviceId).append('#').append(containerId).append('#').append(id).toString();
  }


  @Override
  public int compareTo(UPnPIdentifier o) {
    if (o == null) {
      // a missing object sorts last
      return -1;
    }
    return objectID.compareTo(o.objectID);
  }

  
  @Override
  public int hashCode() {
    return objectID.hashCode();
  }

  
  @Override
  public boolean equals(Object obj) {
    // Equal exactly when compareTo returns 0, i.e. when the combined strings match, which keeps
    // equals consistent with hashCode.
    if (obj instanceof UPnPIdentifier) {
      if (compareTo((UPnPIdentifier) obj) == 0) {
        return true;
      }
    }
    return false;
  }

  
  public String getDeviceId() {
    return deviceId;
  }


  public String getContainerId() {
    return containerId;
  }


  public String getId() {
    return id;
  }

  
  
}
