/*
 * Stand-in for JAI core's javax.media.jai.Interpolation (JAI is not served by Maven Central).
 * Only the members the application calls: nearest neighbour and bilinear sampling.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;

public class Interpolation {

    public static final int INTERP_NEAREST = 0;
    public static final int INTERP_BILINEAR = 1;

    private final int type;

    private Interpolation(int type) {
        this.type = type;
    }

    public static Interpolation getInstance(int type) {
        if (type != INTERP_NEAREST && type != INTERP_BILINEAR) {
            throw new IllegalArgumentException("Unsupported interpolation type " + type);
        }
        return new Interpolation(type);
    }

    /** Samples src at the continuous pixel position (x, y); pixel centres lie at integer + 0.5. Outside: 0. */
    int sample(BufferedImage src, double x, double y) {
        if (type == INTERP_NEAREST) {
            return pixel(src, (int) Math.floor(x), (int) Math.floor(y));
        }
        double fx = x - 0.5, fy = y - 0.5;
        int x0 = (int) Math.floor(fx), y0 = (int) Math.floor(fy);
        double ax = fx - x0, ay = fy - y0;
        int p00 = pixel(src, x0, y0), p10 = pixel(src, x0 + 1, y0);
        int p01 = pixel(src, x0, y0 + 1), p11 = pixel(src, x0 + 1, y0 + 1);
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            double top = ((p00 >>> shift) & 0xff) * (1 - ax) + ((p10 >>> shift) & 0xff) * ax;
            double bottom = ((p01 >>> shift) & 0xff) * (1 - ax) + ((p11 >>> shift) & 0xff) * ax;
            result |= ((int) Math.round(top * (1 - ay) + bottom * ay) & 0xff) << shift;
        }
        return result;
    }

    private static int pixel(BufferedImage src, int x, int y) {
        if (x < 0 || y < 0 || x >= src.getWidth() || y >= src.getHeight()) {
            return 0;
        }
        return src.getRGB(x, y);
    }
}
