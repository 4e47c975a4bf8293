package net.dorroria.ccps.json;

/**
 * Outcome of sending JSON to a server: whether it succeeded and the response body.
 */
public class SendResponse {

	private boolean success;
	private String response;

	public SendResponse(boolean success, String response) {
		this.success = success;
		this.response = response;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}
}
