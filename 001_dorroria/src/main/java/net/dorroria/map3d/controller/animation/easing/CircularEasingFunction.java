/*
 * Circular curves: easeIn returns b + c·(1 − √(1 − (t/d)²)), flat at the start and steep at the
 * end, and easeOut mirrors it.
 */
package net.dorroria.map3d.controller.animation.easing;

class CircularEasingFunction implements EasingFunction {
    @Override
    public double easeIn(double b, double c, double t, double d) {
        return -c * (Math.sqrt(1 - (t /= d) * t) - 1) + b;
    }

    @Override
    public double easeOut(double b, double c, double t, double d) {
        return c * Math.sqrt(1 - (t = t / d - 1) * t) + b;
    }

    @Override
    public double easeInOut(double b, double c, double t, double d) {
        // The time is rescaled to half-durations, so t < 1 means the first half; in the second
        // branch t -= 2 moves t onto the mirrored arc.
        if ((t /= d / 2) < 1) return -c / 2 * (Math.sqrt(1 - t * t) - 1) + b;
        return c / 2 * (Math.sqrt(1 - (t -= 2) * t) + 1) + b;
    }

    @Override
    public double easeOutIn(double b, double c, double t, double d) {
        if (t < d / 2) return easeOut(b, c / 2, t * 2, d);
        return easeIn(b + c / 2, c / 2, t * 2 - d, d);
    }
}
