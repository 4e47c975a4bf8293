/*
 * Completes one Thing on a worker thread: it sets the default style, fills the latest location and
 * data streams from the client when their links are present, and returns the same Thing object.
 */
package net.dorroria.ccps.ogc.sensorthings.overlay;

import java.util.concurrent.Callable;

import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.ogc.sensorthings.Thing;
import net.dorroria.ccps.ogc.sensorthings.manager.SensorThingsClient;

public class ThingCallable implements Callable<Thing> {

    private Thing thing;
    private SensorThingsClient client;

    public ThingCallable(Thing thing, SensorThingsClient client) {
        this.thing = thing;
        this.client = client;
    }

    @Override
    public Thing call() throws Exception {
        thing.setStyle(GeoPackageManager.DEFAULT_STYLE);

        String locationsLink = thing.getLocationsLink();
        // A missing link leaves that field unchanged; client errors propagate and reach the caller
        // as ExecutionException from the Future.
        if (locationsLink != null) {
            thing.setLatestLocation(client.getLatestLocation(locationsLink));
        }

        if (thing.getDataStreamLink() != null) {
            thing.setDataStreams(client.getDataStreams(thing.getDataStreamLink()));
        }

        return thing;
    }

}
