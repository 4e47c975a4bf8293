/*
 * Keeps a list of portfolio ids as a JSON array in the not_show_lite_capabilities row of
 * user.preferences. doNotShow reads the list, appends an id and writes the whole array back with
 * insert-or-replace; shouldShow checks a portfolio against it; getPermissionString picks localized
 * text by permission.
 */
package net.dorroria.ccps.script;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.productx.portfolios.Portfolio;

import org.json.JSONArray;

public class ShowUserPortfolioCapabilities implements CCPSLoadable {

	@ScriptCallable
	public static void doNotShow(Integer portfolioId) {
		JSONArray capProps = getCapabilities();
		// The id is appended without a membership check, so repeated calls store it more than
		// once; shouldShow is unaffected.
		capProps.put(portfolioId.intValue());
		SQL.execute("insert or replace into user.preferences (key,value) values('not_show_lite_capabilities', ?)", new String[]{capProps.toString()});
	}

	@ScriptCallable
	public static boolean shouldShow(Portfolio portfolio) {
		// A portfolio with MODIFY permission always gets false, whatever the stored list holds.
		if(portfolio.hasPermission(Portfolio.Permission.MODIFY)) return false;
		JSONArray capProps = getCapabilities();
		for(int i = 0; i < capProps.length(); i++) {
			if(capProps.getInt(i) == portfolio.getId()) {
				return false;
			}
		}
		return true;
	}
	
	@ScriptCallable
	public static String getPermissionString(Portfolio portfolio) {
		StringBuilder text = new StringBuilder();
		if(portfolio.hasPermission(Portfolio.Permission.STAGE)) {
			text.append(I18N.getMessage("user_with_restricted_msg", 
					new Object[]{I18N.getString("PORTFOLIO_CAPITALIZED"), DeviceCapabilities.isDesktop() ? "\n" : ""}));
		} else {
			text.append(I18N.getMessage("does_not_have_permission", new Object[]{ I18N.getString("PORTFOLIO_CAPITALIZED") }));
		}
		return text.toString();
	}
	
	private static JSONArray getCapabilities() {
		JSONArray capProps = null;
		String jsonProps = SQL.selectString("select value from user.preferences where key = 'not_show_lite_capabilities'");
		// A missing or empty value yields an empty array; malformed JSON makes the JSONArray
		// constructor throw.
		if(jsonProps!=null && !jsonProps.equals("")) {
			capProps = new JSONArray(jsonProps);
		} else {
			capProps = new JSONArray();
		}
		return capProps;
	}
}
