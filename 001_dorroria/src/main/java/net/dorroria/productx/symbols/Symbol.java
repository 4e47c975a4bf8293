/*
 * Describes one drawable symbol (id, group, icon, MIME type, display name and hotspot
 * coordinates), filled either from server JSON or from a local database row.
 */
package net.dorroria.productx.symbols;

import java.util.HashMap;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.json.PopulatableFromJSON;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Symbol implements PopulatableFromJSON {

	private String id;
	private int groupId;
	private String icon;
	private String mimeType;
	private String readableName;
	private int hotspot[];
	
	
	public Symbol() {
		
	}

	@ScriptCallable
	public String getId() {
		return id;
	}

	
	public int getGroupId() {
		return groupId;
	}
	
	
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}


	public String getIcon() {
		return icon;
	}


	public String getMimeType() {
		return mimeType;
	}


	public int[] getHotspot() {
		return hotspot;
	}

	@ScriptCallable
	public String getReadableName() {
		return readableName;
	}
	

	/**
	 * Each field is set only if its key is present, and the group id is left for callers to set.
	 * The hotspot array takes the JSON array's length, so [4, 10] gives hotspot[0]=4 and
	 * hotspot[1]=10.
	 */
	@Override
	public void populateFromJSON(JSONObject obj) throws JSONException {
		
		if (obj != null) {
			
			if (obj.has("uniqueName")) {
				id = obj.getString("uniqueName");
			}
			
			if (obj.has("icon")) {
				icon = obj.getString("icon");
			}
			
			
			if (obj.has("mime-type")) {
				mimeType = obj.getString("mime-type");
			}
			
			if (obj.has("hotspot")) {
				JSONArray hotSpotjArray = obj.getJSONArray("hotspot");
				hotspot = new int[hotSpotjArray.length()];
				
				for (int i=0;i<hotSpotjArray.length();i++) {
					hotspot[i] = hotSpotjArray.getInt(i);
				}
			}
			
			if (obj.has("readableName")) {
				readableName = obj.getString("readableName"); 
			}
		}
	}
	
	public void populateFromMap(HashMap<String, Object> symbolMap) {
		if(symbolMap != null) {
			id = symbolMap.get("unique_name").toString();
			mimeType = symbolMap.get("mime_type").toString();
			// The readable name is the last underscore-separated part of the unique name; for
			// example, pin_red_Flag gives Flag, and an id with no underscore is used whole.
			readableName = id.split("_")[id.split("_").length - 1];
			Object hsx = symbolMap.get("hotspot_x");
			if(hsx != null) {
				hotspot = new int[2];
				// Values are parsed as doubles and truncated, so 12.7 becomes 12. If hotspot_x
				// exists but hotspot_y does not, the second coordinate stays 0; without hotspot_x
				// the hotspot stays null.
				hotspot[0] = Double.valueOf(hsx.toString()).intValue();
				Object hsy = symbolMap.get("hotspot_y");
				if(hsy != null) {
					hotspot[1] = Double.valueOf(hsy.toString()).intValue();
				}
			}
		}
	}
	
}
