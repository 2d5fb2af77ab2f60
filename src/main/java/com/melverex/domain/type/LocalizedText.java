/*
 * Maps locale keys to text with fallback to a "default" entry, and appends locale:text; for every
 * value written through its methods to an index string that nothing here clears.
 */
package com.melverex.domain.type;

import java.util.HashMap;
import java.util.Map;

public class LocalizedText {

	public static final String DEFAULT_LOCALE = "default";

	private Map<String, String> localizedTexts = new HashMap<String, String>();

	private String index = "";

	public LocalizedText( ) {}
	
	public LocalizedText( String text ) {
		localizedTexts.put(DEFAULT_LOCALE, text);
		index += DEFAULT_LOCALE + ":" + text + ";";
	}
	
	/**
	 * A locale other than "default" is also copied to the default entry.
	 */
	public LocalizedText( String locale, String text ) {
		localizedTexts.put(locale, text);
		if (!locale.equalsIgnoreCase(DEFAULT_LOCALE))
			localizedTexts.put(DEFAULT_LOCALE, text);
		index += locale + ":" + text + ";";
	}

	/**
	 * Only the first text fills the default entry; e.g. new
	 * LocalizedText().addValue("en","Hi").addValue("fr","Salut") keeps default Hi and index
	 * en:Hi;fr:Salut;.
	 */
	public LocalizedText addValue( String locale, String text ) {
		localizedTexts.put(locale, text);
		if (!localizedTexts.containsKey(DEFAULT_LOCALE))
			localizedTexts.put(DEFAULT_LOCALE, text);
		index += locale + ":" + text + ";";

		return this;
	}
	
	/**
	 * Returns null when neither the locale nor the default entry exists.
	 */
	public String getValue( String locale ) {
		return (localizedTexts.containsKey(locale)) ?
				localizedTexts.get(locale) : localizedTexts.get(DEFAULT_LOCALE);
	}
	
	public String getDefaultLocaleValue( ) {
		return localizedTexts.get(DEFAULT_LOCALE);
	}

	public Map<String, String> getLocalizedTexts() {
		return localizedTexts;
	}

	/**
	 * Appends the new entries to the existing index rather than resetting it, and adds no default
	 * entry.
	 */
	public void setLocalizedTexts(Map<String, String> localizedTexts) {
		this.localizedTexts = localizedTexts;
		for (String locale : localizedTexts.keySet()) {
			String text = localizedTexts.get(locale);
			index += locale + ":" + text + ";";
		}
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	@Override
	public String toString() {
		return "LocalizedText{" +
				"localizedTexts=" + localizedTexts +
				'}';
	}
}
