/*
 * Builds the XML request for one user's license details, a GetLicenseDetailsForUser_v1 root
 * holding an email element, and renders it as a string.
 */
package com.evberel.webservice;

import com.evberel.helper.XmlHandling;

import org.jdom2.Element;

public class GetLicenseDetailsForUserConfiguration {

	public final static String XmlNameEmail = "email";
	public final static String XmlRootNode = "GetLicenseDetailsForUser_v1";

	private String mEmail;

	public GetLicenseDetailsForUserConfiguration(String pEmail) {
		// A null argument leaves the field at its default of null.
		if (pEmail != null) {
			this.mEmail = pEmail;
		}
	}

	private Element ToXml() {
		Element root = new Element(XmlRootNode);

		Element email = new Element(XmlNameEmail);
		email.setText(mEmail);
		root.addContent(email);

		return root;
	}

	public String toXMLString() {
		Element xmlElement = ToXml();
		String xmlString = XmlHandling.elementToString(xmlElement);
		return xmlString;
	}
}
