/*
 * Stand-in for the javax.xml.datatype port repackaged under it.tidalwave.android: the exception of a
 * DatatypeFactory that cannot be made.
 */
package it.tidalwave.android.javax.xml.datatype;

public class DatatypeConfigurationException extends Exception
{
	public DatatypeConfigurationException(Throwable cause)
	{
		super(cause);
	}
}
