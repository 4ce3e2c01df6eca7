/*
 * Holds the fields of a license request as a plain Java-serializable bean, with no checks on any
 * value. The fields are the user's email, the product name, version and release date, the client
 * identifier, the IP address and whether a new license may be created.
 */
package com.evberel.webservice;

import java.io.Serializable;

public class GetLicense_v1Request implements Serializable {
	/**
	 * Kept fixed so serialized instances stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = -83946842512347668L;

	private String mEmail;
	private String mProductString;
	private String mProductVersionString;
	private String mProductReleaseDate;
	private String mClientIdentifier;
	private String mIpAddress;
	/**
	 * Stays false until allowCreateLicense sets it.
	 */
	private boolean mAllowCreateLicense;
	public String getEmail() {
		return mEmail;
	}
	public void setEmail(String email) {
		this.mEmail = email;
	}
	public String getProductString() {
		return mProductString;
	}
	public void setProductString(String productString) {
		this.mProductString = productString;
	}
	public String getProductVersionString() {
		return mProductVersionString;
	}
	public void setProductVersionString(String productVersionString) {
		this.mProductVersionString = productVersionString;
	}
	public String getProductReleaseDate() {
		return mProductReleaseDate;
	}
	public void setProductReleaseDate(String productReleaseDate) {
		this.mProductReleaseDate = productReleaseDate;
	}
	public String getClientIdentifier() {
		return mClientIdentifier;
	}
	public void setClientIdentifier(String clientIdentifier) {
		this.mClientIdentifier = clientIdentifier;
	}
	public String getIpAddress() {
		return mIpAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.mIpAddress = ipAddress;
	}
	public boolean isCreateLicenseAllowed() {
		return mAllowCreateLicense;
	}
	public void allowCreateLicense(boolean pAllowCreateLicense) {
		this.mAllowCreateLicense = pAllowCreateLicense;
	}

	
}
