package com.evberel.signature;

import org.jdom2.Element;

import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Builds the configuration element that the AddTypewriterAnnotations_v2 and
 * AddFreeHandAnnotations_v2 server calls take: one root element holding one child element per
 * annotation, in list order.
 */
public class AnnotationConfigElementParser
{
	public static final String XmlNameTypewriterAnnotations = "typewriterAnnotations";
	public static final String XmlNameFreeHandAnnotations = "freeHandAnnotations";

	public static Element multipleTextAnnotationsToJdomElement(ArrayList<TextAnnotation> textAnnotations)
	{
		Element root = new Element(XmlNameTypewriterAnnotations);
		// An empty list gives an empty root element.
		for (TextAnnotation textAnnotation : textAnnotations)
		{
			try
			{
				root.addContent(textAnnotation.toJDomElement());
			}
			catch (ParserConfigurationException e)
			{
				// Rethrown unchecked so the method declares nothing; one failing annotation aborts
				// the whole element.
				throw new IllegalArgumentException(e);
			}
		}
		return root;
	}

	public static Element multipleFreeHandAnnotationsToJdomElement(ArrayList<FreehandAnnotation> freehandAnnotations)
	{
		Element root = new Element(XmlNameFreeHandAnnotations);
		for (FreehandAnnotation freehandAnnotation : freehandAnnotations)
		{
			// No checked exception to wrap here, unlike the typewriter annotations.
			root.addContent(freehandAnnotation.toJDomElement());
		}
		return root;
	}
}
