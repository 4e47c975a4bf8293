/*
 * Stores one string per locale key and resolves it on read, optionally through ScriptRunner. Any
 * setValue clears the cached default-locale string and turns script evaluation back on. getValue
 * picks a string for the default locale through a fallback chain and caches it, while
 * getLocalizedValue and getLocalizedMessage look up one exact key and never touch that cache. All
 * three share the script flag.
 */
package net.dorroria.ccps.obj;

import java.util.HashMap;
import java.util.Locale;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.ScriptRunner;

public class Text {
	private HashMap<String, String> i18nStrings;
	/**
	 * Cached result for the default locale; null means it is not yet resolved.
	 */
	private String localizedString = null;
	/**
	 * When an evaluation returns the very same string instance, this flag turns off, and every
	 * getter then skips ScriptRunner until the next setValue.
	 */
	private boolean isPossibleScript = true;
	private boolean renderAsHTML = false;

	public Text() {
		i18nStrings = new HashMap<String, String>();
	}

	public boolean isRenderAsHTML() {
		return renderAsHTML;
	}

	public void setRenderAsHTML(boolean renderAsHTML) {
		this.renderAsHTML = renderAsHTML;
	}

	public void addI18NString(I18NString i18nString) {
		setValue(i18nString.getLanguage(), i18nString.getValue());
	}

	public void setValueInDefaultLocal(String value) {
		setValue(Locale.getDefault().toString(), value);
	}

	public void setValue(String locale, String value) {
		i18nStrings.put(locale, value);
		this.localizedString = null;
		this.isPossibleScript = true;
	}

	@ScriptCallable
	public String getValue() {
		return getValue(null);
	}

	public String getLocalizedValue(String locale) {
		String localizedString = null;
		if (i18nStrings != null && i18nStrings.containsKey(locale)) {
			localizedString = i18nStrings.get(locale);
		}

		if (isPossibleScript) {
			String scriptStringValue = ScriptRunner.getPossibleScriptStringValue(this, localizedString);
			// A reference comparison, not equals: only the identical instance counts as unchanged.
			this.isPossibleScript = scriptStringValue != localizedString;
			return scriptStringValue;
		}

		return localizedString;
	}

	public String getLocalizedMessage(String locale, Object[] variables) {

		String localizedString = null;
		if (i18nStrings != null && i18nStrings.containsKey(locale)) {
			localizedString = i18nStrings.get(locale);
		}

		// Placeholders {0}, {1}, ... are replaced with each variable's string form before script
		// evaluation; for example "Total {0}" with [3] gives "Total 3", and a null variable
		// becomes "null".
		if (variables != null && localizedString != null) {
			for (int i = 0; i < variables.length; i++) {
				localizedString = localizedString.replace("{" + i + "}", variables[i] + "");
			}
		}

		if (isPossibleScript) {
			String scriptStringValue = ScriptRunner.getPossibleScriptStringValue(this, localizedString);
			this.isPossibleScript = scriptStringValue != localizedString;
			return scriptStringValue;
		}

		return localizedString;
	}

	public String getValue(Object self) {
		// Resolved only once; an empty map caches the empty string.
		if (localizedString == null) {
			if (i18nStrings != null && i18nStrings.size() > 0) {
				localizedString = getLocalizedString();
			}

			if (localizedString == null) {
				localizedString = "";
			}
		}

		if (isPossibleScript) {
			String scriptStringValue = ScriptRunner.getPossibleScriptStringValue(self, localizedString);
			this.isPossibleScript = scriptStringValue != localizedString;
			return scriptStringValue;
		}

		return localizedString;
	}

	/**
	 * Tries keys from the most to the least specific for the default locale:
	 * language_country_variant, language_country, language__variant, language, _country_variant,
	 * then en. For en_US with no variant, the first key tried is en_US_. If none matches, the
	 * first value in HashMap order, which is not fixed, is returned between $$_ and _$$ markers.
	 * The map must not be empty.
	 */
	private String getLocalizedString() {
		Locale locale = Locale.getDefault();

		String localeStr = locale.getLanguage() + "_" + locale.getCountry() + "_" + locale.getVariant();
		if (i18nStrings.containsKey(localeStr)) {
			return i18nStrings.get(localeStr);
		}

		localeStr = locale.getLanguage() + "_" + locale.getCountry();
		if (i18nStrings.containsKey(localeStr)) {
			return i18nStrings.get(localeStr);
		}

		localeStr = locale.getLanguage() + "_" + "_" + locale.getVariant();
		if (i18nStrings.containsKey(localeStr)) {
			return i18nStrings.get(localeStr);
		}

		localeStr = locale.getLanguage();
		if (i18nStrings.containsKey(localeStr)) {
			return i18nStrings.get(localeStr);
		}

		localeStr = "_" + locale.getCountry() + "_" + locale.getVariant();
		if (i18nStrings.containsKey(localeStr)) {
			return i18nStrings.get(localeStr);
		}

		localeStr = "en";
		if (i18nStrings.containsKey(localeStr)) {
			return i18nStrings.get(localeStr);
		}

		return "$$_" + i18nStrings.values().toArray()[0].toString() + "_$$";
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
