package net.dorroria.ccps.hardware;

import java.util.Arrays;
import java.util.List;

/**
 * Device identity for report attachments. Null fields are left out of the HTML and SMS text and
 * become empty strings in CSV.
 */
public class DeviceInfo extends Hardware implements ToCSVAttachment {

	private static List<String> CSV_HEADER = Arrays.asList("DeviceId", "Device", "Manufacturer", "Model", "Product");
	private String deviceID;
	private String device;
	private String manufacturer;
	private String model;
	private String product;

	public DeviceInfo(String deviceID, String device, String manufacturer, String model, String product) {
		this.deviceID = deviceID;
		this.device = device;
		this.manufacturer = manufacturer;
		this.model = model;
		this.product = product;
	}

	private String htmlString = null;

	@Override
	public String toHtmlString() {
		if (htmlString == null) {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("<b>Device:</b><br>");
			// Unlike the other fields, an ID of only whitespace is also left out.
			if (deviceID != null && !deviceID.trim().equals("")) {
				stringBuilder.append(getHtmlTab() + "Device ID: " + deviceID);
			}
			if (manufacturer != null) {
				stringBuilder.append("<br>" + getHtmlTab() + "Manufacturer: " + manufacturer);
			}
			if (model != null) {
				stringBuilder.append("<br>" + getHtmlTab() + "Model: " + model);
			}
			if (device != null) {
				stringBuilder.append("<br>" + getHtmlTab() + "Device: " + device);
			}
			if (product != null) {
				stringBuilder.append("<br>" + getHtmlTab() + "Product: " + product);
			}
			// Cached after the first call, so the text is built only once per instance.
			htmlString = stringBuilder.toString();
		}
		return htmlString;
	}

	private String smsString = null;

	@Override
	public String toSmsString() {
		if (smsString == null) {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("-Device-");
			if (deviceID != null && !deviceID.trim().equals("")) {
				stringBuilder.append("\nID: " + deviceID);
			}
			if (manufacturer != null) {
				stringBuilder.append("\nManufacturer: " + manufacturer);
			}
			if (model != null) {
				stringBuilder.append("\nModel: " + model);
			}
			if (device != null) {
				stringBuilder.append("\nDevice: " + device);
			}
			if (product != null) {
				stringBuilder.append("\nProduct: " + product);
			}
			smsString = stringBuilder.toString();
		}
		return smsString;
	}

	@Override
	public List<String> getCSVHeaders() {
		return CSV_HEADER;
	}

	@Override
	public List<String> getCSVValues() {
		// Values follow CSV_HEADER order: ID, device, manufacturer, model, product. deviceID alone
		// is passed through without null replacement.
		return Arrays.asList(deviceID, device != null ? device : "", manufacturer != null ? manufacturer : "",
				model != null ? model : "", product != null ? product : "");
	}

	public String getDevice() {
		return device;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModel() {
		return model;
	}

	public String getProduct() {
		return product;
	}

	public String getDeviceID() {
		return deviceID;
	}

}
