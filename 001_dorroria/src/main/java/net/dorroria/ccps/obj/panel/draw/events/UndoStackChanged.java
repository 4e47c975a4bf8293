/*
 * Event subclass with no fields of its own; listeners tell it apart by type alone.
 */
package net.dorroria.ccps.obj.panel.draw.events;

import net.dorroria.ccps.events.Event;

public class UndoStackChanged extends Event {
	private static final long serialVersionUID = -7228802494514492229L;
}
