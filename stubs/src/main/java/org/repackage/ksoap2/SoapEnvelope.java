/*
 * Stand-in for ksoap2's SoapEnvelope (repackaged into org.repackage): SOAP 1.1 and its namespaces,
 * and the header and body going out and coming in. SoapSerializationEnvelope writes and reads them.
 */
package org.repackage.ksoap2;

import org.repackage.kxml2.kdom.Element;

public class SoapEnvelope
{
	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	/**
	 * Fixed to SOAP 1.1 here; ksoap2 sets them by version.
	 */
	public final String env = ENV;
	public final String xsd = XSD;
	public final String xsi = XSI;

	/** Header elements to send, written in order. */
	public Element[] headerOut;
	/** The request body object, and the response body object (a SoapFault for a fault). */
	public Object bodyOut;
	public Object bodyIn;

	/** Only SOAP 1.1 (VER11) is written and read. */
	public SoapEnvelope(int version)
	{
	}

	public void setOutputSoapObject(Object request)
	{
		bodyOut = request;
	}
}
