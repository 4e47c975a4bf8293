/*
 * Supplies the JavaFX screen renderers, a JavaGuiScreenRenderer for plain screens and a
 * JavaGuiTabbedScreenRenderer for tabbed ones.
 */
package net.dorroria.ccps.obj.screen;

public class JavaGuiScreenRendererFactory extends ScreenRendererFactory {

    @Override
    protected ScreenRenderer _getScreenRenderer(Screen screen) {
        return new JavaGuiScreenRenderer(screen);
    }

    @Override
    protected ScreenRenderer _getTabbedScreenRenderer(TabbedScreen screen) {
        return new JavaGuiTabbedScreenRenderer(screen);
    }

}
