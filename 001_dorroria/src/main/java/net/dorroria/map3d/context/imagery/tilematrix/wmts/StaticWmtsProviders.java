/*
 * Factory methods that each return a newly built, preconfigured tile provider. Geographic variants
 * use a 1x1 level-zero grid and a coverage spanning -π..π. Web mercator variants set only the 1x1
 * level-zero grid. Each sets the matrix set name that WmtsImageTileProvider substitutes for
 * {TileMatrixSet}. Per-provider limits such as setMaxLevel are applied before the provider is
 * returned.
 */
package net.dorroria.map3d.context.imagery.tilematrix.wmts;

import net.dorroria.map3d.core.geometry.GeodeticRectangle;
import net.dorroria.map3d.renderer.hlod.tilingsystems.GeographicTilingSystem;
import net.dorroria.map3d.renderer.hlod.tilingsystems.TilingSystem;
import net.dorroria.map3d.renderer.hlod.tilingsystems.WebMercatorTilingSystem;

public class StaticWmtsProviders {

    public static WmtsImageTileProvider getOpenStreetMap4326Provider() {
        GeographicTilingSystem tilingSystem = new GeographicTilingSystem();
        // A single level-zero tile means level n has 2^n columns, which the quad-key and level
        // arithmetic rely on.
        tilingSystem.setNumLevelZeroTilesX(1);
        tilingSystem.setNumLevelZeroTilesY(1);
        // This coverage width enters getLevelWithinGeometricError, so changing it shifts every
        // chosen zoom level.
        tilingSystem.setCoverage(new GeodeticRectangle(-Math.PI, -Math.PI, Math.PI, Math.PI));
        WmtsImageTileProvider wmts = new WmtsImageTileProvider(tilingSystem, GeodeticRectangle.MAX_GEO_RECTANGLE,
            "http://tiles.example/tiles/openstreetmap{TileMatrixSet}/{TileMatrix}/{TileCol}/{TileRow}.png");
        wmts.setActiveTileMatrixSet("4326");
        return wmts;
    }

    public static WmtsImageTileProvider getOpenStreetMap3857Provider() {
        TilingSystem tilingSystem = new WebMercatorTilingSystem();
        tilingSystem.setNumLevelZeroTilesX(1);
        tilingSystem.setNumLevelZeroTilesY(1);
        WmtsImageTileProvider wmts = new WmtsImageTileProvider(tilingSystem, GeodeticRectangle.MAX_GEO_RECTANGLE,
            "http://tiles.example/tiles/openstreetmap{TileMatrixSet}/{TileMatrix}/{TileCol}/{TileRow}.png");
        // "3857" is substituted into the template's {TileMatrixSet}, choosing the web mercator
        // tile set.
        wmts.setActiveTileMatrixSet("3857");
        return wmts;
    }

    public static WmtsImageTileProvider getOpenStreetMap3857RemoteProvider() {
        TilingSystem tilingSystem = new WebMercatorTilingSystem();
        tilingSystem.setNumLevelZeroTilesX(1);
        tilingSystem.setNumLevelZeroTilesY(1);
        // This template has no {TileMatrixSet} placeholder, so the matrix set name set below does
        // not change the URLs.
        WmtsImageTileProvider wmts = new WmtsImageTileProvider(tilingSystem, GeodeticRectangle.MAX_GEO_RECTANGLE,
            "https://a.tile.openstreetmap.org/{TileMatrix}/{TileCol}/{TileRow}.png");
        wmts.setActiveTileMatrixSet("3857");
        return wmts;
    }

    public static WmtsImageTileProvider getNaturalvue4326Provider() {
        GeographicTilingSystem tilingSystem = new GeographicTilingSystem();
        tilingSystem.setNumLevelZeroTilesX(1);
        tilingSystem.setNumLevelZeroTilesY(1);
        tilingSystem.setCoverage(new GeodeticRectangle(-Math.PI, -Math.PI, Math.PI, Math.PI));
        WmtsImageTileProvider wmts = new WmtsImageTileProvider(tilingSystem, GeodeticRectangle.MAX_GEO_RECTANGLE,
            "http://tiles.example/tiles/naturalvue{TileMatrixSet}/{TileMatrix}/{TileCol}/{TileRow}.jpg");
        wmts.setActiveTileMatrixSet("4326short");
        // Capping at 13 means finer quad tree tiles reuse level-13 images, stretched across them.
        wmts.setMaxLevel(13);
        return wmts;
    }

    public static WmtsImageTileProvider getArcWorldImagery3857Provider() {
        TilingSystem tilingSystem = new WebMercatorTilingSystem();
        tilingSystem.setNumLevelZeroTilesX(1);
        tilingSystem.setNumLevelZeroTilesY(1);
        // This template orders {TileRow} before {TileCol}; the substitution is by name, so order
        // in the template does not matter.
        WmtsImageTileProvider wmts = new WmtsImageTileProvider(tilingSystem, GeodeticRectangle.MAX_GEO_RECTANGLE,
            "http://server.arcgisonline.com/arcgis/rest/services/World_Imagery/MapServer/WMTS/tile/1.0.0/World_Imagery/default/{TileMatrixSet}/{TileMatrix}/{TileRow}/{TileCol}.jpg");
        wmts.setActiveTileMatrixSet("GoogleMapsCompatible");
        return wmts;
    }

    /**
     * Returns the subclass, whose four templates are picked per tile by (i + j + level) % 4 rather
     * than round-robin.
     */
    public static WmtsImageTileProvider getBingSatelliteProvider() {
        BingImageTileProvider bing = new BingImageTileProvider(
            "http://ecn.dynamic.t0.tiles.virtualearth.net/comp/CompositionHandler/{QuadTreeId}?mkt=en-ca&it=A&n=z",
            "http://ecn.dynamic.t1.tiles.virtualearth.net/comp/CompositionHandler/{QuadTreeId}?mkt=en-ca&it=A&n=z",
            "http://ecn.dynamic.t2.tiles.virtualearth.net/comp/CompositionHandler/{QuadTreeId}?mkt=en-ca&it=A&n=z",
            "http://ecn.dynamic.t3.tiles.virtualearth.net/comp/CompositionHandler/{QuadTreeId}?mkt=en-ca&it=A&n=z");
        return bing;
    }
}
