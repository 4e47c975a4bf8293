/*
 * Gives static access to the platform's sensor observers. IMPL must be assigned a concrete
 * subclass, as ProductXGUI does, before either getter is called, or the getters throw
 * NullPointerException. Each getter forwards to the matching protected method.
 */
package net.dorroria.observations;

import net.dorroria.productx.observations.BatterySensorObserver;
import net.dorroria.productx.observations.GPSSensorObserver;

public abstract class SensorObserverFactory {

    public static SensorObserverFactory IMPL;

    public static GPSSensorObserver getGPSSensorObserver() {
        return IMPL._getGPSSensorObserver();
    }

    public static BatterySensorObserver getBatterySensorObserver() {
        return IMPL._getBatterySensorObserver();
    }

    protected abstract GPSSensorObserver _getGPSSensorObserver();
    
    protected abstract BatterySensorObserver _getBatterySensorObserver();
}
