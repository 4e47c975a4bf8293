/*
 * Builds and caches the JavaFX node for a linear panel: a VBox or HBox holding the views of its
 * child widgets. That box may be wrapped for press feedback, styling and overlays. render fills
 * the cache once and records the parent, parent view and styles it was given, and reloadWidget
 * reuses them. destroy runs unload actions, clears the cache and destroys the children, so the
 * next render starts over.
 */
package net.dorroria.ccps.obj.panel;

import java.util.List;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.obj.LayoutHelper;
import net.dorroria.ccps.obj.MouseInput;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.WidgetReloadHelper;
import net.dorroria.ccps.obj.action.OnPress;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.obj.widget.RefWidget;
import net.dorroria.ccps.obj.widget.Widget;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.ScriptRunner;

public class JavaGuiLinearPanel extends LinearPanel
{
    /**
     * Cached outermost node returned by render. It may be a styled node, an overlay stack or a
     * press wrapper rather than the layout pane itself.
     */
    private Node view;
    /**
     * Saved on every render call, even when the cached view is reused, so reloadWidget works with
     * the latest parent view and styles.
     */
    private Node parentView;
    private StylesWrapper curStyles;

    @Override
    public Node getView()
    {
        return view;
    }

    @Override
    public Node render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState)
    {
        this.parent = parent;
        this.parentView = (parentView == null) ? null : (Node) parentView;
        curStyles = styles;
        // Everything below runs only while no view is cached; later calls just return the existing
        // node.
        if (view == null)
        {
            Pane pane = null;

            // Any orientation other than vertical, including null, gives a horizontal row.
            if (Orientation.vertical.equals(getOrientation()))
            {
                pane = new VBox();
            }
            else
            {
                pane = new HBox();
            }

            // Unless the panel is event-transparent, every touch and mouse event that bubbles up
            // to the pane is consumed, so it never reaches the ancestors behind the panel.
            if (!getEventTransparent())
            {
                pane.addEventHandler(TouchEvent.ANY, new EventHandler<Event>() {
                    @Override
                    public void handle(Event event) {
                        event.consume();
                    }
                });
                pane.addEventHandler(MouseEvent.ANY, new EventHandler<Event>() {
                    @Override
                    public void handle(Event event) {
                        event.consume();
                    }
                });
            }

            final OnPress onPress = findAction(OnPress.class);
            StackPane _filterPane = null;


            // Hidden panels skip load actions and child rendering and get an empty, invisible
            // pane. Because that pane is then cached, children appear only after destroy and a new
            // render.
            if (shouldDisplay())
            {
                handleOnLoadAction(renderState);
                List<RefWidget> widgets = getWidgets();
                if (widgets != null)
                {
                    for (RefWidget refWidget : widgets)
                    {
                        // Dynamic data set on this panel is passed down to each child before it
                        // renders. Each child gets this panel as its parent and the raw layout
                        // pane as its parent view.
                        if (getDynamicData() != null && refWidget.getWidget() != null)
                        {
                            refWidget.getWidget().setDynamicData(getDynamicData());
                        }
                        Node view = (Node) refWidget.getWidget().render(styles, pane, this, renderState);
                        // Children that render nothing are skipped.
                        if (view != null)
                        {
                            pane.getChildren().add(view);
                        }
                    }
                }

                if (onPress != null)
                {
                    // With an OnPress action, the content is stacked over a hidden tint at 40%
                    // opacity; as the first child, the tint is drawn beneath the content. From
                    // here on pane refers to this wrapper, so the styles and the press handler
                    // below apply to it.
                    _filterPane = new StackPane();
                    _filterPane.setBackground(new Background(new BackgroundFill(Color.rgb(15, 158, 253, 0.4), null, null)));
                    _filterPane.setVisible(false);
                    pane = new StackPane(_filterPane, pane);
                }

                // The style is looked up by id and style class. Without one, the pane becomes the
                // view with no layout params or background.
                Style style = StyleRetriever.retrieveStyle(getId(), getStyleClass(), styles);
                if (style != null)
                {
                    view = LayoutHelper.applyLayoutParams(style, pane, (Node) parentView);
                    // A background image wins over color and border. A background color from the
                    // skin style replaces the style's own color and is written into the retrieved
                    // Style object.
                    if (style.getBackgroundImage() != null)
                    {
                        LayoutHelper.setBackgroundImage(pane, style.getBackgroundImage());
                    }
                    else if (style.getBackgroundColor() != null || style.getBorder() != null)
                    {
                        Style skinStyle;
                        if ((skinStyle = getSkinStyle()) != null && skinStyle.getBackgroundColor() != null)
                        {
                            style.setBackgroundColor(skinStyle.getBackgroundColor());
                        }
                        LayoutHelper.setBackgroundFillAndStroke(pane, style);
                    }
                }
                else
                {
                    view = pane;
                }

                // Returns a wrapper only when overlays exist; otherwise the view stays as built.
                StackPane overlayPane = JavaGuiOverlayHandler.handleOverlays(view, panelOverlays, styles, parent);
                if (overlayPane != null)
                {
                    view = overlayPane;
                }
            }
            else
            {
                view = pane;
                view.setVisible(false);
            }

            // Final copy so that the anonymous handler below can capture it.
            final StackPane filterPane = _filterPane;

            if (onPress != null)
            {
                // A press stores the scene position under the global key MouseInput for scripts
                // and shows the tint. A click runs the OnPress script with this panel,
                // asynchronously if the action says so. A release or exit hides the tint. Every
                // mouse event is consumed, so ancestors never see it.
                pane.addEventHandler(MouseEvent.ANY, new EventHandler<Event>() {
                    @Override
                    public void handle(Event event) {
                        EventType<? extends Event> type = event.getEventType();
                        if (type.equals(MouseEvent.MOUSE_PRESSED))
                        {
                            if (event instanceof MouseEvent)
                            {
                                MouseEvent mouseEvent = (MouseEvent) event;
                                MouseInput input = new MouseInput(mouseEvent.getSceneX(), mouseEvent.getSceneY());
                                Global.put("MouseInput", input);
                            }
                            filterPane.setVisible(true);
                        }
                        else if (type.equals(MouseEvent.MOUSE_CLICKED))
                        {
                            ScriptRunner.runScript(onPress.getScript(), JavaGuiLinearPanel.this, onPress.isAsynchronous());
                        }
                        else if (type.equals(MouseEvent.MOUSE_RELEASED) || type.equals(MouseEvent.MOUSE_EXITED))
                        {
                            filterPane.setVisible(false);
                        }
                        event.consume();
                    }
                });
            }
        }

        return view;
    }

    @Override
    public void destroy()
    {
        // Only a rendered panel runs unload actions, so a second destroy call does nothing.
        if (view != null)
        {
            handleOnUnloadAction();
            view = null;
            // Children are destroyed after the view is cleared, each through its own destroy.
            if (getWidgets() != null && getWidgets().size() > 0)
            {
                for (RefWidget refWidget : getWidgets())
                {
                    Widget w = refWidget.getWidget();
                    if (w != null)
                    {
                        w.destroy();
                    }
                }
            }
        }
    }

    @Override
    protected void reloadWidget() {
        // Uses the view, parent view and styles from the latest render; before any render these
        // are null.
        WidgetReloadHelper.reloadWidget(this, view, parentView, curStyles);
    }
}
