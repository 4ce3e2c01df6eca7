/*
 * Turns an XML reply string into a result that holds a BaseResult plus either the okInfo element
 * or an error id and message. FromXmlString parses the text, FromXmlDoc takes the root element and
 * FromXmlElement reads the fields. Failures from all three steps reach callers of FromXmlString as
 * one of two exception types.
 */
package com.evberel.workstepcontroller;

import com.evberel.enums.BaseResult;
import com.evberel.webservice.OutOfMemoryException;

import exceptions.WebServiceWrongResultException;

import java.io.Serializable;
import java.io.StringReader;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class WorkstepControllerResult implements Serializable {
	private static final long serialVersionUID = 8579640450525192734L;

	/**
	 * After FromXmlElement, mOkInfo is set only when mBaseResult is ok and mErrorInfo only for
	 * other values; the unused one stays null.
	 */
	public BaseResult mBaseResult;
	/**
	 * Holds the okInfo element itself, still part of the parsed document, so callers read its
	 * children directly. It is null when the reply has no okInfo child.
	 */
	public Element mOkInfo;
	public ErrorInfo mErrorInfo;

	public final static String XmlRootNode = "workstepControllerResult";
	public final static String XmlNameBaseResult = "baseResult";
	public final static String XmlNameOkInfo = "okInfo";
	public final static String XmlNameErrorInfo = "errorInfo";
	public final static String XmlNameError = "error";
	public final static String XmlNameErrorMsg = "errorMsg";

	public static WorkstepControllerResult FromXmlString(String workstepControllerResultAsXmlString)
		throws OutOfMemoryException, WebServiceWrongResultException
	{
	    SAXBuilder saxBuilder = new SAXBuilder();
	    // external entities resolve to empty content
	    saxBuilder.setEntityResolver(new EntityResolver() {
	        @Override
	        public InputSource resolveEntity(String publicId, String systemId) {
	            return new InputSource(new StringReader(""));
	        }
	    });

		try
		{
		    StringReader stringReader = new StringReader(workstepControllerResultAsXmlString);
			Document doc = saxBuilder.build(stringReader);
			return FromXmlDoc(doc);
		}
		catch (java.lang.OutOfMemoryError outOfMemoryError) {
			outOfMemoryError.printStackTrace();
			throw new OutOfMemoryException(outOfMemoryError.getLocalizedMessage());
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new WebServiceWrongResultException(e.getLocalizedMessage());
		}
	}

	public static WorkstepControllerResult FromXmlDoc (Document workstepControllerResultAsXmlDoc)
		throws JDOMException
	{
		Element rootNode = workstepControllerResultAsXmlDoc.getRootElement();

		// isRootElement confirms the element hangs directly off the document before it is passed
		// on; otherwise a JDOMException reports the missing root.
		if ((rootNode != null) && (rootNode.isRootElement()))
			return FromXmlElement(rootNode);

		throw new JDOMException("Parsing DeviceInformationXml: wrong or no root element found");
	}

	public static WorkstepControllerResult FromXmlElement(Element workstepControllerResultAsXmlElement)
		throws IllegalArgumentException
	{
        WorkstepControllerResult newWorkstepControllerResult = new WorkstepControllerResult();

		// check if correct root element
		if (workstepControllerResultAsXmlElement.getName().equals(WorkstepControllerResult.XmlRootNode) == false)
			throw new IllegalArgumentException("Parsing WorkstepControllerResultAsXmlElement: Wrong Root Element found: " +
				workstepControllerResultAsXmlElement.getName());

		List<Element> childNodes = workstepControllerResultAsXmlElement.getChildren();

		// An element with no children at all is rejected before any field lookup.
		if (childNodes.isEmpty())
			throw new IllegalArgumentException("Parsing WorkstepControllerResultAsXmlElement: No child nodes");

		// getChildTextTrim returns null when there is no baseResult child, and valueOf(null) then
		// throws inside the try. A missing baseResult therefore ends in the same
		// IllegalArgumentException as an unknown one.
		String singleBaseResult = workstepControllerResultAsXmlElement.getChildTextTrim(XmlNameBaseResult);

		try {
			newWorkstepControllerResult.mBaseResult = BaseResult.valueOf(singleBaseResult);

			if (newWorkstepControllerResult.mBaseResult == BaseResult.ok) {
				newWorkstepControllerResult.mOkInfo = workstepControllerResultAsXmlElement.getChild(XmlNameOkInfo);
			}
			else {
				// A non-ok reply without an errorInfo child makes the next lookups fail on a null
				// element, which the catch also reports as "baseResult incorrect". A missing error
				// or errorMsg child only leaves that field null.
				Element errorInfoElement = workstepControllerResultAsXmlElement.getChild(XmlNameErrorInfo);
				newWorkstepControllerResult.mErrorInfo = new ErrorInfo();
				newWorkstepControllerResult.mErrorInfo.mErrorID = errorInfoElement.getChildTextTrim(XmlNameError);
				newWorkstepControllerResult.mErrorInfo.mErrorMessage = errorInfoElement.getChildTextTrim(XmlNameErrorMsg);
			}

		}
		catch (Exception e) {
			throw new IllegalArgumentException("Parsing WorkstepControllerResultAsXmlElement: baseResult incorrect.");
		}

        return newWorkstepControllerResult;
	}
}
