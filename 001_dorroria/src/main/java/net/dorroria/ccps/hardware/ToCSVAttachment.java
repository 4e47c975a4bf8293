package net.dorroria.ccps.hardware;

import java.util.List;

/**
 * Headers and values are expected to match one-to-one and in order, as in DeviceInfo.
 */
public interface ToCSVAttachment {

	public List<String> getCSVHeaders();

	public List<String> getCSVValues();

}
