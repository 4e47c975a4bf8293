/*
 * Lets a feature be told which script function id to run when it is selected.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature;

public interface FunctionSelectFeature {
	void setFeatureSelectedFunction(String functionId);
}
