/*
 * Shows an app Alert as a JavaFX Alert. The constructor creates one JavaFX button for each button
 * the Alert defines, in positive, neutral, negative order. It then sets either a rendered panel or
 * the Alert's text as content. show blocks until the user closes the dialog and then runs the
 * OnPress action of the chosen button, matched by identity against the stored ButtonType fields.
 * dismiss destroys the panel, if any, before closing the window.
 */
package net.dorroria.ccps.obj.dialog;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.text.Text;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.CCPSJavaGui;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.obj.Alert;
import net.dorroria.ccps.obj.action.OnPress;
import net.dorroria.ccps.util.JavaGuiEnvironmentFactory;

public class JavaGuiAlertDialog implements AlertDialog {

    private Alert alert;
    private javafx.scene.control.Alert fxAlert;
    /**
     * A field stays null when the Alert lacks that button. show compares the result against these
     * fields by reference, so a null field never matches.
     */
    private ButtonType positiveBT = null, neutralBT = null, negativeBT = null;

    public JavaGuiAlertDialog(Alert alert) {
        this.alert = alert;

        List<ButtonType> buttons = new LinkedList<>();
        if (alert.getPositiveButton() != null) {
            positiveBT = new ButtonType(alert.getPositiveButton().getText().getValue(alert));
            buttons.add(positiveBT);
        }
        if (alert.getNeutralButton() != null) {
            neutralBT = new ButtonType(alert.getNeutralButton().getText().getValue(alert));
            buttons.add(neutralBT);
        }
        if (alert.getNegativeButton() != null) {
            negativeBT = new ButtonType(alert.getNegativeButton().getText().getValue(alert));
            buttons.add(negativeBT);
        }

        // A panel replaces the text entirely: the content text is null, and the Unix size
        // adjustment below is skipped.
        if (alert.getPanel() != null) {
            fxAlert = new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.NONE, null,
                    buttons.toArray(new ButtonType[buttons.size()]));
            Node renderedPanel = (Node)alert.getPanel().render(AppContext.getStyles(), null, null, RenderState.NEW);
            fxAlert.getDialogPane().contentProperty().set(renderedPanel);
        } else {
            fxAlert = new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.NONE,
                    alert.getText().getValue(alert),
                    buttons.toArray(new ButtonType[buttons.size()]));
        }

        // Skin, title and owner are applied on both content paths.
        JavaGuiDialogFactory.applyCurrentSkin(fxAlert.getDialogPane());
        fxAlert.setTitle(alert.getTitle().getValue(alert));
        fxAlert.initOwner(CCPSJavaGui.getRootWindow());

        if (alert.getPanel() == null) {
            adjustAlert(fxAlert);
        }
    }

    /**
     * On Unix-like systems, sizes the pane to fit its content text. The width is the pane's
     * preferred width, lowered to the text's single-line width if that is narrower, plus 70
     * padding. For example, preferred width 400 with text 200 wide gives 270. The text is then
     * wrapped at that width and measured, and its height plus 75 becomes the minimum height. Empty
     * or blank text leaves the alert unchanged.
     */
    public static void adjustAlert(javafx.scene.control.Alert fxAlert) {
        if (JavaGuiEnvironmentFactory.isNix()) {
            double padding = 70;
            String textVal = fxAlert.getContentText();
            if (textVal == null || textVal.trim().equals("")) {
                return;
            }
            double w = fxAlert.getDialogPane().prefWidth(-1) + padding;
            Text text = new Text(textVal);
            double _w = text.getLayoutBounds().getWidth();
            if (_w < w - padding) {
                w = _w + padding;
            }
            fxAlert.getDialogPane().setMinWidth(w);
            text.setWrappingWidth(w);
            // The throwaway scene gives the text a scene, so applyCss can style it before its
            // height is read.
            new Scene(new Group(text));
            text.applyCss();
            fxAlert.getDialogPane().setMinHeight(text.getLayoutBounds().getHeight() + 75);
            fxAlert.setResizable(true);
        }
    }

    @Override
    public void dismiss() {
        if (alert.getPanel() != null) {
            alert.getPanel().destroy();
        }
        fxAlert.close();
    }

    @Override
    public void show() {
        // showAndWait blocks until the dialog closes. An empty result, or a button other than the
        // three stored, runs no action.
        Optional<ButtonType> result = fxAlert.showAndWait();
        if (result.isPresent()) {
            if (result.get() == positiveBT) {
                alert.getPositiveButton().execAction(OnPress.class);
            } else if (result.get() == neutralBT) {
                alert.getNeutralButton().execAction(OnPress.class);
            } else if (result.get() == negativeBT) {
                alert.getNegativeButton().execAction(OnPress.class);
            }
        }
    }

    @Override
    public boolean getPrompt() {
        // Always false; this dialog reports choices through button actions, not a prompt result.
        return false;
    }
}
