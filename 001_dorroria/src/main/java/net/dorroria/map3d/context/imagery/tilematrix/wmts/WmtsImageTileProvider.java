/*
 * A tile matrix provider that forms tile addresses by substituting style, matrix set, level,
 * column and row into URL templates. Templates rotate round-robin through a counter shared by all
 * calls. The provider reports itself ready from construction on.
 */
package net.dorroria.map3d.context.imagery.tilematrix.wmts;

import net.dorroria.map3d.context.imagery.tilematrix.TileMatrixSetTileProvider;
import net.dorroria.map3d.core.geometry.GeodeticRectangle;
import net.dorroria.map3d.renderer.hlod.tilingsystems.TilingSystem;

public class WmtsImageTileProvider extends TileMatrixSetTileProvider {

    protected String[] urlTemplates;
    /**
     * Next template to use; buildTileUrl advances it on every call, so repeated requests for the
     * same tile can get different templates.
     */
    private int templateIdx = 0;
    private String style;
    private String activeTileMatrixSet;
    /**
     * Starts true and no shown code sets it otherwise.
     */
    private boolean isReady = true;

    public WmtsImageTileProvider(TilingSystem tilingSystem, GeodeticRectangle coverage, String... urlTemplates) {
        super(tilingSystem, coverage);
        this.urlTemplates = urlTemplates;
    }

    public void setActiveTileMatrixSet(String activeTileMatrixSet) {
        this.activeTileMatrixSet = activeTileMatrixSet;
    }

    @Override
    protected String buildTileUrl(int i, int j, int level) {
        // With no templates the URL is null, and that null ends up in the ImageTile.
        if (urlTemplates.length < 1) {
            return null;
        }

        // Cycle through the templates round-robin
        int idx = templateIdx;
        String template = urlTemplates[idx];
        idx++;
        if (idx == urlTemplates.length) {
            idx = 0;
        }
        templateIdx = idx;

        // A missing style falls back to "default", but only when the template has a {Style}
        // placeholder.
        if (style != null) {
            template = template.replace("{Style}", style);
        } else if (template.contains("{Style}")) {
            template = template.replace("{Style}", "default");
        }
        // A null matrix set becomes an empty string; level, column and row are inserted as decimal
        // text.
        return template.replace("{TileMatrixSet}", (activeTileMatrixSet == null ? "" : activeTileMatrixSet))
            .replace("{TileMatrix}", "" + level).replace("{TileCol}", "" + i).replace("{TileRow}", "" + j);
    }

    @Override
    public boolean isReady() {
        return isReady;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    /**
     * Returns the provider's own array, so changes made by callers alter later URLs.
     */
    public String[] getUrlTemplates() {
        return urlTemplates;
    }

    public String getActiveTileMatrixSet() {
        return activeTileMatrixSet;
    }
}
