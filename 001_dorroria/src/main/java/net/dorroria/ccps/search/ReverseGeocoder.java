/*
 * Turns a map location into an address through the Google Maps geocoder, bounded by a caller-given
 * timeout. A geometry is first reduced to its centroid, and the lookup then runs on a fresh
 * single-thread executor while the caller blocks for at most timeout_ms. Only the first returned
 * address is considered. It is dropped when it lies more than 200 meters from the query point by
 * Vincenty distance on the WGS84 ellipsoid. A timeout, a failure or an empty answer yields null.
 */
package net.dorroria.ccps.search;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CommonEllipsoids;
import net.dorroria.ccps.obj.panel.map.geodesy.util.SurfaceDistance;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.search.geocoder.Geocoder;
import net.dorroria.ccps.search.geocoder.GoogleMapsGeocoder;
import net.dorroria.ccps.search.geocoder.ReverseGeocodeResult;

public class ReverseGeocoder implements CCPSLoadable {
    private static final Logger LOG = LoggerFactory.getLogger();
    /**
     * In meters; an address farther than this from the query point is discarded.
     */
    private static final double DISTANCE_METERS_LIMIT = 200d;

    @ScriptCallable
    public static ReverseGeocodeResult reverseGeocode( Geometry location, long timeout_ms ) {
        return reverseGeocode( location.getCentroid(), timeout_ms );
    }

    @ScriptCallable
    public static ReverseGeocodeResult reverseGeocode( final Point location, long timeout_ms ) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        try {
            FutureTask<ReverseGeocodeResult> futureTask =
                    new FutureTask<ReverseGeocodeResult>( new Callable<ReverseGeocodeResult>() {
                        @Override
                        public ReverseGeocodeResult call() throws Exception {
                            Geocoder geocoder = new GoogleMapsGeocoder();
                            List<Address> geocodeResults =
                                    geocoder.reverseGeocodeLocation(location.getY(), location.getX(), 1);
                            if( geocodeResults!=null && geocodeResults.size() > 0 ) {
                                Address address = geocodeResults.get( 0 );

                                // An address lacking either coordinate skips the distance filter
                                // and is returned as it is.
                                if ( address.hasLatitude() && address.hasLongitude() ) {
                                    // Filter out results which are too far away from our search point.
                                    double lat = address.getLatitude();
                                    double lon = address.getLongitude();
                                    double distanceInMeters =
                                            SurfaceDistance.calcVincentyDistance(
                                                    CommonEllipsoids.WGS84,
                                                    location.getY(), location.getX(), lat, lon);
                                    if ( distanceInMeters > DISTANCE_METERS_LIMIT )
                                        return null;
                                }

                                return new ReverseGeocodeResult( address );
                            }
                            return null;
                        }
                    } );

            executorService.execute( futureTask );
            // Blocks the calling thread. With timeout_ms of 0, this times out unless the task has
            // already finished, and the timeout branch returns null.
            return futureTask.get( timeout_ms, TimeUnit.MILLISECONDS );

        } catch( TimeoutException e ) {
            LOG.warn( ReverseGeocoder.class, "Timed out attempting to do the reverse geocode, returning null.", e );
            return null;
        } catch( Exception e ) {
            LOG.warn( ReverseGeocoder.class, "Failed to do the reverse geocode, returning null.", e );
            return null;
        } finally {
            // shutdown does not interrupt a running task, so a timed-out lookup keeps its worker
            // thread until the geocoder returns.
            executorService.shutdown();
        }
    }

}
