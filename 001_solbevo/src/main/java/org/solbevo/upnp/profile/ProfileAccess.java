package org.solbevo.upnp.profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.services.ServiceType;
import net.sbbi.upnp.services.ServiceTypeName;
import net.sbbi.upnp.services.UPNPService;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.solbevo.upnp.profile.upnp.service.IAVTransportServiceProfile;
import org.solbevo.upnp.profile.upnp.service.IConnectionManagerServiceProfile;
import org.solbevo.upnp.profile.upnp.service.IContentDirectoryServiceProfile;
import org.solbevo.upnp.profile.upnp.service.IRenderingControlServiceProfile;

/**
 * Collects all available profiles and has to make the decision if and which profile
 * will be applied for some specific device.
 */
public class ProfileAccess {


	/**
	 * Bundle ID of the extension point:
	 */
	private static final String EXTENSIONPOINT_RUNTIME = "org.solbevo.upnp.profile";


	/**
	 * Bundles all gathered data of a profile definition into one object.
	 */
	private static class ProfileDefintion {

		/**
		 * Instance created from the declared 'class' attribute. It is one shared object for every
		 * device this definition matches.
		 */
		public IDeviceProfile profileHandler;

		/**
		 * Value of the optional 'Name' child, otherwise the handler's simple class name.
		 */
		public String profileName = null;

		/**
		 * A null pattern places no constraint on that device attribute. At least one of the four
		 * patterns is non-null in every stored definition.
		 */
		public Pattern patternDeviceType = null;

		public Pattern patternFriendlyName = null;

		public Pattern patternManufacturer = null;

		public Pattern patternModelName = null;

		/**
		 * Service profile interfaces the handler was verified to implement, without duplicates.
		 */
		public ArrayList<Class<?>> listServiceClasses = new ArrayList<Class<?>>(3);
	}
	
	
	/**
	 * Maps UPnP services to their identified service profile. This allows
	 * to retrieve already once identified service profiles again. It is
	 * important to return always the same SProfile instance for a service
	 * as some of the implementations internally maintain state.</br>
	 * </br>
	 * The instances are either of type <code>ProfileDefinition.profileHandler</code>
	 * or of class <code>UserConfigurableWrapperProfile</code>.
	 */
	private static final Map<String, Object> mapService2SProfile = 
			new HashMap<String, Object>();
	
	
	/**
	 * The default profile used for any device not handled by one of the 
	 * registered profiles.
	 */
	private static final GenericDeviceProfile DEFAULT_DEVICE_PROFILE = 
			new GenericDeviceProfile();

	/**
	 * List of all available profiles.
	 */
	private static List<ProfileDefintion> listDeviceProfiles = 
			new LinkedList<ProfileDefintion>();
	
	/**
	 * Declared after the collections it logs about. Static fields initialize in text order before
	 * the static block below runs.
	 */
	private final static Logger LOG = Logger.getLogger(ProfileAccess.class.getName());


	static {
		// Runs once when the class loads. The platform extension registry must be available by
		// then, otherwise no profile is ever collected.
		ProfileAccess.collectProfiles();
	}


	/**
	 * Collects all available UPnP profiles, validates them and verifies
	 * its classes exist. Does not initialize any of the classes.
	 */
	private static void collectProfiles() {

		final IExtensionRegistry registry = Platform.getExtensionRegistry();

		final IExtensionPoint point = registry.getExtensionPoint(EXTENSIONPOINT_RUNTIME);

		// Without the extension point the definition list stays empty and every device gets the
		// default profile.
		if ( point == null ) {

			LOG.log(Level.SEVERE, "Extension point " + EXTENSIONPOINT_RUNTIME + 
					" not available");

			// XXX We really stop here without being able to load any profile
			return;
		}

		// iterate all profile declarations
		for ( final IExtension extension : point.getExtensions() ) {

			// Declarations are scanned in registry order. That order decides which profile wins
			// when several match a device.
			for ( final IConfigurationElement declaration : 
					extension.getConfigurationElements() ) {

				// a profile must be declared by a handler
				if ( !declaration.getName().equals("Profile") ) {

					// Elements other than 'Profile' are skipped with a warning; they do not stop
					// the scan of the remaining declarations.
					LOG.log(Level.WARNING, "Unsupported entry in profile declaration: " +
							extension.getContributor().getName() + "->" + declaration.getName());

					continue;
				}

				// process form here
				final ProfileDefintion pDefinition = 
						ProfileAccess.parseProfileDefintion(declaration);

				// A malformed declaration is dropped and never offered for matching.
				if ( pDefinition != null )
					ProfileAccess.listDeviceProfiles.add(pDefinition);
			}
		}
	}


	/**
	 * Processes the declaration details and loads the associated handler class. Applies
	 * any filter for the handler class.
	 * 
	 * @param declaration the declaration of a handler.
	 * 
	 * @return a profile definition or <b>null</b> if the declaration has an error.
	 */
	@SuppressWarnings("unchecked")
	private static ProfileDefintion parseProfileDefintion(
			final IConfigurationElement declaration) {		
		
		// contributing bundle (and class):
		final String bundleID = declaration.getContributor().getName();
		// A missing 'class' attribute rejects the declaration without any log entry.
		final String nameClass = declaration.getAttribute("class");
		
		// There has to be always one handler class declared
		if ( nameClass == null ) {

			return null;
		}
		
		// there is one tag 'availableFor' mandatory
		final IConfigurationElement[] arrAvailableFor = declaration.getChildren("availableFor");
		// Zero or several 'availableFor' children are equally rejected.
		if ( arrAvailableFor.length != 1 ) {
			
			LOG.log(Level.WARNING, "The profile declaration " + bundleID + "->" + 
					nameClass + " must have exactly one 'availableFor' child element");
			return null;
		}
		
		// child element is Ok, try to parse its properties
		
		// deviceType (1:1)
		final IConfigurationElement[] arrDeviceType = arrAvailableFor[0].getChildren("deviceType");
		// deviceType, modelName, manufacturer and friendlyName each may appear at most once. Two
		// of any one rejects the whole declaration.
		if ( arrDeviceType.length > 1 ) {
			
			LOG.log(Level.WARNING, "The profile declaration " + bundleID + "->" + 
					nameClass + " can have only one 'availableFor/deviceType' child element");
			return null;
		}
		// modelName (1:1)
		final IConfigurationElement[] arrModelName = arrAvailableFor[0].getChildren("modelName");
		if ( arrModelName.length > 1 ) {
			
			LOG.log(Level.WARNING, "The profile declaration " + bundleID + "->" + 
					nameClass + " can have only one 'availableFor/modelName' child element");
			return null;
		}
		// manufacturer (1:1)
		final IConfigurationElement[] arrManufacturer = arrAvailableFor[0].getChildren("manufacturer");
		if ( arrManufacturer.length > 1 ) {
			
			LOG.log(Level.WARNING, "The profile declaration " + bundleID + "->" + 
					nameClass + " can have only one 'availableFor/manufacturer' child element");
			return null;
		}
		// friendlyName (1:1)
		final IConfigurationElement[] arrFriendlyName = arrAvailableFor[0].getChildren("friendlyName");
		if ( arrFriendlyName.length > 1 ) {
			
			LOG.log(Level.WARNING, "The profile declaration " + bundleID + "->" + 
					nameClass + " can have only one 'availableFor/friendlyName' child element");
			return null;
		}
		
		// declared services are mandatory
		final IConfigurationElement[] arrProfiledServices = arrAvailableFor[0].getChildren("Services");
		// Exactly one 'Services' element is required. The individual 'Service' entries inside it
		// are checked after the handler instance exists.
		if ( arrProfiledServices.length != 1 ) {
			
			LOG.log(Level.WARNING, "The profile declaration " + bundleID + "->" + 
					nameClass + " must have exactly one 'availableFor/Services' child element");
			return null;
		}
		
		// now create executable extension
		try {
			// Instantiates the handler. A class that cannot be loaded, or that is not an
			// IDeviceProfile, throws here and lands in the catch below.
			final IDeviceProfile profileInstance = 
					(IDeviceProfile) declaration.createExecutableExtension("class");
		
			// and check if the more precisely defined Service declaration is correct:
			
			final IConfigurationElement[] arrServiceTypes = 
					arrProfiledServices[0].getChildren("Service");
		
			if ( arrServiceTypes.length < 1 ) {
			
				LOG.log(Level.WARNING, "The profile declaration " + bundleID + "->" + 
						nameClass + " must have at least one 'availableFor/Services/Service' child element");
				return null;
			}
			
			// The set collapses repeated 'type' entries, so each interface is stored once.
			final HashSet<Class<?>> setServiceClasses = new HashSet<Class<?>>(arrServiceTypes.length);
			
			for ( final IConfigurationElement sv : arrServiceTypes ) {
				
				// The type must equal a service type identifier exactly. Anything else rejects the
				// whole declaration, not just this entry.
				final String type = sv.getAttribute("type");
				
				// type must be present and must be one of the known types
				if ( type == null ) {
					
					LOG.log(Level.WARNING, "The profile declaration " + bundleID + "->" + 
							nameClass + " must have 'availableFor/Services/Service' child elements" +
							" with attribute 'type'");
					return null;	
				}
				
				if ( ServiceTypeName.AVTRANSPORT.getIdentifier().equals(type) ) {
				
					// The handler must implement the interface of every service type it declares.
					// Later casts in handleProfileSelection rely on this.
					if ( !IAVTransportServiceProfile.class.isInstance(profileInstance) ) {
						
						LOG.log(Level.WARNING, "The profile declaration " + bundleID + "->" + 
								nameClass + " must implement interface " + 
								IAVTransportServiceProfile.class.getName() + 
								" for service type " + type);
						return null;
					}
					
					// matching interface defined:
					setServiceClasses.add(IAVTransportServiceProfile.class);
				}
				else if ( ServiceTypeName.CONNECTION_MANAGER.getIdentifier().equals(type) ) {
					
					if ( !IConnectionManagerServiceProfile.class.isInstance(profileInstance) ) {
						
						LOG.log(Level.WARNING, "The profile declaration " + bundleID + "->" + 
								nameClass + " must implement interface " + 
								IConnectionManagerServiceProfile.class.getName() + 
								" for service type " + type);
						return null;
					}
					
					// matching interface defined:
					setServiceClasses.add(IConnectionManagerServiceProfile.class);
				}
				else if ( ServiceTypeName.CONTENT_DIRECTORY.getIdentifier().equals(type) ) {
					
					if ( !IContentDirectoryServiceProfile.class.isInstance(profileInstance) ) {
						
						LOG.log(Level.WARNING, "The profile declaration " + bundleID + "->" + 
								nameClass + " must implement interface " + 
								IContentDirectoryServiceProfile.class.getName() + 
								" for service type " + type);
						return null;
					}
					
					// matching interface defined:
					setServiceClasses.add(IContentDirectoryServiceProfile.class);
				}
				else if ( ServiceTypeName.RENDERING_CONTROL.getIdentifier().equals(type) ) {
					
					if ( !IRenderingControlServiceProfile.class.isInstance(profileInstance) ) {
						
						LOG.log(Level.WARNING, "The profile declaration " + bundleID + "->" + 
								nameClass + " must implement interface " + 
								IRenderingControlServiceProfile.class.getName() + 
								" for service type " + type);
						return null;
					}
					
					// matching interface defined:
					setServiceClasses.add(IRenderingControlServiceProfile.class);
				}
				else {
					
					LOG.log(Level.WARNING, "The profile declaration " + bundleID + "->" + 
							nameClass + " must have 'availableFor/Services/Service'" +
									" child elements with VALID attribute 'type'");
					return null;
				}
			}
			
			// we have a list of services able to handle now
			
			// Check if at least one of manufacturer, model, name is given:
			Pattern patternModelName = null;
			Pattern patternManufacturer = null;
			Pattern patternFriendlyName = null;
			Pattern patternDeviceType = null;
			
			// An element present without a 'like' attribute counts as absent. An invalid regex
			// throws PatternSyntaxException, caught below.
			if ( arrModelName.length == 1 && arrModelName[0].getAttribute("like") != null ) {
				
				patternModelName = Pattern.compile(arrModelName[0].getAttribute("like"));
			}
			if ( arrManufacturer.length == 1 && arrManufacturer[0].getAttribute("like") != null ) {
				
				patternManufacturer = Pattern.compile(arrManufacturer[0].getAttribute("like"));
			}
			if ( arrFriendlyName.length == 1 && arrFriendlyName[0].getAttribute("like") != null ) {
				
				patternFriendlyName = Pattern.compile(arrFriendlyName[0].getAttribute("like"));
			}
			if ( arrDeviceType.length == 1 && arrDeviceType[0].getAttribute("like") != null ) {
				
				patternDeviceType = Pattern.compile(arrDeviceType[0].getAttribute("like"));
			}
			
			// Requiring one pattern keeps a declaration from matching every device on service type
			// alone.
			if ( patternModelName == null && patternManufacturer == null && patternFriendlyName == null 
					&& patternDeviceType == null ) {
				
				LOG.log(Level.WARNING, "The profile declaration " + bundleID + "->" + 
						nameClass + " must have at least one of modelName|manufacturer|friendlyName|deviceType" +
								" as child element");
				return null;
			}
			
			
			// everything seems to be fine, create new defintion
			final ProfileDefintion definition = new ProfileDefintion();
			
			definition.profileHandler = profileInstance;
			definition.patternFriendlyName = patternFriendlyName;
			definition.patternManufacturer = patternManufacturer;
			definition.patternModelName = patternModelName;
			definition.patternDeviceType = patternDeviceType;
			
			// optional profile name: Name
			final IConfigurationElement[] arrName = declaration.getChildren("Name");
			
			// Several 'Name' children, or one without a value, fall back to the simple class name.
			if ( arrName.length == 1 && arrName[0].getValue() != null )
				definition.profileName = arrName[0].getValue();
			else
				definition.profileName = definition.profileHandler.getClass().getSimpleName();
			
			
			definition.listServiceClasses.addAll(setServiceClasses);
			return definition;
		}
		catch ( final Exception ex) {
			
			// declared handler class does not exist or cannot be loaded, anyway
			// we have a bad declaration again
			LOG.log(Level.WARNING, "Problem processing profile declaration: " + bundleID + 
					"->" + nameClass, ex);
			
			// Any failure during instantiation or validation rejects only this declaration;
			// collection continues with the next one.
			return null;
		}
	}
	
	
	/**
	 * Determine the one universal profile "instance" which has to handle any
	 * type of service of the device.
	 * 
	 * @param service the service requesting a profile.
	 * 
	 * @return a service profile which has to handle any service of the
	 *         device.
	 */
	public static IServiceProfile determineServiceProfile(final UPNPService service) {

		
		// Services of none of the four known types get the default profile directly. It is neither
		// wrapped nor cached.
		final ServiceType serviceType = service.getServiceType();
		
		if ( serviceType.isMatchingTypeName(ServiceTypeName.AVTRANSPORT) )
			return ProfileAccess.determineAVTransportServiceProfile(service);
		
		if ( serviceType.isMatchingTypeName(ServiceTypeName.CONNECTION_MANAGER) )
			return ProfileAccess.determineConnectionManagerServiceProfile(service);
		
		if ( serviceType.isMatchingTypeName(ServiceTypeName.CONTENT_DIRECTORY) )
			return ProfileAccess.determineContentDirectoryServiceProfile(service);
		
		if ( serviceType.isMatchingTypeName(ServiceTypeName.RENDERING_CONTROL) )
			return ProfileAccess.determineRenderingControlServiceProfile(service);
		
		return DEFAULT_DEVICE_PROFILE;
	}


	/**
	 * Determine the one profile "instance" which has to handle 
	 * the rendering control functionality of the device.
	 * 
	 * @param service to determine the handler for.
	 * 
	 * @return the profile which has to handle the service. This will help
	 *         handling current service related issues.
	 */
	public static IRenderingControlServiceProfile determineRenderingControlServiceProfile(
			final UPNPService service) {
		
		// Passing a service of another type throws IllegalArgumentException rather than returning
		// a mismatching profile.
		if ( !service.getServiceType().isMatchingTypeName(ServiceTypeName.RENDERING_CONTROL) )
			throw new IllegalArgumentException("Service does not match requested profile type");
		
		// loading service is ok
		return handleProfileSelection(
				service, 
				IRenderingControlServiceProfile.class);
	}


	/**
	 * Determine the one profile "instance" which has to handle 
	 * the av transport functionality of the device.
	 * 
	 * @param service to determine the handler for.
	 * 
	 * @return the profile which has to handle the service. This will help
	 *         handling current transport related issues.
	 */
	public static IAVTransportServiceProfile determineAVTransportServiceProfile(
			final UPNPService service) {
		
		if ( !service.getServiceType().isMatchingTypeName(ServiceTypeName.AVTRANSPORT) )
			throw new IllegalArgumentException("Service does not match requested profile type");
		
		// loading service is ok
		return handleProfileSelection(
				service, 
				IAVTransportServiceProfile.class);
	}


	/**
	 * Determine the one profile "instance" which has to handle 
	 * the connection management of the device.
	 * 
	 * @param service to determine the handler for.
	 * 
	 * @return the profile which has to handle the service. This will help
	 *         handling current connection related issues.
	 */
	public static IConnectionManagerServiceProfile determineConnectionManagerServiceProfile(
			final UPNPService service) {
		
		if ( !service.getServiceType().isMatchingTypeName(ServiceTypeName.CONNECTION_MANAGER) )
			throw new IllegalArgumentException("Service does not match requested profile type");
		
		// loading service is ok
		return handleProfileSelection(
				service, 
				IConnectionManagerServiceProfile.class);
	}
	

	/**
	 * Determine the one profile "instance" which has to handle 
	 * the content directory functionality of the device.
	 * 
	 * @param service to determine the handler for.
	 * 
	 * @return the profile which has to handle the service. This will help
	 *         handling current directory related issues.
	 */
	public static IContentDirectoryServiceProfile determineContentDirectoryServiceProfile(
			final UPNPService service) {
		
		if ( !service.getServiceType().isMatchingTypeName(ServiceTypeName.CONTENT_DIRECTORY) )
			throw new IllegalArgumentException("Service does not match requested profile type");
		
		// loading service is ok
		return handleProfileSelection(
				service, 
				IContentDirectoryServiceProfile.class);
	}
	
	
	/**
	 * Central counting point for distributing all profile instances related to a
	 * device. The profile handler manages all services together reachable via
	 * the device.
	 * 
	 * To avoid creating multiple profiles for all device services we want to 
	 * create that profile once and keep track of the loaded profiles.
	 * 
	 * @param service the service a profile has to be wrapped for. In result this
	 *                will be the same profile handling the rest of the services
	 *                of the device, too. The device is to be obtained by the
	 *                service.
	 * 
	 * @param requestedServiceClass a common interface of all services of the same
	 *                              type.
	 * 
	 * @return a profile instance to be used for the service.
	 */
	@SuppressWarnings("unchecked")
	private static <SP extends IServiceProfile> SP handleProfileSelection(
			final UPNPService service, 
			final Class<SP> requestedServiceClass) {
		
		// guard against NPE
		if ( service == null || service.getUSN() == null )
			return requestedServiceClass.cast(DEFAULT_DEVICE_PROFILE);
		
		// check if already loaded service and return result
		SP profile = requestedServiceClass.cast(
				ProfileAccess.mapService2SProfile.get(service.getUSN()));
		
		// A cached profile for this USN is returned as is. The cast fails if the same USN was
		// first resolved for a different service class.
		if ( profile != null )
			return profile;
		
		// the service had not be analyzed yet and we have assigned no profile
		final UPNPDevice device = service.getServiceOwnerDevice();
		
		// Every definition is tested, not just until the first hit, so that ambiguous matches can
		// be reported.
		final ArrayList<ProfileDefintion> listMatchingProfiles = 
				new ArrayList<ProfileAccess.ProfileDefintion>(ProfileAccess.listDeviceProfiles.size());
		
		for ( final ProfileDefintion definition : ProfileAccess.listDeviceProfiles ) {
						
			if ( !ProfileAccess.doesMatch(definition, device, requestedServiceClass) )
				continue;
				
			// the definition can handle the device and the service
			listMatchingProfiles.add(definition);
		}
		
		// Several matches only produce a warning; selection still proceeds.
		if ( listMatchingProfiles.size() > 1 ) {
			
			// two profilers could apply:
			LOG.log(Level.WARNING, "More than one profile can handle the device " + 
					device.getFriendlyName());
		}
		
		// The first matching definition in registry order wins.
		if ( listMatchingProfiles.size() > 0 ) {
			
			// first matching profile applied:
			final ProfileDefintion definition = listMatchingProfiles.get(0);
			// This cast holds because doesMatch ensured that the handler implements the requested
			// interface. That interface extends IServiceProfile by the generic bound.
			final IServiceProfile wrapper = ProfileAccess.wrapIntoConfigurableProfile(
					device, 
					requestedServiceClass, 
					(IServiceProfile) definition.profileHandler);
			
			// Caching by USN makes later requests for this service return the same stateful
			// wrapper instead of building a new one.
			ProfileAccess.mapService2SProfile.put(service.getUSN(), wrapper);

			LOG.log(Level.INFO, "Assign profile '" + definition.profileName + 
					"' to device " + device.getFriendlyName());
			
			return requestedServiceClass.cast(wrapper);
		}
		else {
			
			// No profiler could apply, use default profiler
			final IServiceProfile wrapper = ProfileAccess.wrapIntoConfigurableProfile(
					device, 
					requestedServiceClass, 
					DEFAULT_DEVICE_PROFILE);
			
			// The fallback is cached too, so matching runs at most once per USN.
			ProfileAccess.mapService2SProfile.put(service.getUSN(), wrapper);
			return requestedServiceClass.cast(wrapper);
		}
	}
	
	
	/**
	 * Wraps the profile into one which can be configured by the user.
	 * 
	 * @param device the device to wrap the profile around.
	 * 
	 * @param serviceClass the class the profile must cast to successfully 
	 *                     handle the service for.
	 * 
	 * @param delegate the profile to use for data processing and
	 *                 server interaction.
	 * 
	 * @return the wrapped delegate if the wrapper supports the service class,
	 *         otherwise the delegate.
	 */
	private static IServiceProfile wrapIntoConfigurableProfile(
			final UPNPDevice device,
			final Class<? extends IServiceProfile> serviceClass,
			final IServiceProfile delegate) {
		
		// all available profile classes:
		if ( serviceClass.isAssignableFrom(UserConfigurableWrapperProfile.class) ) {
			
			// A new wrapper is built for each service, while the wrapped delegate may be shared by
			// many devices.
			return new UserConfigurableWrapperProfile(
					device,
					delegate,
					serviceClass);
		}
		else {
			// When the wrapper cannot act as the requested class, the unwrapped delegate is
			// returned so the caller's cast still succeeds.
			LOG.log(Level.WARNING, "The user configurable wrapper profile " + 
					"cannot handle the service class {0}", serviceClass);
			
			// cannot be configured via wrapper..
			return delegate;
		}
	}
	

	/**
	 * Verifies if the definition can be applied for the device and service.
	 * 
	 * @param definition the definition to verify.
	 * 
	 * @param device the device to verify with.
	 * 
	 * @param requestedServiceClass the class to cast to.
	 * 
	 * @return <b>true</b> if the definition is suited, <b>false</b> otherwise.
	 */
	private static boolean doesMatch(
			final ProfileDefintion definition,
			final UPNPDevice device,
			final Class<?> requestedServiceClass) {
		
		// Becomes true only if a declared service interface fits the requested class.
		boolean doesMatch = false;
		
		// Patterns use matches(), so each must cover the whole attribute value. Any exception,
		// such as a null attribute given to the matcher, counts as no match.
		try {
			
			if ( definition.patternDeviceType != null ) {
				
				if ( !definition.patternDeviceType.matcher(device.getDeviceType()).matches() )
					return false;
			}
			
			if ( definition.patternFriendlyName!= null ) {
				
				if ( !definition.patternFriendlyName.matcher(device.getFriendlyName()).matches() )
					return false;
			}
			
			if ( definition.patternManufacturer != null ) {
				
				if ( !definition.patternManufacturer.matcher(device.getManufacturer()).matches() )
					return false;
			}
			if ( definition.patternModelName != null ) {
				
				if ( !definition.patternModelName.matcher(device.getModelName()).matches() )
					return false;
			}
			
			// A definition matches only if one of its declared service interfaces is the requested
			// class or a subtype of it.
			for ( final Class<?> clz : definition.listServiceClasses ) {
				
				if ( requestedServiceClass.isAssignableFrom(clz) ) {
					doesMatch = true;
					break;
				}
			}
			
			if ( !doesMatch ) 
				return false;
			
			// The handler gets the final veto after all declared constraints passed.
			return definition.profileHandler.canHandle(device);
		}
		catch ( final Exception ex ) {
			
			return false;
		}
	}
}
