package net.dorroria.ccps.ogc.sensorthings.drivers;

import java.util.List;

import net.dorroria.ccps.ogc.sensorthings.DataStream;
import net.dorroria.ccps.ogc.sensorthings.Sensor;
import net.dorroria.ccps.ogc.sensorthings.Thing;

/**
 * A driver supplies the streams for one sensor and thing pair, plus its own name and description.
 */
public interface SensorDriver {

    /**
     * Get a List of the various Datastreams supported by a given Sensor.
     */
    List<DataStream> getDataStreams(Sensor sensor, Thing thing);

    /**
     * The Name of the Driver (i.e. Hexoskin)
     */
    String getName();

    /**
     * A small description of what the Driver does (i.e. Drivers for Health Sensors)
     */
    String getDescription();
}
