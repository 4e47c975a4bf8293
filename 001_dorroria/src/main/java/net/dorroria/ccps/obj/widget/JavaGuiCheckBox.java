/*
 * Backs the checkbox widget with a JavaFX CheckBox that is built on the first render call and kept
 * until destroy clears it. The checked and enabled accessors pass through to that control; before
 * render or after destroy the getter returns null and both setters do nothing. render seeds the
 * control from the inherited checked and enabled fields, runs the load action, routes the
 * control's action events to the change action, adds the skin style class, and lets a matching
 * style wrap the control in layout parameters.
 */
package net.dorroria.ccps.obj.widget;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.obj.LayoutHelper;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;

public class JavaGuiCheckBox extends CheckBox {

    private Node view;
    private javafx.scene.control.CheckBox checkBox;

    @Override
    protected Boolean _isChecked() {
        // Null, not false, marks that no control exists yet.
        return checkBox != null ? checkBox.isSelected() : null;
    }

    @Override
    protected void _setChecked(boolean b) {
        if (checkBox != null) {
            checkBox.setSelected(b);
        }
    }

    @Override
    protected void _setEnabled(boolean enabled) {
        if (checkBox != null) {
            checkBox.setDisable(!enabled);
        }
    }

    @Override
    public Object getView() {
        return view;
    }

    @Override
    public Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        // Repeated calls return the node built the first time; when shouldDisplay is false nothing
        // is built and null is returned.
        if (view == null && shouldDisplay()) {
            checkBox = new javafx.scene.control.CheckBox();
            checkBox.setSelected(checked);
            checkBox.setDisable(!enabled);
            handleOnLoadAction(renderState);
            checkBox.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    handleOnChangeAction();
                }
            });
            Style skinStyle;
            if ((skinStyle = getSkinStyle()) != null) {
                checkBox.getStyleClass().add(skinStyle.getStyleClass());
            }
            Style style = StyleRetriever.retrieveStyle(getId(), getStyleClass(), styles);
            if (style != null) {
                // view can be a wrapper node returned by LayoutHelper rather than the checkbox,
                // and getView hands out that wrapper.
                view = LayoutHelper.applyLayoutParams(style, checkBox, (Node) parentView);
            } else {
                view = checkBox;
            }
        }
        return view;
    }

    @Override
    protected void reloadWidget() {
    }

    @Override
    public void destroy() {
        if (view != null) {
            // Clearing both references makes the next render build a fresh control, and the
            // accessors fall back to their no-control behaviour meanwhile.
            view = null;
            checkBox = null;
        }
    }

}
