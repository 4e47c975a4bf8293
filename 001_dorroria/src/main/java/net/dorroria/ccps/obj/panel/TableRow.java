package net.dorroria.ccps.obj.panel;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.obj.widget.Widget;

/**
 * One {@code <TableRow>} of a TablePanel: its widgets in document order.
 */
public class TableRow {
    private final List<Widget> widgets = new ArrayList<Widget>();

    public List<Widget> getWidgets() {
        return widgets;
    }
}
