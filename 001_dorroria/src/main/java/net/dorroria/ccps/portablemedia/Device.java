/*
 * Immutable holder for the identity strings of one attached portable device, as returned by
 * PortableMedia.listDevices; the device ID is the value that the other PortableMedia calls take as
 * deviceId.
 */
package net.dorroria.ccps.portablemedia;

public class Device {

	private String deviceId;
	private String friendlyName;
	private String manufacturer;
	private String description;

	public Device(String deviceId, String friendlyName, String manufacturer, String description) {
		this.deviceId = deviceId;
		this.friendlyName = friendlyName;
		this.manufacturer = manufacturer;
		this.description = description;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		// Joins every field with a label, so a null field prints as "null" and never throws.
		return "ID: " + getDeviceId() + " Description: " + getDescription() + " FriendlyName: " + getFriendlyName()
				+ " Manufacturer: " + getManufacturer();
	}
}
