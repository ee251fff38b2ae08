package app.core;

/**
 * The languages of localized texts in the app's data files.
 */
public class LanguageLookup {

	public enum Language {
		NONE, ENGLISH, DUTCH;

		/** The language with this code (its ordinal); NONE for an unknown code. */
		public static Language fromCode(int code) {
			Language[] values = values();
			// Code 0 also maps to NONE, as do negative codes and codes past the last constant.
			return code > 0 && code < values.length ? values[code] : NONE;
		}
	}

	/** The language with this name, in any case; NONE for an unknown name. */
	public static Language fromName(String name) {
		// A null name matches no constant, so it also gives NONE.
		for (Language language : Language.values()) {
			if (language.name().equalsIgnoreCase(name)) {
				return language;
			}
		}
		return Language.NONE;
	}
}
