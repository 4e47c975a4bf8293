/*
 * Holds the in-memory feature list of a GeoPackage feature table, together with a fair read/write
 * lock, an identifiable flag mirrored into the gpkgext_extended_contents table, and data-column
 * metadata that is loaded lazily. clearAllFeatures empties the list under the write lock and then
 * resets cached features on this layer's overlay and on feature overlays of the package's group.
 * Code that iterates the list should hold the read lock from getFeatureLock. getDataColumns opens
 * a database connection only on first use, unless populateDataColumns was already called with an
 * open database.
 */
package net.dorroria.ccps.geopackage.layers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageGroup;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumns;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;

public abstract class AbstractGeoPackageFeatureLayer extends AbstractGeoPackageLayer {


    private static final Logger LOG = LoggerFactory.getLogger();

    private GeoPackageDataColumns gpkgDataColumns;
    /**
     * Passing true makes the lock fair, so threads acquire it roughly in arrival order and a
     * writer clearing the list is not starved by a steady stream of readers.
     */
    private ReadWriteLock featureLock = new ReentrantReadWriteLock(true);
    private List<DisplayableFeature> features;
    private boolean identifiable = true;

    public AbstractGeoPackageFeatureLayer(GeoPackage geoPackage) {
        super(geoPackage);
        // The synchronized wrapper makes single add or clear calls thread-safe, but iteration
        // still needs the lock; setFeatures can later replace this list with any list as given.
        features = Collections.synchronizedList(new ArrayList<>());
    }

    @Override
    public abstract ManageableOverlay getOverlay();

    public ReadWriteLock getFeatureLock() {
        return featureLock;
    }

    public void addFeature(DisplayableFeature feature) {
        features.add(feature);
    }

    /**
     * Swaps the list reference without taking featureLock, and stores the caller's list itself.
     */
    public void setFeatures(List<DisplayableFeature> features) {
        this.features = features;
    }

    public List<DisplayableFeature> getFeatures() {
        return features;
    }

    public void clearCache() {
        clearAllFeatures();
    }

    @ScriptCallable
    public boolean isIdentifiable() {
        return identifiable;
    }

    @ScriptCallable
    public void setIdentifiable(boolean identifiable) {
        // Script callers always persist the change to the database.
        setIdentifiable(identifiable, true);
    }

    public void setIdentifiable(boolean identifiable, boolean writeToDb) {
        // The in-memory flag changes first, so it keeps the new value even when the database
        // update fails.
        this.identifiable = identifiable;
        if (writeToDb) {
            try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(getGeoPackage().getGeoPackageFile())) {
                // The row is updated only when the extension table exists; any SQLException is
                // logged and not rethrown.
                if (GeoPackageManager.hasTable(db, "gpkgext_extended_contents")) {
                    // The flag is written into the SQL as a literal 1 or 0, while the table name
                    // is bound as a parameter.
                    db.execSQL("update gpkgext_extended_contents set identifiable = " + (identifiable ? "1" : "0") + " where table_name = ?",
                            new String[]{getTableName()});
                }
            } catch (SQLException e) {
                LOG.error(AbstractGeoPackageFeatureLayer.class, e.getMessage(), e);
            }
        }
    }


    /**
     * Returns null both when there is no overlay and when the overlay is some other
     * ManageableOverlay type.
     */
    public AbstractGeoPackageFeatureOverlay getFeatureOverlay() {
        if (getOverlay() != null && getOverlay() instanceof AbstractGeoPackageFeatureOverlay) {
            return (AbstractGeoPackageFeatureOverlay) getOverlay();
        } else {
            return null;
        }
    }

    public void clearAllFeatures() {
        Lock writeLock = featureLock.writeLock();
        writeLock.lock();
        try {
            features.clear();
        } finally {
            writeLock.unlock();
        }
        // Overlay caches are reset only after the write lock has been released.
        if (getFeatureOverlay() != null) {
            getFeatureOverlay().clearCachedFeatures();

        }
        // Every feature overlay in the package's group is reset too, not only this layer's own; a
        // null group or null overlay list skips this step.
        GeoPackageGroup grp = getGeoPackage().getGeoPackageGroup();
        if (grp != null) {
            List<Overlay> overlays = grp.getOverlays();
            if (overlays != null) {
                for (Overlay overlay : overlays) {
                    if (overlay instanceof AbstractGeoPackageFeatureOverlay) {
                        ((AbstractGeoPackageFeatureOverlay) overlay).clearCachedFeatures();
                    }
                }
            }
        }
    }

    public boolean hasDataColumnsPopulated() {
        return gpkgDataColumns != null;
    }

    public void populateDataColumns(SQLiteDatabase db) {
        gpkgDataColumns = new GeoPackageDataColumns(db, getTableName());
    }

    @ScriptCallable
    public GeoPackageDataColumns getDataColumns() {
        // On SQLException the field stays null, so this call returns null and the next call tries
        // to load the columns again.
        if (!hasDataColumnsPopulated()) {

            try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(getGeoPackage().getGeoPackageFile())) {
                populateDataColumns(db);
            } catch (SQLException e) {
                LOG.error(GeoPackageFeature.class, e.getMessage(), e);
            }
        }
        return gpkgDataColumns;
    }

    @ScriptCallable
    public boolean hasColumnWithMeaning(String meaning) {
        // True when the data-columns metadata maps the given meaning to some column name.
        return getDataColumns().getColumnWithMeaning(meaning) != null;
    }

    @ScriptCallable
    public String getColumnWithMeaning(String meaning) {
        return getDataColumns().getColumnWithMeaning(meaning);
    }
}
