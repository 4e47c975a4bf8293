/*
 * Animates a fling of the map by moving the viewport centre along the fling direction under
 * constant deceleration, so that movement stops after 500 ms. The constructor fixes the speed, the
 * direction and the starting centre. Each stepAnimation call recomputes the total displacement
 * from that start, then re-centres and invalidates the map.
 */
package net.dorroria.ccps.obj.panel.map.mapview;

import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;

class DecelerationAnimator extends Animator {

    private static final long ANIMATION_DURATION = 500; // After this time the velocity hits zero

    private MapView mapView;

    private float deceleration;
    private float velocity;

    private float coeffX;
    private float coeffY;

    private PointD startCenterPoint;

    private Point pixCenterPt = GraphicsFactory.createPoint();

    public DecelerationAnimator(MapView mapView, float velocityX, float velocityY) {
        super(ANIMATION_DURATION);
        this.mapView = mapView;
        velocity = (float) Math.hypot(velocityX, velocityY);
        // Chosen so the speed v - a*t reaches zero at 0.5 s, which gives a = 2v; the total travel
        // is then v/4, e.g. 250 pixels for 1000.
        deceleration = velocity / (ANIMATION_DURATION / 1000f);
        // These unit direction components avoid dividing by zero when there is no velocity; the
        // distance is then zero, so the value 1 has no effect.
        coeffX = (velocity == 0) ? 1 : velocityX / velocity;
        coeffY = (velocity == 0) ? 1 : velocityY / velocity;
        startCenterPoint = mapView.getViewport().getCenter();
    }

    @Override
    public void stepAnimation(double  progressPercent) {
        // A progress of 1 maps to 0.5 s, the full duration.
        float timePassedSeconds = (float)((double) ANIMATION_DURATION * progressPercent) / 1000f;
        float distance = velocity * timePassedSeconds - deceleration * timePassedSeconds * timePassedSeconds / 2f;
        // The start point is converted to pixels again on every step, so each step places the
        // centre at start plus distance rather than adding to the last step.
        mapView.getViewport().toPixels(startCenterPoint, pixCenterPt);
        int newX = pixCenterPt.getX() + Math.round(distance * coeffX);
        int newY = pixCenterPt.getY() + Math.round(distance * coeffY);
        mapView.getViewport().setCenter(GraphicsFactory.createPoint(newX, newY));
        mapView.invalidateMap();
    }

}
