/*
 * Exponential curves built on powers of 2: easeIn gives b + c·2^(10(t/d − 1)), which is still
 * c/1024 above b at t = 0, so the endpoints are special-cased.
 */
package net.dorroria.map3d.controller.animation.easing;

class ExponentialEasingFunction implements EasingFunction {
    @Override
    public double easeIn(double b, double c, double t, double d) {
        return (t == 0) ? b : c * Math.pow(2, 10 * (t / d - 1)) + b;
    }

    @Override
    public double easeOut(double b, double c, double t, double d) {
        return (t == d) ? b + c : c * (-Math.pow(2, -10 * t / d) + 1) + b;
    }

    @Override
    public double easeInOut(double b, double c, double t, double d) {
        // The two endpoint checks return exactly b and b + c. Between them the time is halved, and
        // --t shifts the second half onto the decaying branch.
        if (t == 0) return b;
        else if (t == d) return b + c;
        else if ((t /= d / 2) < 1) return c / 2 * Math.pow(2, 10 * (t - 1)) + b;
        return c / 2 * (-Math.pow(2, -10 * --t) + 2) + b;
    }

    @Override
    public double easeOutIn(double b, double c, double t, double d) {
        if (t < d / 2) return easeOut(b, c / 2, t * 2, d);
        return easeIn(b + c / 2, c / 2, t * 2 - d, d);
    }
}
