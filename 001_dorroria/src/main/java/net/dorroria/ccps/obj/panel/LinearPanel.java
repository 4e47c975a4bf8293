/*
 * Panel that lays out a list of referenced widgets in one orientation. Its inner components are
 * the widgets those references point to, and cloning builds a new panel through PanelFactory so
 * the copy is the platform's concrete type.
 */
package net.dorroria.ccps.obj.panel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.obj.Component;
import net.dorroria.ccps.obj.HasInnerComponents;
import net.dorroria.ccps.obj.widget.RefWidget;

public abstract class LinearPanel extends Panel implements HasInnerComponents {

    public enum Orientation {
        horizontal,
        vertical
    }

    private Orientation orientation;
	/**
	 * Starts as true; clone does not copy this flag, so a clone gets the default.
	 */
	private boolean eventTransparent = true;
	private List<RefWidget> widgets = new ArrayList<RefWidget>();

	public Orientation getOrientation() {
		return orientation;
	}

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public boolean getEventTransparent() {
		return eventTransparent;
	}
	public void setEventTransparent(boolean eventTransparent) {
		this.eventTransparent = eventTransparent;
	}

	public List<RefWidget> getWidgets() {
		return widgets;
	}
	public void setWidgets(List<RefWidget> widgets) {
		this.widgets = widgets;
	}

	@Override
	public List<Component> getInnerComponents() {
		List<Component> components = new LinkedList<Component>();
		if ((widgets != null) && (!widgets.isEmpty())) {
			for (RefWidget rw : widgets) {
				components.add(rw.getWidget());
			}
		}
		return components;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
        // Going through the factory rather than new gives the platform subclass that IMPL
        // supplies, so PanelFactory.IMPL must be set before cloning.
        LinearPanel panel = PanelFactory.getLinearPanel();

		super.clonePopulate(panel);
		panel.setOrientation(orientation);

		List<RefWidget> clonedWidgets = new ArrayList<RefWidget>();
		// Each reference is cloned on its own, so the copy does not share RefWidget objects with
		// this panel.
		for (RefWidget widget : widgets) {
			clonedWidgets.add ((RefWidget)widget.clone());
		}
		panel.setWidgets(clonedWidgets);

		return panel;
	}
}
