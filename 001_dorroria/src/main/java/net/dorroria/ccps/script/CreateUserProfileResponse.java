/*
 * Result of a profile-creation request. Scripts read the profile and any failure details through
 * the ScriptCallable getters, while Java code records the failure through the unannotated setters.
 */
package net.dorroria.ccps.script;

import net.dorroria.ccps.ScriptCallable;

/**
 * Api response for creating user profile
 * 
 */
public class CreateUserProfileResponse {
	
	private UserProfile profile;
	/**
	 * Starts false; the reason and the message stay null unless their setters are called.
	 */
	private boolean creationFailed=false;
	private String creationFailedReason;
	private String creationFailedMessage;

	public CreateUserProfileResponse(UserProfile profile) {
		this.profile = profile;
	}

	@ScriptCallable
	public UserProfile getUserProfile() {
		return profile;
	}
	
	@ScriptCallable
	public boolean isCreationFailed() {
		return creationFailed;
	}

	public void setCreationFailed(boolean creationFailed) {
		this.creationFailed = creationFailed;
	}
	

	@ScriptCallable
	public String getCreationFailedReason() {
		return creationFailedReason;
	}

	public void setCreationFailedReason(String creationFailedReason) {
		this.creationFailedReason = creationFailedReason;
	}

	@ScriptCallable
	public String getCreationFailedMessage() {
		return creationFailedMessage;
	}

	public void setCreationFailedMessage(String creationFailedMessage) {
		this.creationFailedMessage = creationFailedMessage;
	}
	
	
	

}
