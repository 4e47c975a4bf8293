/*
 * Asks a yes/no question in a modal JavaFX Alert and reports the answer by releasing a Semaphore
 * or by calling a callback, depending on which constructor built it. show runs on the UI thread
 * and blocks there until a button is chosen. The chosen button's data is turned into the boolean
 * that getPrompt returns. Only the two caller-labelled buttons are offered.
 */
package net.dorroria.ccps.obj.dialog;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Semaphore;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import net.dorroria.ccps.CCPSJavaGui;
import net.dorroria.ccps.ThreadDispatcher;

public class JavaGuiSynchronousAlertPrompt implements AlertDialog {

    private Alert fxAlert;
    private ButtonType inputButton;
    private ButtonType cancelButton;
    private String title;
    private String message;
    private String negativeText;
    private String positiveText;
    private boolean prompt;
    private Semaphore mutex;
    private AlertDialogCallback callback;

    /**
     * Builds the blocking form: callback stays null, so only the semaphore is signalled.
     */
    public JavaGuiSynchronousAlertPrompt(String title, String message, String positiveButtonText, String negativeButtonText, Semaphore mutex) {
        this.title = title;
        this.message = message;
        this.positiveText = positiveButtonText;
        this.negativeText = negativeButtonText;
        this.mutex = mutex;
    }

    /**
     * Builds the callback form: mutex stays null, so no semaphore is released.
     */
    public JavaGuiSynchronousAlertPrompt(String title, String message, String positiveButtonText, String negativeButtonText, AlertDialogCallback callback) {
        this.title = title;
        this.message = message;
        this.positiveText = positiveButtonText;
        this.negativeText = negativeButtonText;
        this.callback = callback;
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
                // setPrompt tests the YES data on the positive button, so the button's label never
                // affects the answer.
                inputButton = new ButtonType(positiveText, ButtonBar.ButtonData.YES);
                buttons.add(inputButton);
                cancelButton = new ButtonType(negativeText, ButtonBar.ButtonData.NO);
                buttons.add(cancelButton);

                fxAlert = new Alert(Alert.AlertType.NONE, message, buttons.toArray(new ButtonType[buttons.size()]));
                JavaGuiDialogFactory.applyCurrentSkin(fxAlert.getDialogPane());
                fxAlert.setTitle(title);
                fxAlert.initOwner(CCPSJavaGui.getRootWindow());
                JavaGuiAlertDialog.adjustAlert(fxAlert);
                Optional<ButtonType> result = fxAlert.showAndWait();
                if (result.isPresent()) {
                    // The answer is stored before the semaphore is released, so a thread that
                    // acquires it afterwards reads the chosen value from getPrompt.
                    setPrompt(result.get());
                    if (mutex != null) {
                        mutex.release();
                    }
                    if (callback != null) {
                        callback.onPrompt(getPrompt());
                    }
                    dismiss();
                }
            }
        });
    }

    /**
     * Maps the chosen button to the answer by its ButtonData: YES gives true, and NO or anything
     * else gives false.
     */
    private void setPrompt(ButtonType buttonType) {
        if (buttonType.getButtonData().equals(ButtonBar.ButtonData.YES)) {
            this.setPrompt(true);
        } else {
            this.setPrompt(false);
        }
    }

    private void setPrompt(boolean prompt) {
        this.prompt = prompt;
    }

    @Override
    public boolean getPrompt() {
        return prompt;
    }
}
