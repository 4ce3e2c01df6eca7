/*
 * Stand-in for the repackaged kXML 2 DOM element (org.kxml2.kdom.Element renamed into org.repackage).
 * kxml2's own Element does the work; createElement only hands back this type.
 */
package org.repackage.kxml2.kdom;

public class Element extends org.kxml2.kdom.Element
{
	@Override
	public Element createElement(String namespace, String name)
	{
		Element element = new Element();
		element.setNamespace(namespace == null ? "" : namespace);
		element.setName(name);
		return element;
	}
}
