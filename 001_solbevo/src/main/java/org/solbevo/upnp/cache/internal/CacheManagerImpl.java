/*
 * Keeps a local database-backed cache of UPnP container contents per device, switched on by the
 * "localcache.enabled" preference and steered by a per-device status. initialize must succeed
 * first, since the enabled check needs isInitialized; dispose undoes it. validateCache compares a
 * device's reported SystemUpdateID with the one stored in the database (memoised in
 * mapDeviceSystemId), wipes the device's entries when they differ and stores the new id.
 * cacheContainer and loadCachedEntries touch the database only while the device status is ACTIVE.
 * Whenever both reentrant locks are held, lockModificationAccess is taken before lockStatus.
 */
package org.solbevo.upnp.cache.internal;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.solbevo.upnp.Activator;
import org.solbevo.upnp.Messages;
import org.solbevo.upnp.cache.AbstractQuery;
import org.solbevo.upnp.cache.BaseQuery;
import org.solbevo.upnp.cache.Expression;
import org.solbevo.upnp.cache.Expression.Key;
import org.solbevo.upnp.cache.ICacheManager;
import org.solbevo.upnp.cache.ICacheStatus;
import org.solbevo.upnp.cache.ICacheStatus.StatusId;
import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.classes.LifecycleState;
import org.solbevo.upnp.classes.impl.ILocalElement;
import org.solbevo.upnp.misc.Identifier;
import org.solbevo.upnp.misc.Identifier.ContainerIdentifier;
import org.solbevo.upnp.misc.Identifier.DeviceIdentifier;
import org.solbevo.upnp.misc.IterableList;
import org.solbevo.upnp.search.Operator;

public class CacheManagerImpl implements ICacheManager {
  /**
   * Immutable pair of a status and the time it applies from: startTime for default statuses, or
   * the current time when a status is explicitly recorded.
   */
  private class CacheStatusImpl implements ICacheStatus {
    private final StatusId status;
    private final long since;

    CacheStatusImpl(StatusId status, long since) {
      this.status = status;
      this.since = since;
    }

    @Override
    public StatusId getStatusName() {
      return status;
    }

    @Override
    public long statusSince() {
      return since;
    }
  }

  static final Logger LOG = Logger.getLogger(ICacheManager.class.getName());

  /**
   * Property key under which each device's SystemUpdateID row is stored, looked up and restored
   * after a database wipe.
   */
  private static final String PROPERTY_NAME_SYSTEMUPDATEID = "SystemUpdateID";

  private DBHandler db = null;
  private boolean isInitialized = false;
  /**
   * Starts true and becomes false when initialize finishes, whether the connection succeeded or
   * not.
   */
  private boolean isInitializationInProgress = true;
  private final File dbDirectory;


  /** Lock any status changes of cache. Lock will be kept very shortly only*/
  private final Lock lockStatus = new ReentrantLock();
  /** Lock any modifications in cache*/
  private final Lock lockModificationAccess= new ReentrantLock();

  /**
   * Maps a device to a "SystemUpdateId"
   */
  private final Map<Identifier, String> mapDeviceSystemId = new HashMap<Identifier, String>();
  /** Maps a UPnP device ID to a cache state*/
  private final Map<Identifier, ICacheStatus> mapDeviceCacheState = new HashMap<Identifier, ICacheStatus>();

  /**
   * Reported as the "since" time for ACTIVE and COMPLETE_DISABLED statuses that were never
   * explicitly recorded for a device.
   */
  private final long startTime = System.currentTimeMillis();

  
  /** Needs a local directory to store local cache. Will not access network in any way*/
  public CacheManagerImpl(File dbDirectory) {
    this.dbDirectory = dbDirectory;
    LOG.log(Level.FINE, new StringBuilder("Use cache at location ").append(dbDirectory).toString());
  }


  /** Initialize me*/
  public boolean initialize() {
    // Both locks are held so no cache operation or status query runs while db is being created.
    lockModificationAccess.lock();
    try {
      lockStatus.lock();
      try {
        final IPreferenceStore store = Activator.getPreferenceStore();
        // The default of false keeps caching off until the preference is set; with no store at
        // all, _internalIsCacheEnabled also reports disabled.
        if (store != null) {
          // set default
          store.setDefault("localcache.enabled", false);
        }
        
        try {
          db = new DBHandler();
          // On failure dispose re-enters both locks, disconnects and clears db and isInitialized,
          // then the user is shown an error.
          if (!db.connect(dbDirectory)) {
            // disconnect will fail for sure, but good practice
            dispose();
            Activator.showStatus(new Status(IStatus.ERROR, "org.solbevo.upnp", Messages.CacheManagerImpl_DBConnectionFailed));
            return false;
          }
          
          validateDBState();
           
          isInitialized = true;
          return isInitialized;
        }
        finally {
          // Runs on the success path, the failed-connect path and if the constructor or connect
          // throws.
          this.isInitializationInProgress = false;
        }
      }
      finally {
        lockStatus.unlock();
      }
    }
    finally {
      lockModificationAccess.unlock();
    }
  }

  
  private void validateDBState() {
    if (db.isInitializationRequired()) {
      // FIXME: Initialize DB!
    }
  }

  
  public boolean isInitialized() {
    return isInitialized;
  }

  
  public boolean isInitializationInProgress() {
    return isInitializationInProgress;
  }
  
  public void dispose() {
    lockModificationAccess.lock();
    try {
      // A null db means initialize never created one or dispose already ran, so a second call does
      // nothing.
      if (db == null) {
        return;
      }
      db.stopDoing();
      lockStatus.lock();
      try {
        db.disconnect();
        db = null;
      }
      finally {
        lockStatus.unlock();        
      }
    }
    finally {
      // Done in finally so isInitialized is reset even if stopDoing or disconnect throws.
      isInitialized = false;
      lockModificationAccess.unlock();
    }
  }

  
  @Override
  public void cacheContainer(final DeviceIdentifier deviceId, final IUPnPContainer container) throws IllegalStateException {
    // Null and local containers are skipped silently; only PREPARED or READY containers are
    // accepted, others throw.
    if (container == null) {
      return;
    }
    if (container instanceof ILocalElement) {
      return;
    }
    if (container.getLifecycleState() != LifecycleState.PREPARED && container.getLifecycleState() != LifecycleState.READY) {
      throw new IllegalStateException(new StringBuilder("Container '").append(container.getTitle()).append("' not valid").toString());
    }
    
    final long timeStart = System.currentTimeMillis();

    //FIXME: if this is a retrieved container, who knows what we can get from that? Hasn't been badly parsed or anything? Would need to decide how to handle that, one way or the other.
    if (!container.isResolved()) {
      // we need to resolve the full container - might be expensive.
      IterableList<IUPnPObject> children = container.getAllChilds(null);
      // Each child's toXML result is discarded; these calls run before the lock is taken, so this
      // possibly slow work does not block other cache operations.
      for (int i = 0; i < children.size(); i++) {
        IUPnPObject entry = children.get(i);
        entry.toXML();
      }
    }
    lockModificationAccess.lock();
    try {
      // Status is read under the modification lock; any non-ACTIVE status makes the call a silent
      // no-op rather than an error.
      if (getCacheStatus(deviceId).getStatusName() != StatusId.ACTIVE) {
        return;
      }
      try {
        db.insertEntries(deviceId, container);
        // Elapsed time is in whole seconds by integer division, e.g. 2500 ms logs "2sec.".
        LOG.log(Level.INFO,
            new StringBuilder("Time to cache '").append(container.getTitle()).append("': ").append((System.currentTimeMillis() - timeStart) / 1000).append("sec.").toString());
        //TODO: empty unneeded data
      }
      catch (IllegalStateException ex) {
        // IllegalStateException passes through unchanged; other exceptions are wrapped so callers
        // only see the declared type.
        throw ex;
      }
      catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
    finally {
      lockModificationAccess.unlock();
    }
  }

  
  @Override
  public Collection<IUPnPObject> loadCachedEntries(final DeviceIdentifier deviceId, final ContainerIdentifier parentContainerIdentifier) throws IllegalArgumentException, IllegalStateException {
    // Returns null, not an empty collection, when the device's cache is not ACTIVE, so callers
    // must treat null as "not cached".
    if (deviceId == null || parentContainerIdentifier == null) {
      throw new IllegalArgumentException("Parameter missing");
    }
    lockModificationAccess.lock();
    try {
    if (getCacheStatus(deviceId).getStatusName() != StatusId.ACTIVE) {
      return null;
    }
    try {
      return db.loadEntries(deviceId, parentContainerIdentifier);
    }
    catch (Exception e) {
      // A failed load deletes that container's entries so the next load does not hit the same
      // data; the reentrant lock is already held, so this raises the hold count to two and
      // releases it again.
      lockModificationAccess.lock();
      try {
        db.deleteContainerEntries(deviceId, parentContainerIdentifier);
      }
      finally {
        lockModificationAccess.unlock();
      }
      throw new IllegalStateException(e);
    }
    }
    finally {
      lockModificationAccess.unlock();
    }
  }


  private String findCurrentSystemUpdateID(DeviceIdentifier dId) throws IllegalStateException {
    // check first if we had one before, so we have to read less often
    final String suid = mapDeviceSystemId.get(dId);
    if (suid != null) {
      return suid;
    }
    
    final Expression expression1 = new Expression(Key.Device, Operator.EQUALS, dId.getValue());
    final Expression expression2 = new Expression(Key.Property_Key, Operator.EQUALS, PROPERTY_NAME_SYSTEMUPDATEID);
    final AbstractQuery query = new BaseQuery(expression1, expression2);
    
    final List<PropertyRow> rows = db.loadProperties(query, 2);
    // Null rows, or more than one matching row, raise IllegalStateException; validateCache treats
    // that as a reason to clear the device.
    if (rows == null) {
      // system and database trouble
      throw new IllegalStateException("Something bad with DB");
    }
    if (rows.size() > 1) {
      throw new IllegalStateException("more than one entry");
    }
    if (rows.size() == 0) {
      // Nothing stored: null is returned and nothing is memoised, so the next call queries the
      // database again.
      return null;
    }
    
    final String dbSUID = rows.get(0).getPropertyValue();
    mapDeviceSystemId.put(dId,  dbSUID);
    return dbSUID;
  }
  
  
  @Override
  public void clearCache() {
    lockModificationAccess.lock();
    try {
      // Does nothing when the cache is disabled, which includes the not-initialized case.
      if (!_internalIsCacheEnabled()) {
        return;
      }
      mapDeviceSystemId.clear();
      
      final Expression expression = new Expression(Key.Property_Key, Operator.EQUALS, PROPERTY_NAME_SYSTEMUPDATEID);
      final AbstractQuery query = new BaseQuery(expression);

      // Stored SystemUpdateID rows are read before the database is recreated and written back
      // afterwards, so validateCache can still match known ids after the wipe.
      final List<PropertyRow> listRows = db.loadProperties(query, 0);
      final boolean recreated = db.recreateDB();
      
      if (recreated && listRows != null) {
        // write back "SystemUpdateID"
        for (PropertyRow row : listRows) {
          try {
            db.insertProperties(null, row);
          }
          catch (Exception e) {
            // A failed restore is logged and the loop continues with the remaining rows.
            LOG.log(Level.WARNING, new StringBuilder("Problem restoring SystemUpdateId for device ").append(row.getIdentifier().getDeviceId()).toString(), e);
          }
        }
      }
    }
    finally {
      lockModificationAccess.unlock();
    }
  }

  
  @Override
  public ICacheStatus validateCache(final DeviceIdentifier deviceId, final String systemUpdateId) {
    // Missing inputs yield ACTIVE without touching locks or the database.
    if (systemUpdateId == null || deviceId == null) {
      LOG.log(Level.WARNING, "Couldn't validate cache, because reference system update id is null");
      return new CacheStatusImpl(StatusId.ACTIVE, startTime);
    }

    lockModificationAccess.lock();
    try {
      lockStatus.lock();
      try {
        // A globally disabled cache is returned as is, with no database access.
        final ICacheStatus status = _internalCacheStatus(deviceId);
        if (status.getStatusName() == StatusId.COMPLETE_DISABLED) {
          return status;
        }

        // DB always wins as it is from the past likely
        boolean clearingRequired = false;
        // Cases: stored id equals reported one, return unchanged status; stored id differs, clear;
        // no stored id, no clear but store the reported one; storage error, clear. Example: stored
        // "5", reported "6" wipes the device's entries and stores "6".
        try {
          final String currentSystemUpdateId = findCurrentSystemUpdateID(deviceId);
          if (currentSystemUpdateId != null) {
            // compare and maybe clear
            if (currentSystemUpdateId.equals(systemUpdateId)) {
              // nothing has changed, all good
              return status;
            }
            // ok, clear needed
            clearingRequired = true;
          }
        }
        catch (IllegalStateException e) {
          // problem is obviously related to storage issues, clear cache and whine later
          clearingRequired = true;
        }

        // A session-disabled device only gets a fresh timestamp; nothing is cleared or stored.
        if (status.getStatusName() == StatusId.CURRENTLY_DISABLED) {
          // FIXME: use something like 15 minutes as outdated time here!
          mapDeviceCacheState.put(deviceId, new CacheStatusImpl(StatusId.CURRENTLY_DISABLED, System.currentTimeMillis()));
          return _internalCacheStatus(deviceId);
        }
        // now store the new systemUpdateId
        try {
          if (clearingRequired) {
            LOG.log(Level.INFO, new StringBuilder("Clearing cache to reflect changed SystemUpdateId ").append(systemUpdateId).append(" for device ").append(deviceId.getValue()).toString());
            // seems like we had a cache that we can't keep
            Activator.showStatus(new Status(IStatus.WARNING, "org.solbevo.upnp", MessageFormat.format(Messages.CacheManagerImpl_ChangesOnServerDetected, deviceId.getLabel())));
            Activator.showBackroundActivityIndicatorWith(hashCode(), Messages.CacheManagerImpl_BackgroundActivityClearLocalCache);
            try {
            // The memoised id is dropped first so later lookups read the newly inserted row from
            // the database.
            mapDeviceSystemId.remove(deviceId);
            final Expression expression1 = new Expression(Key.Device, Operator.EQUALS, deviceId.getValue());
            db.removeEntries(expression1);
            // Re-stamps the current status name with the time of the wipe.
            mapDeviceCacheState.put(deviceId, new CacheStatusImpl(status.getStatusName(), System.currentTimeMillis()));
            }
            finally {
              Activator.hideBackroundActivityIndicatorWith(hashCode());
            }
          }

          // Placeholder container and object ids satisfy UPnPIdentifier's non-empty checks; the
          // row is keyed by device only.
          final UPnPIdentifier identifier = new UPnPIdentifier(deviceId.getValue(), "<unused>", "<unused>");
          final PropertyRow newRow = new PropertyRow(identifier, PROPERTY_NAME_SYSTEMUPDATEID, systemUpdateId);
          db.insertProperties(null, newRow);
        }
        catch (Exception e) {
          // Any failure while clearing or storing switches the device to CURRENTLY_DISABLED for
          // the rest of the session.
          LOG.log(Level.WARNING, "Couldn't store new/updated SystemUpdateID, cache will not work.", e);
          // switch off caching as we can't benefit from that
          mapDeviceCacheState.put(deviceId, new CacheStatusImpl(StatusId.CURRENTLY_DISABLED, System.currentTimeMillis()));
        }
        return _internalCacheStatus(deviceId);
      }
      finally {
        lockStatus.unlock();
      }
    }
    finally {
      lockModificationAccess.unlock();
    }
  }

  
  @Override
  public ICacheStatus getCacheStatus(final DeviceIdentifier deviceId) {
    lockStatus.lock();
    try {
      return _internalCacheStatus(deviceId);
    }
    finally {
      lockStatus.unlock();
    }
  }
  
  
  private ICacheStatus _internalCacheStatus(final DeviceIdentifier deviceId) {
    // The global preference overrides any per-device status; a device with no recorded status
    // counts as ACTIVE since startTime. Callers hold lockStatus.
    if (!_internalIsCacheEnabled()) {
      return new CacheStatusImpl(StatusId.COMPLETE_DISABLED, startTime);
    }
    
    final ICacheStatus state = mapDeviceCacheState.get(deviceId);
    if (state != null) {
      return state;
    }
    return new CacheStatusImpl(StatusId.ACTIVE, startTime);
  }
  
  
  @Override
  public void deactivateCache(final DeviceIdentifier deviceId) {
    if (deviceId == null) {
      return;
    }
    
    // Only logs when no status has been recorded for the device yet; the put below happens either
    // way.
    if (!mapDeviceCacheState.containsKey(deviceId)) {
      LOG.log(Level.INFO, "Disable cache for {0} for this session", deviceId);
    }
    
    lockStatus.lock();
    try {
      // No code here removes entries from mapDeviceCacheState, and validateCache only re-stamps
      // this status, so the device stays disabled while this object lives.
      mapDeviceCacheState.put(deviceId, new CacheStatusImpl(StatusId.CURRENTLY_DISABLED, System.currentTimeMillis()));
    }
    finally {
      lockStatus.unlock();
    }
  }
  
  
  private boolean _internalIsCacheEnabled() {
    // False when not initialized, when no preference store exists, or when the preference is off.
    if (!isInitialized()) {
      return false;
    }
    final IPreferenceStore store = Activator.getPreferenceStore();
    if (store == null) {
      return false;
    }
    return store.getBoolean("localcache.enabled");
  }
  
  
  @Override
  public boolean isCacheEnabled() {
    return _internalIsCacheEnabled();
  }


  /** Stop caching, we are going offline */
  public void bundleStop() {
    dispose();
  }
}
