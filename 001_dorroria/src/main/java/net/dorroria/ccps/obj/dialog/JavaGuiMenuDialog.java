/*
 * Shows a Menu as a modal dialog: show links the menu to this dialog, calls its destroy, then sets
 * it as the panel of a new Screen shown with a fresh render state.
 */
package net.dorroria.ccps.obj.dialog;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.obj.menu.Menu;
import net.dorroria.ccps.obj.screen.Screen;
import net.dorroria.ccps.script.Display;

public class JavaGuiMenuDialog extends JavaGuiCCPSDialog implements MenuDialog {

    private Menu menu;

    JavaGuiMenuDialog(Menu menu) {
        super(Display.DialogType.MODAL);
        this.menu = menu;
    }

    @Override
    public void show() {
        menu.setDialog(this);
        menu.destroy();
        Screen screen = new Screen();
        screen.setPanel(menu);
        showScreen(screen, RenderState.NEW, true);
    }
}
