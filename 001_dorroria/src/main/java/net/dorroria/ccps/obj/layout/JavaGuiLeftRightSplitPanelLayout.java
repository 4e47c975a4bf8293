/*
 * JavaFX variant of the left/right split layout with empty bodies: render and
 * getLastRenderedScreenId return null, shouldDismiss returns false, and the screen-change, reload
 * and destroy calls have no effect.
 */
package net.dorroria.ccps.obj.layout;

import javafx.scene.Parent;

import net.dorroria.ccps.RenderState;

public class JavaGuiLeftRightSplitPanelLayout extends LeftRightSplitPanelLayout {

    public Parent render() {
        return null;
    }

    public void changeScreen(String newScreenId, RenderState renderState, boolean addHistory) {

    }

    @Override
    public void destroy() {

    }

    @Override
    public String getLastRenderedScreenId() {
        return null;
    }

    public void reload() {

    }

    @Override
    public boolean shouldDismiss() {
        return false;
    }

    @Override
    public void changeScreenAsContext(String newScreenId, RenderState renderState, boolean addHistory) {

    }
}
