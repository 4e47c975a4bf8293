/*
 * A checked exception carrying a message and an optional cause, which the SensorThings client and
 * manager use to report failures.
 */
package net.dorroria.ccps.ogc.sensorthings.manager;

public class SensorThingsException extends Exception {

    private static final long serialVersionUID = 8480943979401901867L;

    public SensorThingsException(String msg) {
        super(msg);
    }

    public SensorThingsException(String msg, Throwable e) {
        super(msg, e);
    }
}
