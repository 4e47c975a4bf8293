/*
 * Holds table rows, each a list of widgets, in a mutable list that callers fill through
 * getTableRows; destroy walks every row in order and destroys each of its widgets.
 */
package net.dorroria.ccps.obj.panel;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.obj.widget.Widget;

/**
 * {@code <TablePanel><TableRow>…}: rows of widgets. Rendering is left to subclasses.
 */
public abstract class TablePanel extends Panel {
    private final List<TableRow> tableRows = new ArrayList<TableRow>();

    public List<TableRow> getTableRows() {
        return tableRows;
    }

    @Override
    public void destroy() {
        for (TableRow row : tableRows) {
            for (Widget widget : row.getWidgets()) {
                widget.destroy();
            }
        }
    }
}
