/*
 * Shows a one-button message box on the JavaFX UI thread. show builds a skinned Alert owned by the
 * root window, with only the caller's text and button, and blocks that thread until the user
 * answers, then closes it. getPrompt has no answer to report and returns false.
 */
package net.dorroria.ccps.obj.dialog;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import net.dorroria.ccps.CCPSJavaGui;
import net.dorroria.ccps.ThreadDispatcher;

public class JavaGuiCustomDialog implements AlertDialog {

    private Alert fxAlert;
    private String title;
    private String message;
    private String buttonText;

    public JavaGuiCustomDialog(String title, String message, String buttonText) {
        this.title = title;
        this.message = message;
        this.buttonText = buttonText;
    }

    @Override
    public void dismiss() {
        fxAlert.close();
    }

    @Override
    public void show() {
        ThreadDispatcher.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                List<ButtonType> buttons = new LinkedList<>();
                buttons.add(new ButtonType(buttonText));
                // Alert type NONE supplies no icon and no default buttons, so the single
                // caller-labelled button is the only way to answer.
                fxAlert = new Alert(Alert.AlertType.NONE, message, buttons.toArray(new ButtonType[buttons.size()]));
                JavaGuiDialogFactory.applyCurrentSkin(fxAlert.getDialogPane());
                fxAlert.setTitle(title);
                fxAlert.initOwner(CCPSJavaGui.getRootWindow());
                JavaGuiAlertDialog.adjustAlert(fxAlert);
                // dismiss reads fxAlert, so it only works once this assignment has run on the UI
                // thread.
                Optional<ButtonType> result = fxAlert.showAndWait();
                if (result.isPresent()) {
                    dismiss();
                }
            }
        });
    }

    @Override
    public boolean getPrompt() {
        return false;
    }
}
