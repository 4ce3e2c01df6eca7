/*
 * Stand-in for ksoap2's SoapFault (repackaged into org.repackage): the Fault element of a SOAP 1.1 response,
 * thrown by SoapSerializationEnvelope.getResponse().
 */
package org.repackage.ksoap2;

import java.io.IOException;

import org.repackage.ksoap2.serialization.SoapObject;

public class SoapFault extends IOException
{
	public final String faultcode;
	public final String faultstring;

	public SoapFault(SoapObject fault)
	{
		super(fault.getPropertySafelyAsString("faultstring"));
		faultcode = fault.getPropertySafelyAsString("faultcode");
		faultstring = getMessage();
	}

	@Override
	public String toString()
	{
		// ksoap2 also prints faultactor and detail.
		return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring + "'";
	}
}
