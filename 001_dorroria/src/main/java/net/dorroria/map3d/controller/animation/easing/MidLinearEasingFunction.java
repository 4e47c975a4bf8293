/*
 * Wraps another curve and replaces the middle stretch of its in-out and out-in shapes with a
 * straight line. That line joins the wrapped curve's values at the two cut points, while easeIn
 * and easeOut pass straight through. The two-argument constructor makes the cut symmetric, ending
 * at 1 − linearStart.
 */
package net.dorroria.map3d.controller.animation.easing;

public class MidLinearEasingFunction implements EasingFunction {
    private EasingFunction ease;
    /**
     * linearStart and linearEnd are fractions of the duration; each call multiplies them by d and
     * floors the result to get the cut times.
     */
    private double linearStart;
    private double linearEnd;

    public MidLinearEasingFunction(EasingFunction ease, double linearStart) {
        this(ease, linearStart, 1d - linearStart);
    }

    public MidLinearEasingFunction(EasingFunction ease, double linearStart, double linearEnd) {
        this.ease = ease;
        this.linearStart = linearStart;
        this.linearEnd = linearEnd;
    }

    @Override
    public double easeIn(double b, double c, double t, double d) {
        return ease.easeIn(b, c, t, d);
    }

    @Override
    public double easeOut(double b, double c, double t, double d) {
        return ease.easeOut(b, c, t, d);
    }

    @Override
    public double easeInOut(double b, double c, double t, double d) {
        // Example: d = 1000 and linearStart 0.25 give t1 = 250 and t2 = 750. A t of 500 then
        // yields a = 0.5, halfway between the wrapped values at 250 and 750.
        double t1 = Math.floor(d * linearStart);
        double t2 = Math.floor(d * linearEnd);
        if (t < t1 || t > t2) {
            return ease.easeInOut(b, c, t, d);
        } else {
            double e1 = ease.easeInOut(b, c, t1, d);
            double e2 = ease.easeInOut(b, c, t2, d);
            double a = (t - t1) / (t2 - t1);
            return e1 + (e2 - e1) * a;
        }
    }

    @Override
    public double easeOutIn(double b, double c, double t, double d) {
        double t1 = Math.floor(d * linearStart);
        double t2 = Math.floor(d * linearEnd);
        if (t < t1 || t > t2) {
            return ease.easeOutIn(b, c, t, d);
        } else {
            double e1 = ease.easeOutIn(b, c, t1, d);
            double e2 = ease.easeOutIn(b, c, t2, d);
            double a = (t - t1) / (t2 - t1);
            return e1 + (e2 - e1) * a;
        }
    }
}
