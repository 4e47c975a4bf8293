package net.dorroria.ccps.geopackage.style.mbstyle.transition;

/**
 * The style-wide transition of a MapBox style, in milliseconds.
 */
public class MapBoxTransition {

    private final double duration;
    private final double delay;

    public MapBoxTransition(double duration, double delay) {
        this.duration = duration;
        this.delay = delay;
    }
}
