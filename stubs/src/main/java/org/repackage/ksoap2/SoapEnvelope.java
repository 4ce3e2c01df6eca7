/*
 * Stand-in for ksoap2's SoapEnvelope (repackaged into org.repackage): the SOAP version, its namespaces,
 * and the header and body going out and coming in. SoapSerializationEnvelope writes and reads them.
 */
package org.repackage.ksoap2;

import org.repackage.kxml2.kdom.Element;

public class SoapEnvelope
{
	public static final int VER11 = 110;
	public static final int VER12 = 120;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	public static final String ENV2003 = "http://www.w3.org/2003/05/soap-envelope";
	public static final String ENC2003 = "http://www.w3.org/2003/05/soap-encoding";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	public final int version;
	public final String env;
	public final String enc;
	public final String xsd = XSD;
	public final String xsi = XSI;

	/** Header elements to send, written in order. */
	public Element[] headerOut;
	/** The request body object, and the response body object (a SoapFault for a fault). */
	public Object bodyOut;
	public Object bodyIn;

	public SoapEnvelope(int version)
	{
		this.version = version;
		env = version == VER12 ? ENV2003 : ENV;
		enc = version == VER12 ? ENC2003 : ENC;
	}

	public void setOutputSoapObject(Object request)
	{
		bodyOut = request;
	}
}
