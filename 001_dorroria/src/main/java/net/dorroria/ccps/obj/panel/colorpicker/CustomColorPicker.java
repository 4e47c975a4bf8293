package net.dorroria.ccps.obj.panel.colorpicker;

import javafx.geometry.Pos;
import javafx.scene.control.ColorPicker;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * Colour picker control. onColorChange is called when the user picks a colour, not when
 * setCurrentColor sets one.
 */
public class CustomColorPicker extends VBox {
    private final ColorPicker picker = new ColorPicker();
    private boolean settingColor = false;

    public CustomColorPicker() {
        setAlignment(Pos.CENTER);
        picker.valueProperty().addListener((observable, oldColor, newColor) -> {
            if (!settingColor) {
                onColorChange();
            }
        });
        getChildren().add(picker);
    }

    /**
     * Called after the user changed the colour; subclasses read it with getCustomColor.
     */
    public void onColorChange() {
    }

    public Color getCustomColor() {
        return picker.getValue();
    }

    public void setCurrentColor(Color color) {
        settingColor = true;
        try {
            picker.setValue(color);
        } finally {
            settingColor = false;
        }
    }
}
