/*
 * A map marker feature that holds a name, a geometry, an icon id, a style, a marker type id,
 * permission flags and a JSON metadata object, and tracks its sync state through MarkerStatus.
 * populateFromJSON and asJSON convert it to and from a JSON object with keys such as uuid, name,
 * icon, position, style, type and data, and update copies every editable field from another
 * instance. The description lives both in its own field and under the "descr" metadata key, and
 * the two are synced at load and save time. setIconId sets a symbol image on the style only when
 * the icon id changes and the geometry at that moment is a Point. A drag runs dragLocationUpdated
 * for each move and then dragFinished, and between them setGeometry ignores calls and the feature
 * stays out of the cache.
 */
package net.dorroria.productx.obj.panel.map.overlay.feature.location;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.ImageCacher;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackageImageRetriever;
import net.dorroria.ccps.hardware.network.NetworkStatus;
import net.dorroria.ccps.json.ConvertibleToJSON;
import net.dorroria.ccps.json.PopulatableFromJSON;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.ExternalUrl;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.overlay.feature.AnimationFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DraggableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.SVGStyleConverter;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerType;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerTypeFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerTypeField;
import net.dorroria.ccps.script.DateUtils;
import net.dorroria.ccps.script.PXServerCommunication;
import net.dorroria.ccps.script.SQL;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.util.GeometryUtils;
import net.dorroria.observations.Observation;
import net.dorroria.productx.symbols.PXSymbolManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Location extends AnimationFeature implements DraggableFeature, PopulatableFromJSON, ConvertibleToJSON,
		MarkerTypeFeature, CCPSLoadable {
	private static final Logger LOG = LoggerFactory.getLogger();

	/**
	 * markDirty moves only SYNCED to DIRTY, and only for non-local markers; the other mark methods
	 * set their status unconditionally, and the constructor turns a null status into SYNCED.
	 */
	public enum MarkerStatus {
		SYNCED, DIRTY, NEW, DELETED
	}

	private boolean isEditing = false;
	private String name;
	private CharSequence description;
	private boolean isLocal;
	private Geometry geometry;
	private String uuid;
	private boolean canEdit = true;
	private boolean canDelete = true;
	private boolean canShare = true;
	private Integer numFiles = 0;
	private String iconId;
	private String owner;
	private Style style;
	private Long type;
	private String sharingProfileUuid;
	private JSONObject metadata;
	private Observation photoObservation;
	private Observation videoObservation;

	/**
	 * Set by the first dragLocationUpdated and cleared by dragFinished; while it is true,
	 * setGeometry does nothing and isCacheable returns false.
	 */
	boolean dragging = false;

	private MarkerStatus markerStatus;

	private boolean shouldAnimateDrop = true;
	/**
	 * Cached WKT text of the geometry, refreshed by setGeometry (for non-null geometries only) and
	 * by dragFinished, but not on each drag move, so during a drag it still holds the position
	 * from before the drag.
	 */
	private String wktGeometry;

	/**
	 * Creates a location with the status NEW.
	 */
	@Deprecated
	public Location() {
		this(MarkerStatus.NEW);
	}

	/**
	 * Creates a location of the default marker type.
	 * 
	 * @param markerStatus the initial status; null is treated as SYNCED
	 */
	public Location(MarkerStatus markerStatus) {
		// The default marker type is looked up at construction; when none exists, type stays null
		// and getMarkerType returns null.
		if (MarkerTypes.getInstance().getDefaultMarkerType() != null) {
			type = MarkerTypes.getInstance().getDefaultMarkerType().getId();
		}
		this.markerStatus = markerStatus == null ? MarkerStatus.SYNCED : markerStatus;
	}

	/**
	 * Geometry is copied before the icon id so that setIconId sees the new geometry, and setStyle
	 * runs last, so the other location's style object replaces any style that setIconId built
	 * here.
	 */
	public void update(Location location) {
		setName(location.getName());
		setDescription(location.getDescription());
		setIsLocal(location.getIsLocal());
		setActiveProfileUuid(location.getActiveProfileUuid());
		setGeometry(location.getGeometry());
		setIconId(location.getIconId()); // should also set style
		setPhotoObservation(location.getPhotoObservation());
		setVideoObservation(location.getVideoObservation());
		setType(location.type);
		setMetadataString(location.getMetadataString());
		setCanEdit(location.canEdit);
		setCanDelete(location.canDelete);
		setCanShare(location.canShare);
		setNumFiles(location.numFiles);
		setStyle(location.getStyle());
	}

	@ScriptCallable
	public void setIsEditing(boolean isEditing) {
		this.isEditing = isEditing;
		// Each call locks or unlocks this uuid in the shared feature source, so true and false
		// calls are expected to come in pairs.
		if (isEditing) {
			PXLocationFeatureSource.getInstance().lockLocation(uuid);
		} else {
			PXLocationFeatureSource.getInstance().unlockLocation(uuid);
		}
	}

	@ScriptCallable
	public boolean isEditing() {
		return isEditing;
	}

	@ScriptCallable
	public String getName() {
		return this.name;
	}

	@ScriptCallable
	public void setName(String name) {
		this.name = name;
	}

	@ScriptCallable
	public void setDescription(CharSequence description) {
		this.description = description;
	}

	@ScriptCallable
	public Boolean getIsLocal() {
		return this.isLocal;
	}

	@ScriptCallable
	public void setIsLocal(Boolean isLocal) {
		this.isLocal = isLocal;
	}

	@ScriptCallable
	public String getGeometryAsGeoJSONString() {
		// Returns null both when there is no geometry and when converting it to JSON fails.
		if (this.geometry != null) {
			try {
				return this.geometry.asJSON().toString();
			} catch (JSONException e) {
				return null;
			}
		}

		return null;
	}

	@ScriptCallable
	public String getGeometryAsWKTString() {
		// Returns the cached WKT text, not a fresh conversion of the current geometry.
		return this.getWktGeometry();

	}

	@ScriptCallable
	public Geometry getGeometry() {
		return geometry;
	}

	@ScriptCallable
	public void setGeometry(Geometry geometry) {
		// While a drag is active, outside geometry updates are dropped so that they cannot
		// override the position being dragged.
		if (!dragging) {
			// A geometry in screen pixels is converted to EPSG:4326 before it is stored, so both
			// the stored geometry and its WKT text are never in screen pixels.
			if (geometry != null && SRS.SCREEN_PIXELS.equals(geometry.getSrs())) {
				geometry = Converter.convert(geometry, SRS.EPSG4326);
			}
			this.geometry = geometry;

			if (geometry != null) {
				setWktGeometry(GeometryUtils.asWKTString(geometry));
			}

			// The icon is reapplied with the same id, which only sets this.iconId again, because
			// setIconId skips the style work when the id is unchanged.
			if (this.iconId != null) {
				this.setIconId(this.iconId);
			}
		}
	}

	@ScriptCallable
	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	@ScriptCallable
	public String getIconId() {
		return iconId;
	}

	/**
	 * Builds "<endpoint>/symbols/name/<iconId>/<width>/<height>" from the default symbol size.
	 * Online, that URL is returned. Offline, it is returned only if the image cache holds an entry
	 * under the URL plus "_dips2pix"; otherwise a GeoPackage URI is built for the "pf.symbols"
	 * table, matched on "unique_name" and read from "data", with "?width=W&height=H" appended.
	 */
	public static String getSymbolUri(String iconId) {
		String url = PXServerCommunication.getPxServiceEndpoint() + "/symbols/name/" + iconId
				+ "/" + PXSymbolManager.getDefaultSymbolWidth() + "/" + PXSymbolManager.getDefaultSymbolHeight();
		if (NetworkStatus.getInstance().isOnline()) {
			return url;
		} else {
			if (ImageCacher.getInstance().getCachedImage(url + "_dips2pix", null) != null) {
				return url;
			}
			return GeoPackageImageRetriever.constructURI(null, "pf.symbols", "unique_name",
					"data", iconId) + "?width=" + PXSymbolManager.getDefaultSymbolWidth()
					+ "&height=" + PXSymbolManager.getDefaultSymbolHeight();
		}
	}

	@ScriptCallable
	public void setIconId(String iconId) {

		// The style is only touched for a non-empty id and only when a service endpoint is known
		// or the device is offline; in every other case any existing image is cleared.
		if (iconId != null && iconId.length() > 0
				&& (PXServerCommunication.getPxServiceEndpoint() != null || !NetworkStatus.getInstance().isOnline())) {
			// An unchanged id leaves the style as it is, so calling this again with the same id
			// never rebuilds the image.
			if (this.iconId == null || !this.iconId.equals(iconId)) {

				// Both branches create a collision-detecting style if none exists, give a Point
				// geometry the image at getSymbolUri, and give any other geometry, including null,
				// no image.
				if (NetworkStatus.getInstance().isOnline()) {
					String symbolUrl = getSymbolUri(iconId);

					if (this.style == null) {
						this.style = new Style();
						this.style.setSupportsCollisionDetection(true);
					}

					if (this.geometry instanceof Point) {
						this.style.setImage(new Image(new ExternalUrl(symbolUrl, false)));
					} else {
						this.style.setImage(null);
					}
				} else {
					if (this.style == null) {
						this.style = new Style();
						this.style.setSupportsCollisionDetection(true);
					}

					if (this.geometry instanceof Point) {
						String uri = getSymbolUri(iconId);
						this.style.setImage(new Image(new ExternalUrl(uri, false)));
					} else {
						this.style.setImage(null);
					}
				}
			}

		} else {
			if (this.style != null) {
				this.style.setImage(null);
			}
		}

		// The id is stored in every case, including null, empty, or when the image was cleared.
		this.iconId = iconId;
	}

	@ScriptCallable
	public String getMarkerStatus() {
		return markerStatus.toString();
	}

	public MarkerStatus getStatus() {
		return markerStatus;
	}

	public void setMarkerStatus(MarkerStatus markerStatus) {
		this.markerStatus = markerStatus;
	}

	@ScriptCallable
	public void markDirty() {
		// Local markers and markers that are NEW or DELETED keep their status; for example, a NEW
		// marker that is edited stays NEW.
		if (!isLocal && markerStatus == MarkerStatus.SYNCED) {
			markerStatus = MarkerStatus.DIRTY;
		}
	}

	@ScriptCallable
	public void markForDelete() {
		markerStatus = MarkerStatus.DELETED;
	}

	@ScriptCallable
	public void markAsNew() {
		markerStatus = MarkerStatus.NEW;
	}

	@ScriptCallable
	public void markSynced() {
		markerStatus = MarkerStatus.SYNCED;
	}

	@ScriptCallable
	public String getOwner() {
		return this.owner;
	}

	@ScriptCallable
	public void setOwner(String owner) {
		this.owner = owner;
	}

	public Observation getPhotoObservation() {
		return photoObservation;
	}

	public void setPhotoObservation(Observation photoObservation) {
		this.photoObservation = photoObservation;
	}

	public Observation getVideoObservation() {
		return videoObservation;
	}

	public void setVideoObservation(Observation videoObservation) {
		this.videoObservation = videoObservation;
	}

	public Boolean hasMediaObservations() {
		return (photoObservation != null) || (videoObservation != null);
	}

	@Override
	@ScriptCallable
	public MarkerType getMarkerType() {
		// The type id is looked up in the shared marker-type map; the result is null when there is
		// no id or when the id is not in the map.
		MarkerType markerType = null;
		if (type != null) {
			HashMap<Long, MarkerTypeWithTemplates> markerTypesMap = MarkerTypes.getInstance().getMarkerTypesMap();
			markerType = markerTypesMap.get(type);
		}

		return markerType;
	}

	@ScriptCallable
	public void setMarkerType(MarkerType markerType) {
		if (markerType != null) {
			this.setType(markerType.getId());
		} else {
			this.setType(null);
		}
	}

	@ScriptCallable
	public String getMetadataString() {
		// Creates the metadata object on demand, so after this call hasMetadata returns true. The
		// description is added under "descr" only when that key is absent, so an existing "descr"
		// is not overwritten here; asJSON is the step that overwrites it.
		if (metadata == null) {
			metadata = new JSONObject();
		}

		if (!metadata.has("descr") && this.description != null) {
			metadata.put("descr", this.description);
		}

		return metadata.toString();
	}

	@ScriptCallable
	public void setMetadataString(String metadataString) {
		// On invalid JSON the error is logged with an alert and the previous metadata is kept; a
		// null string discards the metadata.
		if (metadataString != null) {
			try {
				metadata = new JSONObject(metadataString);
			} catch (JSONException e) {
				LOG.errorShowAlert(Location.class, "Failed to setMetadataString: ", e);
			}
		} else {
			metadata = null;
		}
	}

	public void clearMetadata() {
		metadata = null;
	}

	@ScriptCallable
	public void clearIrrelevantMetadata(MarkerType markerType) {
		// With no type or no field list, all metadata is removed. Otherwise only keys named by the
		// type's fields survive; for example, fields {a, b} and metadata {a, c, descr} leave just
		// {a}, so "descr" is also dropped unless a field declares it.
		if (markerType == null || markerType.getFields() == null) {
			clearMetadata();
			return;
		}
		HashSet<String> curKeys = new HashSet<>();
		List<MarkerTypeField> markerTypeFields = markerType.getFields();
		for (MarkerTypeField markerTypeField : markerTypeFields) {
			curKeys.add(markerTypeField.getKey());
		}

		if (metadata != null) {
			Iterator<String> iter = metadata.keys();
			while (iter.hasNext()) {
				String oldKey = iter.next();
				if (!curKeys.contains(oldKey)) {
					iter.remove();
				}
			}
		}

	}

	@ScriptCallable
	public void setMetadataForKeyIfNotExists(Object value, String key) {
		if (metadata == null) {
			metadata = new JSONObject();
		}

		// An existing key is left unchanged; only missing keys go through setMetadataForKey.
		if (metadata.has(key)) {
			return;
		}

		this.setMetadataForKey(value, key);
	}

	@Override
	@ScriptCallable
	public void setMetadataForKey(Object value, String key) {
		if (metadata == null) {
			metadata = new JSONObject();
		}

		try {
			// For a field whose type is "datetime" in any letter case, a value whose text is "now"
			// in any case (for example "NOW") is replaced with the current date string; for any
			// other field, "now" is stored as written.
			MarkerType type = getMarkerType();
			if (type != null) {
				MarkerTypeField field = type.getField(key);
				if (field != null && "datetime".equalsIgnoreCase(field.getType())) {
					if (value != null && value.toString().equalsIgnoreCase("now")) {
						value = DateUtils.currentDateString();
					}
				}
			}

			metadata.put(key, value);
		} catch (JSONException e) {
			LOG.errorShowAlert(Location.class, "Failed to setMetadataForKey: ", e);
		}
	}

	@Override
	@ScriptCallable
	public String getMetadataForKey(String key) {
		// optString returns a non-string value as text, and a missing key or missing metadata
		// gives null.
		if (metadata != null && metadata.has(key)) {
			return metadata.optString(key);
		}

		return null;
	}

	@Override
	public Map<String, String> getMetadataMap() {
		Map<String, String> map = new HashMap<String, String>();

		if (metadata != null) {
			// Each metadata key is copied into a new map with its value read as a string; an
			// absent metadata object gives an empty map.
			for (Iterator<?> it = metadata.keys(); it.hasNext(); ) {
				Object key = it.next();
				if (metadata.has(key.toString())) {
					map.put(key.toString(), metadata.getString(key.toString()));
				}
			}
		}

		return map;
	}

	@ScriptCallable
	public void applyMetadataTemplate(MarkerMetadataTemplate template) {
		// Every template value goes through setMetadataForKey, so existing keys are overwritten
		// and "now" expands for datetime fields. The default style is applied before the default
		// icon, so the icon's image lands on the new style instead of being replaced by it.
		for (Map.Entry<String, String> e : template.getTemplateFieldValues().entrySet()) {
			setMetadataForKey(e.getValue(), e.getKey());
		}
		if (template.getDefaultStyle() != null) {
			setStyle(SVGStyleConverter.convert(template.getDefaultStyle()));
		}
		if (template.getDefaultIcon() != null) {
			setIconId(template.getDefaultIcon());
		}
	}

	@Override
	@ScriptCallable
	public boolean hasMetadata() {
		return metadata != null;
	}

	public void setType(Long type) {
		this.type = type;
	}

	@Override
	public boolean isDraggingPermitted() {
		// Dragging needs edit permission and a Point geometry; the instanceof check already fails
		// for null.
		return this.hasEditPermission() && getGeometry() != null && getGeometry() instanceof Point;
	}

	@Override
	@ScriptCallable
	public boolean hasEditPermission() {
		// A local marker can always be edited, and can always be deleted by the method below,
		// whatever the server flags say, but sharing depends only on canShare.
		return canEdit || isLocal;
	}

	@ScriptCallable
	public Boolean hasDeletePermission() {
		return canDelete || isLocal;
	}

	@ScriptCallable
	public boolean hasSharePermission() {
		return canShare;
	}

	@ScriptCallable
	public Integer getNumFiles() {
		return numFiles;
	}

	@ScriptCallable
	public Boolean hasMediaFiles() {
		// A null count counts as having no files.
		return numFiles != null && numFiles > 0;
	}

	@ScriptCallable
	public String getTitleForNewMedia() {
		// Get the highest media number in order to increment it and make something like:
		//    "LOCATION TITLE - Media X",
		// where X is the next location media version.

		int highestMediaNum = 0;
		// The title is derived from the existing media titles. The starting value is the row
		// count, which is raised to the highest N found in titles that end in " - Media N", and
		// then one is added. For example, the titles "Camp - Media 2", "Camp - Media 7" and
		// "notes" give max(3, 7) + 1, so the result is "Camp - Media 8"; with no rows the result
		// ends in " - Media 1".
		List<HashMap<String, Object>> mediaArray = SQL.selectObjects("SELECT m.title title " +
				"FROM pf.px_location_media m " +
				"WHERE location_uuid=?", new String[]{uuid});

		if (mediaArray != null && !mediaArray.isEmpty()) {
			highestMediaNum = mediaArray.size();    // In case titles are not set for any media items
			for (HashMap<String, Object> mediaItem : mediaArray) {
				String title = (String) mediaItem.get("title");
				if (title != null && title.matches("^.* - Media [0-9]+$")) {
					// A number too large for int makes parseInt throw NumberFormatException.
					int num = Integer.parseInt(title.replaceAll("^.* - Media ([0-9]+)$", "$1"));
					if (num > highestMediaNum) {
						highestMediaNum = num;
					}
				}
			}
		}

		return getTitle() + " - Media " + (highestMediaNum + 1);
	}

	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}

	public void setCanShare(boolean canShare) {
		this.canShare = canShare;
	}

	@ScriptCallable
	public void setNumFiles(Integer numFiles) {
		this.numFiles = numFiles;
	}

	@ScriptCallable
	public void incrementNumFiles() {
		// A null count is treated as zero, so it becomes 1.
		if (this.numFiles != null) {
			this.numFiles++;
		} else {
			this.numFiles = 1;
		}
	}

	@ScriptCallable
	public String getActiveProfileUuid() {
		return this.sharingProfileUuid;
	}

	@ScriptCallable
	public void setActiveProfileUuid(String sharingProfileId) {
		this.sharingProfileUuid = sharingProfileId;
	}

	/**
	 * Nothing is done here; the drag state starts at the first dragLocationUpdated.
	 */
	@Override
	public void dragStarted() {

	}

	@Override
	public void dragLocationUpdated(Geometry geometry) {

		// The geometry is written directly, without setGeometry, because setGeometry would ignore
		// it during a drag; this also skips the SRS conversion and the WKT update until
		// dragFinished.
		this.geometry = geometry;

		// Only the first move of a drag turns off collision detection and redraws the parent
		// overlay; later moves just update the geometry.
		if (!dragging) {
			dragging = true;
			if (style != null) {
				style.setSupportsCollisionDetection(false);
			}
			if (getParentOverlay() != null) {
				getParentOverlay().invalidateOverlay();
			}
		}
	}

	@Override
	public BufferedGeometry getBufferedGeometry() {
		return new BufferedGeometry(this.getGeometry());
	}

	@Override
	@ScriptCallable
	public Style getStyle() {
		return this.style;
	}

	@ScriptCallable
	public String getSVGStyle() {
		return SVGStyleConverter.convert(this.getStyle());
	}

	@ScriptCallable
	public void setStyle(Style style) {
		this.style = style;
	}

	@Override
	public Style getFallbackStyle() {
		return null;
	}

	@Override
	public boolean isDisplayable() {
		return true;
	}

	@Override
	public String getId() {
		return uuid;
	}

	@Override
	@ScriptCallable
	public CharSequence getTitle() {
		return this.name;
	}

	@Override
	@ScriptCallable
	public CharSequence getDescription() {
		return this.description;
	}

	@Override
	@ScriptCallable
	public void displayFeature() {
		// Hands this marker to the script function "LocationPressed".
		Functions.callFunction("LocationPressed", this);
	}

	@Override
	public void dragFinished() {
		// The final position's WKT is stored and the marker is marked dirty before the naming and
		// update script functions run, so those scripts see the new position and status. After
		// that, if a drag was active, collision detection is restored and the overlay is redrawn.
		this.setWktGeometry(GeometryUtils.asWKTString(geometry));
		markDirty();
		Functions.callFunction("AutoGenerateMarkerName", new Object[]{this}, true);
		Functions.callFunction("LocationUpdated", new Object[]{this, true}, true);

		if (dragging) {
			dragging = false;
			if (style != null) {
				style.setSupportsCollisionDetection(true);
			}
			if (getParentOverlay() != null) {
				getParentOverlay().invalidateOverlay();
			}
		}
	}

	@Override
	public void populateFromJSON(JSONObject obj) throws JSONException {
		// A null object is ignored, and any key that is absent leaves its field as it was.
		if (obj != null) {
			if (obj.has("uuid")) {
				this.uuid = obj.getString("uuid");
			}

			if (obj.has("name")) {
				this.name = obj.getString("name");
			}

			if (obj.has("owner")) {
				this.owner = obj.getString("owner");
			}

			if (obj.has("icon")) {
				this.setIconId(obj.getString("icon"));
			}

			if (obj.has("position")) {
				this.setGeometry(Geometry.fromJSON(obj.getJSONObject("position")));
			}

			// A "style" entry, when present, replaces whatever style setIconId built above.
			if (obj.has("style")) {
				this.style = SVGStyleConverter.convert(obj.getString("style"));
			}

			if (obj.has("type")) {
				this.type = obj.getLong("type");
			}

			if (obj.has("data")) {
				this.setMetadataString(obj.getString("data"));
			}
			// The description is always re-read from the "descr" metadata key, so it becomes null
			// when that key is absent.
			this.description = this.getMetadataForKey("descr");

			if (obj.has("canDelete")) {
				this.canDelete = obj.getBoolean("canDelete");
			}

			if (obj.has("canEdit")) {
				this.canEdit = obj.getBoolean("canEdit");
			}

			if (obj.has("canShare")) {
				this.canShare = obj.getBoolean("canShare");
			}

			if (obj.has("numFiles")) {
				this.numFiles = obj.getInt("numFiles");
			}

			// A missing "sharingProfile" gives null, and a marker loaded from JSON is always
			// non-local, so its permissions come only from the flags.
			this.sharingProfileUuid = obj.optString("sharingProfile", null);
			this.isLocal = false;
		}
	}

	@Override
	public JSONObject asJSON() throws JSONException {
		// Null fields are left out of the result.
		JSONObject jsonObject = new JSONObject();

		if (uuid != null) {
			jsonObject.put("uuid", uuid);
		}
		if (name != null) {
			jsonObject.put("name", name);
		}
		if (owner != null) {
			jsonObject.put("owner", owner);
		}
		if (iconId != null) {
			jsonObject.put("icon", iconId);
		}
		if (geometry != null) {
			jsonObject.put("position", geometry.asJSON());
		}
		if (style != null) {
			jsonObject.put("style", getSVGStyle());
		}
		if (type != null) {
			jsonObject.put("type", type);
		}
		// The description is written into the metadata under "descr", overwriting any older value;
		// this also creates the metadata, so "data" is then always included.
		if (description != null) {
			setMetadataForKey(description, "descr");
		}
		if (metadata != null) {
			jsonObject.put("data", getMetadataString());
		}
		return jsonObject;
	}

	@Override
	public boolean equals(Object o) {
		// Two locations are equal when their uuids are equal; any other object is never equal.
		if (o instanceof Location) {
			Location otherLoc = (Location) o;
			return this.getId().equals(otherLoc.getId());
		} else {
			return false;
		}
	}

	@ScriptCallable
	public void setShouldDrop(boolean shouldAnimateDrop) {
		this.shouldAnimateDrop = shouldAnimateDrop;
	}

	@ScriptCallable
	public boolean getShouldDrop() {
		return shouldAnimateDrop;
	}

	@Override
	public boolean isCacheable() {
		// a pin being dragged is kept out of the cache so it is drawn in real time
		if (dragging) {
			return false;
		}
		return super.isCacheable();
	}

	@ScriptCallable
	public void rowSelected() {
		// Opens the info balloon for this marker on the map panel that is currently displayed.
		MapPanel.getDisplayedMapPanel().showBalloonForFeature(this);
	}

	public String getWktGeometry() {
		return wktGeometry;
	}

	public void setWktGeometry(String wktGeometry) {
		this.wktGeometry = wktGeometry;
	}

	@Override
	public boolean isFieldEditable(String field) {
		return true;
	}

	@Override
	public String getRegexForField(String key) {
		return "[\\w|\\W]";
	}

	@Override
	public String getValidationMessageForField(String key) {
		return "Invalid value specified.";
	}

	@Override
	public CharSequence getSummary() {
		// The summary is the same as the title, which is the name.
		return this.getTitle();
	}
}
