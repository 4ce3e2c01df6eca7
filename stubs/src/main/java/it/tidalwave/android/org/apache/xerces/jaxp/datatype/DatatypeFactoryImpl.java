/*
 * Stand-in for the Xerces DatatypeFactory of the javax.xml.datatype port repackaged under
 * it.tidalwave.android: made over the platform's javax.xml.datatype.DatatypeFactory.
 */
package it.tidalwave.android.org.apache.xerces.jaxp.datatype;

import it.tidalwave.android.javax.xml.datatype.DatatypeConfigurationException;
import it.tidalwave.android.javax.xml.datatype.DatatypeFactory;

public class DatatypeFactoryImpl extends DatatypeFactory
{
	private DatatypeFactoryImpl(javax.xml.datatype.DatatypeFactory factory)
	{
		super(factory);
	}

	public static DatatypeFactory newInstance() throws DatatypeConfigurationException
	{
		try
		{
			return new DatatypeFactoryImpl(javax.xml.datatype.DatatypeFactory.newInstance());
		}
		catch (javax.xml.datatype.DatatypeConfigurationException e)
		{
			throw new DatatypeConfigurationException(e);
		}
	}
}
