package net.dorroria.ccps.obj.panel.map.overlay.listener;

/**
 * Receives alpha changes.
 */

public interface AlphaListener {
    /**
     * Called with the new alpha value each time it changes.
     */
    void onChange(double alpha);
}
