/*
 * Builds the XML request body that sets a license's active state for one client and email,
 * together with the product name, version and release date. The values are fixed at construction,
 * and toXMLString renders them under an UpdateLicenseActiveStateConfiguration root.
 */
package com.evberel.webservice;

import com.evberel.helper.XmlHandling;

import org.jdom2.Element;

public class UpdateLicenseActiveStateConfiguration {
	public static String PLATFORM_ID = "Android";
	public static final String XmlNameEmail = "Email";
	public static final String XmlNameClientIdentifier = "ClientIdentifier";
	public static final String XmlNameActiveState = "ActiveState";
	/**
	 * Evaluates to <ActiveState>0</ActiveState>, the same element text that ToXml writes when
	 * mActivate is false.
	 */
	public static final String XmlContentActiveStateDisabled = "<" + XmlNameActiveState + ">0</" + XmlNameActiveState + ">";

	public static final String XmlRootNode = "UpdateLicenseActiveStateConfiguration";
	public static final String XmlNameProductString = "ProductString";
	public static final String XmlNameProductVersionString = "ProductVersionString";
	public static final String XmlNameProductReleaseDate = "ProductReleaseDate";
	
	private String mClientIdentifier;
	private String mEmail;
	private String mProduct;
	private String mProductVersion;
	private String mProductReleaseDate;
	
	private boolean mActivate;
	
	/**
	 * The parameters come in a different order from the XML, because the element order is fixed
	 * inside ToXml and not by this signature.
	 */
	public UpdateLicenseActiveStateConfiguration(String clientIdenifier, String email, String productString, String productVersionString, String productReleaseDate, boolean bActiveState) {
		mClientIdentifier = clientIdenifier;
		mEmail = email;
		mActivate = bActiveState;
		mProduct = productString;
		mProductVersion = productVersionString;
		mProductReleaseDate = productReleaseDate;
	}
	
	private Element ToXml() {
		// Children are appended in a fixed order: Email, ProductString, ProductVersionString,
		// ProductReleaseDate, ClientIdentifier, ActiveState.
		Element UpdateLicenseActiveStateConfigurationElement = new Element(XmlRootNode);
		
		Element email = new Element(XmlNameEmail);
		email.setText(mEmail);
		UpdateLicenseActiveStateConfigurationElement.addContent(email);
		
		Element productString = new Element(XmlNameProductString);
		productString.setText(mProduct);
		UpdateLicenseActiveStateConfigurationElement.addContent(productString);
		
		Element productVersionString = new Element(XmlNameProductVersionString);
		productVersionString.setText(mProductVersion);
		UpdateLicenseActiveStateConfigurationElement.addContent(productVersionString);
		
		Element productReleaseDate = new Element(XmlNameProductReleaseDate);
		productReleaseDate.setText(mProductReleaseDate);
		UpdateLicenseActiveStateConfigurationElement.addContent(productReleaseDate);
		
		Element clientIdentifier = new Element(XmlNameClientIdentifier);
		clientIdentifier.setText(mClientIdentifier);
		UpdateLicenseActiveStateConfigurationElement.addContent(clientIdentifier);

		Element activeState = new Element(XmlNameActiveState);
		// true becomes "1" and false becomes "0".
		activeState.setText(mActivate ? "1" : "0");
		UpdateLicenseActiveStateConfigurationElement.addContent(activeState);

		return UpdateLicenseActiveStateConfigurationElement;
	}
	
	public String toXMLString() {
		return XmlHandling.elementToString(ToXml());
	}
}
