package net.dorroria.ccps.obj.panel.map.overlay.feature;

/**
 * Marker interface indicating that a shape supports a deferred label.
 */
public interface SupportsDeferredLabels {

}
