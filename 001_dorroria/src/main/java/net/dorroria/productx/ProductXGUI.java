/*
 * Its static initializer runs once, when the class is first initialized. It registers the
 * loadables, installs the sensor observer factory into SensorObserverFactory.IMPL so that the
 * static getters there work, and registers the staged-change glow.
 */
package net.dorroria.productx;

import net.dorroria.ccps.CCPSJavaGui;
import net.dorroria.ccps.script.JavaGuiProductXCCPSLoadables;
import net.dorroria.ccps.script.loadables.CCPSLoadableFinder;
import net.dorroria.observations.SensorObserverFactory;
import net.dorroria.productx.observations.JavaGuiSensorObserverFactory;
import net.dorroria.productx.portfolios.staging.StagedChangeFeatureGlow;

public abstract class ProductXGUI extends CCPSJavaGui {
	
    static {
    	CCPSLoadableFinder.registerCCPSLoadables(new JavaGuiProductXCCPSLoadables());
        SensorObserverFactory.IMPL = new JavaGuiSensorObserverFactory();
        
        StagedChangeFeatureGlow.registerInstance();
    }

}
