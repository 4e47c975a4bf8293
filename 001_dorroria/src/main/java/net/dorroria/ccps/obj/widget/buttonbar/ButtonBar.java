package net.dorroria.ccps.obj.widget.buttonbar;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.obj.widget.Button;
import net.dorroria.ccps.obj.widget.Widget;

/**
 * The {@code <ButtonBar><BarButton…>} strip of a screen. Rendering is left to subclasses.
 */
public abstract class ButtonBar extends Widget {

    /**
     * Never null; the parser adds the bar buttons in document order.
     */
    private final List<Button> barButtons = new ArrayList<Button>();

    public List<Button> getBarButtons() {
        return barButtons;
    }
}
