/*
 * Shows a JavaFX color picker for the panel's color and keeps the picker and the color in step.
 * render builds the picker once, seeds it from the stored color and wraps it in a centered VBox.
 * When the user picks a color, it is written back into color and the OnChange actions fire. Script
 * calls to setColor push the new value into an existing picker through _setColor.
 */
package net.dorroria.ccps.obj.panel;

import javafx.scene.Node;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.action.OnChange;
import net.dorroria.ccps.obj.panel.colorpicker.CustomColorPicker;
import net.dorroria.ccps.obj.style.StylesWrapper;

public class JavaGuiColorPickerPanel extends ColorPickerPanel
{
    /**
     * Cached root node. It is null until the first render and again after destroy, which makes the
     * next render rebuild it.
     */
    private Node view;
    /**
     * The picker inside view. It stays set after destroy until a later render replaces it.
     */
    private CustomColorPicker custom;

    @Override
    public Object getView()
    {
        return view;
    }

    @Override
    public Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState)
    {
        if (view == null)
        {
            // Load actions run before the picker exists. On the first render, a color they set is
            // only stored, and the seeding step below picks it up.
            handleOnLoadAction(renderState);
            custom = new CustomColorPicker() {
                @Override
                public void onColorChange() {
                    // Also skips callbacks fired while the picker is still being constructed, when
                    // custom has not been assigned yet.
                    if (custom != null && custom.getCustomColor() != null) {
                        Color c = custom.getCustomColor();
                        // Channels arrive as doubles from 0 to 1 and are scaled and truncated, so
                        // 0.5 becomes 127. The picker's opacity is not carried into color.
                        int r = (int) (c.getRed() * 255);
                        int g = (int) (c.getGreen() * 255);
                        int b = (int) (c.getBlue() * 255);
                        JavaGuiColorPickerPanel.this.color = net.dorroria.ccps.graphics.Color.rgb(r, g, b);
                        handleOnChangeAction();
                    }
                }
            };
            if (color != null)
            {
                // Seeds the picker with the stored red, green and blue only, so it opens fully
                // opaque whatever the stored alpha.
                int r = net.dorroria.ccps.graphics.Color.red(color);
                int g = net.dorroria.ccps.graphics.Color.green(color);
                int b = net.dorroria.ccps.graphics.Color.blue(color);
                Color newCol = Color.rgb(r, g, b);
                custom.setCurrentColor(newCol);
            }
            VBox box = new VBox();
            box.getChildren().add(custom);
            box.setStyle("-fx-alignment: center;");
            view = box;
        }
        return view;
    }

    private void handleOnChangeAction()
    {
        execAction(OnChange.class);
    }

    @Override
    public void destroy()
    {
        // Drops only the cached view, so the next render builds a fresh picker; no unload actions
        // run here.
        view = null;
    }

    @Override
    protected void reloadWidget() {

    }

    @Override
    protected void _setColor() {
        if (custom != null) {
            int r = net.dorroria.ccps.graphics.Color.red(color);
            int g = net.dorroria.ccps.graphics.Color.green(color);
            int b = net.dorroria.ccps.graphics.Color.blue(color);
            // Unlike the initial seeding, alpha is carried over, scaled to 0..1; for example, 128
            // becomes about 0.50.
            double a = net.dorroria.ccps.graphics.Color.alpha(color) / 255.0;
            Color newCol = Color.rgb(r, g, b, a);
            custom.setCurrentColor(newCol);
        }
    }
}
