/*
 * Stand-in for JAI core's javax.media.jai.JAI (JAI is not served by Maven Central).
 * Only the operation the application calls: "warp" (source image, Warp, Interpolation), whose
 * result has the source's bounds, as in JAI.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;

public final class JAI {

    private JAI() {
    }

    public static RenderedOp create(String operation, ParameterBlock parameters) {
        if (!"warp".equalsIgnoreCase(operation)) {
            throw new IllegalArgumentException("Unsupported operation " + operation);
        }
        BufferedImage src = (BufferedImage) parameters.getRenderedSource(0);
        WarpPerspective warp = (WarpPerspective) parameters.getObjectParameter(0);
        Interpolation interpolation = parameters.getNumParameters() > 1
                ? (Interpolation) parameters.getObjectParameter(1)
                : Interpolation.getInstance(Interpolation.INTERP_NEAREST);
        BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < dst.getHeight(); y++) {
            for (int x = 0; x < dst.getWidth(); x++) {
                double[] s = warp.mapDestPoint(x + 0.5, y + 0.5);
                dst.setRGB(x, y, interpolation.sample(src, s[0], s[1]));
            }
        }
        return new RenderedOp(dst);
    }
}
