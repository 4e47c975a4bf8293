/*
 * Tiles the square Web Mercator extent, measured in projected meters, into one tile at level zero
 * and a 2^level by 2^level grid below it. Tile bounds are cut evenly in meters from the stored
 * southwest and northeast corners. The geodetic forms of those bounds, and of the coverage, come
 * from unprojecting the corner meters with toGeodetic. Locating a position runs the other way:
 * project it to meters, then divide its offset from the northwest corner by the tile size.
 */
package net.dorroria.map3d.renderer.hlod.tilingsystems;

import net.dorroria.map3d.core.geometry.Ellipsoid;
import net.dorroria.map3d.core.geometry.Geodetic2d;
import net.dorroria.map3d.core.geometry.GeodeticRectangle;
import net.dorroria.map3d.core.math.vectors.Vector2d;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.core.projections.ProjectionFactory;

public class WebMercatorTilingSystem extends TilingSystem {
    private static final long serialVersionUID = -8710250830055081962L;
    /**
     * Projected-meter corners of the tiled extent. Every tile computation reads these, so they
     * must be kept in step with coverageRect.
     */
    private Vector2d rectSouthwestMeters;
    private Vector2d rectNortheastMeters;


    public WebMercatorTilingSystem() {
        super(ProjectionFactory.getWebMercatorProjection());
        numLevelZeroTilesX = 1;
        numLevelZeroTilesY = 1;
        // Half the side of the square is pi times the WGS84 semimajor radius, so x and y both run
        // from -piR to +piR.
        double semimajorAxisTimesPi = Ellipsoid.WGS84.getMaxRadius() * Math.PI;
        rectSouthwestMeters = new Vector2d().set(-semimajorAxisTimesPi, -semimajorAxisTimesPi);
        rectNortheastMeters = new Vector2d().set(semimajorAxisTimesPi, semimajorAxisTimesPi);
        Geodetic2d sw = projection.toGeodetic(rectSouthwestMeters);
        Geodetic2d ne = projection.toGeodetic(rectNortheastMeters);
        coverageRect = new GeodeticRectangle(sw.getLongitude(), sw.getLatitude(), ne.getLongitude(), ne.getLatitude());
    }

    @Override
    public void setCoverage(GeodeticRectangle rect) {
        // Unlike the base class, the given rectangle is read as projected meters. It becomes the
        // new tiling extent, and its corners are unprojected to rebuild coverageRect.
        rectSouthwestMeters = new Vector2d().set(rect.getWest(), rect.getSouth());
        rectNortheastMeters = new Vector2d().set(rect.getEast(), rect.getNorth());
        Geodetic2d sw = projection.toGeodetic(rectSouthwestMeters);
        Geodetic2d ne = projection.toGeodetic(rectNortheastMeters);
        this.coverageRect = new GeodeticRectangle(sw.getLongitude(), sw.getLatitude(), ne.getLongitude(), ne.getLatitude());
    }

    @Override
    public GeodeticRectangle rectToNativeRect(GeodeticRectangle rect) {
        Vector3d southwest = projection.project(rect.getSouthwest3d());
        Vector3d northeast = projection.project(rect.getNortheast3d());
        return new GeodeticRectangle(southwest.x, southwest.y, northeast.x, northeast.y);
    }

    @Override
    public GeodeticRectangle tileXYToNativeRect(int x, int y, int level) {
        int xTiles = getNumXTilesAtLevel(level);
        int yTiles = getNumYTilesAtLevel(level);

        // Each level splits the meter square evenly: at level 2, a side of 2piR gives four tiles
        // of piR/2 each way, with y numbered down from the north edge.
        double xTileWidth = (rectNortheastMeters.x - rectSouthwestMeters.x) / xTiles;
        double yTileHeight = (rectNortheastMeters.y - rectSouthwestMeters.y) / yTiles;

        return new GeodeticRectangle(
            rectSouthwestMeters.x + x * xTileWidth,
            rectNortheastMeters.y - (y + 1) * yTileHeight,
            rectSouthwestMeters.x + (x + 1) * xTileWidth,
            rectNortheastMeters.y - y * yTileHeight
        );
    }

    @Override
    public GeodeticRectangle tileXYToRect(int x, int y, int level) {
        // The native rectangle object is reused: its meter corners are unprojected and its fields
        // overwritten with longitude and latitude.
        GeodeticRectangle nativeRect = tileXYToNativeRect(x, y, level);
        Geodetic2d sw = projection.toGeodetic(Vector2d.getPooledInstance().set(nativeRect.west, nativeRect.south).disposeAndReturn());
        Geodetic2d ne = projection.toGeodetic(Vector2d.getPooledInstance().set(nativeRect.east, nativeRect.north).disposeAndReturn());
        nativeRect.west = sw.getLongitude();
        nativeRect.south = sw.getLatitude();
        nativeRect.east = ne.getLongitude();
        nativeRect.north = ne.getLatitude();
        return nativeRect;
    }

    @Override
    public TileXY geodeticToTileXY(Geodetic2d pos, int level) {
        // Positions outside coverage give null. Inside ones are projected to meters, and an offset
        // equal to the full width or height is clamped into the last tile.
        if (!coverageRect.contains(pos)) return null;

        int xTiles = getNumXTilesAtLevel(level);
        int yTiles = getNumYTilesAtLevel(level);

        double xTileWidth = (rectNortheastMeters.x - rectSouthwestMeters.x) / xTiles;
        double yTileHeight = (rectNortheastMeters.y - rectSouthwestMeters.y) / yTiles;

        Vector3d mercatorPosition = projection.project(pos);

        double distFromWest = mercatorPosition.x - rectSouthwestMeters.x;
        double distFromNorth = rectNortheastMeters.y - mercatorPosition.y;

        int xTileCoord = (int) (distFromWest / xTileWidth);
        if (xTileCoord >= xTiles) xTileCoord = xTiles - 1;

        int yTileCoord = (int) (distFromNorth / yTileHeight);
        if (yTileCoord >= yTiles) yTileCoord = yTiles - 1;

        return new TileXY(xTileCoord, yTileCoord);
    }
}
