/*
 * Extends a marker type with an optional list of metadata templates, created on the first add.
 * Templates are added one at a time or in bulk, sorted by name, and read back whole, filtered by
 * the gpkg flag, or found by name. populateFromJSON reads the base fields first so that getId is
 * already set when each parsed template is stamped with this type's id. clone copies the base
 * fields but hands the copy the same template list object, so adding to or sorting one also
 * changes the other.
 */
package net.dorroria.productx.obj.panel.map.overlay.feature.location;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarkerTypeWithTemplates extends MarkerType {
	/**
	 * Stays null until a template is added, and every reader treats null as having no templates.
	 */
	private List<MarkerMetadataTemplate> templates = null;
	
	public MarkerTypeWithTemplates() {
	}
	
	public MarkerTypeWithTemplates(MarkerType markerType) {
		populateFromType(markerType);
	}

	@ScriptCallable
	public List<MarkerMetadataTemplate> getTemplates() {
		return templates;
	}

	@ScriptCallable
	public List<MarkerMetadataTemplate> getTemplates(boolean isGpkg) {
		// Always returns a new list, which is empty when there are no templates, so callers can
		// add to or sort it without touching this type's list.
		List<MarkerMetadataTemplate> list = new LinkedList<MarkerMetadataTemplate>();
		if (templates != null) {
			for (MarkerMetadataTemplate template : templates) {
				if (template.isGpkg() == isGpkg) {
					list.add(template);
				}
			}
		}
		return list;
	}

	@ScriptCallable
	public MarkerMetadataTemplate getTemplateByName(String name) {
		if (templates != null) {
			for (MarkerMetadataTemplate template : templates) {
				if (name.equals(template.getName())) {
					return template;
				}
			}
		}
		
		return null;
	}
	
	public void addTemplate(MarkerMetadataTemplate template) {
		if (templates == null) {
			templates = new LinkedList<MarkerMetadataTemplate>();
		}
		
		templates.add(template);
	}

	public void addTemplates(List<MarkerMetadataTemplate> templatesToAdd) {
		if (templates == null) {
			templates = new LinkedList<MarkerMetadataTemplate>();
		}
		
		templates.addAll(templatesToAdd);
	}
	
	public void sortTemplates() {
		if (templates != null) {
			Collections.sort(templates, new Comparator<MarkerMetadataTemplate>() {
				@Override
				public int compare(MarkerMetadataTemplate t1, MarkerMetadataTemplate t2) {
					// Templates with null names sort first: names [b, null, a] end up as [null, a,
					// b].
					if (t1.getName() == null && t2.getName() == null) {
						return 0;
					}
					else if (t1.getName() == null) {
						return -1;
					}
					else if (t2.getName() == null) {
						return 1;
					}
					return t1.getName().compareTo(t2.getName());
				}
			});
		}
	}

	@Override
	public void populateFromJSON(JSONObject obj) throws JSONException {
		super.populateFromJSON(obj);
		if (obj.has("templates")) {
			JSONArray templatesArray = obj.getJSONArray("templates");
			for (int i=0; i<templatesArray.length(); i++) {
				MarkerMetadataTemplate template = new MarkerMetadataTemplate();
				template.populateFromJSON(templatesArray.getJSONObject(i));
				template.setTypeId(getId());
				addTemplate(template);
			}
			// Sorting runs only when the JSON carried a templates array.
			sortTemplates();
		}
	}
	
	@Override
	public MarkerTypeWithTemplates clone() {
		MarkerTypeWithTemplates mt = new MarkerTypeWithTemplates();
		clonePopulate(mt);
		mt.templates = templates;
		return mt;
	}

}
