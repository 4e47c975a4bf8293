package net.dorroria.ccps.search.geocoder;

import java.util.List;

import net.dorroria.ccps.search.Address;

/** 
 * The Geocoder interface defines methods that could be used to obtain results
 * from a reverse geocoder. 
 */
public interface Geocoder {
	/** Find addresses from coordinates using reverse geocoding. 
	 * @param latitude required to get results from geocoder.
	 * @param longitude required to get results from geocoder.
	 * @param maxResults - limitation of results to return.
	 * @return List of addresses.
	 */
	public List<Address> reverseGeocodeLocation(Double latitude, Double longitude, int maxResults);
}
