/*
 * Holds one contact's name, role, phone numbers, email, address and ids, and exposes them to
 * scripts through its getters. A contact is built either from an id alone, which leaves every text
 * field null, or from a JSON object where only "id" is required and each absent text key becomes
 * an empty string. From these fields it builds display strings (full name, a title with the role,
 * and a phone-and-email line) and a case-insensitive search test.
 */
package net.dorroria.productx.contacts;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

import org.json.JSONObject;

public class Contact implements CCPSLoadable {
    /**
     * Keys read by the JSON constructor. Only ID must be present, and no key is read for userId.
     */
    private static final String ID = "id";
    private static final String FIRST_NAME = "firstName";
    private static final String LAST_NAME = "lastName";
    private static final String ROLE = "role";
    private static final String PRIMARY_PHONE = "primaryPhone";
    private static final String SECONDARY_PHONE = "secondaryPhone";
    private static final String EMAIL = "email";
    private static final String ADDRESS = "address";

    private int id;
    private String firstName;
    private String lastName;
    private String commandRole;
    private String primaryPhoneNumber;
    private String secondaryPhoneNumber;
    private String emailAddress;
    /**
     * userId is never filled from JSON, so it stays 0 until setUserId is called.
     */
    private int userId;
    private String address;

    /**
     * Only the id is set here, so every text field stays null and userId stays 0.
     */
    public Contact(int id) {
        this.id = id;
    }

    public Contact(JSONObject obj) {
        // getInt throws JSONException when "id" is missing or not numeric, so such an object
        // builds no contact at all.
        this.id = obj.getInt(ID);
        // optString returns an empty string for a missing key, so a contact built from JSON has no
        // null text fields from absent keys.
        this.firstName = obj.optString(FIRST_NAME);
        this.lastName = obj.optString(LAST_NAME);
        this.commandRole = obj.optString(ROLE);
        this.primaryPhoneNumber = obj.optString(PRIMARY_PHONE);
        this.secondaryPhoneNumber = obj.optString(SECONDARY_PHONE);
        this.emailAddress = obj.optString(EMAIL);
        this.address = obj.optString(ADDRESS);
    }

    @ScriptCallable
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @ScriptCallable
    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @ScriptCallable
    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @ScriptCallable
    public String getCommandRole() {
        return commandRole;
    }

    public void setCommandRole(String commandRole) {
        this.commandRole = commandRole;
    }

    @ScriptCallable
    public String getPrimaryPhoneNumber() {
        return primaryPhoneNumber;
    }

    public void setPrimaryPhoneNumber(String primaryPhoneNumber) {
        this.primaryPhoneNumber = primaryPhoneNumber;
    }

    @ScriptCallable
    public String getSecondaryPhoneNumber() {
        return secondaryPhoneNumber;
    }

    public void setSecondaryPhoneNumber(String secondaryPhoneNumber) {
        this.secondaryPhoneNumber = secondaryPhoneNumber;
    }

    @ScriptCallable
    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @ScriptCallable
    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @ScriptCallable
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @ScriptCallable
    public String getFullName() {
        // firstName "Ann" and lastName "Lee" give "Ann Lee".
        return this.firstName + " " + this.lastName;
    }

    @ScriptCallable
    public String getTitle() {
        // With role "Chief" this gives "Ann Lee (Chief)". With a null role it gives "Ann Lee" and
        // no parentheses.
        return this.firstName + " " + this.lastName + (commandRole != null ? " (" + commandRole + ")" : "");
    }

    @ScriptCallable
    public String getDescription() {
        // With phone P and email E this gives "P | E". With a null email it gives just "P". With a
        // null phone it gives " | E".
        return (primaryPhoneNumber != null ? primaryPhoneNumber : "") + (emailAddress != null ? (" | " + emailAddress) : "");
    }

    @ScriptCallable
    public boolean matchesSearch(String search) {
        if (search == null || search.length() <= 0) {
            // empty or null string matches everything
            return true;
        }
        // The term is lowercased once and each field is lowercased before the substring test, so
        // "lee" matches "Lee". Every one of the seven text fields is dereferenced, so none may be
        // null when a non-empty term is passed.
        search = search.toLowerCase();
        return ((firstName.toLowerCase().contains(search)) || 
                (lastName.toLowerCase().contains(search)) || 
                (commandRole.toLowerCase().contains(search)) || 
                (primaryPhoneNumber.toLowerCase().contains(search)) || 
                (secondaryPhoneNumber.toLowerCase().contains(search)) ||
                (emailAddress.toLowerCase().contains(search)) ||
                (address.toLowerCase().contains(search)));
    }
}
