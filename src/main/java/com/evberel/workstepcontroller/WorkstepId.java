/*
 * Reads a workstep id as the text of the WorkstepId child of a given element.
 */
package com.evberel.workstepcontroller;

import java.io.Serializable;

import org.jdom2.Element;

public class WorkstepId implements Serializable {
	private static final long serialVersionUID = -4899685388814815185L;
	
	// to read the workstepid from xml
	public static String FromXmlElement(Element workstepInformationXmlElement)
	{
		Element workstepIdElement = workstepInformationXmlElement.getChild(WorkstepId.XmlRootNode);
		// getText keeps surrounding whitespace, unlike the getTextTrim used by the other parsers.
		return workstepIdElement.getText();
	}

	public final static String XmlRootNode = "WorkstepId";
}
