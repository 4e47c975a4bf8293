package net.dorroria.map3d.renderer.hlod.tilingsystems;

import java.io.Serializable;

import net.dorroria.map3d.core.geometry.Geodetic2d;
import net.dorroria.map3d.core.geometry.GeodeticRectangle;
import net.dorroria.map3d.core.projections.MapProjection;

/**
 * The TilingSystem determines how the extent of a map is broken down
 * into tiles.  Note that the TilingSystem's level tile dimensions
 * are independent of the element tile dimensions.
 * <p/>
 * Public interfaces with TilingSystem deal with classes such as
 * GeodeticRectangle, will Projections generally deal with Vector2d.
 * It's up to the TilingSystem to do the conversion.
 * <p/>
 * Tile naming convention:  level-x-y
 * <ul>
 *     <li>level: Tile resolution (zoom level)</li>
 *     <li>x: The 0-based tile unit in East/West direction</li>
 *     <li>y: The 0-based tile unit in North/South direction</li>
 * </ul>
 * E.g., 2-1-3 is the second X and fourth Y tile at zoom level 2.
 */
public abstract class TilingSystem implements Serializable {
    private static final long serialVersionUID = -6090407810354328622L;
    /**
     * Set by subclass constructors. While they are zero, every level has zero tiles.
     */
    protected int numLevelZeroTilesX;
    protected int numLevelZeroTilesY;

    /**
     * Held in radians, whatever the projection's native unit is.
     */
    protected GeodeticRectangle coverageRect;
    protected MapProjection projection;

    /**
     * Leaves projection null and both level-zero counts at zero.
     */
    public TilingSystem() {
    }

    protected TilingSystem(MapProjection projection) {
        this.projection = projection;
    }

    /**
     * Number of X tiles at level zero.
     *
     * @return Number of X tiles
     */
    public int getNumLevelZeroTilesX() {
        return numLevelZeroTilesX;
    }

    /**
     * Number of Y tiles at level zero.
     *
     * @return Number of Y tiles
     */
    public int getNumLevelZeroTilesY() {
        return numLevelZeroTilesY;
    }

    public void setNumLevelZeroTilesX(int numLevelZeroTilesX) {
        this.numLevelZeroTilesX = numLevelZeroTilesX;
    }

    public void setNumLevelZeroTilesY(int numLevelZeroTilesY) {
        this.numLevelZeroTilesY = numLevelZeroTilesY;
    }

    public int getNumXTilesAtLevel(int level) {
        // Each level doubles the count. With 2 tiles at level zero, level 3 has 16. The result
        // must fit in an int: Java masks the shift amount to 5 bits, so with a base of 2 the level
        // must stay below 30.
        return numLevelZeroTilesX << level;
    }

    public int getNumYTilesAtLevel(int level) {
        return numLevelZeroTilesY << level;
    }

    /**
     * Return the geographic rectangle coverage for this tiling system
     *
     * @return The geodetic rectangle coverage for this tiling system
     */
    public GeodeticRectangle getCoverage() {
        return coverageRect;
    }

    /**
     * Set the geographic rectangle coverage for this tiling system
     *
     * @param coverage The geodetic rectangle coverage for this tiling system
     */
    public void setCoverage(GeodeticRectangle coverage) {
        // Stores the reference as given, without copying. This base version expects radians, but
        // WebMercatorTilingSystem overrides it to read the argument as projected meters.
        this.coverageRect = coverage;
    }

    public MapProjection getProjection() {
        return this.projection;
    }

    /**
     * Convert a geodetic rectangle to corresponding rectangle in the native coordinates of the projected map.
     *
     * @param rect The geodetic rectangle in radians
     * @return Geodetic rectangle in the native coordinates of the projected map
     */
    public abstract GeodeticRectangle rectToNativeRect(GeodeticRectangle rect);

    /**
     * Return a tile boundary using the projected map's native coordinates.
     * For GeographicTilingSystem, coordinates are in degrees.
     * For WebMercatorTilingSystem, coordinates are in meters.
     *
     * @param x     X coord of tile
     * @param y     Y coord of tile
     * @param level Level representing tile resolution
     * @return The tile's extent in projected map coordinates
     */
    public abstract GeodeticRectangle tileXYToNativeRect(int x, int y, int level);

    /**
     * Return a tile boundary in lat/lon units (radians).
     *
     * @param x     X coord of tile
     * @param y     Y coord of tile
     * @param level Level representing tile resolution
     * @return The tile's extent in lat/lon radians
     */
    public abstract GeodeticRectangle tileXYToRect(int x, int y, int level);

    /**
     * Convert geodetic coordinates to tile coordinates.
     *
     * @param pos   A 2D geodetic position
     * @param level The level of the map
     * @return A TileXY object containing the geodetic converted to tile coordinates
     */
    public abstract TileXY geodeticToTileXY(Geodetic2d pos, int level);
}
