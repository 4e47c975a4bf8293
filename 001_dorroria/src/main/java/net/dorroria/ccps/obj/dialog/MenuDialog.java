/*
 * Dialog that presents a menu and is displayed by calling show.
 */
package net.dorroria.ccps.obj.dialog;

public interface MenuDialog extends Dialog {

    void show();

}
