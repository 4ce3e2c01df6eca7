/*
 * Reads a document id string from a parent element's DocumentId child; the class holds no state.
 */
package com.evberel.workstepcontroller;

import java.io.Serializable;

import org.jdom2.Element;

public class DocumentId implements Serializable {
    private static final long serialVersionUID = -2429312134020989825L;

    public static final String XmlRootNode = "DocumentId";

    public static String FromXmlElement(Element element) {
        // getText is not trimmed, and a missing child throws NullPointerException.
        return element.getChild(XmlRootNode).getText();
    }
}
