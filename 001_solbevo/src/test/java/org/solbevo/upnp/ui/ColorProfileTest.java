/*
 * Checks how the custom colour profile reads stored "r,g,b" text: it takes a valid triple even
 * when other text follows it, and it keeps no colour for values it cannot read. On save it writes
 * back only the colours it holds, while saving the night profile leaves the store as it was.
 */
package org.solbevo.upnp.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.solbevo.upnp.Activator;

/** Custom colours are kept in the preferences as "r,g,b"; only the custom profile stores them. */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
class ColorProfileTest {

	@Test
	void customColorsAreReadAndStoredAsRgb() {
		// A fresh in-memory store, so values from earlier runs cannot affect what is read below.
		Activator.setExternalPreferencesStore(new PreferenceStore());
		IPreferenceStore store = Activator.getPreferenceStore();
		Display display = Display.getDefault();
		// Three kinds of stored text: a valid triple followed by extra words, a component above
		// 255, and a word with no numbers.
		store.setValue("colorAppBG", "12,34,56 and more");
		store.setValue("colorTableBG", "300,0,0");
		store.setValue("colorTextfieldBG", "white");

		ColorProfile custom = new ColorProfile(display, ColorProfile.COLOR_PROFILE_CUSTOM);
		assertEquals(new RGB(12, 34, 56), custom.getColor("colorAppBG").getRGB());
		// 300 lies outside 0..255, so this entry gives no colour at all.
		assertNull(custom.getColor("colorTableBG"));
		assertNull(custom.getColor("colorTextfieldBG"));

		custom.setColor("colorTableBG", new Color(display, 7, 8, 9));
		custom.save();
		// Saving writes the lenient value back in its plain form. The unreadable "white" stays as
		// it was, because the profile holds no colour for it.
		assertEquals("12,34,56", store.getString("colorAppBG"));
		assertEquals("7,8,9", store.getString("colorTableBG"));
		assertEquals("white", store.getString("colorTextfieldBG"));

		// the night profile stores nothing; unknown ids are the default
		new ColorProfile(display, ColorProfile.COLOR_PROFILE_NIGHT).save();
		// Still the custom value, because saving the night profile wrote nothing over it.
		assertEquals("7,8,9", store.getString("colorTableBG"));
		// Id 7 matches no profile, so the constructor falls back to the default id.
		assertEquals(ColorProfile.COLOR_PROFILE_DEFAULT, new ColorProfile(display, 7).getProfileId());
	}
}
