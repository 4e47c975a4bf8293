/*
 * Works out which image tiles from a regular tile matrix cover one quad tree tile, and how each
 * tile's texture maps onto it. getImageTiles intersects the quad tree tile with the provider
 * coverage and the tiling system coverage. It picks a zoom level from the tile's geometric error,
 * clamped to minLevel..maxLevel, and turns the corners into column/row ranges. It then walks every
 * column and row, building an ImageTile with a texture rectangle and an offset/scale transform.
 * Subclasses supply each tile's address through buildTileUrl. For tiling systems other than
 * GeographicTilingSystem, the texture arithmetic runs on native (projected) rectangles.
 */
package net.dorroria.map3d.context.imagery.tilematrix;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.map3d.context.imagery.ImageTile;
import net.dorroria.map3d.context.imagery.ImageTileProvider;
import net.dorroria.map3d.core.geometry.GeodeticRectangle;
import net.dorroria.map3d.core.geometry.Rectangle;
import net.dorroria.map3d.core.math.MathUtilsD;
import net.dorroria.map3d.core.math.vectors.Vector4d;
import net.dorroria.map3d.renderer.hlod.QuadTreeTile;
import net.dorroria.map3d.renderer.hlod.tilingsystems.GeographicTilingSystem;
import net.dorroria.map3d.renderer.hlod.tilingsystems.TileXY;
import net.dorroria.map3d.renderer.hlod.tilingsystems.TilingSystem;

public abstract class TileMatrixSetTileProvider implements ImageTileProvider {

    private TilingSystem tilingSystem;
    private GeodeticRectangle coverage;
    /**
     * Pixel width of one image tile; it is read only by getLevelWithinGeometricError.
     */
    private int tileWidth = 256;
    /**
     * Default clamp range for the chosen zoom level, 0 to 18, which callers can narrow through the
     * setters.
     */
    private int minLevel = 0;
    private int maxLevel = 18;

    protected TileMatrixSetTileProvider(TilingSystem tilingSystem, GeodeticRectangle coverage) {
        this.tilingSystem = tilingSystem;
        this.coverage = coverage;
    }

    public int getMinLevel() {
        return minLevel;
    }

    public void setMinLevel(int minLevel) {
        this.minLevel = minLevel;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public void setMaxLevel(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    @Override
    public List<ImageTile> getImageTiles(QuadTreeTile qt) {
        List<ImageTile> tiles = new LinkedList<>();

        GeodeticRectangle tileRect = qt.getRectangle();
        GeodeticRectangle imageBounds = coverage;
        // Returns null rather than an empty list when the quad tree tile, provider coverage and
        // tiling coverage share no area, so callers must check for null.
        GeodeticRectangle rect = tileRect.computeIntersection(imageBounds.computeIntersection(tilingSystem.getCoverage()));
        if (rect == null) {
            return null;
        }
        // The latitude nearest the equator within rect: south 0.2 and north 0.5 give 0.2, south
        // -0.5 and north -0.1 give -0.1, and a rectangle that straddles the equator keeps 0.
        double latClosestToEquator = 0;
        if (rect.south > 0) {
            latClosestToEquator = rect.south;
        } else if (rect.north < 0) {
            latClosestToEquator = rect.north;
        }
        double targetError = qt.getMaxGeometricError();
        int level = getLevelWithinGeometricError(targetError, latClosestToEquator);
        if (level < minLevel) {
            level = minLevel;
        } else if (level > maxLevel) {
            level = maxLevel;
        }
        TileXY northwestCoords = tilingSystem.geodeticToTileXY(rect.getNorthwest(), level);
        TileXY southeastCoords = tilingSystem.geodeticToTileXY(rect.getSoutheast(), level);
        // Either corner failing to map to a tile at this level also yields null.
        if (northwestCoords == null || southeastCoords == null) {
            return null;
        }

        // The tolerance is 1/512 of the quad tree tile's size, so a tile 0.01 wide gets an
        // xEpsilon of about 0.0000195.
        double xEpsilon = tileRect.getWidth() / 512;
        double yEpsilon = tileRect.getHeight() / 512;

        // Skip edge tiles that only touch the quad tree tile's border
        GeodeticRectangle northwestTileRect = tilingSystem.tileXYToRect(northwestCoords.x, northwestCoords.y, level);
        // Each border check moves the range inward only while it still spans more than one row or
        // column, so at least one tile always remains; the TileXY objects are changed in place.
        if (Math.abs(northwestTileRect.south - tileRect.north) < yEpsilon && northwestCoords.y < southeastCoords.y) {
            northwestCoords.y++;
        }
        if (Math.abs(northwestTileRect.east - tileRect.west) < xEpsilon && northwestCoords.x < southeastCoords.x) {
            northwestCoords.x++;
        }
        GeodeticRectangle southeastTileRect = tilingSystem.tileXYToRect(southeastCoords.x, southeastCoords.y, level);
        if (Math.abs(southeastTileRect.north - tileRect.south) < yEpsilon && southeastCoords.y > northwestCoords.y) {
            southeastCoords.y--;
        }
        if (Math.abs(southeastTileRect.west - tileRect.east) < xEpsilon && southeastCoords.x > northwestCoords.x) {
            southeastCoords.x--;
        }

        boolean useNativeRects = !(tilingSystem instanceof GeographicTilingSystem);
        // The northwest tile, clipped to the image bounds, sets where the first column and row
        // begin in texture space.
        GeodeticRectangle imageRect = tilingSystem.tileXYToRect(northwestCoords.x, northwestCoords.y, level);
        GeodeticRectangle clippedImageRect = imageRect.computeIntersection(imageBounds);
        if (useNativeRects) {
            tileRect = tilingSystem.rectToNativeRect(tileRect);
            imageRect = tilingSystem.rectToNativeRect(imageRect);
            clippedImageRect = tilingSystem.rectToNativeRect(clippedImageRect);
            imageBounds = tilingSystem.rectToNativeRect(imageBounds);
            // The epsilons are recomputed because native rectangles use different units from the
            // geodetic ones.
            xEpsilon = tileRect.getWidth() / 512;
            yEpsilon = tileRect.getHeight() / 512;
        }

        // u grows west to east and v grows south to north; each column starts at the previous
        // column's maxU, and each row ends at the previous row's minV.
        double minU = 0;
        double maxU = 0;
        double minV = 1;
        double maxV = 1;

        if (Math.abs(clippedImageRect.west - tileRect.west) >= xEpsilon) {
            // Example: tile west 0, width 10, clipped image west 2 gives 0.2, which becomes minU
            // of the first column.
            maxU = Math.min(1, (clippedImageRect.west - tileRect.west) / tileRect.getWidth());
        }
        if (Math.abs(clippedImageRect.north - tileRect.north) >= yEpsilon) {
            // Example: tile south 0, height 10, clipped image north 8 gives 0.8, which becomes
            // maxV of the first row.
            minV = Math.max(0, (clippedImageRect.north - tileRect.south) / tileRect.getHeight());
        }
        // Saved so that every column restarts its rows from the same top v.
        double initialMinV = minV;

        for (int i = northwestCoords.x; i <= southeastCoords.x; i++) {
            minU = maxU;
            imageRect = useNativeRects ? tilingSystem.tileXYToNativeRect(i, northwestCoords.y, level) : tilingSystem.tileXYToRect(i, northwestCoords.y, level);
            // A column whose top tile lies outside the image bounds is skipped entirely, and minU
            // carries over unchanged.
            clippedImageRect = imageRect.computeSimpleIntersection(imageBounds);
            if (clippedImageRect != null) {
                maxU = Math.min(1, (clippedImageRect.east - tileRect.west) / tileRect.getWidth());
                // On the last column, an east edge within epsilon of the tile edge snaps to 1, so
                // rounding leaves no gap.
                if (i == southeastCoords.x && Math.abs(clippedImageRect.east - tileRect.east) < xEpsilon) {
                    maxU = 1;
                }
                minV = initialMinV;
                for (int j = northwestCoords.y; j <= southeastCoords.y; j++) {
                    maxV = minV;
                    imageRect = useNativeRects ? tilingSystem.tileXYToNativeRect(i, j, level) : tilingSystem.tileXYToRect(i, j, level);
                    clippedImageRect = imageRect.computeSimpleIntersection(imageBounds);
                    if (clippedImageRect != null) {
                        minV = Math.max(0, (clippedImageRect.south - tileRect.south) / tileRect.getHeight());
                        // On the last row, the same snapping pulls minV to 0 when the image
                        // reaches the tile's south edge.
                        if (j == southeastCoords.y && Math.abs(clippedImageRect.south - tileRect.south) < yEpsilon) {
                            minV = 0;
                        }
                        Rectangle texRect = new Rectangle(minU, minV, maxU, maxV);
                        double tileWidth = tileRect.getWidth();
                        double tileHeight = tileRect.getHeight();
                        // texTransAndScale maps tile-local coordinates into image coordinates.
                        // Example: tile width 10, image width 20 and tile west 5 past image west
                        // give scaleX 0.5 and x offset 0.5*5/10 = 0.25.
                        double scaleX = tileWidth / imageRect.getWidth();
                        double scaleY = tileHeight / imageRect.getHeight();
                        Vector4d texTransAndScale = new Vector4d(scaleX * (tileRect.west - imageRect.west) / tileWidth, scaleY * (tileRect.south - imageRect.south) / tileHeight, scaleX, scaleY);
                        String url = buildTileUrl(i, j, level);
                        ImageTile tile = new ImageTile(url, imageRect, texRect, texTransAndScale, tilingSystem);
                        tile.setCol(i);
                        tile.setRow(j);
                        tile.setZoomLevel(level);
                        // The native rectangle is set for every tile, even when the texture math
                        // used geodetic rectangles.
                        tile.setNativeRectangle(tilingSystem.tileXYToNativeRect(i, j, level));
                        tiles.add(tile);
                    }
                }
            }
        }
        return tiles;
    }

    /**
     * Computes the error of level zero as maxRadius * coverageWidth * latFactor / (tileWidth *
     * numLevelZeroTilesX), then returns log2(levelZeroError / error), rounded. Example: 1000 over
     * 125 is 8, which gives level 3. Non-geographic systems scale by the cosine of the latitude,
     * and a larger target error gives a lower level.
     */
    private int getLevelWithinGeometricError(double error, double latClosestToEquator) {
        double latFactor = 1;
        if (!(tilingSystem instanceof GeographicTilingSystem)) {
            latFactor = MathUtilsD.cos(latClosestToEquator);
        }
        double ellipsoidRadius = tilingSystem.getProjection().getEllipsoid().getMaxRadius();
        double levelZeroError = ellipsoidRadius * tilingSystem.getCoverage().getWidth() * latFactor / (tileWidth * tilingSystem.getNumLevelZeroTilesX());
        double level = Math.log(levelZeroError / error) / Math.log(2);
        return (int) Math.round(level);
    }

    @Override
    public TilingSystem getTilingSystem() {
        return tilingSystem;
    }

    public GeodeticRectangle getCoverage() {
        return coverage;
    }

    /**
     * Builds the address of the tile at column i, row j and the given level; the result is stored
     * in the ImageTile as is.
     */
    protected abstract String buildTileUrl(int i, int j, int level);
}
