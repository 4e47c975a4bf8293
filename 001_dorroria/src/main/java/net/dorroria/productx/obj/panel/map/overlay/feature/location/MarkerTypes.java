/*
 * A single registry that loads marker types and their metadata templates from the attached "pf"
 * database and serves them to scripts. On its first call, getInstance also registers the instance
 * as the MarkerTypeFactory implementation. loadAllMarkerTypes builds new id and name maps and
 * swaps them in at the end. It refills a per-type-id template map in place, and
 * getMarkerTypeWithTemplatesById reads from that map. The default type is worked out on first
 * request and kept until the next load clears it. The listing methods drop the type names set in
 * EXCLUDE_MARKER_TYPES and sort by type name, but the id and name lookups do not filter.
 */
package net.dorroria.productx.obj.panel.map.overlay.feature.location;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackageImageRetriever;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.obj.ExternalUrl;
import net.dorroria.ccps.obj.datamodel.DataModel;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerType;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerTypeFactory;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.SQL;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.productx.symbols.PXSymbolManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MarkerTypes implements MarkerTypeFactory, CCPSLoadable {

	private static MarkerTypes instance = null;
	private HashMap<Long, MarkerTypeWithTemplates> markerTypesMap = new HashMap<Long, MarkerTypeWithTemplates>();
	private HashMap<String, MarkerTypeWithTemplates> markerTypeNameMap = new HashMap<String, MarkerTypeWithTemplates>();
	/**
	 * Keyed by the template's marker_type_id, including ids that match no loaded type, so it can
	 * hold templates that no MarkerTypeWithTemplates carries.
	 */
	private HashMap<Long, List<MarkerMetadataTemplate>> templatesMap = new HashMap<Long, List<MarkerMetadataTemplate>>();
	private MarkerType defaultMarkerType = null;
	
	private MarkerTypes() {
	}
	
	@ScriptCallable
	public static MarkerTypes getInstance() {
		if (instance == null) {
			instance = new MarkerTypes();
			
			// From here on, code that goes through MarkerTypeFactory.Factory.IMPL reaches this
			// instance.
			MarkerTypeFactory.Factory.IMPL = instance;
		}
		
		return instance;
	}
	
	@ScriptCallable
	public List<MarkerTypeWithTemplates> getAllMarkerTypes() {
		Collection<MarkerTypeWithTemplates> markerTypesColl = this.markerTypesMap.values();
		Set<String> excludeTypes = new HashSet<String>();
		// A comma-separated list of type names that is trimmed piece by piece, so " a, b "
		// excludes "a" and "b". An absent or blank value excludes nothing.
		String excludeStr = PropertyManager.stringValueForKey("EXCLUDE_MARKER_TYPES");
		if (excludeStr!=null && !excludeStr.trim().equals("")) {
			for (String excl : excludeStr.split(",")) {
				excludeTypes.add(excl.trim());
			}
		}
		List<MarkerTypeWithTemplates> markerTypes = new ArrayList<MarkerTypeWithTemplates>(markerTypesColl.size());
		for (MarkerTypeWithTemplates markerType : markerTypesColl) {
			if (!excludeTypes.contains(markerType.getTypeName())) {
				markerTypes.add(markerType);
			}
		}
		Collections.sort(markerTypes, new Comparator<MarkerType>() {
			@Override
			public int compare(MarkerType lhs, MarkerType rhs) {
				return lhs.getTypeName().compareTo(rhs.getTypeName());
			}
		});
		return markerTypes;
	}
	
	@ScriptCallable
	public MarkerType getDefaultMarkerType() {
		// Resolution order: the type named by DEFAULT_MARKER_TYPE through the unfiltered name map,
		// then the first type flagged default in sorted order, then the first type by name. With
		// types "Alpha" and "Beta", no flag and no property, the result is "Alpha". If no types
		// are loaded the result stays null and is worked out again on the next call.
		if (defaultMarkerType == null) {
			List<MarkerTypeWithTemplates> allMarkerTypes = getAllMarkerTypes();

			String defaultTypeName = PropertyManager.stringValueForKey("DEFAULT_MARKER_TYPE");
			if (defaultTypeName != null) {
				defaultMarkerType = getMarkerTypeByName(defaultTypeName.trim());
			}
			if (defaultMarkerType==null && allMarkerTypes!=null) {
				for (MarkerType markerType : allMarkerTypes) {
					if (markerType.isDefault()) {
						defaultMarkerType = markerType;
						break;
					}
				}
				if (defaultMarkerType==null && !allMarkerTypes.isEmpty()) {
					defaultMarkerType = allMarkerTypes.iterator().next();
				}
			}
		}
		return defaultMarkerType;
	}
	
	/**
	 * Returns the live map, but each load assigns a new map, so a reference kept from before a
	 * load no longer reflects the current types.
	 */
	public HashMap<Long, MarkerTypeWithTemplates> getMarkerTypesMap() {
		return markerTypesMap;
	}
	
	@ScriptCallable
	public MarkerType getMarkerTypeById(Long id) {
		return markerTypesMap.get(id);
	}
	
	@Override
	@ScriptCallable
	public MarkerType getMarkerTypeByName(String name) {
		if (name == null) {
			return null;
		}
		return markerTypeNameMap.get(name);
	}
	
	@ScriptCallable
	public MarkerMetadataTemplate getMetadataTemplate(String markerTypeName, String templateName) {
		// Looks up the name map directly, so it also finds types that EXCLUDE_MARKER_TYPES hides,
		// and it searches only the templates attached to that type.
		MarkerTypeWithTemplates mt = markerTypeNameMap.get(markerTypeName);
		if (mt != null && mt.getTemplates() != null) {
			for (MarkerMetadataTemplate template : mt.getTemplates()) {
				if (templateName.equals(template.getName())) {
					return template;
				}
			}
		}
		
		return null;
	}
	
	@ScriptCallable
	public boolean templatesExist() {
		// Checks every loaded type, including excluded ones.
		for (MarkerTypeWithTemplates mt : this.markerTypesMap.values()) {
			if (mt.getTemplates()!=null && !mt.getTemplates().isEmpty()) {
				return true;
			}
		}
		return false;
	}
	
	@ScriptCallable
	public List<MarkerMetadataTemplate> getAllMetadataTemplates() {
		List<MarkerMetadataTemplate> allTemplates = new ArrayList<MarkerMetadataTemplate>();
		for (MarkerTypeWithTemplates mt : getAllMarkerTypes()) {
			if (mt.getTemplates() == null) {
				continue;
			}
			allTemplates.addAll(mt.getTemplates());
		}
		return allTemplates;
	}
	
	@ScriptCallable
	public void loadAllMarkerTypes() throws JSONException, IOException, HttpClientException {
		// With "pf" detached, every cache is emptied, so lookups return null and the lists come
		// back empty.
		if (!DataModel.getInstance().isDatabaseAttached("pf")) {
			// When not attached, just clear all the marker types
			this.defaultMarkerType = null;
			this.markerTypesMap.clear();
			this.markerTypeNameMap.clear();
			this.templatesMap.clear();
			return;
		}
		
		// The template map is cleared in place, while the type maps are built in locals and only
		// replace the fields at the end, so until then the old types stay visible.
		this.templatesMap.clear();
		HashMap<Long, MarkerTypeWithTemplates> markerTypesMap = new HashMap<Long, MarkerTypeWithTemplates>();
		HashMap<String, MarkerTypeWithTemplates> markerTypeNameMap = new HashMap<String, MarkerTypeWithTemplates>();
		
		String sql = "select * from pf.px_marker_types";
		List<HashMap<String, Object>> types = SQL.selectObjects(sql);
		MarkerTypeWithTemplates markerType;
		if (types != null) {
			for (HashMap<String,Object> type : types) {
				markerType = new MarkerTypeWithTemplates();
				markerType.populateFromMap(type);
				markerTypesMap.put(markerType.getId(), markerType);
				// If two rows share a type name, the later row wins in the name map, while both
				// stay in the id map.
				markerTypeNameMap.put(markerType.getTypeName(), markerType);
			}
		}
		
		sql = "select * from pf.px_marker_metadata_templates";
		List<HashMap<String,Object>> templates = SQL.selectObjects(sql);
		MarkerMetadataTemplate template;
		if (templates != null) {
			for (HashMap<String,Object> tmplMap : templates) {
				// The marker_type_id and id columns must be present and their text must parse as a
				// long.
				long markerTypeId = Long.valueOf(tmplMap.get("marker_type_id").toString());
				markerType = markerTypesMap.get(markerTypeId);
				// Just create the template if no marker type was found
				
				template = new MarkerMetadataTemplate();
				template.setId(Long.parseLong(tmplMap.get("id").toString()));
				template.setTypeId(markerTypeId);
				template.setName(tmplMap.get("name") == null ? null : tmplMap.get("name").toString());
				Object desc = tmplMap.get("description");
				if (desc != null) {
					template.setDescription(desc.toString());
				}
				
				Object defaultIcon = tmplMap.get("default_icon");
				if (defaultIcon != null) {
					template.setDefaultIcon(defaultIcon.toString());
				}
				
				Object defaultStyle = tmplMap.get("default_style");
				if (defaultStyle != null) {
					template.setDefaultStyle(defaultStyle.toString());
				}
				
				// metadata_template must hold JSON object text.
				template.setFieldValues(new JSONObject(tmplMap.get("metadata_template").toString()));
				Object isGpkg = tmplMap.get("is_gpkg");
				// The flag is set only when the stored value equals the String "Y".
				template.setGpkg(isGpkg != null && "Y".equals(isGpkg));
				if (tmplMap.get("thumbnail") != null) {
					// The thumbnail is fetched through a retriever URI keyed by the template id,
					// with the default symbol width used for both sides, for example
					// "?width=32&height=32" when the width is 32. Caching of the image is turned
					// off.
					String uri = GeoPackageImageRetriever.constructURI(null, "pf.px_marker_metadata_templates", "id", "thumbnail", tmplMap.get("id").toString()) +
							"?width=" + PXSymbolManager.getDefaultSymbolWidth() + "&height=" + PXSymbolManager.getDefaultSymbolWidth();
					Image img = new Image(new ExternalUrl(uri, false));
					img.setAllowCache(false);
					template.setThumbnail(img);
				}
				
				// A template whose type id has no loaded type goes only into templatesMap.
				if (markerType != null) {
					markerType.addTemplate(template);
				}
				
				if (!templatesMap.containsKey(template.getTypeId())) {
					templatesMap.put(template.getTypeId(), new ArrayList<MarkerMetadataTemplate>());
				}
				templatesMap.get(template.getTypeId()).add(template);
			}
			
			// Sort all the templates.
			for (MarkerTypeWithTemplates loadedType : markerTypesMap.values()) {
				// Sorting happens after all rows are read, so the order of templates does not
				// depend on the query's row order.
				loadedType.sortTemplates();
			}
		}
		
		this.markerTypesMap = markerTypesMap;
		this.markerTypeNameMap = markerTypeNameMap;
		// Clearing the cached default makes the next getDefaultMarkerType resolve it against the
		// new maps.
		this.defaultMarkerType = null;
	}
	
	@Override
	@ScriptCallable
	public MarkerType getMarkerTypeWithTemplatesById(MarkerType markerType) {
		// Wraps the given type in a new MarkerTypeWithTemplates and copies that id's templates
		// into the wrapper's own list, so sorting reorders the wrapper's list and not the list
		// held in templatesMap.
		MarkerTypeWithTemplates withTemplates = new MarkerTypeWithTemplates(markerType);
		if (templatesMap != null && templatesMap.containsKey(markerType.getId())) {
			withTemplates.addTemplates(templatesMap.get(markerType.getId()));
		}
		withTemplates.sortTemplates();
		return withTemplates;
	}
	
}
