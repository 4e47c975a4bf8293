/*
 * Builds ready-made WMS image tile providers for two hosted map services. Each factory method
 * creates a new WmsImageTileProvider and gives it a GetMap base URL, WMS version 1.3.0, PNG
 * output, the WGS84 geographic projection and a geographic tiling system. It then registers that
 * service's layers, all enabled. Each call returns a separate instance, so enabling or disabling a
 * layer on one provider does not affect providers returned by other calls.
 */
package net.dorroria.map3d.context.imagery.wms;

import net.dorroria.map3d.core.projections.ProjectionFactory;
import net.dorroria.map3d.renderer.hlod.tilingsystems.GeographicTilingSystem;

/**
 * Class to store WMS providers
 */
public class StaticWmsProviders {

    /**
     * @return Hosted METAR WMS
     */
    public static WmsImageTileProvider getMetarWms () {
        WmsImageTileProvider metar = new WmsImageTileProvider();
        metar.setGetMapUrl("https://wms-metar.mapservice.example/ServiceDBWMS/DBWMS/METAR?");
        // Version 1.3.0 combined with the geographic projection makes the provider write BBOX in
        // latitude-first order and name the reference system parameter CRS instead of SRS.
        metar.setVersion("1.3.0");
        metar.setImageFormat("image/png");
        metar.setMapProjection(ProjectionFactory.getWgs84GeographicProjection());
        metar.setTilingSystem(new GeographicTilingSystem());
        // The two-argument addLayer registers the layer as enabled, so it is included in every
        // GetMap request until it is turned off by name.
        metar.addLayer("metar_weather_report", "Default");
        return metar;
    }

    /**
     * @return Hosted Digital Chart of the World WMS
     */
    public static WmsImageTileProvider getMagellanDcwWms () {
        WmsImageTileProvider dcw = new WmsImageTileProvider();
        dcw.setGetMapUrl("http://dcw.mapservice.example/mapmanconnector/dcw?");
        dcw.setVersion("1.3.0");
        dcw.setImageFormat("image/png");
        dcw.setMapProjection(ProjectionFactory.getWgs84GeographicProjection());
        dcw.setTilingSystem(new GeographicTilingSystem());
        // Layers are joined into the LAYERS parameter in the order they are added here, and each
        // style lands at the matching position in STYLES.
        dcw.addLayer("3185.73", "default");
        dcw.addLayer("3185.100060", "default");
        dcw.addLayer("3185.58", "default");
        dcw.addLayer("3185.100080", "default");
        dcw.addLayer("3185.96", "default");
        dcw.addLayer("3185.97", "default");
        dcw.addLayer("3185.64", "default");
        dcw.addLayer("3185.36", "default");
        dcw.addLayer("3185.50", "default");
        dcw.addLayer("3185.52", "default");
        dcw.addLayer("3185.56", "default");
        dcw.addLayer("3185.54", "default");
        dcw.addLayer("3185.72", "default");
        dcw.addLayer("3185.55", "default");
        dcw.addLayer("3185.69", "default");
        dcw.addLayer("3185.68", "default");
        dcw.addLayer("3185.78", "default");
        dcw.addLayer("3185.65", "default");
        dcw.addLayer("3185.66", "default");
        dcw.addLayer("3185.70", "default");
        dcw.addLayer("3185.61", "default");
        dcw.addLayer("3185.60", "default");
        dcw.addLayer("3185.100061", "default");
        dcw.addLayer("3185.63", "default");
        dcw.addLayer("3185.62", "default");
        dcw.addLayer("3185.79", "default");
        dcw.addLayer("3185.75", "default");
        dcw.addLayer("3185.51", "default");
        dcw.addLayer("3185.71", "default");
        dcw.addLayer("3185.49", "default");

        return dcw;
    }
}
