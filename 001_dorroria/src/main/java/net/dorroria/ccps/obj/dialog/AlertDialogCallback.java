/*
 * Callback that receives the boolean answer of a yes/no prompt.
 */
package net.dorroria.ccps.obj.dialog;

public interface AlertDialogCallback {
    public void onPrompt(boolean bool);
}
