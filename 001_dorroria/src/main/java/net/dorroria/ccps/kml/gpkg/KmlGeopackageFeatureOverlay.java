/*
 * Shows a KML file on the map as a feature overlay backed by a GeoPackage file, so each KML path
 * is converted only once. A kml_gpkg_files table in the application database maps each KML path to
 * its GeoPackage. The constructor reuses a recorded file that still exists, or else picks a new
 * unused name in the file directory. When the chosen GeoPackage is still empty, a KmlParsingThread
 * parses the KML in the background. Its callback builds the schema, writes parsed features through
 * KmlGpkgDao, records the mapping, then loads the layer and invalidates the overlay. Features in
 * the layer pick linear or geodesic interpolation from their geometry and fill.
 */
package net.dorroria.ccps.kml.gpkg;

import java.io.File;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureOverlay;
import net.dorroria.ccps.kml.KmlFeature;
import net.dorroria.ccps.kml.KmlParsingThread;
import net.dorroria.ccps.kml.obj.Schema;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CommonEllipsoids;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.Polygon;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.interpolate.GeodesicInterpolation;
import net.dorroria.ccps.obj.panel.map.geometry.utils.interpolate.Interpolation;
import net.dorroria.ccps.obj.panel.map.geometry.utils.interpolate.LinearInterpolation;
import net.dorroria.ccps.obj.panel.map.overlay.feature.ProvidesCustomInterpolationMethod;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.script.SQL;
import net.dorroria.ccps.tasks.progress.ProgressTask;
import net.dorroria.ccps.tasks.progress.ProgressTaskManager;

public class KmlGeopackageFeatureOverlay extends GeoPackageFeatureOverlay {

    /**
     * Every statement is keyed by the KML path. The unique constraint on kmlFile allows at most
     * one GeoPackage row per path.
     */
    private final static String INIT_KML_GPKG_TABLE;
    private final static String QUERY_GPKG_FILE;
    private final static String INSERT_GPKG_FILE;
    private final static String DELETE_GPKG_FILE;

    static {
        // Keeps track of previously-loaded KML files
        INIT_KML_GPKG_TABLE =
                "create table if not exists kml_gpkg_files (" +
                        "kmlFile text, " +
                        "gpkgFile text, " +
                        "constraint unique_kml_file unique (kmlFile))";

        QUERY_GPKG_FILE =
                "select gpkgFile from kml_gpkg_files where kmlFile = ?";
        INSERT_GPKG_FILE =
                "insert into kml_gpkg_files (kmlFile, gpkgFile) " +
                        "values (?, ?)";
        DELETE_GPKG_FILE =
                "delete from kml_gpkg_files where kmlFile = ?";
    }

    /**
     * The path exactly as given is the key in kml_gpkg_files and is also used as the layer name.
     */
    private String kmlLocation;

    /**
     * Stays null until setKmlOverlayGroup is called; nothing in this class assigns it otherwise.
     */
    private KMLOverlayGroup kmlOverlayGroup;

    public KmlGeopackageFeatureOverlay(String kmlLocation, final ProgressTaskManager progressTaskManager) {
        this.kmlLocation = kmlLocation;
        final File kmlFile = new File(kmlLocation);
        // The title is the file name up to its last dot, e.g. "roads.kml" becomes "roads". A name
        // without a dot gives lastIndexOf -1, and substring(0, -1) throws.
        setOverlayTitle(kmlFile.getName().substring(0, kmlFile.getName().lastIndexOf('.')));
        setOverlayDescription(kmlFile.getName());
        layerName = kmlLocation;
        // Either loads the recorded GeoPackage or returns a layer over a fresh file, which the
        // GeoPackage's writeable check has already created empty: hence the length check below.
        geoPackageLayer = createGeoPackageFeatureLayer();

        // Render GroundOverlay features as geo images
        geoPackageLayer.addRenderGeoImagesForType("GroundOverlay");

        // A reused GeoPackage with content skips parsing altogether, so later edits to the KML are
        // not converted while the mapping row and its file remain.
        if (geoPackageLayer.getGeoPackageFile().length() == 0) {
            // The callback owns its own connection, opened in doBeforeParse and closed by cleanup
            // in both the complete and the failed path. featuresParsed writes through that
            // connection.
            KmlParsingThread thread = new KmlParsingThread(kmlFile, new KmlParsingThread.KmlFeaturesParsedCallback() {
                // Stays null when no ProgressTaskManager was passed, which is why the completion
                // methods check it before reporting.
                ProgressTask progressTask = null;
                private SQLiteDatabase gpkgDatabase;

                @Override
                public void doBeforeParse() {
                    if (progressTaskManager != null) {
                        progressTask = new ProgressTask("Converting " + kmlFile.getName(), true, ProgressTask.TaskType.BACKGROUND);
                        progressTaskManager.taskStarted(progressTask);
                    }
                    try {
                        // A failure here is only logged. gpkgDatabase then stays null while
                        // parsing continues.
                        gpkgDatabase = KmlGpkgDao.createGpkgDatabaseForKml(geoPackageLayer.getGeoPackageFile());
                    } catch (SQLException e) {
                        LoggerFactory.getLogger().error(KmlGeopackageFeatureOverlay.class, e.getMessage(), e);
                    }
                }

                @Override
                public void kmlDocName(String name) {
                    // The KML document's own name replaces the file-based title set in the
                    // constructor.
                    setOverlayTitle(name);
                }

                @Override
                public void featuresParsed(List<KmlFeature> kmlFeatures, List<Schema> schemas) {
                    try {
                        // Features always go to kml_features in EPSG:4326 with isGlobal false, so
                        // their styles are stored under the table name rather than "global".
                        KmlGpkgDao.insertFeatures(gpkgDatabase, "kml_features", SRS.EPSG4326, kmlFeatures, false);
                    } catch (SQLException e) {
                        LoggerFactory.getLogger().error(KmlGeopackageFeatureOverlay.class, e.getMessage(), e);
                    }
                }

                @Override
                public void parsingComplete() {
                    // The writing connection is closed before the file is recorded and reopened
                    // for loading.
                    cleanup();
                    // The mapping is stored only after success. After a failed run there is no
                    // row, and the partly written file still exists, so the next start picks a new
                    // name, e.g. "roads_2.gpkg" beside "roads.gpkg".
                    SQL.execute(INSERT_GPKG_FILE, new Object[] {
                            kmlLocation,
                            geoPackageLayer.getGeoPackage().getGeoPackageFile().getAbsolutePath()
                    });
                    // Layers are loaded into the same geoPackageLayer object built in the
                    // constructor, so the overlay keeps its reference.
                    GeoPackageManager.getInstance().loadGeoPackageLayers(geoPackageLayer.getGeoPackage(), geoPackageLayer.getGeoPackage().getGeoPackageFile(), geoPackageLayer);
                    invalidateOverlay();
                    if (progressTask != null) {
                        progressTaskManager.taskFinished(progressTask);
                    }
                }

                @Override
                public void parsingFailed() {
                    cleanup();
                    if (progressTask != null) {
                        progressTaskManager.taskFailed(progressTask);
                    }
                }

                private void cleanup() {
                    if (gpkgDatabase != null) {
                        gpkgDatabase.close();
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * The mapping table must exist before getExistingGpkgFile queries it, hence the order.
     */
    private GeoPackageFeatureLayer createGeoPackageFeatureLayer() {
        initKmlGpkgTable();

        File gpkgFile = getExistingGpkgFile();
        if (gpkgFile != null) {
            GeoPackage gpkg = new GeoPackage(gpkgFile);
            // Of the layers loaded from the recorded file, only the first one returned is used as
            // this overlay's feature layer.
            return (GeoPackageFeatureLayer) GeoPackageManager.getInstance().loadGeoPackageLayers(gpkg, gpkgFile, new KmlGeoPackageFeatureLayer(gpkg)).get(0);
        }

        gpkgFile = generateGpkgFile();
        GeoPackage gpkg = new GeoPackage(gpkgFile);
        return new KmlGeoPackageFeatureLayer(gpkg);
    }

    private void initKmlGpkgTable() {
        SQL.execute(INIT_KML_GPKG_TABLE);
    }

    /**
     * A recorded path is returned only while it is still a regular file. A stale row is deleted,
     * so the insert in parsingComplete can later add a new row without breaking the unique
     * constraint.
     */
    private File getExistingGpkgFile() {
        String file = SQL.selectString(QUERY_GPKG_FILE, new Object[] { kmlLocation });
        if (file != null) {
            File gpkgFile = new File(file);
            if (gpkgFile.isFile()) {
                return gpkgFile;
            }
            // Clean up reference to non-existent file
            SQL.execute(DELETE_GPKG_FILE, new Object[] { kmlLocation });
        }

        return null;
    }

    private File generateGpkgFile() {
        File kmlFile = new File(kmlLocation);
        // The regex splits at the last dot that is followed only by non-dot characters.
        // "city.map.kml" gives "city.map", and a name with no dot is kept whole.
        String basename = kmlFile.getName().split("\\.(?=[^\\.]+$)")[0];
        int count = 1;
        File dir = FileManager.getFileDirectory();
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        while (true) {
            // With count 1 there is no suffix, e.g. "city.map.gpkg". After that come
            // "city.map_2.gpkg", "city.map_3.gpkg" and so on, until a name is not an existing
            // file.
            String gpkgFilename = basename + ((count == 1 ? "" : "_" + count) + ".gpkg");
            File gpkgFile = new File(dir, gpkgFilename);
            if (!gpkgFile.isFile()) {
                return gpkgFile;
            }
            ++count;
        }
    }

    @Override
    @ScriptCallable
    public String getServiceEndpoint() {
        return "KML";
    }

    @ScriptCallable
    public KMLOverlayGroup getKmlOverlayGroup() {
        return kmlOverlayGroup;
    }

    public void setKmlOverlayGroup(KMLOverlayGroup kmlOverlayGroup) {
        this.kmlOverlayGroup = kmlOverlayGroup;
    }

    /**
     * The layer builds every feature row as a KmlGeoPackageFeature, so each feature gets the
     * custom interpolation below.
     */
    private class KmlGeoPackageFeatureLayer extends GeoPackageFeatureLayer {
        public KmlGeoPackageFeatureLayer(GeoPackage geoPackage) {
            super(geoPackage);
        }

        @Override
        public GeoPackageFeature createGeoPackageFeature(Long id, Long geometryId, int allocData, Style style) {
            return new KmlGeoPackageFeature(this, id, geometryId, allocData, style);
        }
    }

    private class KmlGeoPackageFeature extends GeoPackageFeature implements ProvidesCustomInterpolationMethod {
        protected KmlGeoPackageFeature(GeoPackageFeatureLayer geoPackageFeatureLayer, Long id, Long geometryId, int allocData, Style style) {
            super(geoPackageFeatureLayer, id, geometryId, allocData, style);
        }

        @Override
        public Interpolation customInterpolationMethod() {
            // Polygons with a style whose fill opacity is unset or not effectively zero (|x| >
            // 1e-7) use linear interpolation, e.g. fill 0.5. Everything else uses geodesic
            // interpolation on WGS84: polygons with fill 0, unstyled polygons, and any other
            // geometry.
            Geometry g = getBufferedGeometry().getGeometry();
            if ((g instanceof Polygon) && (getStyle() != null) && ((getStyle().getFillOpacity() == null) || Math.abs(getStyle().getFillOpacity()) > 0.0000001)) {
                return new LinearInterpolation();
            }
            return new GeodesicInterpolation(CommonEllipsoids.WGS84);
        }
    }

}
