package org.solbevo.upnp.profile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.services.UPNPService;

import org.solbevo.upnp.Activator;
import org.solbevo.upnp.ProtocolDefinition;
import org.solbevo.upnp.UPnPUtil;
import org.solbevo.upnp.misc.ProtocolScope;
import org.solbevo.upnp.profile.upnp.service.IAVTransportServiceProfile;
import org.solbevo.upnp.profile.upnp.service.IConnectionManagerServiceProfile;
import org.solbevo.upnp.profile.upnp.service.IContentDirectoryServiceProfile;
import org.solbevo.upnp.profile.upnp.service.IProtocolConfiguration;
import org.solbevo.upnp.profile.upnp.service.IRenderingControlServiceProfile;
import org.solbevo.upnp.profile.upnp.service.ServiceFunctionalityType;
import org.solbevo.upnp.profile.upnp.service.TransportStateTracker;

/**
 * Wrapper Profile, providing a way to alter arbitrary aspects of the wrapped service profile
 * <br /><br />Properties covered (if implemented in the service profile):
 * <ul>
 * <li><b>AVTransport.suppressMetaData:</b><br />
 *   If this property is set, the {@link ServiceFunctionalityType#SEND_TRACK_METADATA} functionality is disabled, so no track metadata is sent</li>
 * <li><b>ConnectionManager.customMimetypes:</b><br />
 *   String containing a list of comma separated mimetypes, which shall be added to the list of supported mime-types</li>
 * </ul>
 */
public class UserConfigurableWrapperProfile implements IAVTransportServiceProfile, IConnectionManagerServiceProfile, IContentDirectoryServiceProfile, IRenderingControlServiceProfile {

	/**
	 * Only the presence of a key counts for the suppress setting. A stored value of "false" still
	 * suppresses metadata.
	 */
	private final static Logger LOG = Logger.getLogger(UserConfigurableWrapperProfile.class.getName());
	
	private final static String KEY_SUPPRESS_TRACK_METADATA = "AVTransport.suppressMetaData";
	private final static String KEY_ADDITIONAL_MIMETYPES = "ConnectionManager.customMimetypes";
	
	/**
	 * helper class for on-demand determination and reloading of the properties
	 */
	private static class Accessor {
		
		private final File file;
		private final Properties props;
		private final String header;
		
		/**
		 * set if the property table was empty when last loaded or saved
		 */
		private boolean wasEmptyOnLastCheck = true;
		
		/**
		 * Loads at once, so the table reflects the file from construction on.
		 */
		public Accessor(final File propertyFile, final String header) {
			
			this.props = new Properties();
			this.file = propertyFile;
			this.header = header;
			
			load();
		}
		
		/** 
		 * load or reloads the associated property file
		 */
		public void load() {

			// Clearing first means keys deleted from the file do not survive a reload. It also
			// drops any unsaved in-memory changes.
			this.props.clear();
			
			try {
				if (!this.file.exists()) {					
					return;
				}
				try (final FileInputStream is = new FileInputStream(this.file)) {
					this.props.load(is);
				}
			} catch (Exception ex) {
				LOG.log(Level.SEVERE, "Problems reading file for custom profile of " + this.file, ex);
			} finally {
				// Runs even when the file is missing or unreadable, so a failed read counts as
				// empty. A later empty save then neither writes nor deletes.
				this.wasEmptyOnLastCheck = this.props.isEmpty();
			}
		}
		
		/**
		 * retrieve the property table
		 * @return
		 */
		public Properties getProperties() {
			return this.props;
		}
		
		/**
		 * Call to store the current state of the property table in a file; an empty table deletes the file
		 */
		public void save() {
			
			// nothing stored before and nothing to store now
			if (wasEmptyOnLastCheck && this.props.isEmpty()) {
				return;
			}

			// Updated before writing, so a failed store still marks the table as non-empty.
			wasEmptyOnLastCheck = this.props.isEmpty();
			
			// An empty table removes the file rather than writing a file holding only the header.
			if (this.props.isEmpty()) {
				
				if (this.file.exists()) {
					this.file.delete();
				}
				
				return;
			}			
			FileOutputStream os = null;
			try {
				os = new FileOutputStream(this.file);
				this.props.store(os, this.header);
			} catch (Exception e) {
				LOG.log(Level.WARNING, "Problem storing custom profile " + this.file, e);
			} finally {
				try {
					if (os != null) {
						os.close();
					}
				} catch (Exception e) {
					;
				}
			}
		}
	}
	
	private final IServiceProfile delegate;
	private final Accessor accessor;
	private final Class<? extends IServiceProfile> serviceClass;

	/**
	 * 
	 * @param device related device instance
	 * @param delegate 
	 * @param serviceClass 
	 */
	public UserConfigurableWrapperProfile(final UPNPDevice device, final IServiceProfile delegate, 
			final Class<? extends IServiceProfile> serviceClass) {
		
		this.delegate = delegate;
		this.accessor = determineCustomProfileProperties(device, serviceClass);
		this.serviceClass = serviceClass;
	}

	public Class<? extends IServiceProfile> getProfileServiceClass() {
		return this.serviceClass;
	}

	@Override
	public boolean isFunctionalityEnabled(final UPNPService service, final ServiceFunctionalityType fct) {
		
		// This wrapper can only switch metadata off. In every other case the delegate decides.
		if (fct == ServiceFunctionalityType.SEND_TRACK_METADATA && isSuppressTrackMetadata()) {
			return false;
		}
		
		return this.delegate.isFunctionalityEnabled(service, fct);
	}

	public boolean isSuppressTrackMetadata() {
		return this.accessor.getProperties().containsKey(KEY_SUPPRESS_TRACK_METADATA);
	}
	
	/**
	 * False removes the key rather than storing "false", because isSuppressTrackMetadata checks
	 * only that the key exists.
	 */
	public void setSuppressTrackMetadata(final boolean state) {
		
		if (state) {
			this.accessor.getProperties().setProperty(KEY_SUPPRESS_TRACK_METADATA, Boolean.toString(state));
		} else {
			this.accessor.getProperties().remove(KEY_SUPPRESS_TRACK_METADATA);
		}
	}
	
	/**
	 * Throws ClassCastException if the delegate does not implement
	 * IConnectionManagerServiceProfile. The same holds for getTransportStateTracker and
	 * IAVTransportServiceProfile.
	 */
	@Override
	public void modifyContentURI(final IContentURIModificator modificator) {
		((IConnectionManagerServiceProfile) this.delegate).modifyContentURI(modificator);
	}
	
	/**
	 * 
	 * @param mimetypes String containing a list of comma separated mimetypes, which shall be added to the list of supported mime-types 
	 */
	public void setCustomMimetypes(final String mimetypes) {
		
		// Null and "" both remove the key, so getCustomMimetypes returns null, never "".
		if (mimetypes == null || mimetypes.isEmpty()) {
			this.accessor.getProperties().remove(KEY_ADDITIONAL_MIMETYPES);
		} else {
			this.accessor.getProperties().setProperty(KEY_ADDITIONAL_MIMETYPES, mimetypes);	
		}
	}
	
	/**
	 * 
	 * @return same as {@link #setCustomMimetypes(String)} or null if not set
	 */
	public String getCustomMimetypes() {
		return this.accessor.getProperties().getProperty(KEY_ADDITIONAL_MIMETYPES, null);
	}

	@Override
	public void redefineSupportedProtocols(final IProtocolConfiguration protocolConfiguration) {
		
		final String mimetypes = getCustomMimetypes();
		
		if (mimetypes != null) {
			
			// For " audio/flac, ,video/x-matroska" this adds audio/flac and video/x-matroska; the
			// blank entry is skipped by the trim check.
			final StringTokenizer tokenizer = new StringTokenizer(mimetypes, ",");			
			
			while (tokenizer.hasMoreTokens()) {
				
				String mType = tokenizer.nextToken();
				
				if (mType == null) {
					continue;
				}
				
				mType = mType.trim();
				
				if (mType.isEmpty()) {
					continue;
				}
				
				final ProtocolDefinition pd = new ProtocolDefinition("http-get", "*", mType, "*");
				// Custom types go into both scopes before the delegate runs, so the delegate can
				// still remove them.
				protocolConfiguration.addProtocol(pd, ProtocolScope.SERVER, ProtocolScope.LOCAL);
			}
		}
		
		((IConnectionManagerServiceProfile) this.delegate).redefineSupportedProtocols(protocolConfiguration);
	}

	@Override
	public TransportStateTracker getTransportStateTracker() {
		return ((IAVTransportServiceProfile) this.delegate).getTransportStateTracker();
	}
	
	/**
	 * called to reload the setting files
	 */
	public void reload() {
		// Discards unsaved changes made through the setters.
		this.accessor.load();
	}
	
	/**
	 * resets all customized settings
	 */
	public void reset() {
		// Clearing and then saving deletes the file, if it existed or was loaded non-empty.
		this.accessor.getProperties().clear();
		this.accessor.save();
	}
	
	/**
	 * stores all current state changes
	 */
	public void save() {
		this.accessor.save();
	}
	
	private static Accessor determineCustomProfileProperties(final UPNPDevice device, final Class<? extends IServiceProfile> serviceClass) {
		
		final File dirEezUPnP = Activator.determineEezupnpUserDirectory();
		final File dirCustomProfiles = new File(dirEezUPnP, "customprofiles");
		
		// The result is ignored. If the directory cannot be created, only a later save fails,
		// logged as a warning.
		dirCustomProfiles.mkdirs();
		
		// One file per device USN and service class. The combined name is passed through
		// convertToValidFilename, and ".properties" is appended afterwards.
		final File file = new File(dirCustomProfiles, UPnPUtil.convertToValidFilename(device.getUSN().concat("_").concat(serviceClass.getSimpleName())).concat(".properties"));
		
		// The friendly name becomes the comment header of the stored file.
		return new Accessor(file, device.getFriendlyName());
	}
}
