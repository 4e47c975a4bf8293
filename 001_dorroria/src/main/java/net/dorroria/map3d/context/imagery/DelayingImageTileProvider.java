/*
 * Extends the image tile provider contract with a delay value, in milliseconds, that implementers
 * report.
 */
package net.dorroria.map3d.context.imagery;

public interface DelayingImageTileProvider extends ImageTileProvider {

    int getDelayMillis();
}
