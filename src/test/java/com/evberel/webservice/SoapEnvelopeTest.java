/*
 * Runs the project's request and result types through the ksoap2 envelope in memory, with no HTTP.
 * One test writes a request holding a Rect, through its registered Marshal, and a
 * ClientFinishAction, then reads the written XML back namespace-aware. The other two tests parse
 * hand-made envelopes, into CancelTaskResult from a plain SoapObject and into a mapped
 * GetLicense_v1Response. The mapped test ends with a Fault body that getResponse must throw.
 */
package com.evberel.webservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evberel.webservice.result.CancelTaskResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.repackage.ksoap2.SoapEnvelope;
import org.repackage.ksoap2.SoapFault;
import org.repackage.ksoap2.serialization.SoapObject;
import org.repackage.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The project's request and response classes going through the SOAP envelope model: a request written
 * with its KvmSerializable and Marshal classes, responses read into its result classes.
 */
public class SoapEnvelopeTest
{
	private static final String NS = "http://example.invalid/ws";

	private static SoapSerializationEnvelope envelope()
	{
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// dotNet makes the properties elements in the request's namespace, which the NS lookups
		// below depend on.
		envelope.dotNet = true;
		return envelope;
	}

	private static SoapSerializationEnvelope parse(SoapSerializationEnvelope envelope, String body) throws Exception
	{
		// A SOAP 1.1 Envelope with no Header, the given body put in as it is.
		String xml = "<s:Envelope xmlns:s=\"" + SoapEnvelope.ENV + "\"><s:Body>" + body + "</s:Body></s:Envelope>";
		envelope.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		return envelope;
	}

	private static String text(Element parent, String name)
	{
		// Matched by namespace and local name, so the document must be parsed namespace-aware; a
		// missing child gives a NullPointerException.
		Element child = (Element) parent.getElementsByTagNameNS(NS, name).item(0);
		return child.getTextContent();
	}

	@Test
	public void requestWritesProjectTypesAsQualifiedChildElements() throws Exception
	{
		SoapSerializationEnvelope envelope = envelope();
		new MarshalRect().register(envelope);
		ClientFinishAction finish = new ClientFinishAction();
		finish.setClientName("client");
		finish.setCloseApp(true);
		SoapObject request = new SoapObject(NS, "FinishWorkstep_v2");
		request.addProperty("Area", new Rect(1.5, 2, 30, 40));
		request.addProperty("FinishAction", finish);
		envelope.setOutputSoapObject(request);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		envelope.write(out);

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without this the getElementsByTagNameNS lookups would find nothing.
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
		Element body = (Element) document.getElementsByTagNameNS(SoapEnvelope.ENV, "Body").item(0);
		Element operation = (Element) body.getElementsByTagNameNS(NS, "FinishWorkstep_v2").item(0);
		Element area = (Element) operation.getElementsByTagNameNS(NS, "Area").item(0);
		assertEquals("1.5", text(area, "X1"));
		// The int 40 comes out as "40.0", written as a double.
		assertEquals("40.0", text(area, "Y2"));
		Element action = (Element) operation.getElementsByTagNameNS(NS, "FinishAction").item(0);
		assertEquals("client", text(action, "ClientName"));
		assertEquals("true", text(action, "CloseApp"));
		// the URL property is null: written as nil, not left out
		Element url = (Element) action.getElementsByTagNameNS(NS, "URL").item(0);
		// xsi:nil="true" marks the null value.
		assertEquals("true", url.getAttributeNS(SoapEnvelope.XSI, "nil"));
	}

	@Test
	public void responseIsReadIntoTheResultClass() throws Exception
	{
		// The &amp; entity is unescaped by the parser, which is why the message reads back with a
		// plain ampersand.
		SoapSerializationEnvelope envelope = parse(envelope(), "<CancelTask_V1Response xmlns=\"" + NS + "\">"
				+ "<CancelTask_V1Result><Success>false</Success>"
				+ "<Error><Code>42</Code><Message>task &amp; token unknown</Message></Error>"
				+ "</CancelTask_V1Result></CancelTask_V1Response>");

		// With no mapping registered, bodyIn is a generic SoapObject, which the result class
		// reads.
		CancelTaskResult result = new CancelTaskResult((SoapObject) envelope.bodyIn);
		assertFalse(result.isSuccess());
		assertEquals("42", result.getErrorCode());
		assertEquals("task & token unknown", result.getErrorMessage());
	}

	@Test
	public void mappedResponseClassGetsItsTypedPropertyAndFaultsAreThrown() throws Exception
	{
		SoapSerializationEnvelope envelope = envelope();
		// The mapping makes parse build a GetLicense_v1Response for this element name in NS
		// instead of a SoapObject.
		envelope.addMapping(NS, "GetLicense_v1Response", GetLicense_v1Response.class);
		// The Unknown element must be skipped, and the CRLF inside the Base64 result must not stop
		// the bytes from being read.
		parse(envelope, "<GetLicense_v1Response xmlns=\"" + NS + "\"><Unknown>x</Unknown>"
				+ "<GetLicense_v1Result>AQID\r\nBA==</GetLicense_v1Result></GetLicense_v1Response>");
		assertTrue(envelope.bodyIn instanceof GetLicense_v1Response);
		assertArrayEquals(new byte[]{1, 2, 3, 4}, ((GetLicense_v1Response) envelope.bodyIn).getGetLicense_v1Result());

		// The same envelope is parsed again, and its bodyIn is replaced by the fault.
		parse(envelope, "<s:Fault><faultcode>s:Client</faultcode><faultstring>Unauthorized</faultstring></s:Fault>");
		try
		{
			envelope.getResponse();
			fail("a fault is thrown");
		}
		catch (SoapFault fault)
		{
			assertEquals("Unauthorized", fault.faultstring);
			assertEquals("s:Client", fault.faultcode);
		}
	}
}
