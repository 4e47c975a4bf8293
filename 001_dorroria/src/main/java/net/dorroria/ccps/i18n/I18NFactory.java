/*
 * Routes lookups of localized strings to the implementation held in IMPL, which must be set before
 * the first call.
 */
package net.dorroria.ccps.i18n;

public abstract class I18NFactory {

	public static I18NFactory IMPL = null;

	public static String getI18NString(String key) {
		return IMPL._getI18NString(key);
	}

	protected abstract String _getI18NString(String key);
}
