package net.dorroria.ccps.notification;

import net.dorroria.ccps.hardware.NotificationHandler;

/**
 * Notification handler for Java devices
 */
public class JavaNotificationHandler extends NotificationHandler {

	/**
	 * No token is kept here: getToken always returns null and setToken discards its argument.
	 */
	@Override
	public String getToken() {
		return null;
	}
	
	@Override
	public void setToken(String _token) {
		// Do nothing
	}

	@Override
	public void performDataAction(Object data){
		//Do nothing
	}
}
