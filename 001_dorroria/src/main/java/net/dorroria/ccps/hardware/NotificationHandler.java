package net.dorroria.ccps.hardware;

/**
 * Platform code assigns the implementation to IMPL, which stays null until then.
 */
public abstract class NotificationHandler {

	public static NotificationHandler IMPL = null;

	public abstract String getToken();

	public abstract void setToken(String token);

	public abstract void performDataAction(Object data);

}
