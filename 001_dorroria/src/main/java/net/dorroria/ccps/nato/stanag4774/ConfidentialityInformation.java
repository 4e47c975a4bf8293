package net.dorroria.ccps.nato.stanag4774;

public class ConfidentialityInformation {
	private String policyIdentifier;
	private String classification;

	/**
	 * @return the policyIdentifier
	 */
	public String getPolicyIdentifier() {
		return policyIdentifier;
	}
	
	/**
	 * @param policyIdentifier the policyIdentifier to set
	 */
	public void setPolicyIdentifier(String policyIdentifier) {
		this.policyIdentifier = policyIdentifier;
	}
	
	/**
	 * @return the classification
	 */
	public String getClassification() {
		return classification;
	}
	
	/**
	 * @param classification the classification to set
	 */
	public void setClassification(String classification) {
		this.classification = classification;
	}
}
