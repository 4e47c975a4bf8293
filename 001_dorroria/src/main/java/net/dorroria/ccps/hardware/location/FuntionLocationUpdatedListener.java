/*
 * Bridges location updates to script code. A script creates the listener with a function id, and
 * each locationUpdated call runs that script function through Functions.callFunction with the new
 * Location as its argument.
 */
package net.dorroria.ccps.hardware.location;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class FuntionLocationUpdatedListener implements LocationUpdatedListener, CCPSLoadable {

    private String functionId;

    @ScriptCallable
    public static FuntionLocationUpdatedListener createListener(String functionId) {
        return new FuntionLocationUpdatedListener(functionId);
    }

    private FuntionLocationUpdatedListener(String functionId) {
        this.functionId = functionId;
    }

    @Override
    public void locationUpdated(Location newLocation) {
        Functions.callFunction(functionId, newLocation);
    }

}
