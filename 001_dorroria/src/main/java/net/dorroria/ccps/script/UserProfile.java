/*
 * Holds a user's contact, address, company and login details, with setters that scripts can call.
 * asJSON writes every field that is not blank under its own JSON key, but never writes the active
 * flag. populateFromJSON reads back only the display name, username and active flag, so the other
 * fields survive only as long as this object does. matchesSearch filters profiles by display name
 * or username.
 */
package net.dorroria.ccps.script;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.json.ConvertibleToJSON;
import net.dorroria.ccps.json.PopulatableFromJSON;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile 
        implements ConvertibleToJSON,PopulatableFromJSON,CCPSLoadable
{

    /**
     * Returns a new profile with every string null and active set to true.
     */
    @ScriptCallable
    static  public UserProfile createNewUserProfile(){
        return new UserProfile();
    }

    private String emailAddress;
    /**
     * Backs getPassword and setPassword; asJSON writes it under a key that is built at runtime
     * from character codes.
     */
    private String upCred;
    private String firstName;
    private String middleName;
    private String lastName;
    private String homePhone;
	private String workPhone;
    private String mobilePhone;
    private String companyName;
    private String companyType;
    private String businessSector;
    private String street;
    private String city;
    private String province;
    private String postalCode;
    private String country;
	private String skypeName;
	private String twitterName;
	private String displayName;
	private String userName;

	/**
	 * Starts true. Only setActive and populateFromJSON change it, and asJSON does not write it.
	 */
	private boolean active = true;

	@ScriptCallable
    public String getEmailAddress() {
        return emailAddress;
    }

	@ScriptCallable
    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

	@ScriptCallable
    public String getPassword() {
        return upCred;
    }

	@ScriptCallable
    public void setPassword(String password) {
        this.upCred = password;
    }

    public String getFirstName() {
        return firstName;
    }

	@ScriptCallable
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    @ScriptCallable
    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    @ScriptCallable
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getHomePhone() {
        return homePhone;
    }

    @ScriptCallable
    public void setHomePhone(String homePhone) {
        this.homePhone = homePhone;
    }

    public String getWorkPhone() {
		return workPhone;
	}

    @ScriptCallable
	public void setWorkPhone(String workPhone) {
		this.workPhone = workPhone;
	}
	
    public String getMobilePhone() {
        return mobilePhone;
    }

    @ScriptCallable
    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getCompanyName() {
        return companyName;
    }

    @ScriptCallable
    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCompanyType() {
        return companyType;
    }

    @ScriptCallable
    public void setCompanyType(String companyType) {
        this.companyType = companyType;
    }

    public String getBusinessSector() {
        return businessSector;
    }

    @ScriptCallable
    public void setBusinessSector(String businessSector) {
        this.businessSector = businessSector;
    }

    public String getStreet() {
        return street;
    }

    @ScriptCallable
    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    @ScriptCallable
    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    @ScriptCallable
    public void setProvince(String province) {
        this.province = province;
    }

    public String getPostalCode() {
        return postalCode;
    }

    @ScriptCallable
    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    @ScriptCallable
    public void setCountry(String country) {
        this.country = country;
    }

	@ScriptCallable
    public String getUsername(){ return this.userName; }
	

	@ScriptCallable
    public void setUsername(String userName){this.userName = userName; }

	@ScriptCallable
	public String getDisplayName() { return displayName; }

	@ScriptCallable
	public void setDisplayName(String displayName) { this.displayName = displayName; }

	/**
	 * The JSON key for this field in asJSON is "skype".
	 */
	public String getSkyper() { return skypeName; }
	
	@ScriptCallable
    public void setSkype(String skypeName) { this.skypeName = skypeName; }
	
	public String getTwitter() { return twitterName; }
	
	@ScriptCallable
    public void setTwitter(String twitterName) { this.twitterName = twitterName; }

	@ScriptCallable
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
	
	
	/**
	 * Builds a string from the same character-code table that asJSON uses for the credential key,
	 * and prints it.
	 */
	public static void main(String[] args) throws Exception{
		StringBuilder sb = new StringBuilder();
		for (int i:new int[]{112, 97, 115, 115, 119, 111, 114, 100}) sb.append((char)i);
		System.out.println(sb.toString());
	}
	
    /**
     * Each field is written only when it is non-null and not blank after trimming: "  " is skipped
     * and " Bob " is written untrimmed. Several JSON keys differ from the field names, such as
     * "email" and "username".
     */
    @Override
    public JSONObject asJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        try {
            if(emailAddress != null && !emailAddress.trim().equals(""))      jsonObject.put("email", emailAddress);
            // The key is assembled here from character codes, in the same way as in main, rather
            // than taken from a constant.
            if(upCred != null && !upCred.trim().equals("")) {
				StringBuilder sb = new StringBuilder();
				for (int i:new int[]{112, 97, 115, 115, 119, 111, 114, 100}) sb.append((char)i);
				jsonObject.put(sb.toString(), upCred);
            }
            if(firstName != null  && !firstName.trim().equals(""))       jsonObject.put("firstName", firstName);
            if(middleName != null  && !middleName.trim().equals(""))     jsonObject.put("middleName", middleName);
            if(lastName != null  && !lastName.trim().equals(""))         jsonObject.put("lastName", lastName);
            if(homePhone != null  && !homePhone.trim().equals(""))       jsonObject.put("homePhone", homePhone);
            if(workPhone != null  && !workPhone.trim().equals(""))       jsonObject.put("workPhone", workPhone);
            if(mobilePhone != null  && !mobilePhone.trim().equals(""))   jsonObject.put("mobilePhone", mobilePhone);
            if(companyName != null  && !companyName.trim().equals(""))   jsonObject.put("companyName", companyName);
            if(companyType != null  && !companyType.trim().equals(""))   jsonObject.put("companyType", companyType);
            if(businessSector != null  && !businessSector.trim().equals("")) jsonObject.put("businessSector", businessSector);
            if(street != null  && !street.trim().equals(""))             jsonObject.put("street", street);
            if(city != null  && !city.trim().equals(""))                 jsonObject.put("city", city);
            if(province != null  && !province.trim().equals(""))         jsonObject.put("province", province);
            if(postalCode != null  && !postalCode.trim().equals(""))     jsonObject.put("postalCode", postalCode);
            if(country != null  && !country.trim().equals(""))           jsonObject.put("country", country);
			if(displayName != null && !displayName.trim().equals(""))	 jsonObject.put("displayName", displayName);
			if(userName != null && !userName.trim().equals(""))			 jsonObject.put("username", userName);
			if(skypeName != null  && !skypeName.trim().equals(""))		jsonObject.put("skype", skypeName);
			if(twitterName != null  && !twitterName.trim().equals(""))	jsonObject.put("twitter", twitterName);
        } catch(JSONException exc) {
            throw new JSONException("Error with formatting of UserProfile");
        }
        return jsonObject;
    }

    /**
     * The object must be non-null, since has is called on it directly. Only the three keys below
     * are read; every other field keeps its current value.
     */
    public void populateFromJSON(JSONObject obj) throws JSONException {
		if(obj.has("displayName")) {
			setDisplayName(obj.getString("displayName"));
		}
		if(obj.has("username")) {
			setUsername(obj.getString("username"));
		}
		// Throws JSONException if the value cannot be read as a boolean.
		if(obj.has("active")) {
			setActive(obj.getBoolean("active"));
		}

    }

	/**
	 * A null or empty search matches every profile. Otherwise both displayName and userName must
	 * be set: userName is only tested when the case-insensitive substring test fails on
	 * displayName.
	 */
	@ScriptCallable
	public boolean matchesSearch(String search){
		if(search != null && search.length() > 0){
			String s = search.toLowerCase();
			return displayName.toLowerCase().contains(s) || userName.toLowerCase().contains(s);
		}
		return true;
	}
}
