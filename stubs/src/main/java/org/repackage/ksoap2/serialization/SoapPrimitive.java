/*
 * Stand-in for ksoap2's SoapPrimitive (repackaged into org.repackage): the text of a simple element of a
 * SOAP response.
 */
package org.repackage.ksoap2.serialization;

/**
 * Holds only the text; ksoap2's also keeps namespace and name.
 */
public class SoapPrimitive
{
	private final String value;

	public SoapPrimitive(String value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		return value;
	}
}
