/*
 * Common base for all dialogs: anything that can be dismissed.
 */
package net.dorroria.ccps.obj.dialog;

public interface Dialog {
    void dismiss();
}
