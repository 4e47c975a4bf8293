/*
 * Event subclass with no state beyond its serialization version, so listeners can only tell it
 * apart by its type.
 */
package net.dorroria.productx.portfolios.events;

import net.dorroria.ccps.events.Event;

public class PortfolioPermissionsChangedEvent extends Event {

	private static final long serialVersionUID = -7228802494514492229L;

}
