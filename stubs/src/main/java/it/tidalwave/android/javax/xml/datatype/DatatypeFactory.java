/*
 * Stand-in for the javax.xml.datatype port repackaged under it.tidalwave.android: hands on to the
 * platform's javax.xml.datatype.DatatypeFactory.
 */
package it.tidalwave.android.javax.xml.datatype;

public class DatatypeFactory
{
	private final javax.xml.datatype.DatatypeFactory factory;

	protected DatatypeFactory(javax.xml.datatype.DatatypeFactory factory)
	{
		this.factory = factory;
	}

	/** An xsd:duration such as "P1M" or "PT12H"; bad text throws IllegalArgumentException. */
	public Duration newDuration(String lexicalRepresentation)
	{
		return new Duration(factory.newDuration(lexicalRepresentation));
	}
}
