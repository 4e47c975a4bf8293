package net.dorroria.ccps.hardware;

import java.util.Arrays;
import java.util.List;

import net.dorroria.ccps.hardware.location.Location;
import net.dorroria.ccps.hardware.location.LocatorFactory;
import net.dorroria.ccps.i18n.I18NFactory;

/**
 * Holds one location and renders it for HTML and SMS reports. Each text form is built on first use
 * and then reused.
 */
public class CurrentLocation extends Hardware {

	private Location bestKnownLocation;

	public CurrentLocation() {
		// Takes the locator's best known location at construction time. If it is null, both text
		// forms come out empty.
		bestKnownLocation = LocatorFactory.getLocator().getBestKnownLocation();
	}

	public CurrentLocation(String provider, Double lat, Double lon, Double accuracy, Double course, Double speed,
			Double altitude) {
		// Builds a location from supplied values. Accuracy, course and speed must be non-null
		// because floatValue is called on them. Course is stored as the bearing.
		this.bestKnownLocation = LocatorFactory.createLocation(provider);
		this.bestKnownLocation.setLatitude(lat);
		this.bestKnownLocation.setLongitude(lon);
		this.bestKnownLocation.setAccuracy(accuracy.floatValue());
		this.bestKnownLocation.setBearing(course.floatValue());
		this.bestKnownLocation.setSpeed(speed.floatValue());
		this.bestKnownLocation.setAltitude(altitude);
	}

	public Location getBestKnownLocation() {
		return bestKnownLocation;
	}

	private String getHtmlLocationString(Location location) {
		String addressStr = getAddressString(location);
		// The address line is appended only when geocoding returns a non-null string.
		return "<br>" + getHtmlTab() + I18NFactory.getI18NString("latitude") + ": " + location.getLatitude() + "<br>"
				+ getHtmlTab() + I18NFactory.getI18NString("longitude") + ": " + location.getLongitude() + "<br>"
				+ getHtmlTab() + I18NFactory.getI18NString("accuracy") + ": " + location.getAccuracy() + "<br>"
				+ getHtmlTab() + I18NFactory.getI18NString("bearing") + ": " + location.getBearing() + "<br>"
				+ getHtmlTab() + I18NFactory.getI18NString("altitude") + ": " + location.getAltitude() + "<br>"
				+ getHtmlTab() + I18NFactory.getI18NString("speed") + ": " + location.getSpeed() + "<br>" + getHtmlTab()
				+ I18NFactory.getI18NString("provider") + ": " + location.getProvider()
				+ (addressStr != null
						? "<br>" + getHtmlTab() + I18NFactory.getI18NString("address") + ": " + addressStr : "");
	}

	private String getSmsLocationString(Location location) {

		String addressStr = getAddressString(location);
		return I18NFactory.getI18NString("latitude") + ": " + location.getLatitude() + "\n"
				+ I18NFactory.getI18NString("longitude") + ": " + location.getLongitude() + "\n"
				+ I18NFactory.getI18NString("accuracy") + ": " + location.getAccuracy() + "\n"
				+ I18NFactory.getI18NString("bearing") + ": " + location.getBearing() + "\n"
				+ I18NFactory.getI18NString("altitude") + ": " + location.getAltitude() + "\n"
				+ I18NFactory.getI18NString("speed") + ": " + location.getSpeed() + "\n"
				+ I18NFactory.getI18NString("provider") + ": " + location.getProvider()
				+ (addressStr != null ? "\n" + I18NFactory.getI18NString("address") + ": " + addressStr : "");
	}

	private String getAddressString(Location location) {
		return LocatorFactory.getGeocodedAddressString(location);
	}

	private String htmlString = null;

	@Override
	public String toHtmlString() {
		// Built once. Later changes to the returned Location object do not show up in the cached
		// text.
		if (htmlString == null) {
			StringBuilder stringBuilder = new StringBuilder();
			if (bestKnownLocation != null) {
				stringBuilder.append("<b>" + I18NFactory.getI18NString("location") + ":</b> "
						+ getHtmlLocationString(bestKnownLocation) + "<br>");
			}
			htmlString = stringBuilder.toString();
		}
		return htmlString;
	}

	private String smsString = null;

	@Override
	public String toSmsString() {
		if (smsString == null) {
			StringBuilder stringBuilder = new StringBuilder();
			if (bestKnownLocation != null) {
				stringBuilder.append("-" + I18NFactory.getI18NString("location") + "-\n"
						+ getSmsLocationString(bestKnownLocation) + "\n");
			}
			smsString = stringBuilder.toString();
		}
		return smsString;
	}

	@Override
	public List<String> getCSVHeaders() {
		// Contributes a single empty header and a single empty value, so location takes one blank
		// CSV column.
		return Arrays.asList("");
	}

	@Override
	public List<String> getCSVValues() {
		return Arrays.asList("");
	}

}
