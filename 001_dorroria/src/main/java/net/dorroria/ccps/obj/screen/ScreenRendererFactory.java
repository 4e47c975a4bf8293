/*
 * Static entry point that hands renderer creation to whichever platform factory has been stored in
 * IMPL; every call fails if IMPL is still null.
 */
package net.dorroria.ccps.obj.screen;

public abstract class ScreenRendererFactory {

    public static ScreenRendererFactory IMPL;

    public static ScreenRenderer getScreenRenderer(Screen screen) {
        return IMPL._getScreenRenderer(screen);
    }

    protected abstract ScreenRenderer _getScreenRenderer(Screen screen);

    public static ScreenRenderer getTabbedScreenRenderer(TabbedScreen screen) {
        return IMPL._getTabbedScreenRenderer(screen);
    }

    protected abstract ScreenRenderer _getTabbedScreenRenderer(TabbedScreen screen);
}
