/*
 * Wraps one parsed OGC API description from a server. The URL constructor downloads the OpenAPI
 * document, falling back to an "/openapi" path, parses it and copies its title and description.
 * createLayers turns each collection into a child entity that shares the parsed API, the raw
 * response and the format, and is bound to one collection id and that collection's alternate
 * names. createOverlay chooses a coverage, map or feature overlay from keys in the collection's
 * JSON, and matchesCollection finds a child by id, title or alternate name.
 */
package net.dorroria.productx.portfolios;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.http.FileDownloader;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.coverage.CoverageOverlayOpenAPI;
import net.dorroria.ccps.obj.panel.map.overlay.wfs.v2.WFSOverlayOpenAPI;
import net.dorroria.ccps.obj.panel.map.overlay.wms.MapOverlayOpenAPI;
import net.dorroria.ccps.openapi.OpenAPIParser;
import net.dorroria.ccps.openapi.ogc.OGCOpenAPI;
import net.dorroria.ccps.openapi.ogc.common.Collections;
import net.dorroria.ccps.openapi.ogc.coverage.CollectionInfo;
import net.dorroria.ccps.openapi.ogc.coverage.cis.DataRecord;
import net.dorroria.ccps.openapi.ogc.coverage.cis.RangeType;
import net.dorroria.ccps.properties.PropertyManager;

import org.json.JSONObject;

/**
 * A collection of layers from OGC API servers.
 */
public class OGCAPIRemoteServiceEntity extends RemoteServiceEntity {
    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * The parsed API is null when the download or parse failed. Each method that uses it checks
     * for null first.
     */
    private OGCOpenAPI ogcAPI;
    /**
     * Set only on the child entities built by createLayers; getSource and matchesCollection rely
     * on it.
     */
    private String collectionId;
    /**
     * The raw OpenAPI text is kept so overlay creation can parse it again as a coverage, maps or
     * features API.
     */
    private String serviceResponse;
    private String format;
    private Set<String> alternateNames;

    public OGCAPIRemoteServiceEntity(OGCOpenAPI ogcAPI, String serviceResponse, String format) {
        this.ogcAPI = ogcAPI;
        this.serviceResponse = serviceResponse;
        this.format = format;
    }

    public OGCAPIRemoteServiceEntity(String openAPIUrl, String format) {
        try {
            try {
                // The bytes are decoded with the platform's default charset.
                serviceResponse =
                        new String(FileDownloader.downloadFileToByteArrayFromUrl(openAPIUrl,
                                null));
            } catch (Exception e) {
                // The fallback replaces every occurrence of "/api" in the URL, so ".../api"
                // becomes ".../openapi". If this also fails, the outer catch shows an alert and
                // both ogcAPI and format stay null.
                serviceResponse = new String(FileDownloader.downloadFileToByteArrayFromUrl(
                        openAPIUrl.replace("/api", "/openapi"), null));
            }

            this.ogcAPI = OpenAPIParser.parseOGCOpenAPI(serviceResponse, format);
            this.format = format;
            if (this.ogcAPI != null) {
                if (this.ogcAPI.getInfo() != null) {
                    setTitle(this.ogcAPI.getInfo().getTitle());
                    setDescription(this.ogcAPI.getInfo().getDescription());
                }
            }
        } catch (Exception e) {
            LOG.errorShowAlert(WMTSRemoteServiceEntity.class,
                    "Error occured in OGCAPIRemoteServiceEntity():", e);
        }
    }

    @Override
    public ManageableOverlay createOverlay(boolean overlayEnabled, String title,
                                           String enabledLayerName) {
        if (ogcAPI != null) {
            JSONObject obj = ogcAPI.getCollectionObject(enabledLayerName);

            // A "domainset" key marks a coverage collection. It becomes an overlay only when the
            // ADD_COVERAGE_SERVICES property is true; otherwise the caller gets null.
            if (obj.has("domainset")) {
                if (PropertyManager.booleanValueForKey("ADD_COVERAGE_SERVICES")) {
                    CoverageOverlayOpenAPI coverageOverlay =
                            new CoverageOverlayOpenAPI(enabledLayerName,
                                    new CollectionInfo(obj), OpenAPIParser.parseCoverageAPI(serviceResponse, format));
                    coverageOverlay.setEnabled(overlayEnabled);
                    coverageOverlay.setOverlayTitle(title);

                    return coverageOverlay;
                } else {
                    return null;
                }
            } else if (obj.has("itemType") && obj.get("itemType").equals("map")) {
                MapOverlayOpenAPI wmsOverlay =
                        new MapOverlayOpenAPI(enabledLayerName,
                                new net.dorroria.ccps.openapi.ogc.feature.CollectionInfo(obj),
                                OpenAPIParser.parseMapsAPI(serviceResponse, format));
                wmsOverlay.setEnabled(overlayEnabled);
                wmsOverlay.setOverlayTitle(title);
                return wmsOverlay;
            } else {
                WFSOverlayOpenAPI wmsOverlay =
                        new WFSOverlayOpenAPI(enabledLayerName,
                                new net.dorroria.ccps.openapi.ogc.feature.CollectionInfo(obj),
                                OpenAPIParser.parseFeatureAPI(serviceResponse, format));
                wmsOverlay.setEnabled(overlayEnabled);
                wmsOverlay.setOverlayTitle(title);
                return wmsOverlay;
            }


        } else {
            return null;
        }
    }

    /**
     * The cached overlay is returned only when its identifier equals the one asked for. Otherwise
     * the cache is cleared and the parent's no-argument getOverlay is used.
     */
    public ManageableOverlay getOverlay(String identifier) {
        if (createdOverlay != null && createdOverlay.getIdentifier().equals(identifier)) {
            return createdOverlay;
        }
        createdOverlay = null;
        return super.getOverlay();
    }

    @Override
    public List<RemoteServiceEntity> createLayers() {
        List<RemoteServiceEntity> createdLayers = new ArrayList<>();

        if (ogcAPI != null) {
            Collections collections = ogcAPI.getCollections();
            for (net.dorroria.ccps.openapi.ogc.common.CollectionInfo collection :
                    collections.getCollections()) {
                OGCAPIRemoteServiceEntity layerEntity =
                        new OGCAPIRemoteServiceEntity(ogcAPI, serviceResponse, format);
                layerEntity.setEnabled(false);
                // A collection without a title is listed under its id.
                layerEntity.setTitle(collection.getTitle() == null ? collection.getId() : collection.getTitle());
                layerEntity.setDescription(collection.getDescription());
                layerEntity.enableLayerWithId(collection.getId());
                layerEntity.setCollectionId(collection.getId());
                layerEntity.setAlternateNames(getAlternateNames(collection.getId()));
                createdLayers.add(layerEntity);
            }
        }
        return createdLayers;
    }

    /**
     * Both the name and the id of each range-type field go into one set, so repeated values
     * collapse into one. Example: a field named Temperature with id temp adds both strings. The
     * set is empty when the collection has no range type or no fields.
     */
    private Set<String> getAlternateNames(String collectionId) {
        Set<String> alternateNames = new HashSet<>();
        RangeType rangeType = ogcAPI.getRangeType(collectionId);
        if (rangeType != null && rangeType.getFields() != null) {
            for (DataRecord field : rangeType.getFields()) {
                alternateNames.add(field.getName());
                alternateNames.add(field.getId());
            }
        }
        return alternateNames;
    }

    @ScriptCallable
    @Override
    public String getSource() {
        if (ogcAPI != null) {
            // The server base and the collection id are joined with no separator added between
            // them.
            return ogcAPI.getSelectedServerBase() + collectionId;
        }
        return null;
    }


    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public Set<String> getAlternateNames() {
        return alternateNames;
    }

    public void setAlternateNames(Set<String> alternateNames) {
        this.alternateNames = alternateNames;
    }

    /**
     * All three comparisons are exact and case-sensitive. The title is compared only when the id
     * does not match.
     */
    public boolean matchesCollection(String name) {
        return collectionId.equals(name) || getTitle().equals(name) ||
                (alternateNames != null && alternateNames.contains(name));
    }
}
