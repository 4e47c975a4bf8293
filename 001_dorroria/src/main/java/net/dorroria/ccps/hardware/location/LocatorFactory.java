package net.dorroria.ccps.hardware.location;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Creates the platform's Locator (one per process) and its Location objects, and turns
 * locations into addresses.
 */
public abstract class LocatorFactory implements CCPSLoadable {

    public static LocatorFactory IMPL;

    private static Locator locator;
    private static boolean creating;

    /**
     * The process-wide locator, created on first use. While it is being created (its constructor
     * may ask for it) this returns null.
     */
    @ScriptCallable
    public static synchronized Locator getLocator() {
        if (locator == null && !creating) {
            creating = true;
            try {
                locator = IMPL.createLocator();
            } finally {
                creating = false;
            }
        }
        return locator;
    }

    /**
     * Puts another locator in place of the current one (GPX playback); the previous one is
     * stopped.
     */
    public static synchronized void setLocator(Locator newLocator) {
        if (locator != null && locator != newLocator) {
            locator.stopLocator();
        }
        locator = newLocator;
    }

    @ScriptCallable
    public static Location createLocation(String provider) {
        return IMPL._createLocation(provider);
    }

    /**
     * The address of the location, or null when none is found.
     */
    @ScriptCallable
    public static String getGeocodedAddressString(Location location) {
        return IMPL._getGeocodedAddressString(location);
    }

    protected abstract Locator createLocator();

    protected abstract Location _createLocation(String provider);

    protected abstract String _getGeocodedAddressString(Location location);
}
