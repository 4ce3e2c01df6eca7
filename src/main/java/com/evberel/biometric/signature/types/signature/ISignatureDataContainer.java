/*
 * Declares a single contract for containers that produce an XML document.
 */
package com.evberel.biometric.signature.types.signature;

import org.jdom2.Document;

public interface ISignatureDataContainer {
	Document toXmlDocument();
}
