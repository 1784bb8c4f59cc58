package org.solbevo.satip.ts.descriptor;

import java.util.ArrayList;
import java.util.List;

import org.solbevo.satip.dvb.IDescriptor;

/**
 * ISO 639 language descriptor (tag 0x0A): the three letter language codes in stream order.
 */
public class LanguageDescriptor implements IDescriptor {

	private final List<String> languages = new ArrayList<String>();

	public void addLanguage(String language) {
		languages.add(language);
	}

	public List<String> getLanguages() {
		return languages;
	}

	@Override
	public String toString() {
		return "LanguageDescriptor [languages=" + languages + "]";
	}

}
