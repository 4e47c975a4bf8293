/*
 * Static front for creating dialogs. Each public static method forwards its arguments unchanged to
 * the matching abstract underscore method of the implementation held in IMPL. IMPL starts as null
 * and every static method dereferences it. A concrete subclass must therefore be assigned before
 * any dialog is created.
 */
package net.dorroria.ccps.obj.dialog;

import java.util.List;
import java.util.concurrent.Semaphore;

import net.dorroria.ccps.obj.menu.Menu;
import net.dorroria.ccps.obj.menu.MenuItem;
import net.dorroria.ccps.script.Display;

public abstract class DialogFactory {

    /**
     * Single shared implementation. While it is null, every factory call throws
     * NullPointerException.
     */
    public static DialogFactory IMPL = null;

    public static CCPSDialog createDialog(Display.DialogType dialogType) {
        return IMPL._createDialog(dialogType);
    }

    /**
     * The caller supplies the semaphore here, where createYesNoPrompt takes a callback instead.
     * What the implementation does with the semaphore is up to it.
     */
    public static AlertDialog createSynchronousYesNoPrompt(String title, String prompt, String positiveButtonLabel, String negativeButtonLabel, boolean swapButtons, Semaphore mutex) {
        return IMPL._createSynchronousYesNoPrompt(title, prompt, positiveButtonLabel, negativeButtonLabel, swapButtons, mutex);
    }

    public static AlertDialog createYesNoPrompt(String title, String prompt, String positiveButtonLabel, String negativeButtonLabel, boolean swapButtons, AlertDialogCallback cb) {
        return IMPL._createYesNoPrompt(title, prompt, positiveButtonLabel, negativeButtonLabel, swapButtons, cb);
    }

    public static AlertDialog createAlertDialog(String alertId) {
        return IMPL._createAlertDialog(alertId);
    }

    public static AlertDialog createCustomAlert(String title, String message, String okText) {
        return IMPL._createCustomAlert(title, message, okText);
    }

    public static AlertDialog createInputAlert(String title, String message, String cancelText, String okText, InputHandler inputHandler, CancelHandler cancelHandler) {
        return IMPL._createInputAlert(title, message, cancelText, okText, inputHandler, cancelHandler);
    }

    public static MenuDialog createMenuDialog(Menu menu) {
        return IMPL._createMenuDialog(menu);
    }

    public static void popupContextMenu(List<? extends MenuItem> options) {
        IMPL._popupContextMenu(options);
    }

    /**
     * Invoked when an input alert is cancelled instead of submitted.
     */
    public interface CancelHandler {
        void cancelled();
    }

    /**
     * Receives the text entered in an input alert.
     */
    public interface InputHandler {
        void handleText(String text);
    }

    /**
     * One abstract method per public factory, each taking exactly the arguments of its public
     * counterpart.
     */
    protected abstract CCPSDialog _createDialog(Display.DialogType dialogType);
    protected abstract AlertDialog _createAlertDialog(String alertId);
    protected abstract AlertDialog _createCustomAlert(String title, String message, String okText);
    protected abstract AlertDialog _createSynchronousYesNoPrompt(String title, String prompt, String positiveButtonLabel, String negativeButtonLabel, boolean swapButtons, Semaphore mutex);
    protected abstract AlertDialog _createYesNoPrompt(String title, String prompt, String positiveButtonLabel, String negativeButtonLabel, boolean swapButtons, AlertDialogCallback cb);
    protected abstract void _popupContextMenu(List<? extends MenuItem> options);
    protected abstract AlertDialog _createInputAlert(String title, String message, String cancelText, String okText, InputHandler inputHandler, CancelHandler cancelHandler);
    protected abstract MenuDialog _createMenuDialog(Menu menu);
}
