package net.dorroria.ccps.geopackage.layers;

import java.io.File;
import java.util.Map;

import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.metadata.GeoPackageMetadata;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;

/**
 * Interface to give common access to both tile layers and feature layers for
 * common functionality
 */
public interface GeoPackageLayer {
    /**
     * Gets the GeoPackage that this layer is saved to
     * @return The GeoPackage
     */
    GeoPackage getGeoPackage();

    /**
     * Sets the file the GeoPackage is saved to
     * @param geoPackageFile The GeoPackage's file
     */
    void setGeoPackageFile(File geoPackageFile);

    /**
     * Gets the file the GeoPackage is saved to
     * @return The GeoPackage's file
     */
    File getGeoPackageFile();

    /**
     * Gets the human readable title for the layer
     * @return The layer's title
     */
    String getTitle();

    /**
     * Sets the human readable title for the layer
     * @param title The layer's new title
     */
    void setTitle(String title);

    /**
     * Gets the human readable description for the layer
     * @return The layer's description
     */
    String getDescription();

    /**
     * Sets the human readable description for the layer
     * @param description The layer's new description
     */
    void setDescription(String description);

    /**
     * Gets the table name in the GeoPackage for the layer
     * @return The layer's database table name
     */
    String getTableName();

    /**
     * You should know what you're doing if you're updating this, as it
     * impacts how we obtain the layer and where we go for it
     * @param tableName The new table name
     */
    void setTableName(String tableName);

    /**
     * Gets an identifier with which shows up in the overlay hierarchy to be able
     * to uniquely identify this layer
     * @return The identifier for the layer
     */
    String getIdentifier();

    /**
     * Sets an identifier with which shows up in the overlay hierarchy to be able
     * to uniquely identify this layer
     * @param identifier The new unique identifier
     */
    void setIdentifier(String identifier);

    /**
     * Gets the native layer identifier from the GeoPackage layer table
     * @return The layer's native identifier
     */
    String getNativeIdentifier();

    /**
     * Sets the native layer identifier from the GeoPackage layer table
     * @param nativeIdentifier The layer's new native identifier
     */
    void setNativeIdentifier(String nativeIdentifier);

    /**
     * Gets the bounds for the layer
     * @return The layer's bounds
     */
    Envelope getBounds();

    /**
     * Sets the bounds for the layer
     * @param bounds The layer's new bounds
     */
    void setBounds(Envelope bounds);

    /**
     * Gets the native SRS that the layer is saved as
     * @return The layer's native SRS
     */
    SRS getSRS();

    /**
     * Gets the overlay that the layer represents
     * @return The overlay
     */
    ManageableOverlay getOverlay();

    /**
     * Gets the minimum start scale for the layer
     * @return The layer's minimum display scale
     */
    Double getStartScale();

    /**
     * Sets the minimum start scale for the layer
     * @param startScale The layer's new minimum display scale
     */
    void setStartScale(Double startScale);

    /**
     * Allows for the setting of the style package for a feature layer
     * @param packageName The name of the package
     */
    void setStylePackageName(String packageName);

    /**
     * Used to tell whether a layer has been "optimized" for performance
     * @return True if the layer is "optimized", false otherwise
     */
    boolean isOptimized();

    /**
     * Used to specify whether the layer has been "optimized" for performance
     * @param optimized True if the layer is "optimized", false otherwise
     */
    void setOptimized(boolean optimized);

    /**
     * Gets the metadata associated with the layer
     * @return The map of metadata associated with the layer
     */
    Map<String, GeoPackageMetadata> getMetadata();

    /**
     * Sets the metadata associated with the layer
     * @param metadata The new map of metadata associated with the layer
     */
    void setMetadata(Map<String, GeoPackageMetadata> metadata);

    /**
     * Indicates whether the layer requires an SRS to display or not
     * @return True if the layer requires an SRS, false otherwise
     */
    boolean requiresSRS();
}
