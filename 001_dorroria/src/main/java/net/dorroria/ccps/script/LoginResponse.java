/*
 * Immutable result of a login attempt that exposes to scripts the device, the status and the
 * token.
 */
package net.dorroria.ccps.script;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.productx.observations.Device;

public class LoginResponse {

	enum LoginStatus {
		SUCCESS, NO_CONNECTION_DETECTED, CONNECTION_FAILED, INVALID_CREDENTIALS, UNKNOWN_ERROR
	}

	private Device device;
	private LoginStatus loginStatus;
	private String token;

	public LoginResponse(Device device, LoginStatus loginStatus, String token) {
		this.device = device;
		this.loginStatus = loginStatus;
		this.token = token;
	}

	@ScriptCallable
	public Device getDevice() {
		return device;
	}

	@ScriptCallable
	public String getLoginStatus() {
		// Scripts receive the enum constant name, e.g. "INVALID_CREDENTIALS". A null status throws
		// NullPointerException here.
		return loginStatus.toString();
	}

	@ScriptCallable
	public String getToken() {
		return token;
	}

}
