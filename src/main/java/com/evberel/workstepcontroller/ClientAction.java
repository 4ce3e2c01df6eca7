package com.evberel.workstepcontroller;

import com.evberel.helper.SIGNificantLog;

import java.io.Serializable;

import org.jdom2.Element;

/**
 * Client action read from XML; the URL is the element text and the flags are "1"-valued
 * attributes.
 */
public class ClientAction implements Serializable
{
	/**The XML-element name for the clientAction.*/
	public static final String XmlName = "ClientAction";
	
	/**The root-xml-element for the clientAction.*/
	public static final String XmlRootNode = XmlName;
	
	/**The XML-attribute name for the clientAction.*/
	public static final String XmlNameClientName = "clientName";
	
	/**The XML-attribute name for the clientAction.*/
	public static final String XmlNameCloseApp = "closeApp";
	
	/**The XML-attribute name for the clientAction.*/
	public static final String XmlNameRemoveDocumentFromRecentDocumentList = "RemoveDocumentFromRecentDocumentList";
	
	/**The XML-attribute name for the clientAction.*/
	public static final String XmlNameCallClientActionOnlyAfterSuccessfulSync = "CallClientActionOnlyAfterSuccessfulSync";
		
	private static final long serialVersionUID = 1143008337539576682L;
	
	public boolean mCloseApp;
	public String mClientName;
	public String mURL2Open;
    public boolean mRemoveDocumentFromRecentDocumentList;
	public boolean mCallClientActionOnlyAfterSuccessfulSync;


    public ClientAction(){}

    private ClientAction(ClientAction clientAction)
    {
        mCloseApp = clientAction.mCloseApp;
        mClientName = clientAction.mClientName;
        mURL2Open = clientAction.mURL2Open;
        mRemoveDocumentFromRecentDocumentList = clientAction.mRemoveDocumentFromRecentDocumentList;
        mCallClientActionOnlyAfterSuccessfulSync = clientAction.mCallClientActionOnlyAfterSuccessfulSync;
    }

    /**
	 * Creates a client action by reading the data from an XML element in a Jdom-representation.
	 * @param clientActionElement The XML-element.
	 * @return The client action.
	 * @throws IllegalArgumentException Thrown if incorrect model found or no information available.
	 */
	public static ClientAction FromXmlElement(Element clientActionElement)
		throws IllegalArgumentException
	{
		ClientAction clientAction = new ClientAction();

		if(!clientActionElement.getName().equals(XmlRootNode))
		{
			throw new IllegalArgumentException("Parsing clientActionElement: Wrong Root Element found: " + clientActionElement.getName());
		}

		try
		{
			clientAction.mClientName = clientActionElement.getAttributeValue(XmlNameClientName);
			// Any missing flag attribute throws here and the whole element is rejected as
			// incorrect.
			clientAction.mCloseApp = clientActionElement.getAttributeValue(XmlNameCloseApp).equalsIgnoreCase("1");
			// The URL comes from the element's trimmed text, not from an attribute.
			clientAction.mURL2Open = clientActionElement.getTextTrim();
			clientAction.mRemoveDocumentFromRecentDocumentList = clientActionElement.getAttributeValue(XmlNameRemoveDocumentFromRecentDocumentList).equalsIgnoreCase("1");
			clientAction.mCallClientActionOnlyAfterSuccessfulSync = clientActionElement.getAttributeValue(XmlNameCallClientActionOnlyAfterSuccessfulSync).equalsIgnoreCase("1");
		}
		catch(Exception e)
		{
			SIGNificantLog.d("ClientAction FromXmlElement, error: " + e.getLocalizedMessage());
			throw new IllegalArgumentException("Parsing ClientAction: incorrect.");
		}

		return clientAction;
	}


    public ClientAction getDeepCopy()
    {
        // All fields are booleans or strings, so copying the references gives an independent copy.
        return new ClientAction(this);
    }
	
}
