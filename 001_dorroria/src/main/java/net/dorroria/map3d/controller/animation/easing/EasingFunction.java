/*
 * Easing contract plus a registry of shared curve instances: each method maps an elapsed time t
 * within duration d to a value that runs from b toward b + c. Callers pick a curve from Factory
 * and then one of four shapes. For the implementations here the shapes give b at t = 0 and b + c
 * at t = d, and easeOutIn passes b + c/2 at the midpoint.
 */
package net.dorroria.map3d.controller.animation.easing;

/**
 * Easing functions take the start value (b), the total change (c),
 * the elapsed time (t) and the duration (d).
 */
public interface EasingFunction {
    double easeIn(double b, double c, double t, double d);

    double easeOut(double b, double c, double t, double d);

    double easeInOut(double b, double c, double t, double d);

    double easeOutIn(double b, double c, double t, double d);

    /**
     * Factory creates one instance per curve when the class loads, and each accessor returns that
     * same object on every call. These implementations keep no fields, so one object can be
     * shared.
     */
    class Factory {
        private static final EasingFunction linear = new LinearEasingFunction();
        private static final EasingFunction quad = new QuadraticEasingFunction();
        private static final EasingFunction cubic = new CubicEasingFunction();
        private static final EasingFunction quart = new QuarticEasingFunction();
        private static final EasingFunction quint = new QuinticEasingFunction();
        private static final EasingFunction circ = new CircularEasingFunction();
        private static final EasingFunction sin = new SinusoidalEasingFunction();
        private static final EasingFunction exp = new ExponentialEasingFunction();

        public static EasingFunction linear() {
            return linear;
        }

        public static EasingFunction quadratic() {
            return quad;
        }

        public static EasingFunction cubic() {
            return cubic;
        }

        public static EasingFunction quartic() {
            return quart;
        }

        public static EasingFunction quintic() {
            return quint;
        }

        public static EasingFunction circular() {
            return circ;
        }

        public static EasingFunction sinusoidal() {
            return sin;
        }

        public static EasingFunction exponential() {
            return exp;
        }
    }
}
