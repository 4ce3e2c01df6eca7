/*
 * Defines the contract for objects that render themselves as JDOM XML, plus two static helpers
 * that turn a binding into an XML string and turn such a string back into a binding. Parsing picks
 * the concrete type from the root element's name. Both helpers return null on failure instead of
 * throwing.
 */
package com.evberel.signature;

import java.io.StringReader;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;
import org.xml.sax.InputSource;

public interface IBinding {
    public Document toJDomDocument() throws ParserConfigurationException, FactoryConfigurationError;

    public Element toElement() throws ParserConfigurationException, FactoryConfigurationError;

    /**
     * Returns null both for a null binding and when building or writing the document throws, so
     * callers cannot tell the two cases apart.
     */
    public static String toString(IBinding binding) {
        if(binding != null) {
            try {
                XMLOutputter outputter = new XMLOutputter();
                return outputter.outputString(binding.toJDomDocument());
            } catch(Exception ex) {
                return null;
            }
        }
        return null;
    }

    public static IBinding getBindingFromString(String xml) {
        try {
            SAXBuilder sax = new SAXBuilder();
            // External entities resolve to nothing so no outside resource is read.
            sax.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document doc = sax.build(new StringReader(xml));
            String name = doc.getRootElement().getName();
            // The root element's name picks the parser; for example, a root named "HashBinding"
            // goes to SignOnPhoneHashBinding.FromXmlElement. Any other name falls through to
            // return null. A null or malformed xml string does too, because the exception is
            // swallowed below.
            switch(name) {
                case "MultiBinding":
                    return SignOnPhoneMultiBinding.FromXmlElement(doc.getRootElement());
                case "HashBinding":
                    return SignOnPhoneHashBinding.FromXmlElement(doc.getRootElement());
                case "TransactionBinding":
                    return SignOnPhoneTransactionBinding.FromXmlElement(doc.getRootElement());
                default:
                    break;
            }
        } catch(Exception ignored) {
        }
        return null;
    }
}
