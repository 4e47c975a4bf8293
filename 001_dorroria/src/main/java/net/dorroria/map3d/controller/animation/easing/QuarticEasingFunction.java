/*
 * Quartic curves over p = t/d: easeIn gives b + c·p⁴ and easeOut gives b − c·((p − 1)⁴ − 1), both
 * sharper near the ends than the cubic ones.
 */
package net.dorroria.map3d.controller.animation.easing;

class QuarticEasingFunction implements EasingFunction {
    @Override
    public double easeIn(double b, double c, double t, double d) {
        return c * (t /= d) * t * t * t + b;
    }

    @Override
    public double easeOut(double b, double c, double t, double d) {
        return -c * ((t = t / d - 1) * t * t * t - 1) + b;
    }

    @Override
    public double easeInOut(double b, double c, double t, double d) {
        if ((t /= d / 2) < 1) return c / 2 * t * t * t * t + b;
        // At t = d the halved time is 2, t -= 2 makes it 0, and the result is b − c/2·(−2) = b +
        // c.
        return -c / 2 * ((t -= 2) * t * t * t - 2) + b;
    }

    @Override
    public double easeOutIn(double b, double c, double t, double d) {
        if (t < d / 2) return easeOut(b, c / 2, t * 2, d);
        return easeIn(b + c / 2, c / 2, t * 2 - d, d);
    }
}
