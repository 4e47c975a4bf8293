/*
 * Asks the user for one line of text in a modal JavaFX dialog. show runs on the UI thread and
 * swaps the default buttons of a TextInputDialog for the caller's positive and negative buttons.
 * It puts a skinned JavaGuiTextField in the content area and blocks until a button closes the
 * dialog. The result converter delivers the outcome: the positive button passes the field's text
 * to the InputHandler, and the negative one calls the CancelHandler. Both handlers run on the UI
 * thread before showAndWait returns.
 */
package net.dorroria.ccps.obj.dialog;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextInputDialog;
import javafx.util.Callback;

import net.dorroria.ccps.CCPSJavaGui;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.obj.widget.JavaGuiTextField;
import net.dorroria.ccps.util.JavaGuiEnvironmentFactory;

public class JavaGuiCustomInputDialog implements AlertDialog {

    private TextInputDialog dialog;
    private ButtonType inputButton;
    private ButtonType cancelButton;
    private DialogFactory.InputHandler inputHandle;
    private DialogFactory.CancelHandler cancelHandle;
    private String title;
    private String message;
    private String negativeText;
    private String positiveText;
    private boolean prompt;

    public JavaGuiCustomInputDialog(String title, String message, String negativeButtonText, String positiveButtonText, DialogFactory.InputHandler inputHandler, DialogFactory.CancelHandler cancelHandler) {
        this.inputHandle = inputHandler;
        this.cancelHandle = cancelHandler;
        this.title = title;
        this.message = message;
        this.positiveText = positiveButtonText;
        this.negativeText = negativeButtonText;
    }

    @Override
    public void dismiss() {
        dialog.close();
    }

    @Override
    public void show() {
        ThreadDispatcher.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                List<ButtonType> buttons = new LinkedList<>();
                // OK_DONE marks this as the accepting button and NO marks the declining one, but
                // the converter below tells them apart by reference, not by this data.
                inputButton = new ButtonType(positiveText, ButtonBar.ButtonData.OK_DONE);
                buttons.add(inputButton);
                cancelButton = new ButtonType(negativeText, ButtonBar.ButtonData.NO);
                buttons.add(cancelButton);

                dialog = new TextInputDialog();
                dialog.setTitle(title);
                dialog.setHeaderText(message);
                dialog.setGraphic(null);
                // Clearing first drops the default OK and Cancel buttons that TextInputDialog
                // adds, leaving only the two custom ones.
                dialog.getDialogPane().getButtonTypes().clear();
                dialog.getDialogPane().getButtonTypes().add(cancelButton);
                dialog.getDialogPane().getButtonTypes().add(inputButton);
                // This field replaces the dialog's content, so the typed text is read from
                // inputText rather than from the dialog's own editor.
                JavaGuiTextField inputText = new JavaGuiTextField();
                Node textView = (Node)inputText.render(null, dialog.getDialogPane(), null,RenderState.NEW);
                dialog.getDialogPane().setContent(textView);
                JavaGuiDialogFactory.applyCurrentSkin(dialog.getDialogPane());
                dialog.initOwner(CCPSJavaGui.getRootWindow());

                // On Unix-like systems the pane's minimum width is its preferred width plus 60
                // pixels, so 300 becomes 360, and the dialog may be resized.
                if (JavaGuiEnvironmentFactory.isNix()) {
                    double w = dialog.getDialogPane().prefWidth(-1);
                    dialog.getDialogPane().setMinWidth(w + 60d);
                    dialog.setResizable(true);
                }

                dialog.setResultConverter(new Callback<ButtonType, String>() {
                    @Override
                    public String call(ButtonType result) {
                        if (result == inputButton && inputButton != null) {
                            inputHandle.handleText(inputText.getValue());
                            return "Success";
                        }
                        if (result == cancelButton && cancelButton != null) {
                            cancelHandle.cancelled();
                            return "Cancel";
                        }
                        // Any other button yields null, so showAndWait returns an empty Optional
                        // and dismiss is skipped.
                        return null;
                    }
                });

                Optional<String> result = dialog.showAndWait();
                if (result.isPresent()) {
                    dismiss();
                }
            }
        });
    }

    @Override
    public boolean getPrompt() {
        return prompt;
    }
}
