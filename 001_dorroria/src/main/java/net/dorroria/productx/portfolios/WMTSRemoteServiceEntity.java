/*
 * Represents a tiled map service inside a portfolio, reached either through classic WMTS
 * capabilities or through OGC OpenAPI definitions. The OpenAPI side is either one combined
 * definition or separate tiles, style and image APIs. Constructors fill one of these sources from
 * a URL, from local files or from ready objects. createOverlay and createLayers then check the
 * sources in a fixed priority: capabilities first, then the OpenAPI fields. createLayers expands
 * the service into disabled child entities, one per layer or collection. Each child reuses the
 * parent's source objects and records its own identifier.
 */
package net.dorroria.productx.portfolios;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.http.FileDownloader;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSCapabilities;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSCapabilitiesFetcher;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSLayer;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.v2.WMTSOverlayOpenAPI;
import net.dorroria.ccps.openapi.OpenAPIParser;
import net.dorroria.ccps.openapi.ogc.OGCOpenAPI;
import net.dorroria.ccps.openapi.ogc.common.CollectionInfo;
import net.dorroria.ccps.openapi.ogc.common.Collections;
import net.dorroria.ccps.openapi.ogc.image.ImageAPI;
import net.dorroria.ccps.openapi.ogc.style.StyleAPI;
import net.dorroria.ccps.openapi.ogc.tiles.TilesAPI;

public class WMTSRemoteServiceEntity extends RemoteServiceEntity {

	private static final Logger LOG = LoggerFactory.getLogger();

	/**
	 * Non-null means the classic WMTS path wins over every OpenAPI field.
	 */
	private WMTSCapabilities wmtsCapabilities;

	/**
	 * Combined OpenAPI definition; when set, it supplies the collections listed by createLayers.
	 */
	private OGCOpenAPI openAPI;

	/**
	 * Tiles API; lists collections in createLayers when neither capabilities nor openAPI are set.
	 */
	private TilesAPI tilesAPI;

	private StyleAPI styleAPI;

	private ImageAPI imageAPI;

	/**
	 * Layer or collection id assigned to children by createLayers.
	 */
	private String identifier;

	public WMTSRemoteServiceEntity(String capabilitiesUrl) {
		try {
			// On failure the error is shown as an alert and wmtsCapabilities stays null, so the
			// entity produces no overlay and no layers.
			wmtsCapabilities = WMTSCapabilitiesFetcher.fetchCapabilities(capabilitiesUrl);
		} catch (Exception e) {
			LOG.errorShowAlert(WMTSRemoteServiceEntity.class, "Error occured in WMTSRemoteServiceEntity():", e);;
		}
	}

	public WMTSRemoteServiceEntity(OGCOpenAPI openAPI) {
		this.openAPI = openAPI;
	}

	public WMTSRemoteServiceEntity(TilesAPI tilesAPI,
								   StyleAPI styleAPI,
								   ImageAPI imageAPI) {
		this.tilesAPI = tilesAPI;
		this.styleAPI = styleAPI;
		this.imageAPI = imageAPI;
	}

	public WMTSRemoteServiceEntity(String openAPIUrl, String format) {
		try {
			// The downloaded bytes are decoded with the platform default charset before parsing;
			// format is handed to the parser unchanged.
			String json = new String(FileDownloader.downloadFileToByteArrayFromUrl(openAPIUrl, null));
			openAPI = OpenAPIParser.parseOGCOpenAPI(json, format);
		} catch (Exception e) {
			LOG.errorShowAlert(WMTSRemoteServiceEntity.class, "Error occured in WMTSRemoteServiceEntity():", e);;
		}
	}

	// With fake set, the API definitions are read from local files and pointed at the given URLs
	public WMTSRemoteServiceEntity(String tileUrl,
								   String styleUrl,
								   String tilesUrl,
								   String format,
								   boolean fake) {
		if (fake) {
			try {
				// Each API is loaded only when its URL is given; imageAPI is never set on this
				// branch.
				if (tileUrl != null) {
					String openAPI = new String(Files.readAllBytes(Paths.get("/opt/data/TestBed15/tiles-api.yaml")));
					tilesAPI = OpenAPIParser.parseTilesAPI(openAPI, "tiles-api.yaml");
					// Replacing the selected server URL makes the locally defined API send its
					// requests to the caller's endpoint.
					tilesAPI.getSelectedServer().setUrl(tileUrl);
				}
				if (styleUrl != null) {
					String openAPI = new String(Files.readAllBytes(Paths.get("/opt/data/TestBed15/style-api.yaml")));
					styleAPI = OpenAPIParser.parseStyleAPI(openAPI, "style-api.yaml");
					styleAPI.getSelectedServer().setUrl(styleUrl);
				}
			} catch (IOException e) {
				// An unreadable file only prints the trace, leaving the API fields null.
				e.printStackTrace();
			}
		} else {
			try {
				// The three downloads run in order and one exception stops the rest; if the style
				// download fails, tilesAPI is set while styleAPI and imageAPI stay null.
				String json = new String(FileDownloader.downloadFileToByteArrayFromUrl(tileUrl, null));
				tilesAPI = OpenAPIParser.parseTilesAPI(json, format);
				json = new String(FileDownloader.downloadFileToByteArrayFromUrl(styleUrl, null));
				styleAPI = OpenAPIParser.parseStyleAPI(json, format);
				json = new String(FileDownloader.downloadFileToByteArrayFromUrl(tilesUrl, null));
				imageAPI = OpenAPIParser.parseImageAPI(json, format);
			} catch (Exception e) {
				LOG.errorShowAlert(WMTSRemoteServiceEntity.class, "Error occured in WMTSRemoteServiceEntity():", e);;
			}
		}
	}

	public WMTSRemoteServiceEntity(WMTSCapabilities wmtsCapabilities) {
		this.wmtsCapabilities = wmtsCapabilities;
	}

	@Override
	public ManageableOverlay createOverlay(boolean overlayEnabled, String title, String enabledLayerName) {
		// Capabilities take precedence even when OpenAPI fields are also set.
		if (wmtsCapabilities != null) {
			WMTSOverlay wmtsOverlay = new WMTSOverlay(wmtsCapabilities);
			wmtsOverlay.setEnabled(overlayEnabled);
			wmtsOverlay.setOverlayTitle(title);
			if (enabledLayerName != null) {
				wmtsOverlay.enableLayerWithId(enabledLayerName);
			}
			return wmtsOverlay;
		} else {
			// The overlay is built from openAPI even when that is null and only the separate APIs
			// are set; those are attached afterwards through setAPIs.
			if (openAPI != null || tilesAPI != null || styleAPI != null) {
				WMTSOverlayOpenAPI wmtsOverlay = new WMTSOverlayOpenAPI(openAPI);
				wmtsOverlay.setEnabled(overlayEnabled);
				wmtsOverlay.setOverlayTitle(title);
				if (enabledLayerName != null) {
					wmtsOverlay.enableLayerWithId(enabledLayerName);
				}
				wmtsOverlay.setAPIs(tilesAPI, styleAPI, imageAPI);
				return wmtsOverlay;
			}
		}
		// Reached only when no source could be loaded.
		return null;
	}

	@Override
	public List<RemoteServiceEntity> createLayers() {
		List<RemoteServiceEntity> createdLayers = new ArrayList<RemoteServiceEntity>();
		if (wmtsCapabilities != null && wmtsCapabilities.getLayers() != null) {
			for (WMTSLayer wmtsLayer : wmtsCapabilities.getLayers()) {
				WMTSRemoteServiceEntity wmtsRemoteServiceEntity = new WMTSRemoteServiceEntity(wmtsCapabilities);
				wmtsRemoteServiceEntity.setEnabled(false);
				wmtsRemoteServiceEntity.setTitle(wmtsLayer.getTitle());
				wmtsRemoteServiceEntity.setDescription(wmtsLayer.getDescription());
				wmtsRemoteServiceEntity.enableLayerWithId(wmtsLayer.getIdentifier());
				wmtsRemoteServiceEntity.setIdentifier(wmtsLayer.getIdentifier());
				createdLayers.add(wmtsRemoteServiceEntity);
			}
		} else if (openAPI != null) {
			Collections collections = openAPI.getCollections();
			for (CollectionInfo collection : collections.getCollections()) {
				WMTSRemoteServiceEntity wmtsRemoteServiceEntity = new WMTSRemoteServiceEntity(openAPI);
				wmtsRemoteServiceEntity.setEnabled(false);
				// Collections without a title fall back to their id, so every child gets a visible
				// title.
				wmtsRemoteServiceEntity.setTitle(collection.getTitle() != null ? collection.getTitle() : collection.getId());
				wmtsRemoteServiceEntity.setDescription(collection.getDescription());
				wmtsRemoteServiceEntity.enableLayerWithId(collection.getId());
				wmtsRemoteServiceEntity.setIdentifier(collection.getId());
				createdLayers.add(wmtsRemoteServiceEntity);
			}
		} else if (tilesAPI != null) {
			Collections collections = tilesAPI.getCollections();
			for (CollectionInfo collection : collections.getCollections()) {
				WMTSRemoteServiceEntity wmtsRemoteServiceEntity = new WMTSRemoteServiceEntity(tilesAPI, styleAPI, imageAPI);
				wmtsRemoteServiceEntity.setEnabled(false);
				wmtsRemoteServiceEntity.setTitle(collection.getTitle() != null ? collection.getTitle() : collection.getId());
				wmtsRemoteServiceEntity.setDescription(collection.getDescription());
				wmtsRemoteServiceEntity.enableLayerWithId(collection.getId());
				wmtsRemoteServiceEntity.setIdentifier(collection.getId());
				createdLayers.add(wmtsRemoteServiceEntity);
			}
		}
		// Empty when no source is available.
		return createdLayers;
	}

	@Override
	@ScriptCallable
	public String getSource() {
		// Only the capabilities path has a source URL; OpenAPI-based entities report null.
		return wmtsCapabilities != null ? wmtsCapabilities.getCapabilitiesUrl() : null;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public WMTSCapabilities getWmtsCapabilities() {
		return wmtsCapabilities;
	}

	public void setWmtsCapabilities(WMTSCapabilities wmtsCapabilities) {
		this.wmtsCapabilities = wmtsCapabilities;
	}

	public ImageAPI getImageAPI() {
		return imageAPI;
	}

	public void setImageAPI(ImageAPI imageAPI) {
		this.imageAPI = imageAPI;
	}
}
