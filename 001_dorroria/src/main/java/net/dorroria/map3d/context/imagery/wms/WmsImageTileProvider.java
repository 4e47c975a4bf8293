/*
 * Turns quad-tree tiles into WMS GetMap request URLs. getImageTiles first builds the base query
 * from the format, version and enabled layers, and addSpatial then appends BBOX, CRS or SRS, WIDTH
 * and HEIGHT. That spatial part covers a padded block of neighbouring tiles, so one image can
 * serve several tiles, and the texture translation and scale locate the requested tile inside that
 * image. The setters must be called before tiles are requested, because addSpatial dereferences
 * both the tiling system and the projection. If no URL is set or no layer is enabled, no tile is
 * produced.
 */
package net.dorroria.map3d.context.imagery.wms;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.map3d.context.imagery.DelayingImageTileProvider;
import net.dorroria.map3d.context.imagery.ImageTile;
import net.dorroria.map3d.core.geometry.GeodeticRectangle;
import net.dorroria.map3d.core.geometry.Rectangle;
import net.dorroria.map3d.core.math.vectors.Vector4d;
import net.dorroria.map3d.core.projections.GeographicProjection;
import net.dorroria.map3d.core.projections.MapProjection;
import net.dorroria.map3d.renderer.hlod.QuadTreeTile;
import net.dorroria.map3d.renderer.hlod.tilingsystems.TilingSystem;

/**
 * WMS Image Provider
 */
public class WmsImageTileProvider implements DelayingImageTileProvider {

    /**
     * Base GetMap URL. When it is null, buildBaseGetMapUrl writes nothing and getImageTiles
     * returns an empty list.
     */
    private String getMapUrl;
    private String version;
    private String imageFormat;
    private MapProjection mapProjection;
    /**
     * Layer order is kept and decides the order of the LAYERS and STYLES values.
     */
    private List<Layer> layers = new LinkedList<Layer>();
    private TilingSystem tilingSystem;

    /**
     * Size the request image aims for, including padding. addSpatial fits as many whole tiles as
     * it can into this size minus twice the padding.
     */
    private int targetRequestWidth = 1024;
    private int targetRequestHeight = 1024;
    /**
     * Pixels added to every side of the request image, and matched in the bounding box, around the
     * block of tiles.
     */
    private int padding = 50;

    /**
     * Constructor
     */
    public WmsImageTileProvider() {

    }

    /**
     * @param getMapUrl GetMap URL
     */
    public void setGetMapUrl (String getMapUrl) {
        this.getMapUrl = getMapUrl;
    }

    /**
     * @param version WMS version
     */
    public void setVersion (String version) {
        this.version = version;
    }

    /**
     * @param imageFormat Image format
     */
    public void setImageFormat(String imageFormat) {
        this.imageFormat = imageFormat;
    }

    /**
     * @param mapProjection Map projection
     */
    public void setMapProjection(MapProjection mapProjection) {
        this.mapProjection = mapProjection;
    }

    /**
     * @param layerName Name of layer to add
     * @param style Style to use when rendering layer
     */
    public void addLayer (String layerName, String style) {
        // Delegates with enabled set to true.
        addLayer(layerName, style, true);
    }

    /**
     * @param layerName Layer name
     * @param style Layer style
     * @param enabled Layer enabled/disabled
     */
    public void addLayer (String layerName, String style, boolean enabled) {
        Layer l = new Layer();
        l.layerName = layerName;
        l.style = style;
        l.enabled = enabled;
        layers.add(l);
    }

    /**
     * @param identifier Layer identifier
     * @param style Layer style
     * @param enabled Enable/disable a layer
     */
    public void enabledLayer (String identifier, String style, Boolean enabled){

        // Matches on layer name only, and changes every layer with that name. An unknown name
        // leaves the list unchanged, and a null enabled value throws NullPointerException on
        // unboxing as soon as a layer matches.
        for(Layer layer : layers){
            if(layer.layerName.equals(identifier)){
                layer.enabled = enabled;
            }
        }
    }

    /**
     * @return List of WMS layers
     */
    public List<Layer> getLayers() {
        // Returns the field itself, so changes made through this list affect the next request that
        // is built.
        return layers;
    }

    /**
     * @param tilingSystem Tiling system
     */
    public void setTilingSystem(TilingSystem tilingSystem) {
        this.tilingSystem = tilingSystem;
    }

    /**
     * @return Tiling system
     */
    @Override
    public TilingSystem getTilingSystem() {
        return tilingSystem;
    }

    /**
     * Produces at most one tile: an empty list when the base query is empty, otherwise one
     * ImageTile whose URL covers the padded block that contains the given tile.
     */
    @Override
    public List<ImageTile> getImageTiles(QuadTreeTile quadTreeTile) {
        // Both start at zero and are filled in by addSpatial through getImageTile.
        Rectangle textureCoordinateRect = new Rectangle(0, 0, 0, 0);
        Vector4d textureTranslationAndScale = new Vector4d(0, 0, 0, 0);

        StringBuilder sb = new StringBuilder();
        buildBaseGetMapUrl(sb);

        List<ImageTile> tiles = new LinkedList<ImageTile>();
        // An empty builder means either no URL is set or no layer is enabled, because
        // buildBaseGetMapUrl clears the builder in the second case.
        if (!sb.toString().isEmpty()) {
            ImageTile it = getImageTile(sb, quadTreeTile, textureCoordinateRect, textureTranslationAndScale);
            tiles.add(it);
        }

        return tiles;
    }

    /**
     * addSpatial must run before the ImageTile is built: it appends the spatial parameters to sb
     * and fills the two out-parameters that the tile stores. A null sb yields a tile with a null
     * URL that still carries texture data.
     */
    protected ImageTile getImageTile(StringBuilder sb, QuadTreeTile quadTreeTile, Rectangle textureCoordinateRect,
                                     Vector4d textureTranslationAndScale) {
        GeodeticRectangle nativeRectangle = addSpatial(sb, quadTreeTile, textureCoordinateRect, textureTranslationAndScale);
        ImageTile imageTile = new ImageTile(sb == null ? null : sb.toString(), quadTreeTile.getRectangle(),
            textureCoordinateRect, textureTranslationAndScale, tilingSystem);
        imageTile.setNativeRectangle(nativeRectangle);
        return imageTile;
    }

    /**
     * @param tile Quad Tree Tile
     * @return Appropriate image height, given specified quad tree tile.
     */
    public int getImageHeight(QuadTreeTile tile) {
        // Uses the same arithmetic as addSpatial. With target 1024, padding 50 and 256-pixel
        // tiles, (1024-100)/256 gives 3 tiles. If the level has only 2 tiles in y, the height
        // becomes 2*256+100=612; otherwise it is 3*256+100=868.
        int numYTiles = (targetRequestHeight - padding * 2) / tile.getPixelHeight();
        numYTiles = Math.min(tilingSystem.getNumYTilesAtLevel(tile.getLevel()), numYTiles);
        return numYTiles * tile.getPixelHeight() + padding * 2;
    }

    /**
     * @param tile Quad Tree Tile
     * @return Appropriate image width, given specified quad tree tile.
     */
    public int getImageWidth(QuadTreeTile tile) {
        // Mirrors getImageHeight along x, capped by the number of x tiles at the tile's level.
        int numXTiles = (targetRequestWidth - padding * 2) / tile.getPixelWidth();
        numXTiles = Math.min(tilingSystem.getNumXTilesAtLevel(tile.getLevel()), numXTiles);
        return numXTiles * tile.getPixelWidth() + padding * 2;
    }

    /**
     * Writes the level-independent part of the query into sb. It leaves sb empty when getMapUrl is
     * null or when no layer is enabled.
     */
    private void buildBaseGetMapUrl(StringBuilder sb) {
        if (getMapUrl != null) {
            sb.append(getMapUrl);

            // A URL without '?' gets one. A URL that contains '?' and does not end with '&' gets
            // '&' appended, which also applies to a URL ending in '?'.
            if (!getMapUrl.contains("?"))
                sb.append("?");
            else if (!getMapUrl.endsWith("&"))
                sb.append("&");

            // Every parameter ends with '&' so the next one can follow directly; the finished
            // query therefore ends with a trailing '&'.
            sb.append("FORMAT=").append(imageFormat).append("&");
            sb.append("SERVICE=WMS").append("&");
            sb.append("TRANSPARENT=true").append("&");

            sb.append("VERSION=").append(version).append("&");

            sb.append("REQUEST=GetMap").append("&");

            StringBuilder layersSb = new StringBuilder();
            StringBuilder stylesSb = new StringBuilder();

            // Skips disabled layers and adds the comma to both builders at once, so the nth style
            // stays paired with the nth layer. Example: A(s1), B disabled, C(s2) gives LAYERS=A,C
            // and STYLES=s1,s2.
            for (Layer layer : layers) {
                if (layer.enabled) {
                    if (layersSb.length() > 0) {
                        layersSb.append(",");
                        stylesSb.append(",");
                    }
                    layersSb.append(layer.layerName);
                    stylesSb.append(layer.style);
                }
            }

            // With no enabled layer the whole builder is cleared, not just this part, which
            // signals getImageTiles to return no tile.
            if (layersSb.toString().isEmpty()) {
                sb.setLength(0);
                return;
            }

            sb.append("LAYERS=").append(layersSb).append("&");
            sb.append("STYLES=").append(stylesSb).append("&");
        }
    }

    /**
     * Computes the padded block of tiles that contains the given tile and fills the texture
     * rectangle and the translation-and-scale vector. It returns the padded native rectangle and
     * appends the spatial parameters when sb is non-null.
     */
    private GeodeticRectangle addSpatial(StringBuilder sb, QuadTreeTile tile, Rectangle textureCoordinateRect,
            Vector4d textureTranslationAndScale) {
        // Tile pixel sizes must not exceed the target size minus twice the padding (924 by
        // default); otherwise the count is 0 and the modulo below throws ArithmeticException.
        int numXTiles = (targetRequestWidth - padding * 2) / tile.getPixelWidth();
        int numYTiles = (targetRequestHeight - padding * 2) / tile.getPixelHeight();
        numXTiles = Math.min(tilingSystem.getNumXTilesAtLevel(tile.getLevel()), numXTiles);
        numYTiles = Math.min(tilingSystem.getNumYTilesAtLevel(tile.getLevel()), numYTiles);
        int reqWidth = numXTiles * tile.getPixelWidth() + padding * 2;
        int reqHeight = numYTiles * tile.getPixelHeight() + padding * 2;

        // Snaps down to the block's first tile so that every tile in a block produces the same
        // request. With numXTiles 3, x=7 gives startX=6, which tiles 6, 7 and 8 share.
        int startX = tile.getX() - (tile.getX() % numXTiles);
        int startY = tile.getY() - (tile.getY() % numYTiles);
        // The first tile of the block supplies the west and north edges, and the last tile
        // supplies the east and south edges.
        GeodeticRectangle nativeRect = tilingSystem.tileXYToNativeRect(startX, startY, tile.getLevel());
        GeodeticRectangle endRect = tilingSystem.tileXYToNativeRect(
                startX + numXTiles - 1, startY + numYTiles - 1, tile.getLevel());
        nativeRect.east = endRect.east;
        nativeRect.south = endRect.south;

        // Extend the requested area on each side by the pixel padding.
        double xPadding = (1.0 * padding) / (numXTiles * tile.getPixelWidth());
        double yPadding = (1.0 * padding) / (numYTiles * tile.getPixelHeight());
        // The padding fraction is scaled by the block's native size. Example: 50/(3*256)≈0.065 of
        // the block width is added on each side, matching the 50 padding pixels in the image.
        double xAdjustment = nativeRect.getWidth() * xPadding;
        double yAdjustment = nativeRect.getHeight() * yPadding;
        nativeRect.west -= xAdjustment;
        nativeRect.east += xAdjustment;
        nativeRect.north += yAdjustment;
        nativeRect.south -= yAdjustment;

        // The whole request image is used as the texture, and placement is expressed through the
        // translation and scale below.
        textureCoordinateRect.west = 0;
        textureCoordinateRect.east = 1;
        textureCoordinateRect.south = 0;
        textureCoordinateRect.north = 1;

        // Scale is the share of the request image that one tile spans, for example 256/868≈0.295.
        // Translation is the tile's offset from the padded west or south edge, in tile widths or
        // heights, times that scale, so it is also a fraction of the image.
        double scaleX = (1.0 * tile.getPixelWidth()) / reqWidth;
        double scaleY = (1.0 * tile.getPixelHeight()) / reqHeight;
        GeodeticRectangle tileRect = tile.getNativeRectangle();
        textureTranslationAndScale.set(
                scaleX * (tileRect.west - nativeRect.west) / tileRect.getWidth(),
                scaleY * (tileRect.south - nativeRect.south) / tileRect.getHeight(),
                scaleX,
                scaleY);

        // A null builder means only the texture placement and native rectangle are wanted.
        if (sb != null) {
            sb.append("BBOX=");

            // WMS 1.3.0 with a geographic CRS uses latitude-first axis order, giving
            // south,west,north,east. Every other case sends west,south,east,north.
            if ("1.3.0".equals(version) && mapProjection instanceof GeographicProjection)
                sb.append(nativeRect.getSoutheast().latitude).append(",")
                    .append(nativeRect.getNorthwest().longitude).append(",")
                    .append(nativeRect.getNorthwest().latitude).append(",")
                    .append(nativeRect.getSoutheast().longitude).append("&");
            else
                sb.append(nativeRect.getSoutheast().longitude).append(",")
                    .append(nativeRect.getNorthwest().latitude).append(",")
                    .append(nativeRect.getNorthwest().longitude).append(",")
                    .append(nativeRect.getSoutheast().latitude).append("&");

            // WMS 1.3.0 names the reference system parameter CRS, and earlier versions name it
            // SRS.
            if ("1.3.0".equals(version))
                sb.append("CRS=");
            else
                sb.append("SRS=");
            sb.append(mapProjection.getEpsgCode()).append("&");

            // These are the padded sizes that the texture scale above was computed from, so the
            // two must stay in agreement.
            sb.append("WIDTH=").append(reqWidth).append("&");
            sb.append("HEIGHT=").append(reqHeight).append("&");
        }

        return nativeRect;
    }

    @Override
    public boolean isReady() {
        // Always reports ready; no setup step is tracked.
        return true;
    }

    @Override
    public int getDelayMillis () {
        // Returns a fixed 1000 milliseconds regardless of the tile.
        return 1000;
    }

    /**
     * Structure representing a single WMS layer
     */
    public class Layer {
        /**
         * Layer name
         */
        public String layerName;
        /**
         * Layer style
         */
        public String style;
        /**
         * Layer enabled/disabled
         */
        public boolean enabled = true;
    }
}
