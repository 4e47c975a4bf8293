package net.dorroria.ccps;

import net.dorroria.ccps.graphics.DisplayMetrics;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.JavaGuiGraphicsFactory;

/**
 * Stand-in for the screen and the UI thread in tests that parse screens and widgets, where no
 * JavaFX toolkit runs: the desktop's fixed 96 dpi metrics on a 1280x800 screen, and UI work run
 * at once on the calling thread. restore() puts the program's own back.
 */
public final class HeadlessPlatform {

    private HeadlessPlatform() {
    }

    public static void install() {
        GraphicsFactory.IMPL = new JavaGuiGraphicsFactory() {
            @Override
            protected DisplayMetrics _getDisplayMetrics() {
                DisplayMetrics metrics = new DisplayMetrics();
                metrics.densityDpi = 96;
                metrics.xdpi = metrics.ydpi = 96f;
                metrics.density = metrics.scaledDensity = 96f / 160f;
                metrics.widthPixels = 1280;
                metrics.heightPixels = 800;
                return metrics;
            }
        };
        ThreadDispatcher.IMPL = new JavaGuiThreadDispatcher() {
            @Override
            protected void _runOnUiThread(Runnable runnable) {
                runnable.run();
            }
        };
    }

    public static void restore() {
        GraphicsFactory.IMPL = new JavaGuiGraphicsFactory();
        ThreadDispatcher.IMPL = new JavaGuiThreadDispatcher();
    }
}
