/*
 * Alert dialog contract: show it, dismiss it, and read its boolean prompt result.
 */
package net.dorroria.ccps.obj.dialog;

public interface AlertDialog extends Dialog {
    void show();
    
    boolean getPrompt();
}
