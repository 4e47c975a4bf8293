/*
 * Holds one shared set of server settings fetched from a server's metadata endpoint and exposes
 * them to scripts through getters. populateWithServerUrl downloads the JSON, resets the fields
 * with clearOldData, copies in whichever keys the JSON has through populateFromJSON, and only then
 * marks the instance initialized. Because of that order, a field absent from a new response falls
 * back to clearOldData's default rather than keeping an earlier server's value, except for the few
 * fields clearOldData leaves alone. The getters read fields directly and never trigger a load.
 */
package net.dorroria.ccps.script;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.http.HttpClientFactory;
import net.dorroria.ccps.json.JsonHelper;
import net.dorroria.ccps.json.PopulatableFromJSON;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerMetadata implements CCPSLoadable, PopulatableFromJSON {
	private static final Logger LOG = LoggerFactory.getLogger();

	/**
	 * Feature names recognised in the supported-features array of the capabilities object.
	 */
	public enum ServerFeatures {
		Ordering
	};
	
	private String xmppServerHostname;
	/**
	 * Kept as a string, exactly as read from the JSON.
	 */
	private String xmppServerPort;
	private boolean canCreateUserAccounts;
	private String createAccountUrl;
	private String guestUsername = "";
	private String guestPwd = "";
	/**
	 * Set true only by a successful populateWithServerUrl and back to false by clearOldData.
	 */
	private boolean isInitialized = false;
	private Integer defaultPortfolioId = null;
	private Integer apiLevel;
	private boolean httpsRequired = false;
	private String welcomeText;
	private String licenseText;
 	/**
 	 * Boxed so it can be null: getAllowCredentialStorage returns null until a response sets it.
 	 */
 	private Boolean allowCredentialStorage;
 	
 	/**
 	 * Sharing permissions default to disallowed while the two view flags default to allowed;
 	 * clearOldData restores these same defaults.
 	 */
 	private Boolean joinSystemGroupAllowed = false;
 	private Boolean globalSharingAllowed = false;
 	private Boolean canDeleteMarkers = false;
 	private Boolean canEditMarkers = false;
 	private Boolean canViewMarkes = true;
 	private Boolean canViewLocation = true;
 	private Boolean shareByDefault = false;
 	private String shareByDefaultTo = null;
    /**
     * Null until a response includes countries; populateFromJSON stores it sorted.
     */
    private List<String> countries = null;
    private boolean orderingSupported;

	/**
	 * JSON key names. Hostname, port, default portfolio, license text, https and countries are
	 * top-level; the rest are read inside the nested objects named by USER_ACCOUNTS_KEY,
	 * GUEST_ACCOUNT_KEY, SHARING_KEY, DEFAULT_SHARING_STYLE_KEY and CAPABILITIES.
	 */
	private static final String XMPP_SERVER_HOSTNAME_KEY = "xmpp-server-hostname";
	private static final String XMPP_SERVER_PORT_KEY = "xmpp-server-port";
	private static final String USER_ACCOUNTS_KEY = "user-accounts";
	private static final String CREATE_ACCOUNT_URL_KEY = "account-creation-url";
	private static final String GUEST_ACCOUNT_KEY = "guest";
	private static final String GUEST_USERNAME_KEY = "username";
	private static final String GUEST_PWD_KEY = "password";
	private static final String CAN_CREATE_KEY = "can-create";
	private static final String GLOBAL_DEFAULT_PORTFOLIO_KEY = "default-portfolio-id";
	private static final String CAPABILITIES = "capabilities";
	private static final String API_LEVEL_KEY = "api-level";
	private static final String SUPPORTED_FEATURES = "supported-features";
	private static final String HTTPS_REQUIRED_KEY = "https-required";
	private static final String WELCOME_TEXT_KEY = "welcome-text";
	private static final String LICENSE_TEXT_KEY = "license-text";
	private static final String COUNTRIES_KEY = "countries";
	private static final String ALLOW_CREDENTIAL_STORAGE_KEY = "allowCredentialStorage";
	
	private static final String SHARING_KEY = "sharing";
	private static final String JOIN_SYSTEM_GROUP_ALLOWED_KEY = "join-system-group-allowed";
	private static final String GLOBAL_SHARING_ALLOWED_KEY = "global-sharing-allowed";
	private static final String DEFAULT_SHARING_STYLE_KEY = "defaultSharingStyle";
	private static final String CAN_DELETE_MARKERS_KEY = "canDeleteMarkers";
	private static final String CAN_EDIT_MARKERS_KEY = "canEditMarkers";
	private static final String CAN_VIEW_MARKERS_KEY = "canViewMarkers";
	private static final String CAN_VIEW_LOCATION_KEY = "canViewLocation";
	private static final String SHARE_BY_DEFAULT_KEY = "share-by-default";
	private static final String SHARE_BY_DEFAULT_TO_KEY = "share-by-default-to";
	
	private static ServerMetadata instance;

	private ServerMetadata() {
		// private constructor
	}
	
	/**
	 * Creates the single instance on first call; it stays empty until populateWithServerUrl
	 * succeeds.
	 */
	@ScriptCallable
	public static ServerMetadata getInstance() {
		if (instance == null) {
			instance = new ServerMetadata();
		}
		return instance;
	}

	
	@ScriptCallable
	public Integer getApiLevel() {
		// -1 stands for no api-level received since the last reset.
		return apiLevel == null ? -1 : apiLevel;
	}
	
	@ScriptCallable
	public Boolean isOrderingSupported() {
		return orderingSupported;
	}

	@ScriptCallable
	public Boolean isGuestAccountSupported() {
		// The defaults and clearOldData set both fields to the empty string, so this hinges on the
		// response giving a non-empty guest username; an empty password still counts as supported.
		return guestUsername != null && guestUsername.length() != 0 && guestPwd != null;
	}
	
	@ScriptCallable
	public String getGuestUsername() {
		return guestUsername;
	}
	
	@ScriptCallable
	public String getGuestPassword() {
		return guestPwd;
	}

	@ScriptCallable
	public List<String> getCountries() {
		return countries;
	}

	@ScriptCallable
	public Boolean isInitialized() {
		return isInitialized;
	}

	@ScriptCallable
	public Boolean canCreateAccount() {
		return canCreateUserAccounts;
	}
	
	@ScriptCallable
	public String getAccountCreationUrl() {
		return createAccountUrl;
	}

	@ScriptCallable
	public String getXmppServerHostname() {
		return xmppServerHostname;
	}
	
	@ScriptCallable
	public String getXmppServerPort() {
		return xmppServerPort;
	}

	@ScriptCallable
	public String getWelcomeText() {
		return welcomeText;
	}

	@ScriptCallable
	public String getLicenseText() {
		return licenseText;
	}
	
	@ScriptCallable
	public Integer getDefaultPortfolioId() {
		return defaultPortfolioId;
	}

	@ScriptCallable
	public Boolean populateWithServerUrl(String serverUrl) {
	    return populateWithServerUrl(serverUrl, null);
	}
	
	/**
	 * Fetches "/wes/px/server/metadata" from the host built from serverUrl, passing the timeout
	 * through (null from the one-argument form). Returns false for a null URL, a null JSON result
	 * or any exception, which is logged as a warning. If populateFromJSON throws, the fields are
	 * already cleared and partly filled while isInitialized stays false.
	 */
	@ScriptCallable
	public Boolean populateWithServerUrl(String serverUrl, Long timeout) {
		if (serverUrl != null) {
			try {
				JSONObject jsonObject = JsonHelper.getJsonObject(HttpClientFactory.createHttpHost(serverUrl), "/wes/px/server/metadata", timeout);
				if (jsonObject != null) {
					// Clearing happens only after a response arrives, so a failed request leaves
					// the previous values and isInitialized as they were.
					clearOldData();
					populateFromJSON(jsonObject);
					isInitialized = true;
					return true;
				}
			} catch (Exception e) {
				LOG.warn(ServerMetadata.class, "Failed to get server " + serverUrl + " metadata: ", e);
			}
		}
		return false;
	}
	
	@ScriptCallable
	public Boolean getJoinSystemGroupAllowed() {
		return joinSystemGroupAllowed;
	}
	
	@ScriptCallable
	public Boolean getGlobalSharingAllowed() {
		return globalSharingAllowed;
	}
	
	@ScriptCallable
	public Boolean getCanDeleteMarkers() {
		return canDeleteMarkers;
	}
	
	@ScriptCallable
	public Boolean getCanEditMarkers() {
		return canEditMarkers;
	}
	
	@ScriptCallable
	public Boolean getCanViewMarkers() {
		return canViewMarkes;
	}
	
	@ScriptCallable
	public Boolean getCanViewLocation() {
		return canViewLocation;
	}
	
	@ScriptCallable
	public Boolean getShareByDefault() {
		return shareByDefault;
	}
	
	@ScriptCallable
	public String getShareByDefaultTo() {
		return shareByDefaultTo;
	}
	
	@ScriptCallable
	public Boolean getAllowCredentialStorage() {
		return allowCredentialStorage;
	}
	
	/**
	 * Resets everything populateFromJSON can set except welcomeText, licenseText, countries and
	 * allowCredentialStorage, which keep earlier values until a response replaces them.
	 */
	private void clearOldData() {
		isInitialized = false;
		xmppServerHostname = null;
		xmppServerPort = null;
		canCreateUserAccounts = false;
		createAccountUrl = null;
		guestPwd = "";
		guestUsername = "";
		defaultPortfolioId = null;
		apiLevel = null;
		httpsRequired = false;
		orderingSupported = false;
		
		joinSystemGroupAllowed = false;
		globalSharingAllowed = false;
		canDeleteMarkers = false;
		canEditMarkers = false;
		canViewMarkes = true;
		canViewLocation = true;
		shareByDefault = false;
		shareByDefaultTo = null;
	}

	/**
	 * Each value is copied only when its key is present, so absent keys keep the current field
	 * value. A present key of the wrong type makes the org.json getter throw JSONException,
	 * leaving fields already handled in this call set. A null obj changes nothing.
	 */
	@Override
	public void populateFromJSON(JSONObject obj) throws JSONException {
		
		if (obj != null) {
			if (obj.has(XMPP_SERVER_HOSTNAME_KEY)) {
				xmppServerHostname = obj.getString(XMPP_SERVER_HOSTNAME_KEY);
			}
			
			if (obj.has(XMPP_SERVER_PORT_KEY)) {
				xmppServerPort = obj.getString(XMPP_SERVER_PORT_KEY);
			}
			
			if (obj.has(USER_ACCOUNTS_KEY)) {
				JSONObject userAccountsJsonObject = obj.getJSONObject(USER_ACCOUNTS_KEY);
				if (userAccountsJsonObject != null) {
					if (userAccountsJsonObject.has(CAN_CREATE_KEY)) {
						canCreateUserAccounts = userAccountsJsonObject.getBoolean(CAN_CREATE_KEY);
					}
					if (userAccountsJsonObject.has(CREATE_ACCOUNT_URL_KEY)) {
						createAccountUrl = userAccountsJsonObject.getString(CREATE_ACCOUNT_URL_KEY);
					}
					// A guest object may give only a username or only a password; the missing one
					// keeps its current value, the empty string after a reset.
					if (userAccountsJsonObject.has(GUEST_ACCOUNT_KEY)) {
						JSONObject guestAccountJsonObject = userAccountsJsonObject.getJSONObject(GUEST_ACCOUNT_KEY);
						if (guestAccountJsonObject.has(GUEST_USERNAME_KEY)) {
							guestUsername = guestAccountJsonObject.getString(GUEST_USERNAME_KEY);
						}
						if (guestAccountJsonObject.has(GUEST_PWD_KEY)) {
							guestPwd = guestAccountJsonObject.getString(GUEST_PWD_KEY);
						} 
					}
					if (userAccountsJsonObject.has(ALLOW_CREDENTIAL_STORAGE_KEY)) {
						allowCredentialStorage = userAccountsJsonObject.getBoolean(ALLOW_CREDENTIAL_STORAGE_KEY);
					}
					
				}
			}
			
			if (obj.has(GLOBAL_DEFAULT_PORTFOLIO_KEY)) {
				defaultPortfolioId = obj.getInt(GLOBAL_DEFAULT_PORTFOLIO_KEY);
			}
			
			if (obj.has(SHARING_KEY)) {
				JSONObject sharingJsonObject = obj.getJSONObject(SHARING_KEY);
				if (sharingJsonObject != null) {
					if (sharingJsonObject.has(JOIN_SYSTEM_GROUP_ALLOWED_KEY)) {
						joinSystemGroupAllowed = sharingJsonObject.getBoolean(JOIN_SYSTEM_GROUP_ALLOWED_KEY);
					}
					if (sharingJsonObject.has(GLOBAL_SHARING_ALLOWED_KEY)) {
						globalSharingAllowed = sharingJsonObject.getBoolean(GLOBAL_SHARING_ALLOWED_KEY);
					}
					if (sharingJsonObject.has(SHARE_BY_DEFAULT_KEY)) {
						shareByDefault = sharingJsonObject.getBoolean(SHARE_BY_DEFAULT_KEY);
						// share-by-default-to is read only when share-by-default is true in the
						// same response; otherwise shareByDefaultTo keeps its current value, null
						// after clearOldData.
						if (shareByDefault && sharingJsonObject.has(SHARE_BY_DEFAULT_TO_KEY)) {
							shareByDefaultTo = sharingJsonObject.getString(SHARE_BY_DEFAULT_TO_KEY);
						}
					}
				}
			}
			
			if (obj.has(DEFAULT_SHARING_STYLE_KEY)) {
				JSONObject defaultSharingStyle = obj.getJSONObject(DEFAULT_SHARING_STYLE_KEY);
				if (defaultSharingStyle != null) {
					if (defaultSharingStyle.has(CAN_DELETE_MARKERS_KEY)) {
						canDeleteMarkers = defaultSharingStyle.getBoolean(CAN_DELETE_MARKERS_KEY);
					}
					if (defaultSharingStyle.has(CAN_EDIT_MARKERS_KEY)) {
						canEditMarkers = defaultSharingStyle.getBoolean(CAN_EDIT_MARKERS_KEY);
					}
					if (defaultSharingStyle.has(CAN_VIEW_MARKERS_KEY)) {
						canViewMarkes = defaultSharingStyle.getBoolean(CAN_VIEW_MARKERS_KEY);
					}
					if (defaultSharingStyle.has(CAN_VIEW_LOCATION_KEY)) {
						canViewLocation = defaultSharingStyle.getBoolean(CAN_VIEW_LOCATION_KEY);
					}
				}
			}
			
			if (obj.has(CAPABILITIES)) {
				JSONObject capabilities = obj.getJSONObject(CAPABILITIES);
				if (capabilities.has(API_LEVEL_KEY)) {
					apiLevel = capabilities.getInt(API_LEVEL_KEY);
				}
				if(capabilities.has(WELCOME_TEXT_KEY)) {
					welcomeText= capabilities.getString(WELCOME_TEXT_KEY);
				}
				// Each entry is turned into a string and looked up with valueOf; a name outside
				// ServerFeatures throws IllegalArgumentException, which populateWithServerUrl
				// catches and reports as false. Ordering is the only feature handled, and it sets
				// orderingSupported.
				if(capabilities.has(SUPPORTED_FEATURES)) {
					JSONArray supportedFeatures = capabilities.getJSONArray(SUPPORTED_FEATURES);
					for(int i=0; i<supportedFeatures.length(); i++) {
						String feature = supportedFeatures.get(i).toString();
						switch(ServerFeatures.valueOf(feature)) {
							case Ordering:
								orderingSupported = true;
								break;
						}
					}
				}
			}
			
			if (obj.has(LICENSE_TEXT_KEY)) {
				licenseText = obj.getString(LICENSE_TEXT_KEY);
			}
			
			if (obj.has(HTTPS_REQUIRED_KEY)) {
				httpsRequired = obj.getBoolean(HTTPS_REQUIRED_KEY);
			}
			
			if(obj.has(COUNTRIES_KEY)) {
				JSONArray jCountries = obj.getJSONArray(COUNTRIES_KEY);
				if(jCountries!=null) {
					// A fresh list replaces any earlier one and is sorted in natural String order,
					// so uppercase names come before lowercase ones.
					countries = new ArrayList<String>();
					for(int i=0; i<jCountries.length(); i++) {
						countries.add(jCountries.getString(i));
					}
					Collections.sort(countries);
				}
			}
		}
	}
	
	public boolean getHttpsRequired() {
		return this.httpsRequired;
	}

}
