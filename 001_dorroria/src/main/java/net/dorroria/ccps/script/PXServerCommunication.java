/*
 * Script-callable bridge to the PX web service, covering username/password and PKI logins, logout,
 * server address setup, loading and saving the identity device, user creation, plain JSON
 * GET/POST/PUT/DELETE calls and a remote version check. Nearly all requests go to the shared
 * static BasicCredentials.HARDCODED_HOST, which is only built once setServerUrl has stored a URL,
 * so that call must come first. Credentials also live in static BasicCredentials fields, so a
 * login changes what every later request sends. A successful PKI login goes on to run the
 * username/password login with null credentials, and that second step decides the final status.
 */
package net.dorroria.ccps.script;

import java.io.IOException;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.external.ExternalActivitiesFactory;
import net.dorroria.ccps.hardware.NotificationHandler;
import net.dorroria.ccps.hardware.network.NetworkStatus;
import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.http.FileDownloader;
import net.dorroria.ccps.http.HTTPRequestHelper;
import net.dorroria.ccps.http.HttpClient;
import net.dorroria.ccps.http.HttpClientFactory;
import net.dorroria.ccps.http.HttpClientManager;
import net.dorroria.ccps.http.HttpContent;
import net.dorroria.ccps.json.JSONConverter;
import net.dorroria.ccps.json.JsonHelper;
import net.dorroria.ccps.json.SendResponse;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.tasks.TaskBoss;
import net.dorroria.productx.observations.Device;
import net.dorroria.productx.observations.DeviceRetriever;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state. The static methods and the instance JSON helpers all work through the
 * shared BasicCredentials host and credentials.
 */
public class PXServerCommunication implements CCPSLoadable {

    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * The URL exactly as the script passed it. HARDCODED_HOST is derived from it, possibly with
     * its scheme raised to https, so the two can differ.
     */
    private static String serverUrl;
    
    /**
     * Keeps no state. The instance methods below read only static fields.
     */
    public PXServerCommunication() {
    }

    /**
     * Stores the credentials before any request so that both GETs below send them. The token in
     * the returned response is always the empty string, and the device stays null unless the ident
     * object was fetched.
     */
    @ScriptCallable
    public static LoginResponse doUsernamePasswordLogin(String username, String password) {
        setUsernamePasswordCredentials(username, password);
        LoginResponse.LoginStatus loginStatus = LoginResponse.LoginStatus.UNKNOWN_ERROR;
        Device device = null;
        String token = "";
        // Without a network no request is tried, and the result is NO_CONNECTION_DETECTED.
        if(NetworkStatus.getInstance().isNetworkAvailable()) {
            try {

                //Checks the user's auth status; the response itself is ignored
                JsonHelper.getJsonObject(BasicCredentials.HARDCODED_HOST, "/wes/authstatus/user", 20000L);
                
                //If no exception was thrown, login to PX can continue
                JSONObject identObject = JsonHelper.getJsonObject(BasicCredentials.HARDCODED_HOST, "/wes/px/ident", 20000L);
                
                // A missing ident object after a successful auth check counts as bad credentials,
                // not as a connection error.
                if (identObject != null) {
                    device = new Device();
                    device.populateFromJSON(identObject);
                    // When the device record's token differs from the notification handler's
                    // token, the local token is written into the record and the record is PUT
                    // back. The PUT's response is not checked.
                    if (NotificationHandler.IMPL.getToken() != device.getToken()) {
                        device.setToken(NotificationHandler.IMPL.getToken());
                        identObject = device.asJSON();
                        JsonHelper.putJsonString(identObject.toString(), BasicCredentials.HARDCODED_HOST, "/wes/px/ident", null);
                    }
                    loginStatus = LoginResponse.LoginStatus.SUCCESS;
                } else {
                    loginStatus = LoginResponse.LoginStatus.INVALID_CREDENTIALS;
                }
            } catch (IOException e) {
                loginStatus = LoginResponse.LoginStatus.CONNECTION_FAILED;
            } catch (Exception e) {
                loginStatus = LoginResponse.LoginStatus.UNKNOWN_ERROR;
                LOG.warn(PXServerCommunication.class, "Unknown error during login. ", e);
            }
        } else {
            loginStatus = LoginResponse.LoginStatus.NO_CONNECTION_DETECTED;
        }
        return new LoginResponse(device, loginStatus, token);
    }

    /**
     * Proves the certificate with one GET, then hands off to the username/password login. If the
     * store fails to initialize, the result is INVALID_CREDENTIALS without any request.
     */
    @ScriptCallable
    public static LoginResponse doPKILogin(PKCS12 cert, String pkiPath) {
        LoginResponse.LoginStatus loginStatus = LoginResponse.LoginStatus.UNKNOWN_ERROR;
        if(NetworkStatus.getInstance().isNetworkAvailable()) {
            try {
                boolean initialized = cert.initializeStore();
                if (!initialized) {
                    loginStatus = LoginResponse.LoginStatus.INVALID_CREDENTIALS;
                } else {
                    // The certificate is set only around this single probe. It is cleared right
                    // after, and again in the finally block, so an exception during the GET cannot
                    // leave later requests using it.
                    HttpClientManager.setCertificate(cert);
                    // The URL is the host URI string with pkiPath appended as is, so pkiPath needs
                    // its own leading slash.
                    HttpContent result = HttpClient.doGet(BasicCredentials.HARDCODED_HOST.toURI() + pkiPath);
                    HttpClientManager.setCertificate(null);

                    if (result != null) {
                        loginStatus = LoginResponse.LoginStatus.SUCCESS;
                        // Leaves offline mode only when the probe returned content.
                        NetworkStatus.getInstance().setIsOfflineMode(false);
                    } else {
                        loginStatus = LoginResponse.LoginStatus.INVALID_CREDENTIALS;
                    }
                }
            } catch (IOException e) {
                LOG.error(PXServerCommunication.class, "Failed to sign in with PKI", e);
                loginStatus = LoginResponse.LoginStatus.CONNECTION_FAILED;
            } catch (Exception e) {
                LOG.error(PXServerCommunication.class, "Failed to sign in with PKI", e);
                loginStatus = LoginResponse.LoginStatus.UNKNOWN_ERROR;
            } finally {
                HttpClientManager.setCertificate(null);
            }
        } else {
            loginStatus = LoginResponse.LoginStatus.NO_CONNECTION_DETECTED;
        }

        // On SUCCESS, the basic credentials are cleared to null and the ident fetch runs, so its
        // status is the one returned. For example, a probe that succeeds followed by a null ident
        // object yields INVALID_CREDENTIALS. Any other status returns at once with a null device
        // and an empty token.
        return loginStatus == LoginResponse.LoginStatus.SUCCESS ?
                doUsernamePasswordLogin(null, null) :
                new LoginResponse(null, loginStatus, "");
    }

    @ScriptCallable
    public static void setUsernamePasswordCredentials(String username, String password) {
        // Static fields, so these values apply to every request made after this call until they
        // are overwritten. Null clears them.
        BasicCredentials.USERNAME = username;
        BasicCredentials.PASSWORD = password;
    }

    @ScriptCallable
    public static void doLogout() {
        // Tasks are finished and cleared first, so none is still using a client while the clients
        // are shut down.
        TaskBoss.getInstance().finishAndClearTasks();
        try {
            Thread avoidNetworkErrorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpClientManager.shutdownAll();
                }
            }, "Shutdown HttpClientManager Thread");
            // The join makes logout wait until every client is shut down. If the wait is
            // interrupted, the error is shown and logout carries on with the remaining steps.
            avoidNetworkErrorThread.start();
            avoidNetworkErrorThread.join();
        } catch (InterruptedException e) {
            LOG.errorShowAlert(PXServerCommunication.class, "Failed to doLogout: ", e);
        }
        HttpClientManager.setUseCert(false);
        
        // There may be no displayed map panel, in which case the reset is skipped.
        if(MapPanel.getDisplayedMapPanel() != null) {
            MapPanel.getDisplayedMapPanel().resetToDefaults();
        }
        
        ExternalActivitiesFactory.getExternalActivities().clearInternalBrowserCookies();

    }
    
    public static void setHttpsRequired(boolean httpsRequired) {
        if(serverUrl != null) {
            String urlToUse = serverUrl;
            if(httpsRequired) { 
                urlToUse = serverUrl.replaceFirst("http://", "https://");
            }
            BasicCredentials.HARDCODED_HOST = HttpClientFactory.createHttpHost(urlToUse);
        }
    }

    @ScriptCallable
    public static void setServerUrl(String serverUrl) {
        // Same as the two-argument form with a null timeout.
        setServerUrl(serverUrl, null);
    }
    
    @ScriptCallable
    public static void setServerUrl(String serverUrl, Long timeout) {
        // The URL must be stored before setHttpsRequired, which reads it. The host is built from
        // the https flag the metadata holds before this call. A metadata fetch that happens
        // afterwards does not rebuild the host here.
        PXServerCommunication.serverUrl = serverUrl;
        setHttpsRequired(ServerMetadata.getInstance().getHttpsRequired());
        // The forced status check makes isOnline reflect the new server before the metadata fetch
        // is attempted.
        NetworkStatus.getInstance().forceStatusCheck();
        
        // Metadata is fetched at most once. A later call with a different URL does not refetch it
        // once it is initialized.
        if(NetworkStatus.getInstance().isOnline() && !ServerMetadata.getInstance().isInitialized()) {
            ServerMetadata.getInstance().populateWithServerUrl(serverUrl, timeout);
        }
    }
    
    @ScriptCallable
    public static String getServerUrl() {
        // Returns the raw stored URL, not the https-adjusted host.
        return serverUrl;
    }
    
    @ScriptCallable
    public static void saveIdentityDevice(Device device) {
        //TODO handle failure
        try {
            // The local copy is replaced before the upload, so it changes even if the PUT fails.
            // Only JSONException is caught here, and other exceptions reach the caller.
            DeviceRetriever.getInstance().replaceDevice(device);
            JSONObject jsonObject = device.asJSON();
            //TODO handle different response
            JsonHelper.putJsonString(jsonObject.toString(), BasicCredentials.HARDCODED_HOST, "/wes/px/ident", null);
        } catch (JSONException e) {
            LOG.errorShowAlert(PXServerCommunication.class, "Failed to setDeviceName.", e);
        }
    }

    /**
     * Returns null when the server sends no object or on any failure. IO errors are only logged as
     * a warning, while other errors also show an alert.
     */
    @ScriptCallable
    public static Device loadIdentityDevice() {
        try {
            JSONObject jsonObject = JsonHelper.getJsonObject(BasicCredentials.HARDCODED_HOST, "/wes/px/ident");
            if (jsonObject == null) {
                return null;
            }
            Device device = new Device();
            device.populateFromJSON(jsonObject);
            return device;
        } catch (IOException ioe) {
            LOG.warn(PXServerCommunication.class, "Failed to setDeviceName");
        } catch (Exception e) {
            LOG.errorShowAlert(PXServerCommunication.class, "Failed to setDeviceName.", e);
        }
        return null;
    }

    @ScriptCallable
    public static String getPxServiceEndpoint() {
        // Null until a server URL has built the host. Otherwise the result is the host URI with
        // "/wes/px" appended.
        if (BasicCredentials.HARDCODED_HOST != null) {
            return BasicCredentials.HARDCODED_HOST.toURI().toString() + "/wes/px";
        }
        return null;
    }

    @ScriptCallable
    public static Boolean doesUsernameExist(String username) {
        try {
            // The username is URL-encoded so characters such as spaces or slashes stay inside a
            // single path segment.
            JSONObject jsonObject = JsonHelper.getJsonObject(BasicCredentials.HARDCODED_HOST, "/wes/px/users/" + HTTPRequestHelper.urlEncode(username) + "?checkExists=true");
            if(jsonObject != null && jsonObject.has("exists")) {
                return jsonObject.getBoolean("exists");
            }
        } catch (Exception e) {
            LOG.errorShowAlert(PXServerCommunication.class, "Failed to run doesUsernameExist.", e);
        }
        // A missing "exists" key, a null response or any exception all return true, so a username
        // is treated as taken whenever the answer is unknown.
        return true;
    }

    @ScriptCallable
    public static CreateUserProfileResponse saveUserProfile(UserProfile userProfile) {
        try {
            JSONObject jsonObject = userProfile.asJSON();
            //TODO handle different responses
            SendResponse sendResp = JsonHelper.postJsonStringForResponse(jsonObject.toString(), BasicCredentials.HARDCODED_HOST, "/wes/px/users", null);
            if(!sendResp.isSuccess()) {
                return null;
            }
            String respString = sendResp.getResponse();
            if(respString == null) {
                return null;
            }
            // A plain substring test decides which branch runs before any parsing. A body that is
            // not JSON throws inside populateFromJSON and ends in the generic failure below.
            if(!respString.contains("CreationFailed")) {
                userProfile.populateFromJSON(new JSONObject(respString));
            } else {
                JSONObject json = new JSONObject(respString);
                if(json.getBoolean("CreationFailed")) {
                    CreateUserProfileResponse resp = new CreateUserProfileResponse(userProfile);
                    resp.setCreationFailed(true);
                    resp.setCreationFailedReason(json.getString("FailureReason"));
                    resp.setCreationFailedMessage(json.getString("FailureMessage"));
                    return resp;
                }
            }
        } catch (Exception e) {
            LOG.errorShowAlert(PXServerCommunication.class, "Failed to saveUserProfile:", e);
            // Any exception, including a parse error or a missing FailureReason key, produces the
            // same generic failed response.
            CreateUserProfileResponse resp = new CreateUserProfileResponse(userProfile);
            resp.setCreationFailed(true);
            resp.setCreationFailedReason("Unknown Error");
            resp.setCreationFailedMessage("The server encountered an unknown error.");
            return resp;
        }
        return new CreateUserProfileResponse(userProfile);
    }

    @ScriptCallable
    public Object jsonGetRequest(String path) {
        try {
            //Trying to get an array
            JSONArray jsonArray = JsonHelper.getJsonArray(BasicCredentials.HARDCODED_HOST, "/wes/px" + path);
            return JSONConverter.convert(jsonArray);
        } catch (Exception error) {
            try {
                //If exception is thrown trying to parse an array, let's retry with an object.
                JSONObject object = JsonHelper.getJsonObject(BasicCredentials.HARDCODED_HOST, "/wes/px" + path);
                return JSONConverter.convert(object);
            } catch (Exception e) {
                //If we failed again, then we simply log it
                LOG.errorShowAlert(PXServerCommunication.class, "Failed to run jsonGetRequest.", e);
                return null;
            }
        }
    }

    @ScriptCallable
    public Object jsonRAPIGetRequest(String path) { //The same as jsonGetRequest but for rapi endpoints.
        try {
            //Trying to get an array
            JSONArray jsonArray = JsonHelper.getJsonArray(BasicCredentials.HARDCODED_HOST, "/wes/rapi" + path);
            return JSONConverter.convert(jsonArray);
        } catch (Exception error) {
            try {
                //If exception is thrown trying to parse an array, let's retry with an object.
                JSONObject object = JsonHelper.getJsonObject(BasicCredentials.HARDCODED_HOST, "/wes/rapi" + path);
                return JSONConverter.convert(object);
            } catch (Exception e) {
                //If we failed again, then we simply log it
                LOG.errorShowAlert(PXServerCommunication.class, "Failed to run jsonGetRequest.", e);
                return null;
            }
        }
    }

    @ScriptCallable
    public Object jsonPostRequest(String path, Map<String, Object> dictionary) {
        // The script's map is turned into a JSON object, and the reply goes through
        // convertResponseToJson, so null means failure and true means success without a parsed
        // body.
        JSONObject object = DictionaryUtils.dictionaryAsJson(dictionary);
        return convertResponseToJson(JsonHelper.postJsonStringForResponse(object.toString(), BasicCredentials.HARDCODED_HOST, "/wes/px" + path, null));
    }

    @ScriptCallable
    public Object jsonPutRequest(String path, Map<String, Object> dictionary) {
        JSONObject object = DictionaryUtils.dictionaryAsJson(dictionary);
        // Same as the POST variant but sent as PUT.
        return convertResponseToJson(JsonHelper.putJsonStringForResponse(object.toString(), BasicCredentials.HARDCODED_HOST, "/wes/px" + path, null));
    }

    @ScriptCallable
    public Object jsonDeleteRequest(String path) {
        // The path is appended to "/wes/px", and the reply is handled like the POST and PUT
        // replies.
        return convertResponseToJson(JsonHelper.deleteJsonForResponse(BasicCredentials.HARDCODED_HOST, "/wes/px" +  path));
    }

    @ScriptCallable
    public Object jsonDeleteAccountRequest() {
        // Deletes the account named by the username currently stored in BasicCredentials.
        return convertResponseToJson(JsonHelper.deleteJsonForResponse(BasicCredentials.HARDCODED_HOST, "/wes/px/users/" + HTTPRequestHelper.urlEncode(BasicCredentials.USERNAME)));
    }

    /**
     * Null means the request failed. For a successful reply, an empty or blank body returns true.
     * Otherwise the body is parsed first as an array and then as an object. For example, "[1,2]"
     * parses as an array, while "{...}" fails the array parse and is read as an object. A body
     * that parses as neither is logged and also returns true.
     */
    private Object convertResponseToJson(SendResponse response) {
        if (response.isSuccess()) {
            if (response.getResponse() != null && !response.getResponse().trim().equals("")) {
                try {
                    JSONArray jsonArray = new JSONArray(response.getResponse());
                    return JSONConverter.convert(jsonArray);
                } catch (JSONException arrayException) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.getResponse());
                        return JSONConverter.convert(jsonObject);
                    } catch (JSONException objectException) {
                        LOG.error(PXServerCommunication.class, "Failed to parse as json: " + response.getResponse());
                    }
                }
            }
            return true;
        }
        return null;
    }

    @ScriptCallable
    public Long getLatestVersion(String url, String keyword) {
        // Long.MIN_VALUE stays as the result when the download fails, returns nothing or cannot be
        // parsed, so callers can tell that no version was found. The result is never null.
        long version = Long.MIN_VALUE;
        try {
            String username = PropertyManager.stringValueForKey("REMOTE_VERSION_CHECK_USERNAME");
            String password = PropertyManager.stringValueForKey("REMOTE_VERSION_CHECK_PASSWORD");
            // Empty property values are passed on as null rather than as empty strings.
            if("".equals(username)) {
                username = null;
            }

            if("".equals(password)) {
                password = null;
            }
            byte[] versionFile = FileDownloader.downloadFileToByteArrayFromUrl(url, null, username, password);
            if (versionFile != null) {
                // The bytes are decoded with the platform's default charset before the keyword
                // lookup.
                String versionFileString = new String(versionFile);
                version = VersionUtils.parseVersionString(versionFileString, keyword).getBuildNumber();
            }
        } catch (Exception e) {
            LOG.warn(PXServerCommunication.class, "Failed to get latest version: ", e);
        }
        LOG.debug(PXServerCommunication.class, "Latest version: " + version);
        return version;
    }

    @ScriptCallable
    public static String getSessionId() {
        // Reads the static session id held in BasicCredentials. Nothing in this class sets it.
        return BasicCredentials.JSESSIONID;
    }

}
