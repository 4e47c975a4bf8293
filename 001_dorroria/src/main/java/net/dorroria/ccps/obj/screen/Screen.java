/*
 * Holds a screen's panel, button bar and dismiss behaviour, and passes all view work to a platform
 * renderer obtained from ScreenRendererFactory when the screen is constructed. Dismissal runs the
 * screen's OnDismiss script action. The button bar can be given directly or through a Ref that is
 * resolved lazily by id. Button-bar visibility is kept in a static flag, so every Screen reads and
 * writes the same value.
 */
package net.dorroria.ccps.obj.screen;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.Ref;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.action.Action;
import net.dorroria.ccps.obj.action.OnDismiss;
import net.dorroria.ccps.obj.panel.Panel;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.obj.widget.buttonbar.ButtonBar;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.ScriptRunner;

public class Screen extends ScreenType {

    /**
     * 450 density-independent pixels converted once, when the class is initialised, using the
     * platform's graphics factory.
     */
    public static final int CONTEXT_WIDTH = GraphicsFactory.convertDipsToPixels(450);
    private Panel panel;
    private ButtonBar buttonBar;
    /**
     * Static, so hiding the bar on one screen is seen by isButtonBarVisible() on every other
     * screen.
     */
    private static boolean buttonBarVisibile = true;
    private Ref buttonBarRef;
    private boolean isContext = false;
    /**
     * Runs as each Screen is constructed, so ScreenRendererFactory.IMPL must be assigned before
     * the first Screen is created.
     */
    private ScreenRenderer screenRenderer = ScreenRendererFactory.getScreenRenderer(this);

    @Override
    @ScriptCallable
    public boolean shouldDismiss() {
        Action onDismissAction = getOnDismissAction();
        if (onDismissAction != null) {
            // The script's result decides the outcome only when it is a Boolean; a script
            // returning false keeps the screen open, while null or a non-Boolean result falls
            // through to true.
            Object returnObj = ScriptRunner.runScript(onDismissAction.getScript(), this, onDismissAction.isAsynchronous());
            if (returnObj != null && returnObj instanceof Boolean) {
                return (Boolean) returnObj;
            }
        }
        return true;
    }

    @Override
    public void runDismissScript() {
        Action onDismissAction = getOnDismissAction();
        if (onDismissAction != null) {
            ScriptRunner.runScript(onDismissAction.getScript(), this, onDismissAction.isAsynchronous());
        }
    }

    private Action getOnDismissAction() {
        return findAction(OnDismiss.class);
    }

    public Panel getPanel() {
        return panel;
    }

    public void setPanel(Panel panel) {
        this.panel = panel;
    }

    public ButtonBar getButtonBar() {
        // Resolves the Ref through Display only on first access and caches the result, so a later
        // change to buttonBarRef is ignored once a bar has been found.
        if (buttonBar == null && buttonBarRef != null) {
            buttonBar = (ButtonBar) Display.getComponent(buttonBarRef.getId());
        }
        return buttonBar;
    }

    public void setButtonBar(ButtonBar buttonBar) {
        this.buttonBar = buttonBar;
    }

    public void setButtonBarRef(Ref buttonBarRef) {
        this.buttonBarRef = buttonBarRef;
    }

    public void toggleButtonBar() {
        // Reads the field rather than getButtonBar(), so a bar known only by Ref that has not yet
        // been resolved, or a bar with no view yet, leaves the flag unchanged.
        if (buttonBar != null && buttonBar.getView() != null) {
            if (buttonBarVisibile) {
                setButtonBarVisible(false);
            } else {
                setButtonBarVisible(true);
            }
        }
    }

    public void setButtonBarVisible(boolean visible) {
        // The shared flag is updated before the renderer, so the flag holds the new value even if
        // the renderer has no view yet.
        buttonBarVisibile = visible;
        screenRenderer.setButtonBarVisible(visible);
    }

    public boolean isButtonBarVisible() {
        return buttonBarVisibile;
    }

    @Override
    public Object getView() {
        return screenRenderer.getView();
    }

    @Override
    public Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        return screenRenderer.render(styles, parentView, parent, renderState);
    }

    @Override
    public void destroy() {
        screenRenderer.destroy();
    }

    @Override
    protected void reloadWidget() {
        screenRenderer.reloadWidget();
    }

    public void setContext(boolean isContext) {
        this.isContext = isContext;
    }

    public boolean isContext() {
        return isContext;
    }

    @ScriptCallable
    public void hide() {
        screenRenderer.hide();
    }
}
