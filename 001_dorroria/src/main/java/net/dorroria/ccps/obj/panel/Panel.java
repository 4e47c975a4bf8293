package net.dorroria.ccps.obj.panel;

import java.util.ArrayList;

import net.dorroria.ccps.obj.widget.Widget;

/**
 * Base for all panels: a Widget that may also carry a list of overlay panels. The list is null
 * until setPanelOverlays is called.
 */
public abstract class Panel extends Widget {
    protected ArrayList<Overlay> panelOverlays;

    public ArrayList<Overlay> getPanelOverlays() {
        return panelOverlays;
    }

    public void setPanelOverlays(ArrayList<Overlay> panelOverlays) {
        this.panelOverlays = panelOverlays;
    }
}
