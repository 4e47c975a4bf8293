package net.dorroria.ccps.hardware.location;

import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * A location that scripts create and fill in themselves (e.g. to set the user's location by hand).
 * Its provider is "manual" and its time the moment it was created.
 */
public class SimpleLocation extends JavaGuiLocation implements CCPSLoadable {

    public static final String PROVIDER = "manual";

    public SimpleLocation() {
        super(PROVIDER);
        setTime(System.currentTimeMillis());
    }
}
