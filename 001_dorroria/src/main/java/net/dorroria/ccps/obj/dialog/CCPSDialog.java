/*
 * A dialog that hosts app screens by id, tracks the current one, and can cancel the dialog or
 * dismiss single screens.
 */
package net.dorroria.ccps.obj.dialog;

import net.dorroria.ccps.RenderState;

public interface CCPSDialog extends Dialog {
    boolean isShowing();
    void showScreen(String screenId, RenderState renderState, boolean cancelOnTouchOutside);
    boolean dismissScreen(String screenId);
    String getCurrentScreenId();
    boolean cancelDialog();
    void showGlassStyle(Boolean show);
}
