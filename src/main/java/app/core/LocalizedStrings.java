package app.core;

import java.util.EnumMap;

/**
 * One text in several languages.
 */
public class LocalizedStrings {
	private final EnumMap<LanguageLookup.Language, String> strings = new EnumMap<>(LanguageLookup.Language.class);

	public LocalizedStrings() {
	}

	public void setString(LanguageLookup.Language language, String text) {
		// A null language throws, because EnumMap does not accept null keys.
		strings.put(language, text);
	}

	/** The text in this language, or "" when there is none. */
	public String getString(LanguageLookup.Language language) {
		String text = strings.get(language);
		// Callers never get null: a missing language and a text stored as null both read as empty.
		return text == null ? "" : text;
	}

	public String getText(LanguageLookup.Language language) {
		return getString(language);
	}

	public String localize(LanguageLookup.Language language) {
		return getString(language);
	}
}
