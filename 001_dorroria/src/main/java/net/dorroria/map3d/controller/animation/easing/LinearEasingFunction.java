/*
 * Straight-line interpolation b + c·t/d is used for all four shapes, so they give identical
 * results; for example b = 10, c = 20, t = 1 and d = 4 give 15.
 */
package net.dorroria.map3d.controller.animation.easing;

class LinearEasingFunction implements EasingFunction {
    @Override
    public double easeIn(double b, double c, double t, double d) {
        return ease(b, c, t, d);
    }

    @Override
    public double easeOut(double b, double c, double t, double d) {
        return ease(b, c, t, d);
    }

    @Override
    public double easeInOut(double b, double c, double t, double d) {
        return ease(b, c, t, d);
    }

    @Override
    public double easeOutIn(double b, double c, double t, double d) {
        return ease(b, c, t, d);
    }

    private double ease(double b, double c, double t, double d) {
        return c * t / d + b;
    }
}
