/*
 * Carries a map Point for event handlers and exposes it to scripts through getPoint.
 */
package net.dorroria.ccps.script;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

/**
 * A generic event object.
 *
 */
public class Event {
	private Point point;
	
	public Event(Point point) {
		this.point = point;
	}
	
	@ScriptCallable
	public Point getPoint() {
		return point;
	}
}
