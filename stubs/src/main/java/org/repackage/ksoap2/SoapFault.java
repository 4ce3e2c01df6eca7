/*
 * Stand-in for ksoap2's SoapFault (repackaged into org.repackage): the Fault element of a SOAP response
 * (SOAP 1.1 faultcode/faultstring/faultactor/detail, or SOAP 1.2 Code/Reason/Detail), thrown by
 * SoapSerializationEnvelope.getResponse().
 */
package org.repackage.ksoap2;

import java.io.IOException;

import org.repackage.ksoap2.serialization.SoapObject;

public class SoapFault extends IOException
{
	public final String faultcode;
	public final String faultstring;
	public final String faultactor;
	/** The detail element as read, or null. */
	public final Object detail;

	public SoapFault(SoapObject fault)
	{
		super(text(fault, "faultstring", "Reason"));
		faultcode = text(fault, "faultcode", "Code");
		faultstring = getMessage();
		faultactor = text(fault, "faultactor", "Role");
		Object found = fault.getPropertySafely("detail", null);
		detail = found != null ? found : fault.getPropertySafely("Detail", null);
	}

	/** Text of the SOAP 1.1 child, else of the SOAP 1.2 child (whose text sits one level deeper). */
	private static String text(SoapObject fault, String soap11, String soap12)
	{
		if (fault.hasProperty(soap11))
			return fault.getPropertySafelyAsString(soap11);
		Object value = fault.getPropertySafely(soap12, null);
		if (value instanceof SoapObject && ((SoapObject) value).getPropertyCount() > 0)
			return String.valueOf(((SoapObject) value).getProperty(0));
		return value == null ? null : value.toString();
	}

	@Override
	public String toString()
	{
		return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring + "' faultactor: '"
				+ faultactor + "' detail: " + detail;
	}
}
