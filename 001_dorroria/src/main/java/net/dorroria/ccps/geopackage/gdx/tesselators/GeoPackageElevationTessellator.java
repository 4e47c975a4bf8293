/*
 * Builds terrain meshes for quad-tree tiles by sampling elevation rasters from GeoPackage
 * elevation overlays. The constructor hooks each provider's overlays so that toggling them
 * disposes the source layer's tiles, and it registers enabled providers in the shared Context map.
 * compute walks a snapshot of the provider set and uses the first enabled provider that has a
 * cached mesh or non-empty image tiles. That provider gets a SimpleTileTessellator whose height
 * callback reads raster pixels, and the resulting mesh is cached; otherwise a flat simple mesh is
 * returned. getMaxHeight, getElevation and the update/remove methods share the same provider set,
 * the raster and mesh caches, and each overlay's enabled state.
 */
package net.dorroria.ccps.geopackage.gdx.tesselators;

import com.badlogic.gdx.graphics.VertexAttribute;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.gdx.TileMeshCache;
import net.dorroria.ccps.geopackage.gdx.TileMeshCacheKey;
import net.dorroria.ccps.geopackage.gdx.providers.GeoPackageElevationImageTileProvider;
import net.dorroria.ccps.geopackage.layers.GeoPackageElevationOverlay;
import net.dorroria.ccps.graphics.raster.Raster;
import net.dorroria.ccps.graphics.raster.RasterCache;
import net.dorroria.ccps.graphics.raster.RasterCacheKey;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.listener.EnableListener;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.TileMatrixSet;
import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.context.imagery.ImageTile;
import net.dorroria.map3d.context.imagery.ImageTileProvider;
import net.dorroria.map3d.context.layers.ElevationProvider;
import net.dorroria.map3d.context.layers.TiledMapLayer;
import net.dorroria.map3d.core.geometry.Geodetic2d;
import net.dorroria.map3d.core.geometry.GeodeticRectangle;
import net.dorroria.map3d.core.tessellation.TessellatedMesh;
import net.dorroria.map3d.renderer.hlod.QuadTreeTile;
import net.dorroria.map3d.renderer.hlod.tessellation.SimpleTileTessellator;
import net.dorroria.map3d.renderer.hlod.tessellation.TileTessellator;
import net.dorroria.map3d.terrain.TerrainHeightProvider;

/**
 * Generates tessellated meshes that include elevation data.
 */
public class GeoPackageElevationTessellator implements TileTessellator {

    /**
     * Stays null until the constructor receives a set or updateElevationProviders creates one;
     * compute, getMaxHeight and the update/remove methods synchronize on this set instance.
     */
    private Set<GeoPackageElevationImageTileProvider> imageTileProviders = null;
    /**
     * Part of the mesh cache key, so meshes built with and without skirts are cached separately
     * for the same layer and tile.
     */
    private boolean addSkirts = true;
    /**
     * Its tiles are disposed whenever an overlay is toggled or providers are removed, so meshes
     * get rebuilt against the current elevation state.
     */
    private TiledMapLayer source;

    /**
     * Constructor.
     *
     * @param source             The associated tiled map layer from which to get the source layer geometry
     * @param imageTileProviders The set of elevation image tile providers
     * @param addSkirts          True if skirts need to be added to the tile patches (to fill gaps between
     *                           tiles); false if not.
     */
    public GeoPackageElevationTessellator(TiledMapLayer source, Set<GeoPackageElevationImageTileProvider> imageTileProviders, boolean addSkirts) {
        this.source = source;
        this.imageTileProviders = imageTileProviders;
        this.addSkirts = addSkirts;

        // A null set is accepted; providers can still arrive later through
        // updateElevationProviders.
        if (imageTileProviders != null) {
            for (GeoPackageElevationImageTileProvider imageTileProvider : imageTileProviders) {
                // Need to dispose of tiles when elevation layer enabled state changes
                imageTileProvider.getElevationOverlay().addEnableListener(new EnableListener() {
                    @Override
                    public void onChange(boolean enabled) {
                        // Disposal happens for both enabling and disabling, because either one
                        // changes which provider compute will pick.
                        source.disposeTiles();
                    }
                });

                // Need to dispose of tiles when GeoPackage layer enabled state changes
                imageTileProvider.getGroupOverlay().addEnableListener(new EnableListener() {
                    @Override
                    public void onChange(boolean enabled) {
                        source.disposeTiles();
                    }
                });

                // The shared map is keyed by layer name; an existing entry is never replaced, and
                // a provider whose elevation overlay is disabled at construction time is not
                // registered here.
                Map<String, ImageTileProvider> tmpMap = Context.getInstance().getImageTileProviders();
                if (!tmpMap.containsKey(imageTileProvider.getElevationOverlay().getLayerName())
                        && imageTileProvider.getElevationOverlay().isEnabled()) {
                    tmpMap.put(imageTileProvider.getElevationOverlay().getLayerName(), imageTileProvider);
                }
            }
        }
    }

    /**
     * Computes a terrain mesh for the given tile, including elevation info.
     *
     * @param tile          The quad tree tile for which a mesh is to be computed.
     * @param attributes    The vertex attributes desired.
     * @return The tessellated mesh.
     */
    @Override
    public TessellatedMesh compute(QuadTreeTile tile, VertexAttribute... attributes) {

        // An empty or null provider set skips straight to the flat fallback mesh.
        if (imageTileProviders != null && !imageTileProviders.isEmpty()) {
            Set<GeoPackageElevationImageTileProvider> providers = new HashSet<>();
            // Copying under the lock lets the loop run without holding it while other threads add
            // or remove providers.
            synchronized (imageTileProviders) {
                providers.addAll(imageTileProviders);
            }
            for (GeoPackageElevationImageTileProvider imageTileProvider : providers) {
                GeoPackageElevationOverlay overlay = imageTileProvider.getElevationOverlay();
                // Both the elevation overlay and its GeoPackage group must be enabled; otherwise
                // the next provider is tried.
                if (overlay.isEnabled() && imageTileProvider.getGroupOverlay().isEnabled()) {
                    // Check the cache first
                    TileMeshCacheKey meshCacheKey = new TileMeshCacheKey(addSkirts, overlay.getLayerName(), tile.toString());
                    // The key combines the skirt flag, the layer name and tile.toString(), so
                    // tiles with equal string forms share one cached mesh.
                    if (TileMeshCache.getInstance().containsKey(meshCacheKey)) {
                        return TileMeshCache.getInstance().get(meshCacheKey);
                    }

                    // A null or empty list from this provider falls through to the next provider
                    // and finally to the flat mesh.
                    List<ImageTile> imageTiles = imageTileProvider.getImageTiles(tile);
                    if (imageTiles != null && !imageTiles.isEmpty()) {
                        SimpleTileTessellator tes = getHeightTesseleator(tile, overlay, imageTiles);

                        TessellatedMesh tesselatedMesh = tes.compute(tile, attributes);
                        // A null mesh is returned but not cached, so the next call for this tile
                        // computes it again.
                        if (tesselatedMesh != null) {
                            TileMeshCache.getInstance().put(meshCacheKey, tesselatedMesh);
                        }
                        return tesselatedMesh;
                    }
                }
            }
        }

        // Use simple tessellator instead
        return new SimpleTileTessellator((tile.getPixelWidth() + 1) / 64, (tile.getPixelHeight() + 1) / 64)
                .compute(tile, (TessellatedMesh) null, attributes);
    }

    /**
     * Gets the Height tessellator for the GeoPackage elevation layer
     *
     * @param tile         The quad tree tile for which a mesh is to be computed.
     * @param overlay      The associated GeoPackage elevation overlay
     * @param imageTiles   The list of image tiles that represent the tile
     * @return The tessellator.
     */
    private SimpleTileTessellator getHeightTesseleator(QuadTreeTile tile, GeoPackageElevationOverlay overlay, List<ImageTile> imageTiles) {
        // Grid resolution is one segment per 64 pixels, using integer division: a tile 255 pixels
        // wide gives (255+1)/64 = 4, and any width under 63 gives 0.
        int xResolution = (tile.getPixelWidth() + 1) / 64;
        int yResolution = (tile.getPixelHeight() + 1) / 64;
        // The addSkirts flag is passed on here; the isSkirt flag that getHeight receives below
        // selects whether the skirt depth is subtracted.
        SimpleTileTessellator tes = new SimpleTileTessellator(xResolution, yResolution, addSkirts);
        // The callback captures overlay and imageTiles, so every vertex height is resolved against
        // the image tiles of this one quad-tree tile.
        tes.setTerrainHeightProvider(new TerrainHeightProvider() {
            @Override
            public double getHeight(double latitude, double longitude, boolean isSkirt) {
                // Set once a point falls past the edge of a tile that has a neighbour in
                // imageTiles; the next tile in the list is then sampled without the containment
                // test.
                boolean force = false;
                for (ImageTile imageTile : imageTiles) {
                    Geodetic2d queryPoint = new Geodetic2d(latitude, longitude);
                    // With a null zoom difference this keeps the tile as is when its zoom is
                    // inside the matrix range; otherwise it substitutes the finest-level tile that
                    // contains the point.
                    imageTile = getNearestImageTile(imageTile, queryPoint, null);
                    RasterCacheKey cacheKey;
                    Raster raster;
                    double width, height, deltaX, deltaY;
                    cacheKey = new RasterCacheKey(overlay.getLayerName(), imageTile.getZoomLevel(), imageTile.getCol(), imageTile.getRow());
                    // Checks the raster cache first and reads from the GeoPackage only on a miss.
                    raster = RasterCache.getInstance().containsKey(cacheKey) ? RasterCache.getInstance().get(cacheKey)
                            : GeoPackageManager.getInstance().getRasterData(overlay.getElevationLayer(), imageTile.getZoomLevel(), imageTile.getCol(), imageTile.getRow());
                    if (raster != null) {
                        // The raster is stored again on every hit as well, keyed by layer, zoom,
                        // column and row.
                        RasterCache.getInstance().put(cacheKey, raster);

                        //  Create the needed parameters for this elevation
                        GeodeticRectangle region = imageTile.getRectangle();
                        // A tile whose rectangle lacks the point is skipped unless force was set
                        // by the previous tile.
                        if (force || region.contains(queryPoint)) {
                            width = region.getWidth();
                            height = region.getHeight();
                            // Offsets are measured from the west and north edges, so pixel rows
                            // count downward from the tile's north edge.
                            deltaX = longitude - region.getWest();
                            deltaY = region.getNorth() - latitude;

                            List<TileMatrixSet.TileMatrix> tileMatrices = overlay.getTileMatrixSet().getTileMatrices();
                            // Tile pixel size comes from the matrix at the list index equal to the
                            // zoom level, or falls back to 256 when the list is too short.
                            int imageSizeX = (tileMatrices.size() >= imageTile.getZoomLevel() + 1 ?
                                    tileMatrices.get(imageTile.getZoomLevel()).getTileWidth() : 256);
                            int imageSizeY = (tileMatrices.size() >= imageTile.getZoomLevel() + 1 ?
                                    tileMatrices.get(imageTile.getZoomLevel()).getTileHeight() : 256);
                            // Example: width 0.01, deltaX 0.0025 and imageSizeX 256 give
                            // round(0.25 * 256) = 64; a point on the east edge gives 256, which
                            // exceeds imageSizeX - 1 and triggers the neighbour lookup.
                            int tileX = (int) Math.round((deltaX / width) * imageSizeX);
                            int tileY = (int) Math.round((deltaY / height) * imageSizeY);

                            ImageTile correctTile = null;
                            // Lookups chain from the previous result, so a point past both the
                            // west and north edges reaches the diagonal tile. Each lookup replaces
                            // correctTile, so a later failed lookup resets it to null.
                            if (tileX < 0) {
                                correctTile = hasPreviousColumn(imageTile, imageTiles);
                            }

                            if (tileY < 0) {
                                correctTile = hasPreviousRow(correctTile == null ? imageTile : correctTile, imageTiles);
                            }

                            if (tileX > (imageSizeX - 1)) {
                                correctTile = hasNextColumn(correctTile == null ? imageTile : correctTile, imageTiles);
                            }

                            if (tileY > (imageSizeY - 1)) {
                                correctTile = hasNextRow(correctTile == null ? imageTile : correctTile, imageTiles);
                            }

                            // No usable neighbour: the index is clamped to the nearest edge pixel
                            // of this tile, for example 256 becomes 255 and -1 becomes 0.
                            if (correctTile == null) {
                                tileX = (tileX > imageSizeX - 1 ? imageSizeX - 1 : tileX);
                                tileY = (tileY > imageSizeY - 1 ? imageSizeY - 1 : tileY);
                                tileX = (tileX < 0 ? 0 : tileX);
                                tileY = (tileY < 0 ? 0 : tileY);
                                float elevation = 0;
                                // Only the first band is read, as int or float depending on the
                                // overlay's data type.
                                if (overlay.isIntegerType()) {
                                    int[] pixelVal = raster.getPixel(tileX, tileY, (int[]) null);
                                    elevation = pixelVal[0];
                                } else {
                                    float[] pixelVal = raster.getPixel(tileX, tileY, (float[]) null);
                                    elevation = pixelVal[0];
                                }

                                // Values that are NaN or equal the overlay's null or missing
                                // sentinels are returned unchanged, with no scale, offset or skirt
                                // adjustment.
                                if (!Double.isNaN(elevation)
                                        && (overlay.getDataNull() == null || elevation != overlay.getDataNull())
                                        && (overlay.getDataMissing() == null || elevation != overlay.getDataMissing())) {
                                    // Example: stored 1200 with scale 0.1 and offset -10 gives
                                    // 1200 * 0.1 - 10 = 110.
                                    elevation = Double.valueOf((elevation * overlay.getScale()) + overlay.getOffset()).floatValue();
                                    // Skirt vertices are lowered by the tile's recorded maximum
                                    // elevation difference, so they hang below neighbouring tile
                                    // edges.
                                    if (isSkirt) {
                                        elevation -= getSkirtDepth(imageTile, queryPoint, elevation, overlay);
                                    }
                                }
                                return elevation;
                            } else {
                                // The neighbour found here is not read directly; the loop
                                // continues with the next list tile under force.
                                force = true;
                            }
                        }
                    } else {
                        // A raster that cannot be loaded yields height 0 at once, without trying
                        // the remaining tiles.
                        return 0;
                    }
                }
                // Reached when no tile in the list covered the point, or when the last tile handed
                // off through force.
                return 0;
            }

            /**
             * Calculates a depth suitable for the skirt.
             *
             * @param imageTileRef The imageTile of the current evaluation
             * @param queryPoint   The query point that represents the current tile.
             * @param elevationRef The elevation value of the tile
             * @param overlay      The overlay for the GeoPackage raster layer
             * @return The maximum elevation difference recorded for the image tile.
             */
            private float getSkirtDepth(ImageTile imageTileRef, Geodetic2d queryPoint, float elevationRef, GeoPackageElevationOverlay overlay) {
                // Only the tile's zoom, column and row determine the depth, so every skirt vertex
                // of one image tile drops by the same amount.
                return overlay.getMaxDifference(imageTileRef.getZoomLevel(), imageTileRef.getCol(), imageTileRef.getRow());
            }

            // Maps the query point to a pixel in the given tile and steps to neighbours in
            // imageTiles when the rounded index lies past an edge, using the same chaining as
            // getHeight. Here correctTile starts as the given tile rather than null.
            private float getImageTileElevation(ImageTile imageTile, Geodetic2d queryPoint) {
                GeodeticRectangle region = imageTile.getRectangle();
                double width = region.getWidth();
                double height = region.getHeight();
                double deltaX = queryPoint.longitude - region.getWest();
                double deltaY = region.getNorth() - queryPoint.latitude;

                List<TileMatrixSet.TileMatrix> tileMatrices = overlay.getTileMatrixSet().getTileMatrices();
                int imageSizeX = (tileMatrices.size() >= imageTile.getZoomLevel() + 1 ?
                        tileMatrices.get(imageTile.getZoomLevel()).getTileWidth() : 256);
                int imageSizeY = (tileMatrices.size() >= imageTile.getZoomLevel() + 1 ?
                        tileMatrices.get(imageTile.getZoomLevel()).getTileHeight() : 256);

                int tileX = (int) Math.round((deltaX / width) * imageSizeX);
                int tileY = (int) Math.round((deltaY / height) * imageSizeY);
                ImageTile correctTile = imageTile;
                if (tileX < 0) {
                    correctTile = hasPreviousColumn(imageTile, imageTiles);
                }

                if (tileY < 0) {
                    correctTile = hasPreviousRow(correctTile == null ? imageTile : correctTile, imageTiles);
                }

                if (tileX > (imageSizeX - 1)) {
                    correctTile = hasNextColumn(correctTile == null ? imageTile : correctTile, imageTiles);
                }

                if (tileY > (imageSizeY - 1)) {
                    correctTile = hasNextRow(correctTile == null ? imageTile : correctTile, imageTiles);
                }

                tileX = (tileX > imageSizeX - 1 ? imageSizeX - 1 : tileX);
                tileY = (tileY > imageSizeY - 1 ? imageSizeY - 1 : tileY);
                tileX = (tileX < 0 ? 0 : tileX);
                tileY = (tileY < 0 ? 0 : tileY);

                float elevation = 0;
                // A failed neighbour lookup ends in 0 rather than an edge pixel.
                if (correctTile == null) {
                    return elevation;
                }

                RasterCacheKey cacheKey = new RasterCacheKey(overlay.getLayerName(), correctTile.getZoomLevel(), correctTile.getCol(), correctTile.getRow());
                Raster raster = RasterCache.getInstance().containsKey(cacheKey) ? RasterCache.getInstance().get(cacheKey) :
                        GeoPackageManager.getInstance().getRasterData(overlay.getElevationLayer(), correctTile.getZoomLevel(), correctTile.getCol(), correctTile.getRow());
                // The raster comes from the tile chosen after the neighbour lookups, while the
                // clamped pixel indices were computed against the original tile's size.
                if (overlay.isIntegerType()) {
                    int[] pixelVal = raster.getPixel(tileX, tileY, (int[]) null);
                    elevation = pixelVal[0];
                } else {
                    float[] pixelVal = raster.getPixel(tileX, tileY, (float[]) null);
                    elevation = pixelVal[0];
                }

                if (raster != null)
                    RasterCache.getInstance().put(cacheKey, raster);

                if (!Double.isNaN(elevation)
                        && (overlay.getDataNull() == null || elevation != overlay.getDataNull())
                        && (overlay.getDataMissing() == null || elevation != overlay.getDataMissing())) {
                    elevation = Double.valueOf((elevation * overlay.getScale()) + overlay.getOffset()).floatValue();
                }

                return elevation;
            }

            // With a zoom difference, rebuilds the tile at the shifted level, clamped to
            // 0..maxZoom. Without one, it keeps the tile when its zoom is in range, otherwise it
            // tries the finest level and keeps the original tile if that level's tile does not
            // contain the point.
            private ImageTile getNearestImageTile(ImageTile imageTile, Geodetic2d point, Integer zoomDifference) {
                List<TileMatrixSet.TileMatrix> tileMatrices = overlay.getTileMatrixSet().getTileMatrices();
                TileMatrixSet.TileMatrix maxTile = tileMatrices.get(tileMatrices.size() - 1);
                TileMatrixSet.TileMatrix minTile = tileMatrices.get(0);

                // Zoom numbers are parsed from the identifiers of the first and last matrices, so
                // a non-numeric identifier throws NumberFormatException.
                int maxZoom = (maxTile == null ? 0 : Integer.valueOf(maxTile.getIdentifier()));
                int minZoom = (minTile == null ? 0 : Integer.valueOf(minTile.getIdentifier()));

                if (zoomDifference != null) {
                    int newLevel = imageTile.getZoomLevel() + zoomDifference;
                    newLevel = newLevel < 0 ? 0 : newLevel;
                    newLevel = newLevel > maxZoom ? maxZoom : newLevel;
                    // The matrix is looked up by list position equal to the new level.
                    TileMatrixSet.TileMatrix matrix = tileMatrices.get(newLevel);
                    int zoomLevel = newLevel;
                    // Column and row are first taken from degrees, then recomputed from the point
                    // projected into the matrix CRS when that CRS is not EPSG:4326.
                    int col = matrix.getCol(point.getLongitudeDeg());
                    int row = matrix.getRow(point.getLatitudeDeg());

                    if (!overlay.getTileMatrixSet().getSupportedCrs().equals(SRS.EPSG4326)) {
                        Point matrixPoint = Converter.convert(new Point(SRS.EPSG4326, point.longitude, point.latitude),
                                overlay.getTileMatrixSet().getSupportedCrs()).getCentroid();
                        col = matrix.getCol(matrixPoint.getX());
                        row = matrix.getRow(matrixPoint.getY());
                    }

                    // Tile bounds come back in the matrix CRS and are converted to EPSG:4326
                    // degrees before being turned into radians.
                    Envelope env = matrix.getBounds(row, col);
                    if (!overlay.getTileMatrixSet().getSupportedCrs().equals(SRS.EPSG4326)) {
                        env.setSrs(overlay.getTileMatrixSet().getSupportedCrs());
                        env = Converter.convert(env, SRS.EPSG4326).getEnvelope();
                    }
                    // Envelope is in degrees; the rectangle is in radians
                    GeodeticRectangle rectangle = new GeodeticRectangle(
                            env.getMinX() * 0.017453292519943295, env.getMinY() * 0.017453292519943295,
                            env.getMaxX() * 0.017453292519943295, env.getMaxY() * 0.017453292519943295);
                    return new ImageTile(zoomLevel, col, row, rectangle);
                }

                if (maxZoom >= imageTile.getZoomLevel() && minZoom <= imageTile.getZoomLevel()) {
                    return imageTile;
                }

                // The finest matrix is used; its column and row are found the same way as in the
                // zoom-difference branch.
                TileMatrixSet.TileMatrix matrix = tileMatrices.get(tileMatrices.size() - 1);
                int zoomLevel = maxZoom;
                int col = matrix.getCol(point.getLongitudeDeg());
                int row = matrix.getRow(point.getLatitudeDeg());

                if (!overlay.getTileMatrixSet().getSupportedCrs().equals(SRS.EPSG4326)) {
                    Point matrixPoint = Converter.convert(new Point(SRS.EPSG4326, point.longitude, point.latitude),
                            overlay.getTileMatrixSet().getSupportedCrs()).getCentroid();
                    col = matrix.getCol(matrixPoint.getX());
                    row = matrix.getRow(matrixPoint.getY());
                }

                Envelope env = matrix.getBounds(row, col);
                if (!overlay.getTileMatrixSet().getSupportedCrs().equals(SRS.EPSG4326)) {
                    env.setSrs(overlay.getTileMatrixSet().getSupportedCrs());
                    env = Converter.convert(env, SRS.EPSG4326).getEnvelope();
                }
                GeodeticRectangle rectangle = new GeodeticRectangle(
                        env.getMinX() * 0.017453292519943295, env.getMinY() * 0.017453292519943295,
                        env.getMaxX() * 0.017453292519943295, env.getMaxY() * 0.017453292519943295);
                // The finest-level tile is returned only if it really covers the point; otherwise
                // the original tile is kept.
                if (rectangle.contains(point)) {
                    return new ImageTile(zoomLevel, col, row, rectangle);
                }
                return imageTile;
            }


            // Linear scan for a tile in the same row, one column to the west; the zoom level is
            // not compared, and null means there is no such neighbour.
            private ImageTile hasPreviousColumn(ImageTile imageTile, List<ImageTile> imageTiles) {
                for (ImageTile sibiling : imageTiles) {
                    if ((sibiling.getRow() == imageTile.getRow()) && (sibiling.getCol() == imageTile.getCol() - 1)) {
                        return sibiling;
                    }
                }
                return null;
            }

            // Same scan for the tile one row up in the same column.
            private ImageTile hasPreviousRow(ImageTile imageTile, List<ImageTile> imageTiles) {
                for (ImageTile sibiling : imageTiles) {
                    if ((sibiling.getCol() == imageTile.getCol()) && (sibiling.getRow() == imageTile.getRow() - 1)) {
                        return sibiling;
                    }
                }
                return null;
            }

            // Same scan for the tile one row down in the same column.
            private ImageTile hasNextRow(ImageTile imageTile, List<ImageTile> imageTiles) {
                for (ImageTile sibiling : imageTiles) {
                    if ((sibiling.getCol() == imageTile.getCol()) && (sibiling.getRow() == imageTile.getRow() + 1)) {
                        return sibiling;
                    }
                }
                return null;
            }

            // Same scan for the tile one column to the east in the same row.
            private ImageTile hasNextColumn(ImageTile imageTile, List<ImageTile> imageTiles) {
                for (ImageTile sibiling : imageTiles) {
                    if ((sibiling.getRow() == imageTile.getRow()) && (sibiling.getCol() == imageTile.getCol() + 1)) {
                        return sibiling;
                    }
                }
                return null;
            }
        });
        return tes;
    }

    /**
     * Gets the nearest zoom level for the given geographic point
     *
     * @param imageTile     The image tile to check
     * @param overlay       The associated GeoPackage elevation overlay
     * @param point         The geographic point used to locate the tile at the maximum zoom level
     */
    private ImageTile getNearestZoomLevel(ImageTile imageTile, GeoPackageElevationOverlay overlay, Geodetic2d point) {
        // Same range test as the in-range branch of getNearestImageTile. Outside the range, it
        // returns the finest-level tile with column and row taken directly from degrees, with no
        // CRS conversion and whether or not its rectangle contains the point.
        List<TileMatrixSet.TileMatrix> tileMatrices = overlay.getTileMatrixSet().getTileMatrices();
        TileMatrixSet.TileMatrix maxTile = tileMatrices.get(tileMatrices.size() - 1);
        TileMatrixSet.TileMatrix minTile = tileMatrices.get(0);

        int maxZoom = (maxTile == null ? 0 : Integer.valueOf(maxTile.getIdentifier()));
        int minZoom = (minTile == null ? 0 : Integer.valueOf(minTile.getIdentifier()));

        if (maxZoom >= imageTile.getZoomLevel() && minZoom <= imageTile.getZoomLevel()) {
            return imageTile;
        }

        TileMatrixSet.TileMatrix matrix = tileMatrices.get(tileMatrices.size() - 1);
        int zoomLevel = maxZoom;
        int col = matrix.getCol(point.getLongitudeDeg());
        int row = matrix.getRow(point.getLatitudeDeg());

        Envelope env = matrix.getBounds(row, col);
        GeodeticRectangle rectangle = new GeodeticRectangle(
                env.getMinX() * 0.017453292519943295, env.getMinY() * 0.017453292519943295,
                env.getMaxX() * 0.017453292519943295, env.getMaxY() * 0.017453292519943295);
        if (rectangle.contains(point)) {
            return new ImageTile(zoomLevel, col, row, rectangle);
        } else {
            return new ImageTile(zoomLevel, col, row, rectangle);
        }
    }

    @Override
    public double getMaxHeight(QuadTreeTile tile) {
        // Returns the height for the first enabled provider that has a cached value or image
        // tiles; a tile with no data gives 0.
        if (imageTileProviders != null && !imageTileProviders.isEmpty()) {
            Set<GeoPackageElevationImageTileProvider> providers = new HashSet<>();
            synchronized (imageTileProviders) {
                providers.addAll(imageTileProviders);
            }
            for (GeoPackageElevationImageTileProvider imageTileProvider : providers) {
                GeoPackageElevationOverlay overlay = imageTileProvider.getElevationOverlay();
                if (overlay.isEnabled() && imageTileProvider.getGroupOverlay().isEnabled()) {
                    RasterCacheKey rasterCacheKey = new RasterCacheKey(overlay.getLayerName(), tile.getLevel(), tile.getX(), tile.getY());
                    // The height cache belongs to the overlay and may be used by other threads, so
                    // reads lock on it.
                    synchronized (overlay.getHeightCache()) {
                        if (overlay.getHeightCache().containsKey(rasterCacheKey)) {
                            return overlay.getHeightCache().get(rasterCacheKey);
                        }
                    }
                    List<ImageTile> imageTiles = imageTileProvider.getImageTiles(tile);
                    double height = 0;
                    double max = 0;
                    if (imageTiles != null && !imageTiles.isEmpty()) {
                        // Keeps the largest absolute value: tiles at -50 and 30 give 50. Because
                        // max starts at 0, the result is never negative.
                        for (ImageTile imageTile : imageTiles) {
                            ImageTile nearestImageTile = getNearestZoomLevel(imageTile, overlay, imageTile.getRectangle().getCenter());
                            height = overlay.getImageTileHeight(nearestImageTile.getZoomLevel(), nearestImageTile.getCol(), nearestImageTile.getRow());
                            max = (Math.abs(height) >= max ? Math.abs(height) : max);
                        }
                        return max;
                    }
                }
            }
        }
        return 0;
    }

    @Override
    public void updateElevationProviders(List<ElevationProvider> elevationProviders) {
        // Providers of other types are ignored, and the set drops duplicates.
        for (ElevationProvider elevationProvider : elevationProviders) {
            if (elevationProvider instanceof GeoPackageElevationImageTileProvider) {
                GeoPackageElevationImageTileProvider provider = (GeoPackageElevationImageTileProvider) elevationProvider;
                // The set is created on first use when the constructor received null.
                if (imageTileProviders == null)
                    imageTileProviders = new HashSet<>();
                synchronized (imageTileProviders) {
                    imageTileProviders.add(provider);
                }
            }
        }
    }

    @Override
    public void removeElevationProviders(List<ElevationProvider> elevationProviders) {
        // With no set yet, nothing is cleared or disposed.
        if (imageTileProviders != null) {
            for (ElevationProvider elevationProvider : elevationProviders) {
                if (elevationProvider instanceof GeoPackageElevationImageTileProvider) {
                    GeoPackageElevationImageTileProvider provider = (GeoPackageElevationImageTileProvider) elevationProvider;
                    // Cached meshes for the removed layer are cleared before the provider leaves
                    // the set, so compute cannot return them afterwards.
                    TileMeshCache.getInstance().clearCache(provider.getElevationOverlay().getLayerName());
                    synchronized (imageTileProviders) {
                        imageTileProviders.remove(provider);
                    }
                }
            }
            // Source tiles are disposed once after the loop, even if the list held no GeoPackage
            // providers.
            source.disposeTiles();
        }
    }

    @Override
    public double getElevation(Geodetic2d vector, ImageTileProvider imageTileProvider) {
        // The point is built with longitude as x and latitude as y in EPSG:4326 degrees.
        SRS srs = new SRS("EPSG:4326");
        Point point = new Point(srs, vector.getLongitudeDeg(), vector.getLatitudeDeg());
        PointD elvPoint = new PointD();
        double elevation = Double.NaN;
        double curElevation;
        double bestScale = Double.MAX_VALUE;
        if (imageTileProvider instanceof GeoPackageElevationImageTileProvider) {
            GeoPackageElevationOverlay geoPackageElevationOverlay = ((GeoPackageElevationImageTileProvider) imageTileProvider).getElevationOverlay();
            // Requires both the GeoPackage group and the overlay to be enabled; any other provider
            // type leaves the elevation as NaN.
            if (geoPackageElevationOverlay.getElevationLayer().getGeoPackage().getGeoPackageGroup().isEnabled()
                    && geoPackageElevationOverlay.isEnabled()) {
                TileMatrixSet tileMatrixSet = geoPackageElevationOverlay.getTileMatrixSet();
                if (tileMatrixSet != null && tileMatrixSet.getTileMatrices().size() > 0) {
                    // Only the last, finest tile matrix is sampled, and its identifier is parsed
                    // as the zoom level.
                    TileMatrixSet.TileMatrix tileMatrix = tileMatrixSet.getTileMatrices().get(tileMatrixSet.getTileMatrices().size() - 1);
                    int zoomLevel = Integer.parseInt(tileMatrix.getIdentifier());
                    curElevation = geoPackageElevationOverlay.getElevation(elvPoint, tileMatrix, zoomLevel, point.getSrs(), new PointD(point.getX(), point.getY()));
                    // With a single matrix tried, the scale comparison accepts any non-NaN value.
                    if (!Double.isNaN(curElevation) && tileMatrix.getScaleDenominatorX() < bestScale) {
                        bestScale = tileMatrix.getScaleDenominatorX();
                        elevation = curElevation;
                    }
                }
            }
        }

        // Missing or NaN elevation reads as 0; otherwise the value is rounded to the nearest whole
        // unit, so 12.6 gives 13.0.
        if (Double.isNaN(elevation)) {
            return 0;
        }
        return Math.round(elevation);
    }
}
