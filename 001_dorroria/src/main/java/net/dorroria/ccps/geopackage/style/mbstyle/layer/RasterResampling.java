package net.dorroria.ccps.geopackage.style.mbstyle.layer;

/**
 * The resampling/interpolation method to use for overscaling, also known as texture magnification filter
 * <ul>
 *     <li><tt>linear</tt> — (default) The resulting color is produced using simple bilinear interpolation. Tends to cause blurriness.</li>
 *     <li><tt>nearest</tt> — Chooses the color from the nearest pixel in the source image. Tends to cause pixelation.</li>
 * </ul>
 */
public enum RasterResampling {

    /**
     * The resulting color is produced using simple bilinear interpolation.
     */
    linear,

    /**
     * Chooses the color from the nearest pixel in the source image.
     */
    nearest;

}
