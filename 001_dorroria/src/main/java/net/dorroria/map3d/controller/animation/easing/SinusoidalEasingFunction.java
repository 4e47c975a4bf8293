/*
 * Sinusoidal curves: easeIn and easeOut follow a quarter cosine or sine wave, and easeInOut
 * follows a half cosine wave, −c/2·(cos(πt/d) − 1) + b, which passes b + c/2 at t = d/2.
 */
package net.dorroria.map3d.controller.animation.easing;

class SinusoidalEasingFunction implements EasingFunction {
    @Override
    public double easeIn(double b, double c, double t, double d) {
        return -c * Math.cos(t / d * (Math.PI / 2)) + c + b;
    }

    @Override
    public double easeOut(double b, double c, double t, double d) {
        return c * Math.sin(t / d * (Math.PI / 2)) + b;
    }

    @Override
    public double easeInOut(double b, double c, double t, double d) {
        return -c / 2 * (Math.cos(Math.PI * t / d) - 1) + b;
    }

    @Override
    public double easeOutIn(double b, double c, double t, double d) {
        if (t < d / 2) return easeOut(b, c / 2, t * 2, d);
        return easeIn(b + c / 2, c / 2, t * 2 - d, d);
    }
}
