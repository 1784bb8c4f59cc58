package org.solbevo.upnp;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.devices.UPNPRootDevice;
import net.sbbi.upnp.devices.UPnPDeviceCapability;
import net.sbbi.upnp.services.ServiceTypeName;
import net.sbbi.upnp.services.UPNPService;

import org.solbevo.satip.ModulationSystem;
import org.solbevo.satip.SatIPTuner;
import org.solbevo.satip.upnpbridge.SatIPServerTypeParser;
import org.solbevo.upnp.classes.IUPnPObject;

public class UPnPUtil {

	
	
	public static boolean  isPrinter(UPNPDevice device) {
		
		if (device.getDeviceType().startsWith(DeviceType.PRINTER.getIdentifier())) return true;
		return false;
	}
	
	public static boolean  isMediaServer(UPNPDevice device) {
		
		if (device.getDeviceType().startsWith(DeviceType.MEDIA_SERVER.getIdentifier())) return true;
		return false;
	}
	
	
	
	/**
	 * Besides the device type, this needs a satip:X_SATIPCAP capability that lists at least one
	 * DVB-S or DVB-S2 tuner.
	 */
	public static boolean isSatIPServer(UPNPDevice device) { 
		if (!device.getDeviceType().startsWith(DeviceType.SATIP_SERVER.getIdentifier())) return false;
		UPnPDeviceCapability capa  = device.getDeviceCapability("satip:X_SATIPCAP");
		if (capa == null) 
		return false;
		SatIPServerTypeParser capaParser = new SatIPServerTypeParser(capa.getValue());
		for (SatIPTuner tuner : capaParser.getTuners()) {
			if (tuner.getModulationSystem() == ModulationSystem.DVB_S) return true;
			if (tuner.getModulationSystem() == ModulationSystem.DVB_S2) return true;			
		}
		return false;
	}
	
	
	
	public static boolean  isMediaRenderer(UPNPDevice device) {
		
		// Besides the device type, an AVTransport service is required.
		if (!device.getDeviceType().startsWith(DeviceType.MEDIA_RENDERER.getIdentifier())) return false;

		if (UPnPUtil.findService(device, ServiceTypeName.AVTRANSPORT) == null) return false;
		return true;				
	}
	
	
	
	
	/**
	 * formats the double value with the given scale
	 * @param value the double value
	 * @param scale the scale factor
	 * @return the double value with the requested scale 
	 */
	public static double formatDouble(double value, int scale) {
		// new BigDecimal(double) keeps the exact binary value, so HALF_DOWN only applies to true
		// halves: 0.125 at scale 2 gives 0.12.
		BigDecimal big = new BigDecimal(value); 
		big	= big.setScale(scale, BigDecimal.ROUND_HALF_DOWN);
		return big.doubleValue();
	}
	
	/**
	 * Parse the given URI String to a URI object.
	 * @param url The URI String. 
	 * @return URI Object or null if not a valid URI/URL
	 */
	public static URI parseURI(String url) {
		if ((url == null) || (url.length() == 0)) return null;
		// URL parsing only works for schemes with a URL handler. Anything else, such as URNs, goes
		// to the manual split below.
		try {
			URL tmpUrl = new URL(url);
			return tmpUrl.toURI();
		} catch (Exception  e) {}
		
		try {
			// Try to parse obvious URN URIs
			
			int indexSchemaEnd = url.indexOf(':');
			if (indexSchemaEnd < 0) return null; // this is not a URN
			
			// Splits at the first ':' and the first '#'. If the '#' comes before the ':',
			// substring throws and null is returned.
			String sSchema = url.substring(0, indexSchemaEnd);
			String sSchemeSpecificPart = null;
			String sFragment = null;
			int indexFragment = url.indexOf('#');
			if (indexFragment > -1) {
				sSchemeSpecificPart = url.substring(indexSchemaEnd+1, indexFragment);
				sFragment = url.substring(indexFragment+1);
			} else {
				sSchemeSpecificPart = url.substring(indexSchemaEnd+1);
			}

			return new URI(sSchema, sSchemeSpecificPart, sFragment);
			
		} catch (Exception e) { 
			e.printStackTrace();
		}
		
		return null;
	}
	

	/**
	 * Determine Device Version of Device
	 * @param device the device
	 * @return the device version  or -1 if unparseable
	 */
	public static int getDeviceVersion(UPNPDevice device) {
		// The version is the part after the last ':', e.g.
		// "urn:schemas-upnp-org:device:MediaServer:1" gives 1.
		int index = device.getDeviceType().lastIndexOf(':');
		if (index < 0)
			return -1;
		try {
			return Integer.parseInt(device.getDeviceType().substring(index + 1));
		} catch (Exception e) { 
			return -1;
		}
	}
	
	
	/**
	 * Returns the first matching service in list order, or null.
	 */
	public static UPNPService findService(UPNPDevice device, ServiceTypeName serviceTypeName) {
		List<?> listServices = device.getServices(); 
		for (int i = 0; i < listServices.size(); i++) {
			UPNPService service = (UPNPService) listServices.get(i);
			if (service.getServiceType().isMatchingTypeName(serviceTypeName)) return service;
		}
		return null;
	}
	
	
	
	public static String convertTimeMillisToString(long timeMillis, boolean alwaysIncludeHours) {
		return convertTimeMillisToString(timeMillis, alwaysIncludeHours, false);
	}
	
	
	/**
	 * Hours wrap at 24. For example, 3723456 ms gives "01:02:03.456", or "02:03" without forced
	 * hours and millis. Millis are dropped when they are 0, even if writeMillis is set.
	 */
	public static String convertTimeMillisToString(long timeMillis, boolean alwaysIncludeHours, boolean writeMillis) {
		StringBuffer buffer = new StringBuffer();
		int millis = (int) (timeMillis % 1000);
		int seconds = (int) ((timeMillis/1000) % 60);
		int minutes = (int) ((timeMillis/(60*1000)) % 60);
		int hours = (int)((timeMillis/(60*60*1000)) % 24);

		String sMillis = (millis < 10 ? "00" : (millis < 100 ? "0" : "")) + millis;
		String sSeconds = (seconds < 10 ? "0" : "") + seconds;
		String sMinutes = (minutes < 10 ? "0" : "") + minutes;
		String sHours = (hours < 10 ? "0" : "") + hours;

		if ((hours > 0) || alwaysIncludeHours){	
			buffer.append(sHours);
			buffer.append(':');			
		}		
		buffer.append(sMinutes);
		buffer.append(':');
		buffer.append(sSeconds);
		if ((millis > 0) && writeMillis) {
			buffer.append('.');
			buffer.append(sMillis);
		}
		return buffer.toString();
	}
	
	
	/**
	 * Transforms time string to an long
	 * @param timeString  valid time string of format h*:mm:ss[.mmm]
	 * @return long value representing  time in milliseconds or -1 if not parseable 
	 */
	public static long parseDurationToMillis(String timeString) {
		try {
			// Anything shorter than "m:ss" is rejected.
			if ((timeString == null) || (timeString.length() < 5)) return -1;
			StringTokenizer tokenizer = new StringTokenizer(timeString, ":");
			long duration = 0;
			int tmp;
			if (tokenizer.hasMoreTokens()) {
				tmp = Integer.parseInt(tokenizer.nextToken());
				duration += 60l * 60l * 1000l * tmp;
			}
			if (tokenizer.hasMoreTokens()) {
				tmp = Integer.parseInt(tokenizer.nextToken());
				duration += 60l * 1000l * tmp;
			}
			if (tokenizer.hasMoreTokens()) {		
				String secondString = tokenizer.nextToken();
				int indexDot = secondString.indexOf('.');
				if (indexDot > -1) {
					// H+:MM:SS.F+ adds the fraction; the H+:MM:SS.F0/F1 form keeps whole seconds.
					String fraction = secondString.substring(indexDot + 1);
					if (fraction.matches("[0-9]+")) {
						duration += Math.round(Double.parseDouble("0." + fraction) * 1000d);
					}
					secondString = secondString.substring(0, indexDot);
				}
				tmp = Integer.parseInt(secondString);
				duration += 1000l * tmp;

			}		  
			return duration;
		} catch (Exception e) {
			return -1; 
		}
	}

	
	public static String listToString(Collection<?> list) {
		if (list == null) return null;
		return arrayToString(list.toArray());
	}
	
	
	public static String arrayToString(Object[] arr) {
		if (arr == null) return null;
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < arr.length; i++) {
			buffer.append(arr[i]);
			if (i < arr.length -1) buffer.append(", ");
		}
		return buffer.toString();
	}
	


	public static String convertToValidFilename(String filename) {
		StringBuilder buffer = new StringBuilder();

		for (char ch : filename.toCharArray()) {
			// Everything outside 0x20..0x7d is replaced, including '~' and all non-ASCII letters.
			if ((ch < 0x20) || (ch > 0x7d) || (ch == '&') || (ch == '*') || (ch == '/') || (ch == 0x3a) || (ch == 0x3f) || (ch == 0x60) || (ch == 0x7c)) {
				buffer.append('_');
				continue;
			}
			buffer.append(ch);
		}
		return buffer.toString();
	}
	
	
	
	

	
	
	public static String decodeXML(String xml) {
		if (xml == null) return "";
		
		String res = xml;
		
		// Double-escaped entities are reduced first. Only apostrophe, quote and percent are
		// decoded, so &amp;, &lt; and &gt; stay encoded.
		res = res.replace("&amp;amp;", "&amp;");
		res = res.replace("&amp;quot;", "&quot;");
		res = res.replace("&amp;apos;", "&apos;");

		res = res.replace("&apos;", "'");
		res = res.replace("&quot;", "\"");
		res = res.replace("&#37;", "%");
		
	    return res;
	}
	

	public static String encodeXML(String input) {
		if (input == null) return "";
		String res = input;
		// '&' must be replaced first, or the '&' of every later entity would be escaped again.
		res = res.replace("&", "&amp;");
		res = res.replace("%", "&#37;");
		
		res = res.replace("<", "&lt;");
		res = res.replace(">", "&gt;");
		res = res.replace("\'", "&apos;");
		res = res.replace("\"", "&quot;");

		res = res.replace("Ä", "&#196;");
		res = res.replace("Ö", "&#214;");
		res = res.replace("Ü", "&#220;");
		res = res.replace("ä", "&#228;");
		res = res.replace("ö", "&#246;");
		res = res.replace("ü", "&#252;");
		res = res.replace("ß", "&#223;");
	    return res;
	}

	
	
	
	
	public static InetAddress determineIP(UPNPRootDevice device) {
		URL url = device.getDeviceDefLoc();
		if (url == null) return null;
		String ip = url.getHost();
		if (ip == null) return null;
		try {
			return InetAddress.getByName(ip);
		}
		catch (UnknownHostException e) {
			return null;
		}		
	}
	
	
	
	public static String formatNumber(int number, int minimumDigits) {
		StringBuffer buffer = new StringBuffer();
		// The sign is dropped and longer numbers are not cut: (-7, 3) gives "007".
		buffer.append(Integer.toString(Math.abs(number)));
		while (buffer.length() < minimumDigits) { buffer.insert(0, '0'); }
		return buffer.toString();
	}
	
	
	/**
	 * Compares against Locale.toString(), e.g. "de_DE". Other spellings don't match.
	 */
	public static Locale findLocale(String description) {
		if (description == null) return null;
		Locale[] locales = Locale.getAvailableLocales();
		for (Locale locale : locales) { if (locale.toString().equals(description)) return locale; }
		return null;
	}
	
	
	
	public static URL determineIconUrlForRating(int rating) {
		
		return null;
	}


    public static InetAddress findBestMatchingInterfaceAddress(InetAddress addressRemote) {
    	
    	// first assume, the addresses have the same length (e.g. both IPv4 or both IPv6)
    	int adressLength = addressRemote.getAddress().length;
    	List<InetAddress> listServerAdressesAll = determineNetworkAddresses();
    	// remove addresses with different length
    	for (int i = listServerAdressesAll.size(); i > 0;i--) {
    		if (listServerAdressesAll.get(i-1).getAddress().length != adressLength) listServerAdressesAll.remove(i-1);
    	}
    	if (listServerAdressesAll.isEmpty()) return null;
    	if (listServerAdressesAll.size() == 1) return listServerAdressesAll.get(0);  // only one Address possible
    	List<InetAddress> listLast = listServerAdressesAll;
    	for (int i = 0 ; i < adressLength; i++) {
    		List<InetAddress> listNew = selectMatchingNetworkAdresses(listLast, addressRemote.getAddress(), i);
    		// No address matches at this byte, so any address from the previous round shares the
    		// longest prefix.
    		if (listNew.isEmpty()) return listLast.get(0);  // Take the first one of the current address list
    		if (listNew.size() == 1) return listNew.get(0);
    		listLast = listNew;
    	}
    	return null;
	}

    
    public static List<InetAddress> determineNetworkAddresses() {
        ArrayList<InetAddress> listServerAdressesAll = new ArrayList<InetAddress>();
    	try {
    	    Enumeration<NetworkInterface> enumIfcs = NetworkInterface.getNetworkInterfaces();
    	    while (enumIfcs.hasMoreElements()) {
    	        NetworkInterface ifc = enumIfcs.nextElement();
    	        Enumeration<InetAddress> enumAdresses = ifc.getInetAddresses();
    	        while (enumAdresses.hasMoreElements()) {
    	            InetAddress tmpAddress = enumAdresses.nextElement();
    	            // Loopback and link-local addresses are skipped, so they are never offered as
    	            // a match.
    	            if (tmpAddress.isLoopbackAddress() ||  tmpAddress.isLinkLocalAddress()) continue;
    	            listServerAdressesAll.add(tmpAddress);
    	        }
    	    }
    	    // The caller removes entries from this list, so it must stay a mutable ArrayList. The
    	    // error path returns an immutable empty list, which only works because an empty list
    	    // is never modified.
    	    return listServerAdressesAll;
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	return Collections.emptyList();
    }
    
    
    private static List<InetAddress> selectMatchingNetworkAdresses(List<InetAddress> input, byte[] reference, int matchingFragmentIndex) {
    	ArrayList<InetAddress> output = new ArrayList<InetAddress>();
    	for (InetAddress address : input) {
    		if (address.getAddress()[matchingFragmentIndex] == reference[matchingFragmentIndex]) output.add(address);
    	}
    	return output;
    }
    
    
    
	/**
	 * Creates a MD5 hash out of the given String.
	 * @param text Value to hash
	 * @return the hash or the String value if no native implementation is present
	 * @throws RuntimeException if there's a corruption of the local JRE
	 */
	public static String calculateMD5Hash(String text) throws RuntimeException {
		if (text == null) return null;
		try {
			// Uses the platform default charset, so the hash of non-ASCII text depends on it.
			byte[] buffer = text.getBytes();
			byte[] result = null;
			StringBuffer buf = null;
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			if (md5.getDigestLength() == 0)
				return text; // it's an implementation without MD5
			result = new byte[md5.getDigestLength()];
			md5.reset();
			md5.update(buffer);
			result = md5.digest();
			
			buf = new StringBuffer(result.length * 2);
			
			for (int i = 0; i < result.length; i++) {
				int intVal = result[i] & 0xff;
				// toHexString omits the leading zero, and padding keeps every byte at two digits
				// (32 upper-case chars in total).
				if (intVal < 0x10)
					buf.append("0");
				buf.append(Integer.toHexString(intVal).toUpperCase());
			}
			return buf.toString();
		} catch (Exception ex) {
			RuntimeException runTimeEx = new RuntimeException("Unexpected error during MD5 hash creation, check your JRE");
			runTimeEx.initCause(ex);
			throw runTimeEx;
		}
	}
	
	
	
    
    /**
     * Builds a human readable path for the given {@link IUPnPObject} object. 
     * The path starts with two slashes and ends without a slash. 
     * FolderPaths are e.g  '//Movies/SubMovies/SciFi.mov' or  '//Pictures/Images/Background.jpg'. 
     * If the object is <code>null</code> an empty String is returned. 
     * @param element the object to build the path for
     * @return the humand readible path or an empty String
     */
    public static String buildHumanReadablePath(IUPnPObject element) {
        if (element == null) return "";
        StringBuilder buffer = new StringBuilder();
        buffer.append(element.getTitle());
        IUPnPObject current = element.getPhysicalParentContainer();
        while (current != null) {
            // The topmost container (the one without a parent) is left out of the path.
            if (current.getPhysicalParentContainer() == null) break;
            buffer.insert(0, '/');
            buffer.insert(0, current.getTitle());
            current = current.getPhysicalParentContainer();
        }
        buffer.insert(0, "//");
        return buffer.toString();
    }

}
