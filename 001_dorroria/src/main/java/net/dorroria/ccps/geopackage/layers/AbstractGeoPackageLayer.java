/*
 * Plain holder of what the program knows about one layer of a GeoPackage: table name, identifiers,
 * title, description, bounds, start scale, related tables, metadata and semantic annotations. The
 * package is fixed at construction, while the file starts as the package's file and can be
 * replaced later. Subclasses supply the overlay that draws the layer. Fields other than the
 * package, its file and the optimized flag stay null until their setters are called.
 */
package net.dorroria.ccps.geopackage.layers;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.metadata.GeoPackageMetadata;
import net.dorroria.ccps.geopackage.style.GeoPackageStyle;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;

public abstract class AbstractGeoPackageLayer {

    private Map<String, GeoPackageMetadata> metadata;
    private Map<String, List<GeoPackageRelatedTable>> relatedTables;
    private List<GeoPackageStyle> semanticAnnotations;
    private String description;
    private String tableName;
    private String identifier;
    private String nativeIdentifier;
    private String title;
    private final GeoPackage geoPackage;
    private File geoPackageFile;
    private Envelope bounds;
    private Double startScale;
    /**
     * Starts false; only setOptimized changes it.
     */
    private boolean isOptimized = false;

    public AbstractGeoPackageLayer(GeoPackage geoPackage) {
        this.geoPackage = geoPackage;
        // The file is read once here, so later changes to the package's file are not picked up
        // unless setGeoPackageFile is called.
        this.geoPackageFile = geoPackage.getGeoPackageFile();
    }


    public Map<String, GeoPackageMetadata> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, GeoPackageMetadata> metadata) {
        this.metadata = metadata;
    }

    public Map<String, List<GeoPackageRelatedTable>> getRelatedTables() {
        return relatedTables;
    }

    public void setRelatedTables(Map<String, List<GeoPackageRelatedTable>> relatedTables) {
        this.relatedTables = relatedTables;
    }

    public List<GeoPackageStyle> getSemanticAnnotations() {
        return semanticAnnotations;
    }

    public void setSemanticAnnotations(List<GeoPackageStyle> semanticAnnotations) {
        this.semanticAnnotations = semanticAnnotations;
    }

    @ScriptCallable
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @ScriptCallable
    public GeoPackage getGeoPackage() {
        return geoPackage;
    }

    /**
     * Stored apart from identifier; neither setter derives one value from the other.
     */
    public void setNativeIdentifier(String identifier) {
        nativeIdentifier = identifier;
    }

    public String getNativeIdentifier() {
        return nativeIdentifier;
    }

    @ScriptCallable
    public String getTitle() {
        // Falls back to the table name when no title was set, so the result is null when both are
        // unset.
        return title != null ? title : getTableName();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setGeoPackageFile(File gpkgFile) {
        this.geoPackageFile = gpkgFile;
    }

    public File getGeoPackageFile() {
        return geoPackageFile;
    }

    public Double getStartScale() {
        return startScale;
    }

    public void setStartScale(Double startScale) {
        this.startScale = startScale;
    }

    public Envelope getBounds() {
        return bounds;
    }

    public void setBounds(Envelope bounds) {
        this.bounds = bounds;
    }

    @ScriptCallable()
    public SRS getSRS() {
        // The SRS comes only from the bounds, so a layer without bounds reports null.
        return bounds != null ? bounds.getSrs() : null;
    }

    public abstract ManageableOverlay getOverlay();

    /**
     * Defaults to true; subclasses can override it to return false.
     */
    public boolean requiresSRS() {
        return true;
    }

    public boolean isOptimized() {
        return isOptimized;
    }

    public void setOptimized(boolean optimized) {
        this.isOptimized = optimized;
    }
}
