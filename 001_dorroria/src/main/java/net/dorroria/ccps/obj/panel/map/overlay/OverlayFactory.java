/*
 * Script-facing factory that builds overlays of several kinds and loads KML files into
 * KmlGeopackageFeatureOverlay objects. KML overlays are cached in a static map keyed by the
 * normalized file path. Every factory instance shares that cache, so a second request for the same
 * file returns the first instance. getKmlOverlayGroup reads the same cache to reach the group that
 * createKmlOverlay attached.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.kml.gpkg.KMLOverlayGroup;
import net.dorroria.ccps.kml.gpkg.KmlGeopackageFeatureOverlay;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.overlay.aoi.AoiOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.generic.GenericFeatureOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.mylocation.LocationOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.wms.WMSOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSOverlay;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.tasks.progress.ProgressTaskManager;

public class OverlayFactory implements CCPSLoadable
{
    private static final Logger LOG = LoggerFactory.getLogger();
    /**
     * Shared by all instances and kept in insertion order; nothing here removes entries.
     */
    private static final LinkedHashMap<String, KmlGeopackageFeatureOverlay> kmlCacheMap;

    static
    {
        kmlCacheMap = new LinkedHashMap<>();
    }

    @ScriptCallable
    public GenericFeatureOverlay createGenericFeatureOverlay()
    {
        // Each generic overlay gets a fresh random UUID as its identifier.
        return new GenericFeatureOverlay(UUID.randomUUID().toString());
    }

    @ScriptCallable
    public LocationOverlay createUserLocationOverlay()
    {
        return new LocationOverlay();
    }

    @ScriptCallable
    public AoiOverlay createAoiOverlay(final Geometry aoi)
    {
        return new AoiOverlay(aoi);
    }

    @ScriptCallable
    public static WMSOverlay createWMSOverlay(final String capabilitiesUrl)
    {
        return new WMSOverlay(capabilitiesUrl);
    }

    @ScriptCallable
    public static WMTSOverlay createWMTSOverlay(final String capabilitiesUrl)
    {
        return new WMTSOverlay(capabilitiesUrl);
    }

    @ScriptCallable
    public static KMLOverlayGroup getKmlOverlayGroup(final String kmlLocation)
    {
        // The key is used as given, so it must match the decoded path that createKmlOverlay
        // stored; a location never loaded gives null.
        KmlGeopackageFeatureOverlay kmlGeopackageFeatureOverlay = kmlCacheMap.get(kmlLocation);

        if (kmlGeopackageFeatureOverlay != null)
        {
            return kmlGeopackageFeatureOverlay.getKmlOverlayGroup();
        }

        return null;
    }

    @ScriptCallable
    public static KmlGeopackageFeatureOverlay createKmlOverlay(String kmlLocation, final ProgressTaskManager progressTaskManager)
    {
        kmlLocation = kmlLocation.replace("file:///", "/");

        try
        {
            kmlLocation = URLDecoder.decode(kmlLocation, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // If decoding fails, the path stays undecoded and loading continues with it.
            LOG.error(OverlayFactory.class, e.getMessage(), e);
        }

        //CHECK CACHE
        KmlGeopackageFeatureOverlay kmlGeopackageFeatureOverlay = kmlCacheMap.get(kmlLocation);

        // A cache hit returns the earlier overlay and ignores the progressTaskManager passed in
        // now.
        if(kmlGeopackageFeatureOverlay != null)
        {
            return kmlGeopackageFeatureOverlay;
        }

        // Only an existing regular file is loaded; otherwise null is returned and nothing is
        // cached.
        if (new File(kmlLocation).isFile())
        {
            kmlGeopackageFeatureOverlay = new KmlGeopackageFeatureOverlay(kmlLocation, progressTaskManager);

            List<Overlay> overlays = new ArrayList<Overlay>();
            overlays.add(kmlGeopackageFeatureOverlay);
            // The group reuses the overlay's title and description and holds only this overlay,
            // and the overlay keeps a reference back to the group.
            kmlGeopackageFeatureOverlay.setKmlOverlayGroup(new KMLOverlayGroup(kmlGeopackageFeatureOverlay.getOverlayTitle(), kmlGeopackageFeatureOverlay.getOverlayDescription(), overlays));

            kmlCacheMap.put(kmlLocation, kmlGeopackageFeatureOverlay);
            return kmlGeopackageFeatureOverlay;
        }

        return null;
    }
}
