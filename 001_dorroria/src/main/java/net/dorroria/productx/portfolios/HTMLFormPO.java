/*
 * Holds an HTML form item of a portfolio, read from JSON, and builds the address that opens the
 * form for editing on the server.
 */
package net.dorroria.productx.portfolios;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.script.PXServerCommunication;

import org.json.JSONException;
import org.json.JSONObject;

public class HTMLFormPO extends PortfolioObject {

    private String title;
    private String url;
    private String description;
    private String formId;
    private String formType;
    private String createdDate;
    private String modifiedDate;

    @Override
    public void populateFromJSON(JSONObject obj) throws JSONException {
        // Every field is reassigned with optString and a null default, so a missing key clears
        // that field, and a null object leaves all fields unchanged. The JSON key "type" fills
        // formType.
        if (obj != null) {
            title = obj.optString("title", null);
            description = obj.optString("description", null);
            formId = obj.optString("formId", null);
            formType = obj.optString("type", null);
            createdDate = obj.optString("createdDate", null);
            modifiedDate = obj.optString("modifiedDate", null);
        }
    }

    @ScriptCallable
    public String getTitle() {

        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @ScriptCallable
    public String getUrl() {
       // Builds the edit address from the server URL, adding a slash only when it lacks one, then
       // the session id, and after the fragment mark the form's key as form_instance_id and the
       // portfolio id. For example, a server URL ending in /app becomes
       // /app/wes/Client/?session_id=... rather than /appwes/Client/.
       String url = PXServerCommunication.getServerUrl();
        url+=(url.endsWith("/")?"":"/");
        url+="wes/Client/";
        url+="?session_id=";
        url+=BasicCredentials.JSESSIONID;
        url+="&entryPoint=edithtmlform";
        url+="#form_instance_id=";
        url+=getKey();
        url+="&portfolio_id=";
        url+=getPortfolioId();
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFormId() {
        return formId;
    }

    public String getFormType() {
        return formType;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getModifiedDate() {
        return modifiedDate;
   }
}
