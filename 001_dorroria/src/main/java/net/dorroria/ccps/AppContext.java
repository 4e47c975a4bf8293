package net.dorroria.ccps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import net.dorroria.ccps.obj.Alert;
import net.dorroria.ccps.obj.layout.AbstractLayout;
import net.dorroria.ccps.obj.screen.ScreenType;
import net.dorroria.ccps.obj.skin.Skin;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;

/**
 * Application context holding shared static data: screens, layout, styles, skins and alerts.
 */
public class AppContext {
	/**
	 * Keys carry the package prefix from createScreenMapId, so lookups must go through getScreen.
	 */
	private static HashMap<String, ScreenType> screenMap;
	private static AbstractLayout layout;
	private static StylesWrapper stylesWrapper;
	private static String currentSkin;
	private static LinkedHashMap<String, Skin> skinMap;
	private static HashMap<String, Alert> alertMap;
	
	/**
	 * Only the screens decide this, so styles, skins or alerts may still be unset.
	 */
	public static boolean isInitialized() {
		return screenMap != null;
	}
	
	/**
	 * Populates this AppContext with screens for the current app
	 * 
	 * @param screens
	 * 		a list of screens
	 */
	public static void setScreens(List<ScreenType> screens) {
		// A null list keeps the previous screens; a repeated screen ID keeps the later screen.
		if (screens != null) {
			screenMap = new LinkedHashMap<String, ScreenType>();
			for (ScreenType screen : screens) {
				screenMap.put(createScreenMapId(screen.getId()), screen);
			}
		}
	}
	
	/**
	 * Returns a screen based on a given screenId
	 * 
	 * @param screenId
	 * 		the ID of the screen to be retrieved
	 * 
	 * @return the specified screen, if exists
	 */
	public static ScreenType getScreen(String screenId) {
		// Throws NullPointerException until setScreens has received a non-null list.
		return screenMap.get(createScreenMapId(screenId));
	}
	
	/**
	 * Creates Map ID for screen by prefixing it with this class's package name
	 * 
	 * @param screenId
	 * 		screen ID for the current app
	 */
	private static String createScreenMapId(String screenId) {
		// For example, "main" becomes "net.dorroria.ccps.main".
		return AppContext.class.getPackage().getName() + "." + screenId;
	}
	
	/**
	 * Sets layout for this AppContext
	 * 
	 * @param layout
	 */
	public static void setLayout(AbstractLayout layout) {
		AppContext.layout = layout;
	}
	
	/**
	 * Returns the layout assigned to this AppContext
	 * 
	 * @return layout
	 */
	public static AbstractLayout getLayout() {
		return layout;
	}
	
	/**
	 * Sets styles used by the current application
	 * 
	 * @param styles
	 * 		a list of available styles
	 */
	public static void setStyles(List<Style> styles) {
		if (styles != null) {
			stylesWrapper = new StylesWrapper(styles);
		}
	}
	
	/**
	 * Returns the styles used by the current application
	 * 
	 * @return
	 * 		a wrapper of available styles
	 */
	public static StylesWrapper getStyles() {
		return stylesWrapper;
	}
	
// Skins ////////////////////////////////////////////////
	
	/**
	 * Sets skins used with this application
	 * 
	 * @param skins
	 * 		a list of available skins
	 */
	public static void setSkins(List<Skin> skins) {
		if (skins != null) {
			skinMap = new LinkedHashMap<String, Skin>();
			for (Skin s : skins) {
				// If several skins are default, the last one wins; with none, the previous current
				// ID stays.
				if (s.isDefault()) {
					currentSkin = s.getId();
				}
				skinMap.put(s.getId(), s);
			}
		}
	}
	
	/**
	 * Returns available skins for this application
	 *
	 * @return
	 * 		a list of available skins, or an empty list
	 */
	public static List<Skin> getSkins() {
		if (skinMap == null || skinMap.size() <= 0) {
			return new ArrayList<Skin>();
		}
		// Returns a copy in the order the skins were given, so callers cannot change the map.
		return new ArrayList<Skin>(skinMap.values());
	}
	
	/**
	 * Changes the current skin used by this application
	 * 
	 * @param skinId
	 * 		ID of a new skin
	 * 
	 * @return
	 * 		TRUE if skin was successfully set, or FALSE otherwise
	 */
	public static boolean setCurrentSkin(String skinId) {
		// An unknown ID leaves the current skin unchanged.
		if (skinMap != null && skinMap.keySet().contains(skinId)) {
			currentSkin = skinId;
			return true;
		}
		return false;
	}
	
	/**
	 * Returns a skin used by this app
	 * If no appropriate skin exists, returns the default skin
	 * 
	 * @return the current skin
	 */
	public static Skin getCurrentSkin() {
		if (currentSkin != null && skinMap != null 
				&& skinMap.get(currentSkin) != null) {
			return skinMap.get(currentSkin);
		} else {
			// Each fallback call builds a new default skin.
			return Skin.createDefaultSkin();
		}
	}
	
	/**
	 * Populates this AppContext with alerts for the current app
	 * 
	 * @param alerts
	 * 		a list of alerts
	 */
	public static void setAlerts(List<Alert> alerts) {
		if (alerts != null) {
			alertMap = new LinkedHashMap<String, Alert>();
			for (Alert alert : alerts) {
				alertMap.put(alert.getId(), alert);
			}
		}
	}
	
	/**
	 * Returns all available alerts
	 * 
	 * @return a Map of alerts
	 */
	public static HashMap<String, Alert> getAlerts() {
		// Null until setAlerts gets a non-null list; insertion order is kept.
		return alertMap;
	}
}
