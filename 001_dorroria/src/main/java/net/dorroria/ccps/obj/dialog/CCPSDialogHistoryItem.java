/*
 * Navigation history entry for a screen shown in a dialog. It also remembers whether clicks
 * outside the dialog cancel it, so navigating back can restore that setting.
 */
package net.dorroria.ccps.obj.dialog;

import net.dorroria.ccps.HistoryItem;

public class CCPSDialogHistoryItem extends HistoryItem {

    private static final long serialVersionUID = 8289983404099674547L;
    private boolean cancelOnTouchOutside;

    public CCPSDialogHistoryItem(String screenId, HistoryLocation historyLocation, boolean cancelOnTouchOutside) {
        super(screenId, historyLocation);
        this.cancelOnTouchOutside = cancelOnTouchOutside;
    }

    public boolean isCancelOnTouchOutside() {
        return cancelOnTouchOutside;
    }
}
