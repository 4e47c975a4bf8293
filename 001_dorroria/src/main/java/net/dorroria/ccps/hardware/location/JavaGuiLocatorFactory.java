package net.dorroria.ccps.hardware.location;

import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.search.ReverseGeocoder;
import net.dorroria.ccps.search.geocoder.ReverseGeocodeResult;

/**
 * Supplies the desktop locator and location types, and reverse geocoding.
 */
public class JavaGuiLocatorFactory extends LocatorFactory {

    @Override
    protected Locator createLocator() {
        return new JavaGuiLocator();
    }

    @Override
    protected Location _createLocation(String provider) {
        return new JavaGuiLocation(provider);
    }    

    @Override
    protected String _getGeocodedAddressString( Location location )
    {
      // reverse geocode lat/lon to find address
      Point point = new Point( SRS.EPSG4326, location.getLongitude(), location.getLatitude() );
      // The point is built as EPSG:4326 with longitude as x; a null result yields a null address.
      ReverseGeocodeResult result = ReverseGeocoder.reverseGeocode( point, 10000L );
      if(result == null)
        return null;
      else
        return result.address.toString();
    }
}
