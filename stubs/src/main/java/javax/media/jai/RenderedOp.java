/*
 * Stand-in for JAI core's javax.media.jai.RenderedOp (JAI is not served by Maven Central):
 * the result of JAI.create, already rendered.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;

public class RenderedOp {

    private final BufferedImage image;

    RenderedOp(BufferedImage image) {
        this.image = image;
    }

    public BufferedImage getAsBufferedImage() {
        return image;
    }
}
