/*
 * Represents one node of the symbol group tree, with id, optional parent id, type, name,
 * description and a list of child groups, populated from nested JSON or from a flat database row.
 */
package net.dorroria.productx.symbols;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.json.PopulatableFromJSON;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SymbolGroup implements PopulatableFromJSON, Serializable {

	private static final long serialVersionUID = -7406524187596703188L;
	
	private Integer id;
	private Integer parentId;
	private String type;
	private String name;
	private String description;
	private List<SymbolGroup> children;

	
	public SymbolGroup() {
		// Children start as an empty list, so addChild and JSON parsing can append without a null
		// check, and hasChildren reports false until a child is added.
		children =  new ArrayList<SymbolGroup>();
	}
	
	@ScriptCallable	
	public Integer getId() {
		return id;
	}

	public Integer getParentId() {
		return parentId;
	}

	@ScriptCallable	
	public String getType() {
		return type;
	}

	@ScriptCallable	
	public String getName() {
		return name;
	}

	@ScriptCallable	
	public String getDescription() {
		return description;
	}

	@ScriptCallable	
	public List<SymbolGroup> getChildren() {
		return children;
	}
	
	@ScriptCallable
	public Boolean hasChildren() {
		return (children != null && children.size() > 0);
	}
	
	public void addChild(SymbolGroup group) {
		children.add(group);
	}


	/**
	 * Builds the whole subtree recursively from the children array. parentId is not read here,
	 * because nesting already records the parent, and absent keys leave their fields unchanged.
	 */
	@Override
	public void populateFromJSON(JSONObject obj) throws JSONException {

		if (obj != null) {
			
			if (obj.has("type")) {
				type =  obj.getString("type");
			}
			
			if (obj.has("name")) {
				name = obj.getString("name");
			}

			if (obj.has("description")) {
				description = obj.getString("description");				
			}
			
			if (obj.has("id")) {
				id = obj.getInt("id");				
			}
			
			
			if (obj.has("children")) {
				
				JSONArray jsonArray = obj.getJSONArray("children");
				
				if (jsonArray != null) {
				
					for (int i=0;i<jsonArray.length();i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						SymbolGroup symbolGroup = new SymbolGroup();
						symbolGroup.populateFromJSON(jsonObject);
						children.add(symbolGroup);
					}
				}
			}
		}
	}
	
	public void populateFromMap(HashMap<String, Object> sGroup) {
		if(sGroup != null) {
			type = sGroup.get("type").toString();
			name = sGroup.get("name").toString();
			description = sGroup.get("description").toString();
			// Ids are read through their text form, so a numeric column value such as 5 parses to
			// 5. parent_id is optional; when it is absent, parentId stays null, which keeps the
			// group at top level when the offline tree is linked.
			id = Integer.parseInt(sGroup.get("id").toString());
			if(sGroup.get("parent_id") != null) {
				parentId = Integer.parseInt(sGroup.get("parent_id").toString());
			}
		}
	}
	
}
