/*
 * JavaFX arc menu item that adds no behavior of its own.
 */
package net.dorroria.ccps.obj.panel.arcmenu;

public class JavaGuiArcMenuItem extends ArcMenuItem {

    public JavaGuiArcMenuItem() {
    }
}
