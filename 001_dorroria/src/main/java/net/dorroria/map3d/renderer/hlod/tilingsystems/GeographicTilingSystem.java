/*
 * Splits the geodetic coverage rectangle into a regular lat/lon grid of 2 by 1 tiles at level
 * zero, doubling in each direction at every level. Tile bounds are cut evenly in radians from
 * coverageRect and only converted to degrees for the native form. Positions are mapped back to
 * tile indices by dividing their offset from the northwest corner by the tile size.
 */
package net.dorroria.map3d.renderer.hlod.tilingsystems;

import net.dorroria.map3d.core.geometry.Geodetic2d;
import net.dorroria.map3d.core.geometry.GeodeticRectangle;
import net.dorroria.map3d.core.math.MathUtilsD;
import net.dorroria.map3d.core.projections.ProjectionFactory;

public class GeographicTilingSystem extends TilingSystem {
    private static final long serialVersionUID = -6982349765750623232L;

    public GeographicTilingSystem() {
        super(ProjectionFactory.getWgs84GeographicProjection());
        // Two columns by one row at level zero, so level 1 has 4 by 2 tiles and level n has
        // 2^(n+1) by 2^n.
        numLevelZeroTilesX = 2;
        numLevelZeroTilesY = 1;
        this.coverageRect = GeodeticRectangle.MAX_GEO_RECTANGLE;
    }

    @Override
    public GeodeticRectangle rectToNativeRect(GeodeticRectangle rect) {
        return new GeodeticRectangle(MathUtilsD.toDegrees(rect.west), MathUtilsD.toDegrees(rect.south), MathUtilsD.toDegrees(rect.east), MathUtilsD.toDegrees(rect.north));
    }

    @Override
    public GeodeticRectangle tileXYToNativeRect(int x, int y, int level) {
        GeodeticRectangle rect = tileXYToRect(x, y, level);
        return new GeodeticRectangle(MathUtilsD.toDegrees(rect.west), MathUtilsD.toDegrees(rect.south), MathUtilsD.toDegrees(rect.east), MathUtilsD.toDegrees(rect.north));
    }

    @Override
    public GeodeticRectangle tileXYToRect(int x, int y, int level) {
        int xTiles = getNumXTilesAtLevel(level);
        int yTiles = getNumYTilesAtLevel(level);

        double xTileWidth  = coverageRect.getWidth()  / xTiles;
        double yTileHeight = coverageRect.getHeight() / yTiles;

        // Rows count down from the north edge, so y = 0 is the northernmost row. At level 0, tile
        // (1,0) spans from west plus half the width to the east edge.
        return new GeodeticRectangle(
            coverageRect.west + x * xTileWidth,
            coverageRect.north - (y + 1) * yTileHeight,
            coverageRect.west + (x + 1) * xTileWidth,
            coverageRect.north - y * yTileHeight
        );
    }

    @Override
    public TileXY geodeticToTileXY(Geodetic2d position, int level) {
        if (coverageRect.contains(position) == false) return null;

        int xTiles = getNumXTilesAtLevel(level);
        int yTiles = getNumYTilesAtLevel(level);

        double xTileWidth  = coverageRect.getWidth()  / xTiles;
        double yTileHeight = coverageRect.getHeight() / yTiles;

        double lon = position.getLongitude();
        // When the coverage crosses the antimeridian, its east edge is numerically below its west
        // edge in radians. The longitude is then shifted by a full turn before its offset from the
        // west edge is taken.
        if (coverageRect.east < coverageRect.west) {
            lon += Math.PI*2;
        }

        double distFromWest  = lon - coverageRect.west;
        double distFromNorth = coverageRect.north - position.getLatitude();

        int xTileCoord = (int)(distFromWest  / xTileWidth);
        // A point exactly on the east or south edge divides to xTiles or yTiles, so it is clamped
        // into the last column or row.
        if (xTileCoord >= xTiles) xTileCoord = xTiles-1;

        int yTileCoord = (int)(distFromNorth / yTileHeight);
        if (yTileCoord >= yTiles) yTileCoord = yTiles-1;

        return new TileXY(xTileCoord, yTileCoord);
    }
}
