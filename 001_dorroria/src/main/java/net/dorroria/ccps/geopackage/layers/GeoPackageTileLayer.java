/*
 * Holds the state of one tile layer stored in a GeoPackage, adding GeoPackage details to the WMTS
 * layer it extends. Most members are plain fields read and written through the GeoPackageLayer
 * accessors. The SRS is not stored but read from the bounds, and style lookups go through the
 * shared StylePackageManager using the layer's identifier. The owning GeoPackage is fixed at
 * construction, while the file, table name, bounds and other values may be set later in any order.
 */
package net.dorroria.ccps.geopackage.layers;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.metadata.GeoPackageMetadata;
import net.dorroria.ccps.geopackage.style.GeoPackageStyleReference;
import net.dorroria.ccps.geopackage.style.StylePackageManager;
import net.dorroria.ccps.geopackage.style.VectorStylePackage;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSLayer;

public class GeoPackageTileLayer extends WMTSLayer implements GeoPackageLayer {
    protected ManageableOverlay geoPackageOverlay;
    protected String tableName;
    protected String nativeIdentifier;
    protected Envelope bounds;
    /**
     * Scale at which the layer starts to display; null until setStartScale is called.
     */
    protected Double startScale;

    protected final GeoPackage geoPackage;
    /**
     * Starts as the GeoPackage's own file but can be replaced by itself, after which it need not
     * match the file of geoPackage.
     */
    protected File geoPackageFile;

    /**
     * False until setOptimized is called with true.
     */
    protected boolean optimized = false;
    private Map<String, GeoPackageMetadata> metadata;

    private List<GeoPackageStyleReference> references;
    private Integer rowId;

    /**
     * gpkg must not be null, since its file is read here.
     */
    public GeoPackageTileLayer(GeoPackage gpkg) {
        this.geoPackage = gpkg;
        this.geoPackageFile = gpkg.getGeoPackageFile();
    }

    @Override
    @ScriptCallable
    public GeoPackage getGeoPackage() {
        return geoPackage;
    }

    @Override
    public void setGeoPackageFile(File geoPackageFile) {
        this.geoPackageFile = geoPackageFile;
    }

    @Override
    public File getGeoPackageFile() {
        return geoPackageFile;
    }

    public void setGeoPackageOverlay(ManageableOverlay geoPackageOverlay) {
        this.geoPackageOverlay = geoPackageOverlay;
    }

    /**
     * Looks up the style packages referenced by this layer's identifier
     * @return The referenced style packages
     */
    public LinkedHashMap<String, VectorStylePackage> findStylePackage() throws MapBoxStyleException, SQLException {
        // Passes this layer along with its identifier, so the result depends on the identifier set
        // before the call; exceptions from reading styles or the database reach the caller.
        return StylePackageManager.getInstance().referenceStyle(getIdentifier(), this);
    }


    /**
     * Returns whatever setGeoPackageOverlay stored, or null before it is called.
     */
    @Override
    @ScriptCallable
    public ManageableOverlay getOverlay() {
        return geoPackageOverlay;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public void setNativeIdentifier(String identifier) {
        this.nativeIdentifier = identifier;
    }

    @Override
    public String getNativeIdentifier() {
        return this.nativeIdentifier;
    }

    @Override
    public Double getStartScale() {
        return startScale;
    }

    @Override
    public void setStartScale(Double startScale) {
        this.startScale = startScale;
    }

    /**
     * Does nothing
     * @param packageName New name
     */
    @Override
    public void setStylePackageName(String packageName) {}

    @Override
    public boolean isOptimized() {
        return optimized;
    }

    @Override
    public void setOptimized(boolean optimized) {
        this.optimized = optimized;
    }

    @Override
    public Envelope getBounds() {
        return bounds;
    }

    @Override
    public void setBounds(Envelope bounds) {
        this.bounds = bounds;
    }

    /**
     * A layer without bounds has no SRS, so this returns null until setBounds is given a non-null
     * envelope.
     */
    @Override
    public SRS getSRS() {
        // tile layers take their SRS from their bounds
        return (bounds != null) ? bounds.getSrs() : null;
    }

    @Override
    public Map<String, GeoPackageMetadata> getMetadata() {
        return metadata;
    }

    @Override
    public void setMetadata(Map<String, GeoPackageMetadata> metadata) {
        this.metadata = metadata;
    }

    public List<GeoPackageStyleReference> getReferences() {
        return references;
    }

    public void setReferences(List<GeoPackageStyleReference> references) {
        this.references = references;
    }

    public Integer getRowId() {
        return rowId;
    }

    public void setRowId(Integer rowId) {
        this.rowId = rowId;
    }


}
