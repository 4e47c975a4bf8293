/*
 * Models one HTTP operation of an OpenAPI path, parsed from its JSON entry, and lets scripts fill
 * in parameter and body values and then send the request. Parameters live in a name-keyed map.
 * parse fills that map and resolves references against the shared components, and setParameter
 * writes current values into it. canExecute gates both execute and getRequestURL. Both build the
 * URL from the server URL, the path item's path and each parameter that has a value. execute then
 * picks the HTTP call by the operation type and wraps the reply, or a declared 400 response on
 * failure, in an OperationResponse.
 */
package net.dorroria.ccps.openapi.v3;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.http.HttpClient;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.http.HttpContent;
import net.dorroria.ccps.http.HttpHeader;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.MimeType;
import net.dorroria.ccps.openapi.OperationResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class OperationObject extends AbstractOpenAPIJSONObject {
	private static final Logger LOG = LoggerFactory.getLogger();
	
	private List<String> tags;
	private String summary;
	private String description;
	private ExternalDocumentationObject externalDocs;
	private String operationId;
	private RequestBodyObject requestBody;
	private ResponsesObject responses;
	private Map<String, CallbackObject> callbacks;
	private boolean deprecated = false;
	private List<SecurityRequirementObject> security;
	private List<ServerObject> servers;
	/**
	 * HTTP method name in any case; getTitle, getHeader and execute upper-case it before use.
	 */
	private String operationType;
	private PathItemObject pathItem;
	/**
	 * Used to resolve parameter references and passed on to the nested request body, response,
	 * callback and parameter objects.
	 */
	private ComponentsObject components;
	/**
	 * Parameters keyed by name; the iteration order of this map sets the order of query pairs in
	 * built URLs.
	 */
	private Map<String, ParameterObject> parameterMap;
	
	public OperationObject(String operationType, PathItemObject pathItem, ComponentsObject components,
			Map<String, ParameterObject> parameterMap) {
		this.operationType = operationType;
		this.pathItem = pathItem;
		this.components = components;
		this.parameterMap = parameterMap;
		
		// Adds a query parameter named f with no value unless one exists; with a null value it is
		// left out of built URLs until a value is set. A null map is left null.
		if (this.parameterMap != null && !this.parameterMap.containsKey("f")) {
			parameterMap.put("f", new ParameterObject("f", null, "query"));
		}
	}

	public OperationObject(JSONObject operation, String operationType, PathItemObject pathItem,
			ComponentsObject components, LinkedHashMap<String, ParameterObject> parameterMap) {
		this.components = components;
		this.operationType = operationType;
		this.pathItem = pathItem;
		this.parameterMap = parameterMap;
		// Components are assigned before parse because parse resolves parameter references and
		// builds nested objects from them.
		parse(operation);
	}
	
	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}
	
	@ScriptCallable
	public String getSummary() {
		return summary;
	}
	
	@ScriptCallable
	public String getTitle() {
		// Pads short method names so titles line up: GET gives 5-3=2, so a width of 7 and "GET
		// "; POST gets width 6; PATCH (0) and DELETE (-1) get no padding before the two tabs and
		// the path.
		int extraPadding = 5 - operationType.toUpperCase().length();
		String title = operationType.toUpperCase();
		if (extraPadding > 0) {
			title = String.format("%1$-" + (extraPadding + 5) + "s", title);
		}
		return title + "\t\t" + pathItem.getPath();
	}
	
	@ScriptCallable
	public String getHeader() {
		// Tab-separated method, path and summary; a missing summary prints as the text null.
		return operationType.toUpperCase() + "\t" + pathItem.getPath() + "\t" + getSummary();
	}
	
	public void setSummary(String summary) {
		this.summary = summary;
	}
	
	@ScriptCallable
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public ExternalDocumentationObject getExternalDocs() {
		return externalDocs;
	}
	
	public void setExternalDocs(ExternalDocumentationObject externalDocs) {
		this.externalDocs = externalDocs;
	}
	
	@ScriptCallable
	public String getOperationId() {
		return operationId;
	}
	
	/**
	 * Sets the value of a known parameter. An unknown key is added as a query parameter only when
	 * the map has no named entry, and f counts as one, so operations whose map exists ignore
	 * unknown keys here.
	 */
	@ScriptCallable
	public void setParameter(String key, String value) {
		if (parameterMap.containsKey(key)) {
			ParameterObject parameter = parameterMap.get(key);
			parameter.setCurrentValue(value);
		}
		else if (isEmptyParameters()){
			parameterMap.put(key, new ParameterObject(key, value, "query"));
		}
	}
	
	/**
	 * True for a null or empty map, or one whose keys are all null, as happens with references
	 * that stayed unresolved and carried no name of their own.
	 */
	private boolean isEmptyParameters() {
		if (parameterMap == null || parameterMap.isEmpty()) {
			return true;
		}
		for (String param : parameterMap.keySet()) {
			if (param != null) {
				return false;
			}
		}
		return true;
	}
	
	@ScriptCallable
	public void setParameter(String key, String value, String in) {
		setParameter(key, value, in, true);
	}
	
	/**
	 * An existing key only gets its value replaced and keeps its original location. A new key with
	 * a non-query location is always added. A new query or null-location key is added only when
	 * force is set or the map has no named entries; the three-argument overload passes force as
	 * true.
	 */
	@ScriptCallable
	public void setParameter(String key, String value, String in, boolean force) {
		if (parameterMap.containsKey(key)) {
			ParameterObject parameter = parameterMap.get(key);
			parameter.setCurrentValue(value);
		} else if (in != null && !"query".equals(in)) {
			parameterMap.put(key, new ParameterObject(key, value, in));
		}
		else if (isEmptyParameters() || force){
			parameterMap.put(key, new ParameterObject(key, value, in));
		}
	}
	
	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}
	
	@ScriptCallable
	public Collection<ParameterObject> getParameters() {
		// Returns the map's live values view, so values set later show through it; null when the
		// operation has no parameter map.
		return parameterMap == null ? null : parameterMap.values();
	}

	@ScriptCallable
	public Collection<ResponseObject> getResponsesList() {
		// Only the per-status-code responses are listed; null when no responses were parsed.
		if (responses != null) {
			return responses.getStatusCodeResponses().values();
		}
		return null;
	}
	
	@ScriptCallable
	public RequestBodyObject getRequestBody() {
		return requestBody;
	}
	
	public void setRequestBody(RequestBodyObject requestBody) {
		this.requestBody = requestBody;
	}
	
	public ResponsesObject getResponses() {
		return responses;
	}
	
	public void setResponses(ResponsesObject responses) {
		this.responses = responses;
	}
	
	public Map<String, CallbackObject> getCallbacks() {
		return callbacks;
	}
	
	public void setCallbacks(Map<String, CallbackObject> callbacks) {
		this.callbacks = callbacks;
	}
	
	public boolean isDeprecated() {
		return deprecated;
	}
	
	public void setDeprecated(boolean deprecated) {
		this.deprecated = deprecated;
	}
	
	public List<ServerObject> getServers() {
		return servers;
	}
	
	public void setServers(List<ServerObject> servers) {
		this.servers = servers;
	}
	
	@Override
	public void parse(JSONObject operation) {
		// Missing text fields become null and deprecated false; each list or map below stays null
		// when its key is absent from the JSON.
		super.parse(operation);
		summary = operation.optString("summary", null);
		description = operation.optString("description", null);
 		operationId = operation.optString("operationId", null);
 		deprecated = operation.optBoolean("deprecated", false);
 		
 		JSONArray tagsArray = operation.optJSONArray("tags");
 		if(tagsArray != null) {
 			tags = new ArrayList<>();
 			for(int i = 0; i < tagsArray.length(); i++) {
 				tags.add(tagsArray.getString(i));
 			}
 		}
 		
 		JSONArray parametersArray = operation.optJSONArray("parameters");
 		if (parametersArray != null) {
 			// The map is created only when the JSON lists parameters. Then the f query entry is
 			// added before the declared ones, so in the insertion-ordered map it comes first.
 			if (parameterMap == null) {
 				parameterMap = new LinkedHashMap<>();
 			}
 			if (parameterMap != null && !parameterMap.containsKey("f")) {
 				parameterMap.put("f", new ParameterObject("f", null, "query"));
 			}
			
 			for (int i = 0; i < parametersArray.length(); i++) {
 				// A parameter whose name matches an entry already in the map, f included, replaces
 				// that entry's value while the key keeps its place in the order.
 				ParameterObject parameter = new ParameterObject(parametersArray.optJSONObject(i), components);
 				// References are swapped for the matching components entry. If none matches, the
 				// reference object itself is kept, and without a name in its JSON it is stored
 				// under a null key.
 				if (parameter.getRef() != null) {
 					parameter = getParameterReference(parameter);
 				}
 				if (parameter != null) {
 					parameterMap.put(parameter.getName(), parameter);
 				}
 			}
 		}
		
		JSONArray serversArray = operation.optJSONArray("servers");
		if (serversArray != null) {
			servers = new ArrayList<>();
			for (int i = 0; i < serversArray.length(); i++) {
				servers.add(new ServerObject(serversArray.optJSONObject(i)));
			}
		}
		
		JSONArray securityArray = operation.optJSONArray("security");
		if (securityArray != null) {
			security = new ArrayList<>();
			for (int i = 0; i < securityArray.length(); i++) {
				security.add(new SecurityRequirementObject(securityArray.optJSONObject(i)));
			}
		}
		
		JSONObject externalDocs = operation.optJSONObject("externalDocs");
		if (externalDocs != null) {
			this.externalDocs = new ExternalDocumentationObject(externalDocs);
		}
		
		JSONObject requestBody = operation.optJSONObject("requestBody");
		if (requestBody != null) {
			this.requestBody = new RequestBodyObject(requestBody, components);
		}
		
		JSONObject responses = operation.optJSONObject("responses");
		if (responses != null) {
			this.responses = new ResponsesObject(responses, components);
		}
		
		JSONObject callbacks = operation.optJSONObject("callbacks");
		if (callbacks != null) {
			this.callbacks = new HashMap<>();
			for (String key : callbacks.keySet()) {
				this.callbacks.put(key, new CallbackObject(callbacks.getJSONObject(key), components));
			}
		}
	}
	
	/**
	 * Resolves by the last slash-separated segment of the reference, compared case-insensitively
	 * with the component keys: "#/components/parameters/Limit" matches key "limit". The
	 * component's own instance is returned, so later setParameter calls change its current value.
	 * Without components, or with no match, the input comes back unchanged.
	 */
	private ParameterObject getParameterReference(ParameterObject parameter) {
		if (parameter.getRef() != null && components != null) {
			Map<String, ParameterObject> parameterMap = components.getParameters();
			String[] parameterParts = parameter.getRef().split("/");
			String parameterString = parameterParts[parameterParts.length - 1];
			for (String parameterKey : parameterMap.keySet()) {
				if (parameterString.toUpperCase().equals(parameterKey.toUpperCase())) {
					return parameterMap.get(parameterKey);
				}
			}
		}
		return parameter;
	}
	
	public List<SecurityRequirementObject> getSecurity() {
		return security;
	}
	
	public void setSecurity(List<SecurityRequirementObject> security) {
		this.security = security;
	}

	public String getOperationType() {
		return operationType;
	}

	public void setOperationType(String operationType) {
		this.operationType = operationType;
	}

	public PathItemObject getPathItem() {
		return pathItem;
	}

	public void setPathItem(PathItemObject pathItem) {
		this.pathItem = pathItem;
	}
	
	@ScriptCallable
	public boolean canExecute() {
		// Fails when a request body exists but has neither a current value nor a file, or when any
		// required parameter lacks a value; optional parameters may stay null.
		if (getRequestBody() != null && getRequestBody().getCurrentValue() == null && getRequestBody().getFile() == null) {
			return false;
		}
		if (getParameters() != null) {
			for (ParameterObject parameter : getParameters()) {
				if (parameter.isRequired() && parameter.getCurrentValue() == null) {
					return false;
				}
			}
		}
		return true;
	}
	
	@ScriptCallable
	public OperationResponse execute(ServerObject server) {
		return execute(server, null);
	}
	
	@ScriptCallable
	public OperationResponse execute(ServerObject server, Map<String, String> additionalHeaders) {
		if (canExecute()) {
			// Path values are URL-encoded and substituted for "{name}". Query values are appended
			// with "?" unless the URL already contains one, and with "&" after that. For path
			// "/items/{id}" with id=7 and query limit=10, the URL ends in "/items/7?limit=10".
			String url = server.getUrl() + pathItem.getPath();
			try {
				if (getParameters() != null) {
					for (ParameterObject parameter : getParameters()) {
						if (parameter.getCurrentValue() != null) {
							if ("query".equalsIgnoreCase(parameter.getIn())) {
								if (!url.contains("?")) {
									url += "?";
								}
								else {
									url += "&";
								}
								url += parameter.getName() + "=" + URLEncoder.encode(parameter.getCurrentValue(),"UTF-8");
							} else if ("path".equalsIgnoreCase(parameter.getIn())) {
								url = url.replace("{" + parameter.getName() + "}",
										URLEncoder.encode(parameter.getCurrentValue(),"UTF-8"));
							}
						}
					}
				}

				Object requestBody = null;
				// Content-Type comes from the body's chosen media type; additional headers are
				// merged after it, so a caller's Content-Type wins.
				Map<String, String> headers = new HashMap<>();
				if (getRequestBody() != null) {
					// Only the body's current value is sent; its runtime type picks the POST or
					// PUT overload below, with String, byte[] and File each handled separately.
					requestBody = this.requestBody.getCurrentValue();
					if (getRequestBody().getCurrentMediaType() != null) {
						headers.put("Content-Type", getRequestBody().getCurrentMediaType());
					}
				}
				if(additionalHeaders != null) {
					headers.putAll(additionalHeaders);
				}
				
				HttpContent response = null;
				// GET, POST and PUT pass the merged headers; DELETE and unknown method names use
				// overloads that take only the URL, the latter falling back to a plain GET.
				switch (operationType.toUpperCase()) {
				case "GET":
					response = HttpClient.doGet(url, false, headers);
					break;
				case "POST":
					if (requestBody instanceof String) {
						response = HttpClient.doPost(url, requestBody.toString(), headers);
					} else if (requestBody instanceof byte[]) {
						response = HttpClient.doPost(url, (byte[]) requestBody, headers);
					} else if (requestBody instanceof File) {
						response = HttpClient.doPost(url, (File) requestBody, headers);
					}
					break;
				case "PUT":
					if (requestBody instanceof String) {
						response = HttpClient.doPut(url, requestBody.toString(), headers);
					} else if (requestBody instanceof byte[]) {
						response = HttpClient.doPut(url, (byte[]) requestBody, headers);
					} else if (requestBody instanceof File) {
						response = HttpClient.doPut(url, (File) requestBody, headers);
					}
					break;
				case "DELETE":
					response = HttpClient.doDelete(url);
					break;
				case "PATCH":
					
					break;
				default:
					response = HttpClient.doGet(url);
					break;
				}
				ResponseObject responseType = null;
				// The status code is looked up among the declared responses; the reply's body,
				// headers and first Content-Type header are wrapped together with the final URL.
				if (response != null) {
					responseType = getResponseObject(response.getStatusCode());
				}
				if (responseType != null) {
					return new OperationResponse(url, Integer.toString(response.getStatusCode()), response.getContent(),
							getContentType(response.getHeaders()), response.getHeaders());
				} else {
					return new OperationResponse(url, Integer.toString(response.getStatusCode()), response.getContent(),
							getContentType(response.getHeaders()), response.getHeaders());
				}
			} catch (HttpClientException | IOException e) {
				// On a transport or encoding failure the error is logged. If the operation
				// declares a 400 response, a 400 reply is built from its description, or from the
				// exception message when it has none.
				LOG.error(OperationObject.class, e.getMessage(), e);
				ResponseObject responseType = getResponseObject(400);
				if (responseType != null) {
					return new OperationResponse(url, "400",
							responseType.getDescription() == null ? e.getMessage() : responseType.getDescription(),
							MimeType.txt.getContentType(), null);
				}
			}
		}
		// Reached when canExecute fails, and also after a failure when no 400 response is
		// declared.
		return new OperationResponse(null, null, "Required operation parameters have not been specified.",
				MimeType.txt.getContentType(), null);
	}

	/**
	 * Returns the value of the first header named Content-Type in any case, else the plain-text
	 * type.
	 */
	private String getContentType(HttpHeader[] headers) {
		if (headers != null) {
			for (HttpHeader header : headers) {
				if (header.getName().equalsIgnoreCase("Content-Type")) {
					return header.getValue();
				}
			}
		}
		return MimeType.txt.getContentType();
	}

	/**
	 * Delegates the status lookup to the responses object; null when none were parsed.
	 */
	private ResponseObject getResponseObject(int statusCode) {
		if (responses != null) {
			return responses.getResponse(statusCode);
		}
		return null;
	}
	
	public ParameterObject getParameter(String paramName) {
		return parameterMap != null ? parameterMap.get(paramName) : null;
	}
	
	/**
	 * Builds the same URL as execute without sending anything; null when canExecute fails or
	 * encoding throws.
	 */
	public String getRequestURL(ServerObject server) {
		if(canExecute()) {
			String serverEndpoint = server.getUrl();
			String path = pathItem.getPath();
			String url = serverEndpoint + path;
			try {
				if (getParameters() != null) {
					for (ParameterObject parameter : getParameters()) {
						if (parameter.getCurrentValue() != null) {
							if ("query".equalsIgnoreCase(parameter.getIn())) {
								if (!url.contains("?")) {
									url += "?";
								}
								else {
									url += "&";
								}
								url += parameter.getName() + "=" + URLEncoder.encode(parameter.getCurrentValue(),"UTF-8");
							} else if ("path".equalsIgnoreCase(parameter.getIn())) {
								url = url.replace("{" + parameter.getName() + "}",
										URLEncoder.encode(parameter.getCurrentValue(),"UTF-8"));
							}
						}
					}
				}
				return url;
			}
			catch (IOException e) {
				LOG.error(OperationObject.class, e.getMessage(), e);
			}
		}	
		return null;
	}

	public void clearParameters() {
		// Resets every value, f included, to null but keeps the entries, so required parameters
		// must be set again before canExecute passes.
		if (parameterMap != null) {
			for (String key : parameterMap.keySet()) {
				ParameterObject parameter = parameterMap.get(key);
				parameter.setCurrentValue(null);
			}
		}
	}
}
