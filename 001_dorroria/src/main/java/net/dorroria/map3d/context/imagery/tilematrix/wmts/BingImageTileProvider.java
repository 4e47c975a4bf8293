/*
 * Builds quad-key tile addresses on a web mercator tiling that covers the whole globe. Each tile's
 * key is substituted into whichever template (i + j + level) selects.
 */
package net.dorroria.map3d.context.imagery.tilematrix.wmts;

import net.dorroria.map3d.core.geometry.GeodeticRectangle;
import net.dorroria.map3d.renderer.hlod.tilingsystems.WebMercatorTilingSystem;

public class BingImageTileProvider extends WmtsImageTileProvider {

    public BingImageTileProvider(String... urlTemplates) {
        super(new WebMercatorTilingSystem(), GeodeticRectangle.MAX_GEO_RECTANGLE, urlTemplates);
    }

    @Override
    protected String buildTileUrl(int i, int j, int level) {
        // The template is chosen deterministically per tile, so the same tile always uses the same
        // host. An empty template array makes the modulo throw ArithmeticException.
        int idx = (i + j + level) % urlTemplates.length;
        String tileUrl = urlTemplates[idx];
        int rowsAndCols = (int) Math.pow(2, level);
        String quadTreeId = getQuadTreeId(rowsAndCols, rowsAndCols, i, j);
        tileUrl = tileUrl.replace("{QuadTreeId}", quadTreeId);
        tileUrl = tileUrl.replace("{BingTileId}", quadTreeId);
        return tileUrl;
    }

    /**
     * Halves the grid once per level and appends the quadrant digit, shifting i and j into that
     * quadrant. Example: level 2 (4x4), i=3, j=1 gives '1' and then '3', so the key is "13"; level
     * 0 gives "0".
     */
    private String getQuadTreeId(int rows, int cols, int i, int j) {
        if (rows == 1 && cols == 1) {
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        while (rows > 1 && cols > 1) {
            rows /= 2;
            cols /= 2;
            // on a 2-d grid, top-left quadrant is 0, top-right quadrant is 1, bottom-left quadrant is 2, and bottom-right quadrant is 3
            if (j < rows && i < cols) {
                sb.append('0');
            } else if (j < rows) {
                sb.append('1');
                i -= cols;
            } else if (i < cols) {
                sb.append('2');
                j -= rows;
            } else {
                sb.append('3');
                j -= rows;
                i -= cols;
            }
        }
        return sb.toString();
    }
}
