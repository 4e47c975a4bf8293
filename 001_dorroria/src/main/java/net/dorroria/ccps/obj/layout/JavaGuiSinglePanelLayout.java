/*
 * Shows one screen at a time inside a JavaFX StackPane and can slide a second screen over it as a
 * context panel. render and changeScreen both go through showScreen, which destroys the previous
 * screen before rendering the next one. The pane is created on the first render, so render must
 * run before changeScreen or a context screen uses it.
 */
package net.dorroria.ccps.obj.layout;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.HistoryItem;
import net.dorroria.ccps.NavigationHandler;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.obj.Component;
import net.dorroria.ccps.obj.screen.Screen;
import net.dorroria.ccps.obj.screen.ScreenType;
import net.dorroria.ccps.obj.skin.CssGenerator;
import net.dorroria.ccps.script.Display;

public class JavaGuiSinglePanelLayout extends SinglePanelLayout {

    /**
     * Created lazily by render and dropped by destroy; it holds the main screen and any context
     * screens layered above it.
     */
    private StackPane stackPane;

    /**
     * Null until the first showScreen call, which is how showScreen knows there is no earlier
     * screen to remove.
     */
    private String lastScreenRenderedId = null;

    public Parent render() {
        if (stackPane == null) {
            stackPane = new StackPane();
            // The generated stylesheet is attached once, when the pane is created.
            stackPane.getStylesheets().add(CssGenerator.getCssFile().toUri().toString());
        }

        RenderState renderState = null;
        // Calling render twice with no screen change gives NEW, then SAME; the flag is passed on
        // to the screen's own render.
        if (lastScreenRenderedId != null && lastScreenRenderedId.equals(getScreenId())) {
            renderState = RenderState.SAME;
        } else {
            renderState = RenderState.NEW;
        }

        showScreen(renderState);

        return stackPane;
    }

    public void changeScreen(String newScreenId, RenderState renderState, boolean addHistory) {
        if (addHistory && renderState.equals(RenderState.NEW)) {
            // The outgoing id is recorded before setScreenId overwrites it; SAME renders never add
            // history.
            NavigationHandler.getInstance().pushHistory(new HistoryItem(getScreenId(), HistoryItem.HistoryLocation.main));
        }

        setScreenId(newScreenId);

        showScreen(renderState);
    }

    public void changeScreenAsContext(String newScreenId, RenderState renderState, boolean addHistory) {
        showScreenAsContext(newScreenId, renderState);
    }

    private void showScreen(RenderState renderState) {
        String screenId = getScreenId();
        // Remove the previous screen
        if (lastScreenRenderedId != null) {
            // The previous screen is destroyed and all stack children are removed, including any
            // context panels.
            ScreenType screen = AppContext.getScreen(lastScreenRenderedId);
            screen.destroy();
            stackPane.getChildren().clear();
        }
        // Add the new screen
        ScreenType screen = AppContext.getScreen(screenId);
        // Marked as displayed before rendering, so the check below can tell whether rendering
        // moved elsewhere.
        NavigationHandler.getInstance().setDisplayedScreenId(screenId);
        Parent renderedScreen = (Parent) screen.render(AppContext.getStyles(), stackPane, null, renderState);

        // Only add the rendered screen if it is still the displayed one after rendering
        if (NavigationHandler.getInstance().getDisplayedScreenId().equals(screenId)) {
            // Skipped when rendering changed the displayed screen id, so an outdated view is not
            // added.
            stackPane.getChildren().add(renderedScreen);
        }
        // Recorded even when the view was not added, so the next showScreen still destroys this
        // screen.
        lastScreenRenderedId = getScreenId();
    }
    /**
     * Show a screen as a context panel on top of the {@link StackPane}.
     */
    private void showScreenAsContext(String newScreenId, RenderState renderState) {
        ScreenType screen  = AppContext.getScreen(newScreenId);
        ((Screen) screen).setContext(true);

        Parent renderedScreen = (Parent) screen.render(AppContext.getStyles(), stackPane, null, renderState);
        // Assumes a context screen renders to a VBox; any other Parent type throws
        // ClassCastException here.
        VBox bgPane = (VBox) renderedScreen;
        // move the pane left by the context width, out of view
        bgPane.setTranslateX(-1 * Screen.CONTEXT_WIDTH);
        // add the context screen to the stack pane
        stackPane.getChildren().add(bgPane);

        // slide the context screen back to the origin
        final Timeline tl = new Timeline();
        // Animates translateX from -CONTEXT_WIDTH to 0 over 200 ms, easing out, so the panel
        // slides in from the left.
        KeyValue kv = new KeyValue(bgPane.translateXProperty(), 0, Interpolator.EASE_OUT);
        KeyFrame kf = new KeyFrame(Duration.millis(200), kv);
        tl.getKeyFrames().add(kf);

        tl.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Display's context-rendering flag is cleared only once the slide finishes.
                Display.setRenderingScreenAsContextMenu(false);
            }
        });

        tl.play();

        // Add a handler to the 'old' window to listen for mouse clicks on the background pane
        // When it does, dismiss the new screen...
        if (getScreenId() != null) {
            // The filter sits on the main screen's view and looks up the context screen by id at
            // press time. A press anywhere on the background hides the context screen if it still
            // exists, before the background's own controls see the event.
            Component component = Display.getComponent(getScreenId());
            if (component != null && component instanceof Screen) {
                Screen bgRenderedScreen = (Screen) component;

                ((Node) bgRenderedScreen.getView()).addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent mouseEvent) {
                        Component component = Display.getComponent(newScreenId);
                        if (component != null && component instanceof Screen) {
                            ((Screen) component).hide();
                        }
                    }
                });
            }
        }
    }

    /**
     * Only the pane reference is dropped; lastScreenRenderedId is kept, and the next render builds
     * a new pane.
     */
    public void destroy() {
        if (stackPane != null) {
            stackPane = null;
        }
    }

    @Override
    public String getLastRenderedScreenId() {
        return lastScreenRenderedId;
    }

    public void reload() {

    }

    /**
     * Defers to the current screen's own answer; with no screen id, or no Screen component for it,
     * the layout can be dismissed.
     */
    public boolean shouldDismiss() {
        if (getScreenId() != null) {
            Component screen = Display.getComponent(getScreenId());
            if (screen != null && screen instanceof Screen) {
                return ((Screen) screen).shouldDismiss();
            }
        }
        return true;
    }
}
