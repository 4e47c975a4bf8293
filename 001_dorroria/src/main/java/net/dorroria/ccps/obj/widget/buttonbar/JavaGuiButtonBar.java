/*
 * Renders the bar into a centred HBox where each rendered bar button may grow to share the spare
 * width. The node is then wrapped by the layout helper and given a background when a style
 * matches. The built node is cached: render builds it only while view is null, destroy clears it
 * and tears down the buttons, and reloadWidget hands the cached node, parent view and styles to
 * the reload helper. So render must run before reloadWidget has anything to work with.
 */
package net.dorroria.ccps.obj.widget.buttonbar;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.obj.LayoutHelper;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.WidgetReloadHelper;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.obj.widget.Button;

/**
 * JavaFX button bar: an HBox of the rendered bar buttons sharing the width. Built once per view lifetime.
 */
public class JavaGuiButtonBar extends ButtonBar {

    private Node view;
    private Node parentView;
    /**
     * These three fields keep the latest render arguments for reloadWidget.
     */
    private StylesWrapper curStyles;

    @Override
    public Node getView() {
        return view;
    }

    @Override
    public Node render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        // These fields are refreshed on every call, even when the cached view is returned, so a
        // reload uses the latest parent and styles.
        this.parent = parent;
        this.parentView = (Node) parentView;
        curStyles = styles;
        if (view == null) {
            HBox box = new HBox();
            box.setAlignment(Pos.CENTER);
            // The on-load action runs once per build, before the buttons render, and not on calls
            // that return the cached view.
            handleOnLoadAction(renderState);
            for (Button button : getBarButtons()) {
                // Each button renders with the box as its parent view and this bar as its parent.
                // A button that yields a null node is left out of the bar.
                Node buttonView = (Node) button.render(styles, box, this, renderState);
                if (buttonView != null) {
                    HBox.setHgrow(buttonView, Priority.ALWAYS);
                    box.getChildren().add(buttonView);
                }
            }

            Style style = StyleRetriever.retrieveStyle(getId(), getStyleClass(), styles);
            if (style != null) {
                // The returned view may be a different node from the box, but the background is
                // always applied to the box itself. A background image takes precedence over the
                // fill and border.
                view = LayoutHelper.applyLayoutParams(style, box, this.parentView);
                if (style.getBackgroundImage() != null) {
                    LayoutHelper.setBackgroundImage(box, style.getBackgroundImage());
                } else if (style.getBackgroundColor() != null || style.getBorder() != null) {
                    LayoutHelper.setBackgroundFillAndStroke(box, style);
                }
            } else {
                view = box;
            }
        }
        return view;
    }

    @Override
    public void destroy() {
        // Nothing happens unless a view was built, so repeated calls are harmless. Clearing view
        // makes the next render build a fresh bar. The unload action runs before the buttons are
        // destroyed.
        if (view != null) {
            handleOnUnloadAction();
            view = null;
            for (Button button : getBarButtons()) {
                button.destroy();
            }
        }
    }

    @Override
    protected void reloadWidget() {
        WidgetReloadHelper.reloadWidget(this, view, parentView, curStyles);
    }
}
