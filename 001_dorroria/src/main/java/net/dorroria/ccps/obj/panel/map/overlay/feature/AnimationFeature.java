package net.dorroria.ccps.obj.panel.map.overlay.feature;

import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;

/**
 * Shifts a feature from a start position to its finish over ANIMATION_TIME milliseconds; the
 * offset returned shrinks to zero at the end.
 */
public abstract class AnimationFeature implements DisplayableFeature {

    /**
     * -1 means the clock has not started; the first getTranslationAmount call after
     * setAnimationRequired sets it.
     */
    private long startTime = -1;
    private Integer startPixelX;
    private Integer startPixelY;
    private Point startPoint;
    private boolean isAnimationRequired = false;

    private static final long ANIMATION_TIME = 1000;

    private FeaturesOverlay<?> parentOverlay;

    /**
     * sets the Parent overlay
     *
     * @param parentOverlay
     */
    public void setParentOverlay(FeaturesOverlay<?> parentOverlay) {

        this.parentOverlay = parentOverlay;

    }

    /**
     * @return the parent overlay
     */
    public FeaturesOverlay<?> getParentOverlay() {

        return parentOverlay;

    }

    /**
     * gets the translation amount required to move the label from its current position to the desired position.
     *
     * @param currentDrawTime the current system time in milliseconds
     * @param projection      the current mapView projection
     * @param finishPoint     the end point of the translation
     * @return the x,y pixel amount of translation
     */
    public net.dorroria.ccps.graphics.Point getTranslationAmount(long currentDrawTime, MapViewport projection, Point finishPoint) {

        net.dorroria.ccps.graphics.Point andFinishPoint = projection.toPixels(finishPoint, null);
        net.dorroria.ccps.graphics.Point transPoint = GraphicsFactory.createPoint(0, 0);

        if (startTime == -1) startTime = currentDrawTime;

        long timeElapsed = currentDrawTime - startTime;

        // Past ANIMATION_TIME the offset stays (0,0), the feature reports cacheable again and the
        // overlay is asked to redraw.
        if (timeElapsed <= ANIMATION_TIME) {

            if (startPixelX != null) transPoint.setX(translate(timeElapsed, startPixelX, andFinishPoint.getX()));
            if (startPixelY != null) transPoint.setY(translate(timeElapsed, startPixelY, andFinishPoint.getY()));

            // A geographic start point, when set, overrides the pixel start values; it is
            // reprojected on every call, so it follows map movement.
            if (startPoint != null) {

                net.dorroria.ccps.graphics.Point andStartPoint = projection.toPixels(startPoint, null);

                transPoint.setX(translate(timeElapsed, andStartPoint.getX(), andFinishPoint.getX()));
                transPoint.setY(translate(timeElapsed, andStartPoint.getY(), andFinishPoint.getY()));

            }

        } else { // animation finished

            isAnimationRequired = false;

            if (getParentOverlay() != null) getParentOverlay().invalidateOverlay();

        }

        return transPoint;

    }

    /**
     * Returns a translation amount based on the proportion of time elapsed
     *
     * @param timeElapsed the time elapsed since animation started
     * @param start       the starting point for the label
     * @param finish      the end point for the label
     * @return the translation amount
     */
    private int translate(long timeElapsed, int start, int finish) {

        final int distance = finish - start;

        // Offset from finish back toward start, shrinking linearly. Example: start 100 and finish
        // 200 give -100 at 0 ms, -50 at 500 ms and 0 at 1000 ms.
        return (distance - (int) (distance * (timeElapsed / (double) ANIMATION_TIME))) * -1;

    }

    /**
     * indicates if an animation is required
     *
     * @return true if required false if not
     */
    public boolean isAnimationRequired() {

        return isAnimationRequired;

    }

    /**
     * sets an animation required ready for next render pass. bases the animation on the start point
     *
     * @param startPoint the start point of the animation
     */
    public void setAnimationRequired(Point startPoint) {

        isAnimationRequired = true;

        // Resetting startTime restarts the clock on the next draw, and the invalidate below
        // triggers that draw.
        startTime = -1;
        this.startPoint = startPoint;

        if (getParentOverlay() != null) getParentOverlay().invalidateOverlay();


    }

    /**
     * sets an animation required ready for next render pass. bases the animation on the start pixel values
     *
     * @param startPixelX the start pixel x of the animation
     * @param startPixelY the start pixel y of the animation
     */
    public void setAnimationRequired(Integer startPixelX, Integer startPixelY) {

        isAnimationRequired = true;

        startTime = -1;
        this.startPixelX = startPixelX;
        this.startPixelY = startPixelY;

        if (getParentOverlay() != null) getParentOverlay().invalidateOverlay();


    }

    @Override
    public boolean equals(Object o) {

        if (o instanceof AnimationFeature) {
            AnimationFeature other = (AnimationFeature) o;
            // Features without an id never compare equal, not even to themselves.
            if (getId() != null && other.getId() != null) {
                return getId().equals(other.getId());
            } else {
                return false;
            }
        }

        return false;

    }

    @Override
    public boolean isCacheable() {
        return !isAnimationRequired;
    }

    @Override
    public String getData(String dataName) {
        return null;
    }
}
