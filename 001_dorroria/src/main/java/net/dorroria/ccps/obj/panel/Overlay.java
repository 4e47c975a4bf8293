package net.dorroria.ccps.obj.panel;

/**
 * Pairs a panel with the integer z-index it is drawn at; both values are fixed when it is
 * constructed.
 */
public class Overlay {
    private int zIndex;
    private Panel panel;

    public Overlay(Panel panel, int zIndex) {
        this.panel = panel;
        this.zIndex = zIndex;
    }

    public int getzIndex() {
        return zIndex;
    }

    public Panel getPanel() {
        return panel;
    }
}
