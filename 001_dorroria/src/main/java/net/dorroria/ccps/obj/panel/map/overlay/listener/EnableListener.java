package net.dorroria.ccps.obj.panel.map.overlay.listener;

/**
 * Receives changes to overlay enablement.
 */

public interface EnableListener {
    /**
     * Called with the new enabled state each time enablement changes.
     */
    void onChange(boolean isEnabled);
}
