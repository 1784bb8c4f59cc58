package org.solbevo.upnp.ui;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.solbevo.upnp.Activator;
import org.solbevo.upnp.misc.DisposableRegistry;

/**
 * Color profile that can be used to define the colors for a {@link Display}.<BR>
 * Supports different predefined profiles and a custom profile that can be configured.
 * 
 */
public class ColorProfile {

	
	/**
	 * The default profile: Uses system colors
	 */
	public static final int COLOR_PROFILE_DEFAULT = 1;
	
	/**
	 * Night profile that uses dark colors and should be used in dark
	 * environments, e.g. during night.
	 */
	public static final int COLOR_PROFILE_NIGHT = 2;
	
	/**
	 * A custom profile
	 */
	public static final int COLOR_PROFILE_CUSTOM = 3;	
	
	
	private final Display display;
	/**
	 * System colors are stored but never disposed by this class. A null value in either map means
	 * the key is defined as having no color, which differs from a missing key.
	 */
	private final HashMap<String, Color> mapSystemColors;
	/**
	 * Colors here are owned by this profile: setColor disposes the previous color for a key when
	 * it is replaced.
	 */
	private final HashMap<String, Color> mapDisposableColors;
	private final Pattern pattern;
	private int profileId;

	/**
	 * Default constructor.
	 * 
	 * @param display the display to apply the colors on
	 */
	public ColorProfile(Display display) {
		// Ids other than the custom and night profiles fall back to the default profile.
		this(display, Activator.getPreferenceStore().getInt("colorProfileId")); //$NON-NLS-1$
	}
	
	/**
	 * Protected constructor.
	 * 
	 * @param display the display to apply the colors on
	 */
	protected ColorProfile(Display display, int colorProfileId) {
		mapSystemColors = new HashMap<String, Color>();
		mapDisposableColors = new HashMap<String, Color>();
		// Accepts decimal "r,g,b" values, for example "12,34,56".
		pattern = Pattern.compile("([0-9]+)\\,([0-9]+)\\,([0-9]+)"); //$NON-NLS-1$
		
		this.display = display;
		this.profileId = colorProfileId;
		
		// The maps stay empty; getColor reads each color from the preference store on first
		// request.
		if (profileId == COLOR_PROFILE_CUSTOM) {
			// custom colors are read lazily from the preference store
		} else if (profileId == COLOR_PROFILE_NIGHT) {
			setSystemColor("colorAppBG", display.getSystemColor(SWT.COLOR_DARK_GRAY)); //$NON-NLS-1$
			setSystemColor("colorTableBG", display.getSystemColor(SWT.COLOR_GRAY)); //$NON-NLS-1$
			Color color = new Color(display, 244, 244, 244);
			setSystemColor("colorTextfieldBG", color); //$NON-NLS-1$
			// This color is created here rather than taken from the system, so its disposal is
			// left to DisposableRegistry.
			DisposableRegistry.registerColor(color);
		} else {
			// Normalised so that getProfileId reports the default profile for any unknown id.
			profileId = COLOR_PROFILE_DEFAULT;
			setSystemColor("colorAppBG", display.getSystemColor(SWT.COLOR_WHITE)); //$NON-NLS-1$
			// Defined as null, so getColor returns null for this key instead of looking it up in
			// the preference store.
			setSystemColor("colorTableBG", null); //$NON-NLS-1$
			setSystemColor("colorTextfieldBG", display.getSystemColor(SWT.COLOR_WHITE)); //$NON-NLS-1$
		
		}
		
	}	
	
	/**
	 * Returns the display.
	 * 
	 * @return the display
	 */
	public Display getDisplay() {
		return display;
	}
	
	/**
	 * Returns true if a color has been defined for the preference key.
	 * @param prefKey the key to check
	 * @return true if a color has been defined
	 */
	public boolean isDefined(String prefKey) {
		// True even if the key was defined with a null color.
		if (mapSystemColors.containsKey(prefKey)
				|| mapDisposableColors.containsKey(prefKey)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the color for a preference key.
	 * 
	 * @param prefKey the key to check
	 * @return the color or null if the profile defines no color for the preference key
	 */
	public Color getColor(String prefKey) {
		Color color = mapSystemColors.get(prefKey);
		if (color != null) {
			return color;
		} else {
			// containsKey distinguishes a key defined as null from a key that was never defined.
			if (mapSystemColors.containsKey(prefKey)) {
				// explicitly return null, the profile defines null for this key
				return null;
			}
		}
		color = mapDisposableColors.get(prefKey);
		if (color != null) {
			return color;
		} else {
			if (mapDisposableColors.containsKey(prefKey)) {
				// explicitly return null, the profile defines null for this key
				return null;
			}
		}
		
		// check if colors can be found in the preference store.
		IPreferenceStore store = Activator.getPreferenceStore();
		store.setDefault(prefKey, ""); //$NON-NLS-1$
		// Unset keys yield an empty string, and so a null result.
		String value = store.getString(prefKey);
		if (value == null || value.length() == 0) {
			return null;
		}
		try {
			Matcher matcher = pattern.matcher(value);
			// lookingAt only anchors the start, so "1,2,3 extra" still parses. Components outside
			// 0..255 or too large for an int throw, and the catch returns null.
			if (!matcher.lookingAt()) {
				return null;
			}
			String r = matcher.group(1);
			String g = matcher.group(2);
			String b = matcher.group(3);
			color = new Color(display, Integer.parseInt(r), Integer.parseInt(g), Integer.parseInt(b));
			// Cached so the next lookup skips the preference store.
			setColor(prefKey, color);
			DisposableRegistry.registerColor(color);
			return color;
		} catch (Exception ex) {	
			return null;
		}
	}
	
	/**
	 * Defines a system color.
	 * 
	 * @param prefKey the key to define the color for
	 * @param color the color to be set
	 */
	private void setSystemColor(String prefKey, Color color) {
		mapSystemColors.put(prefKey, color);
	}	

	
	/**
	 * Protected method to store a color.
	 * 
	 * @param prefKey the key to store the color for
	 * @param color the color
	 */
	protected void setColor(String prefKey, Color color) {
		// The replaced color is disposed, so callers must not keep using the old instance.
		Color colorOld = mapDisposableColors.remove(prefKey);
		if (colorOld != null) {
			colorOld.dispose();
		}
		mapDisposableColors.put(prefKey, color);
	}
	
	/**
	 * Returns the profile id for this profile.
	 * 
	 * @return the profile id that can be used as a key to store it in the
	 *         preference store.
	 */
	public int getProfileId() {
		return profileId;
	}
	
	
	/**
	 * Stores the colors in the preference store.
	 * This methods works only if the color profile id is {@link #COLOR_PROFILE_CUSTOM}. 
	 */
	public void save() {
		// Only the custom profile is persisted; for other profiles this does nothing.
		if (profileId != COLOR_PROFILE_CUSTOM) {
			return;
		}
		IPreferenceStore store = Activator.getPreferenceStore();
		// Only owned colors are written; a null color is stored as "", which getColor reads back
		// as null.
		for (String key : mapDisposableColors.keySet()) {
			Color color = mapDisposableColors.get(key);
			if (color == null) {
				store.setValue(key, ""); //$NON-NLS-1$
			} else {
				// Written in the "r,g,b" form that the constructor's pattern parses.
				store.setValue(key, Integer.toString(color.getRed()) + "," + Integer.toString(color.getGreen()) + "," + Integer.toString(color.getBlue())); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
}
