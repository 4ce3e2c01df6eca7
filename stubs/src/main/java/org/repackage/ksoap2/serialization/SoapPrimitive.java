/*
 * Stand-in for ksoap2's SoapPrimitive (repackaged into org.repackage): the text of a simple element of a
 * SOAP response.
 */
package org.repackage.ksoap2.serialization;

public class SoapPrimitive
{
	private final String namespace;
	private final String name;
	private final String value;

	public SoapPrimitive(String namespace, String name, String value)
	{
		this.namespace = namespace;
		this.name = name;
		this.value = value;
	}

	public String getNamespace()
	{
		return namespace;
	}

	public String getName()
	{
		return name;
	}

	public Object getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return value;
	}
}
