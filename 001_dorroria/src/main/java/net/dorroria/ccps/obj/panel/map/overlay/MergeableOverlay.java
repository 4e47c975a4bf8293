/*
 * Contract for overlays reporting, from a string, whether they are mergeable, plus their service
 * endpoint.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

public interface MergeableOverlay
{
    @SuppressWarnings ("BooleanMethodIsAlwaysInverted")
    boolean isMergeable(String other);


    String getServiceEndpoint();
}
