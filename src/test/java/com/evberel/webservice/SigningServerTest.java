/*
 * Each test starts a SigningServer over a new temporary folder and sends it SOAP 1.1 requests
 * built with the ksoap2 envelope over HttpURLConnection. The string each call returns is parsed as
 * an XML document, and the assertions read its elements by plain tag name. The tests read the
 * sample workstep's information and fetch a page image through the file id it hands out. They also
 * fill a form field, sign and finish, then open the server's stored PDF with PDFBox, and they send
 * requests that the server turns down.
 */
package com.evberel.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.repackage.ksoap2.SoapEnvelope;
import org.repackage.ksoap2.serialization.SoapObject;
import org.repackage.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Element;

import signingserver.SigningServer;

/**
 * The signing server's stand-in, started on a free port, answering requests written as WebService writes
 * them (SOAP 1.1, document/literal, namespace and SOAPAction of the WorkstepController) through the
 * project's SOAP envelope model; its answers are workstepControllerResult texts.
 */
public class SigningServerTest
{
	/** WebService.NAMESPACE and the service URL that WebService makes of "<server>/WorkstepController.". */
	private static final String NAMESPACE = "http://tempuri.org/";
	private static final String SERVICE = "/WorkstepController.svc";

	private File folder;
	private SigningServer server;

	@Before
	public void start() throws Exception
	{
		// A new folder per test keeps worksteps changed by one test, such as the signed sample,
		// out of the next test.
		folder = Files.createTempDirectory("worksteps").toFile();
		// Port 0 lets the system pick the port; call reads the real one back through getPort.
		server = new SigningServer(0, folder);
		server.start();
	}

	@After
	public void stop()
	{
		// Runs after every test, also after a failed one, so each test's server is stopped before
		// the next one starts.
		server.stop();
	}

	/** A call as WebService.workstepController makes it; the result text parsed as XML. */
	private Element call(String method, Object... namesAndValues) throws Exception
	{
		SoapObject body = new SoapObject(NAMESPACE, method);
		// Arguments come in name and value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on i + 1. A null value is still added as a property, as
		// for transactionInformation below.
		for (int i = 0; i < namesAndValues.length; i += 2)
			body.addProperty((String) namesAndValues[i], namesAndValues[i + 1]);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// With dotNet set, the parameters are written as elements in NAMESPACE rather than
		// unqualified, the document/literal form used here.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(body);
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		envelope.write(request);

		String url = "http://127.0.0.1:" + server.getPort() + SERVICE;
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		connection.setRequestProperty("SOAPAction", "\"" + NAMESPACE + method + "\"");
		try (OutputStream out = connection.getOutputStream())
		{
			request.writeTo(out);
		}
		// Reading the code sends the request; any other status fails here, before the body is
		// parsed.
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream())
		{
			// The same envelope parses the answer, so its bodyIn now holds the response rather
			// than the request.
			envelope.parse(in);
		}
		// getResponse takes the first property of the response body, here the result string, and
		// throws SoapFault if the body is a fault.
		String result = envelope.getResponse().toString();
		// The builder is not namespace-aware, so tag names are matched exactly as written.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new ByteArrayInputStream(result.getBytes("UTF-8"))).getDocumentElement();
	}

	/**
	 * Each name in path is looked up as the first descendant, not only child, of the element
	 * before it, so "workstepStatus/appliedSignatures" finds appliedSignatures under
	 * workstepStatus. A missing name gives null and then a NullPointerException.
	 */
	private static String text(Element parent, String path)
	{
		Element element = parent;
		for (String name : path.split("/"))
			element = (Element) element.getElementsByTagName(name).item(0);
		return element.getTextContent();
	}

	@Test
	public void sampleWorkstepInformationAndPageImage() throws Exception
	{
		Element result = call("GetWorkstepInformation_v2", "workstepId", SigningServer.SAMPLE,
			"transactionInformation", "<TransactionInformation />");
		assertEquals("ok", text(result, "baseResult"));
		Element information = (Element) result.getElementsByTagName("WorkStepInformation").item(0);
		assertEquals("1", text(information, "numberOfPages"));
		assertEquals("Signature1", ((Element) information.getElementsByTagName("sig").item(0)).getAttribute("id"));
		assertEquals("Name", ((Element) information.getElementsByTagName("textBox").item(0)).getAttribute("id"));

		// Asks for page 1 of document 1 as a PNG at 72 dpi.
		Element pages = call("GetWorkstepDocumentImages_v2", "workstepId", SigningServer.SAMPLE, "imagesConfiguration",
			"<imagesConfiguration><dpi>72</dpi><imageFormat>png</imageFormat><Pages><Page Number=\"1\" DocRefNumber=\"1\"/>"
				+ "</Pages></imagesConfiguration>", "transactionInformation", null);
		// The page element's text is a file id, fetched next with GetFileWithId_v2.
		Element page = (Element) pages.getElementsByTagName("page").item(0);
		assertEquals("1", page.getAttribute("number"));
		Element file = call("GetFileWithId_v2", "fileId", page.getTextContent(), "transactionInformation", null);
		// The MIME decoder skips line breaks inside the Base64 content, which the basic decoder
		// would reject.
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(
			Base64.getMimeDecoder().decode(text(file, "FileContainer/SourceFileContent"))));
		// At 72 dpi one PDF point is one pixel, so the width in pixels equals the page width in
		// points.
		assertEquals(595, image.getWidth());
	}

	@Test
	public void signFillAndFinishChangeThePdf() throws Exception
	{
		Element filled = call("FillFormsGroup_v2", "workstepId", SigningServer.SAMPLE, "formsGroup",
			"<fillFormsGroupConfiguration ignoreException=\"0\"><pdfFormsGroup id=\"FormsGroup1\">"
				+ "<textBox id=\"Name\" DocRefNumber=\"1\"><value>Jane Roe</value></textBox></pdfFormsGroup>"
				+ "</fillFormsGroupConfiguration>", "transactionInformation", null);
		assertEquals("ok", text(filled, "baseResult"));
		// the signature field is still required
		assertEquals("failed", text(call("FinishWorkstep_v2", "workstepId", SigningServer.SAMPLE), "baseResult"));

		// The signature is a 200 by 60 ARGB image with one line, sent as Base64 PNG in
		// signatureImage for the field Signature1.
		BufferedImage signature = new BufferedImage(200, 60, BufferedImage.TYPE_INT_ARGB);
		signature.getGraphics().setColor(Color.BLUE);
		signature.getGraphics().drawLine(10, 50, 190, 10);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(signature, "png", png);
		Element signed = call("SignWorkstepDocument_v2", "workstepId", SigningServer.SAMPLE, "signatureConfiguration",
			"<signature><sigFieldId>Signature1</sigFieldId><signatureImage>"
				+ Base64.getEncoder().encodeToString(png.toByteArray()) + "</signatureImage></signature>",
			"transactionInformation", null);
		assertEquals("ok", text(signed, "baseResult"));
		// After one signature the status counts one applied and no unsigned fields, which lets the
		// next FinishWorkstep_v2 pass where the earlier one failed.
		assertEquals("1", text(signed, "workstepStatus/appliedSignatures"));
		assertEquals("0", text(signed, "workstepStatus/unsignedFields"));

		Element finished = call("FinishWorkstep_v2", "workstepId", SigningServer.SAMPLE);
		assertEquals("1", text(finished, "workstepStatus/workstepFinished"));

		// PDFBox opens the PDF that the server keeps for the sample workstep, to see that the
		// filled value and the signature were written into it.
		try (PDDocument pdf = PDDocument.load(server.workstep(SigningServer.SAMPLE).pdf))
		{
			assertEquals("Jane Roe", pdf.getDocumentCatalog().getAcroForm().getField("Name").getValueAsString());
			PDPage page = pdf.getPage(0);
			boolean image = false;
			// The |= keeps image true once any XObject in the page's resources is an image.
			for (COSName name : page.getResources().getXObjectNames())
				image |= page.getResources().isImageXObject(name);
			assertTrue(image);
		}
	}

	@Test
	public void refusals() throws Exception
	{
		assertEquals("failed", text(call("GetClientLicenseInformation_v1", "transactionInformation", null), "baseResult"));
		// The transaction id and token given here are not ones the server takes, so signing fails
		// even with a signature image.
		Element wrongCode = call("SignWorkstepDocument_v2", "workstepId", SigningServer.SAMPLE, "signatureConfiguration",
			"<signature><sigFieldId>Signature1</sigFieldId><signatureImage>AA==</signatureImage>"
				+ "<transactionId>x</transactionId><transactionToken>000000</transactionToken></signature>");
		assertEquals("failed", text(wrongCode, "baseResult"));
		Element unknown = call("GetWorkstepInformation_v2", "workstepId", "none");
		// text throws when errorInfo/error is missing, so reaching this line shows the server
		// answered with an error.
		assertNotNull(text(unknown, "errorInfo/error"));
		// Asking about an unknown id must not create a workstep for it.
		assertFalse(server.workstep("none").exists());
	}
}
