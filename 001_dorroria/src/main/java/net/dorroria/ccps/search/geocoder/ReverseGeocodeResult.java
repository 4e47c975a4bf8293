/*
 * Wraps one address found by reverse geocoding and shows its street address to scripts as the
 * result's name.
 */
package net.dorroria.ccps.search.geocoder;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.search.Address;

/** One result to a reverse geocode operation. */
public class ReverseGeocodeResult {
	public final Address address;
	
	public ReverseGeocodeResult(Address address) {
		this.address = address;
	}

	@ScriptCallable
	public String getName() {
		return address.getStreetAddress(); 
	}
}
