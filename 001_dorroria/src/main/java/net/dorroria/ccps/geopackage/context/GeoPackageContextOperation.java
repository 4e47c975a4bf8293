/*
 * Describes one operation of an offering: its code, method and type, the URL it targets, and
 * optional request and response bodies held as content objects. The parser fills the code, method,
 * type, request URL and the request and response contents, and creates each operation with id -1.
 * The offering id, result bytes and content list are not set by the parser, only through their
 * setters.
 */
package net.dorroria.ccps.geopackage.context;

import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class GeoPackageContextOperation implements CCPSLoadable {

	private int id;
	private int offeringId;
	private String code;
    private String method;
    private String type;

    /**
     * Filled from the operation's href key.
     */
    private String requestURL;
    /**
     * Null when the JSON operation has no request or response object.
     */
    private GeoPackageContextContent request;
    private GeoPackageContextContent response;
    /**
     * Raw bytes; the getter returns the same array reference that was stored.
     */
    private byte[] result; 
    private List<GeoPackageContextContent> contents;

	public GeoPackageContextOperation(int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getOfferingId() {
		return offeringId;
	}
	
	public void setOfferingId(int offeringId) {
		this.offeringId = offeringId;
	}
	
    @ScriptCallable
    public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	@ScriptCallable
	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

    @ScriptCallable
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

    @ScriptCallable
	public String getRequestURL() {
		return requestURL;
	}

	public void setRequestURL(String requestURL) {
		this.requestURL = requestURL;
	}

	public GeoPackageContextContent getRequest() {
		return request;
	}

	public void setRequest(GeoPackageContextContent request) {
		this.request = request;
	}
	
	public byte[] getResult() {
		return result;
	}

	public void setResult(byte[] result) {
		this.result = result;
	}

    public List<GeoPackageContextContent> getContents() {
		return contents;
	}

	public void setContents(List<GeoPackageContextContent> contents) {
		this.contents = contents;
	}

	public GeoPackageContextContent getResponse() {
		return response;
	}

	public void setResponse(GeoPackageContextContent response) {
		this.response = response;
	}


}
