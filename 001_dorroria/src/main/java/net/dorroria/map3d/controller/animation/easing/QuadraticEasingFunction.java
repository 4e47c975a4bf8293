/*
 * Quadratic curves over p = t/d: easeIn gives b + c·p², and easeOut gives b − c·p·(p − 2), which
 * rises fast and levels off at b + c.
 */
package net.dorroria.map3d.controller.animation.easing;

class QuadraticEasingFunction implements EasingFunction {
    @Override
    public double easeIn(double b, double c, double t, double d) {
        return c * (t /= d) * t + b;
    }

    @Override
    public double easeOut(double b, double c, double t, double d) {
        return -c * (t /= d) * (t - 2) + b;
    }

    @Override
    public double easeInOut(double b, double c, double t, double d) {
        if ((t /= d / 2) < 1) return c / 2 * t * t + b;
        // In the second half, --t moves t from the range [1, 2] down to [0, 1] before the inverted
        // parabola is applied.
        return -c / 2 * ((--t) * (t - 2) - 1) + b;
    }

    @Override
    public double easeOutIn(double b, double c, double t, double d) {
        if (t < d / 2) return easeOut(b, c / 2, t * 2, d);
        return easeIn(b + c / 2, c / 2, t * 2 - d, d);
    }
}
