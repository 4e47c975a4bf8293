/*
 * Exposes the app's skins to scripts as plain maps and lets scripts switch the current skin.
 * getSkins reads the skin list and the current skin from AppContext; selectSkin stores the new
 * choice in AppContext and then calls setSystemSettings on the subclass instance held in IMPL.
 */
package net.dorroria.ccps.script;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.skin.Skin;
import net.dorroria.ccps.obj.style.SkinStyles;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public abstract class SkinUtils implements CCPSLoadable {

	/**
	 * Must hold a concrete subclass before selectSkin receives a String id, since selectSkin calls
	 * it without a check.
	 */
	public static SkinUtils IMPL = null;
	public static final String	SKIN_ID = "id";
	public static final String	SKIN_NAME = "name";
	public static final String  SKIN_DESC = "description";
	public static final String	SKIN_SAMPLE_BG_COLOR = "bgSample";
	public static final String	SKIN_SAMPLE_TEXT_COLOR = "textSample";
	public static final String	SKIN_SELECTED = "selected";
		
	public abstract void setSystemSettings();
	
	@ScriptCallable
	public static List<HashMap<String, Object>> getSkins() {
	
		List<HashMap<String, Object>> objects = new ArrayList<HashMap<String, Object>>();
		List<Skin> skins = AppContext.getSkins();
		Skin currentSkin = AppContext.getCurrentSkin();
		Iterator<Skin> iterator = skins.iterator();
		while(iterator.hasNext()) {
			Skin skin = iterator.next();
			HashMap<String, Object> valueMap = new HashMap<String, Object>();
			valueMap.put(SKIN_ID, skin.getId());
			valueMap.put(SKIN_NAME, skin.getName());
			valueMap.put(SKIN_DESC, skin.getDescription());
			Style sampleStyle = skin.getStyle(SkinStyles.SAMPLE);
			if(sampleStyle!=null) {
				if(sampleStyle.getBackgroundColor()!=null) valueMap.put(SKIN_SAMPLE_BG_COLOR, sampleStyle.getBackgroundColor());
				if(sampleStyle.getTextColor()!=null) valueMap.put(SKIN_SAMPLE_TEXT_COLOR, sampleStyle.getTextColor());
			}
			// The two sample colour keys are always present, holding null when the skin has no
			// SAMPLE style or that colour is unset, so every map has the same keys.
			if(!valueMap.containsKey(SKIN_SAMPLE_BG_COLOR)) {
				valueMap.put(SKIN_SAMPLE_BG_COLOR, null);
			}
			if(!valueMap.containsKey(SKIN_SAMPLE_TEXT_COLOR)) {
				valueMap.put(SKIN_SAMPLE_TEXT_COLOR, null);
			}
			// An entry is marked selected when it equals the current skin according to
			// Skin.equals.
			if(skin.equals(currentSkin)) {
				valueMap.put(SKIN_SELECTED, true);
			} else {
				valueMap.put(SKIN_SELECTED, false);
			}
			objects.add(valueMap);
		}
		return objects;
	}
	
	@ScriptCallable
	public static void selectSkin(Object skinId) {
		// Ids that are not Strings are ignored, and setSystemSettings runs only after the new skin
		// has been stored.
		if(skinId instanceof String) {
			AppContext.setCurrentSkin((String)skinId);
			IMPL.setSystemSettings();
		}
	}
	
}
