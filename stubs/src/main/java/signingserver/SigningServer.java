/*
 * Stand-in for the signing server's SOAP service (the WorkstepController, namespace http://tempuri.org/,
 * SOAP 1.1 document/literal as com.evberel.webservice.WebService writes it). It listens on 127.0.0.1 and
 * answers a POST to any path (the app calls <server>/WorkstepController.svc) by the name of the body's
 * element: each operation's "...Response" element holds a "...Result" text, for the WorkstepController the
 * workstepControllerResult XML (baseResult ok with okInfo, or failed with errorInfo). Worksteps live in a
 * folder (see Workstep); PDFBox does the work on their PDFs. Licence operations always refuse. Transaction
 * codes are printed to the log, as a text message stands in here, and so is the position that an action's
 * transaction carries. GetCustomDocumentList (the app's bulk loading call, <server>/bulkloading.asmx) lists
 * the open worksteps.
 * Start: java -cp <stubs.jar + pdfbox, fontbox, commons-logging, kxml2, xmlpull> signingserver.SigningServer
 *   [--port 8480] [--dir target/worksteps]   (or the system properties signingserver.port / signingserver.dir)
 * At first start it creates the sample workstep "sample" (a PDF with a signature field and a text field).
 */
package signingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.repackage.ksoap2.SoapEnvelope;
import org.repackage.ksoap2.serialization.SoapObject;
import org.repackage.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SigningServer
{
	public static final String NAMESPACE = "http://tempuri.org/";
	public static final String SAMPLE = "sample";
	static final String LICENCE_REFUSAL = "<error>LicenseNotAvailable</error><errorMsg>This server grants no licence.</errorMsg>";
	static final int TRANSACTION_CODE_MINUTES = 10;

	private final HttpServer server;
	private final File root;
	/** Uploads in progress: document id -> bytes so far. */
	private final Map<String, ByteArrayOutputStream> uploads = new ConcurrentHashMap<>();
	private final Map<String, String> uploadNames = new ConcurrentHashMap<>();
	/** Issued transaction codes: workstep id -> {transaction id, code, expiry millis}. */
	private final Map<String, String[]> transactionCodes = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();

	/**
	 * @param port the port on 127.0.0.1; 0 takes a free one
	 * @param root the folder of the worksteps; the sample workstep is made there if it is missing
	 */
	public SigningServer(int port, File root) throws Exception
	{
		this.root = root;
		root.mkdirs();
		if (!new Workstep(root, SAMPLE).exists())
			Workstep.create(root, SAMPLE, samplePdf(), "Sample contract.pdf", "Sample contract",
				"TransactionCode");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws Exception
	{
		int port = Integer.getInteger("signingserver.port", 8480);
		String dir = System.getProperty("signingserver.dir", "target/worksteps");
		for (int i = 0; i + 1 < args.length; i += 2)
		{
			if (args[i].equals("--port"))
				port = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("--dir"))
				dir = args[i + 1];
		}
		SigningServer server = new SigningServer(port, new File(dir));
		server.start();
		System.out.println("Signing server stand-in: " + server.getServiceUrl() + ", worksteps in " + dir);
		System.out.println("Sample link: significant://open?protocol=http&server=127.0.0.1&port=" + server.getPort()
			+ "&WorkstepId=" + SAMPLE);
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	/** The service URL that the app's URL prefix "<server>/WorkstepController." gives. */
	public String getServiceUrl()
	{
		return "http://127.0.0.1:" + getPort() + "/WorkstepController.svc";
	}

	public Workstep workstep(String id)
	{
		return new Workstep(root, id);
	}

	// ------------------------------------------------------------------ SOAP

	private void handle(HttpExchange exchange) throws IOException
	{
		SoapObject answer;
		int status = 200;
		try
		{
			if (!"POST".equals(exchange.getRequestMethod()))
				throw new IllegalArgumentException("Only SOAP POST requests are served");
			SoapSerializationEnvelope request = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			try (InputStream in = exchange.getRequestBody())
			{
				request.parse(in);
			}
			SoapObject body = (SoapObject) request.bodyIn;
			answer = new SoapObject(NAMESPACE, body.getName() + "Response");
			answer.addProperty(body.getName() + "Result", call(body.getName(), body));
		}
		catch (Exception e)
		{
			System.out.println("Signing server stand-in: fault " + e);
			status = 500;
			answer = new SoapObject(SoapEnvelope.ENV, "Fault").addProperty("faultcode", "s:Server")
				.addProperty("faultstring", String.valueOf(e.getMessage()));
		}
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = status == 200;
		envelope.setOutputSoapObject(answer);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		envelope.write(out);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, out.size());
		try (OutputStream body = exchange.getResponseBody())
		{
			out.writeTo(body);
		}
	}

	/** The text of a parameter; null for a missing or nil one, "" for an empty one. */
	static String param(SoapObject body, String name)
	{
		Object value = body.getPropertySafely(name, null);
		if (value instanceof SoapObject)
			return "";
		return value == null ? null : value.toString();
	}

	static String ok(String okInfo)
	{
		return "<workstepControllerResult><baseResult>ok</baseResult><okInfo>" + okInfo
			+ "</okInfo></workstepControllerResult>";
	}

	static String failed(String error, String message)
	{
		return "<workstepControllerResult><baseResult>failed</baseResult><errorInfo><error>" + escape(error)
			+ "</error><errorMsg>" + escape(message) + "</errorMsg></errorInfo></workstepControllerResult>";
	}

	static String escape(String text)
	{
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static Element xml(String text) throws Exception
	{
		return Workstep.parse(text).getDocumentElement();
	}

	static String file(String element, String id, String name, byte[] content)
	{
		return "<" + element + "><DocumentId>" + escape(id) + "</DocumentId><SourceFileName>" + escape(name)
			+ "</SourceFileName><SourceFileContent>" + Base64.getEncoder().encodeToString(content)
			+ "</SourceFileContent></" + element + ">";
	}

	// ------------------------------------------------------------------ operations

	/**
	 * Answers the operation with its result text; an exception becomes a SOAP fault.
	 */
	String call(String operation, SoapObject body) throws Exception
	{
		switch (operation)
		{
			case "GetClientLicenseInformation_v1":
			case "GetLicenseDetailsForUser_v1":
			case "UpdateLicenseActiveState_v1":
				return "<workstepControllerResult><baseResult>failed</baseResult><errorInfo>" + LICENCE_REFUSAL
					+ "</errorInfo></workstepControllerResult>";
			case "GetLicense_v1":
				// a fault, which the client reads as the refusal of the licence
				throw new IllegalStateException("This server grants no licence.");
			case "GetServerInformation_v1":
				return serverInformation();
			case "StartDocumentUpload_v2":
			{
				String documentId = "upload-" + UUID.randomUUID();
				uploads.put(documentId, new ByteArrayOutputStream());
				uploadNames.put(documentId, String.valueOf(param(body, "documentName")));
				return ok("<DocumentId>" + documentId + "</DocumentId>");
			}
			case "UploadDocumentChunk_v3":
			{
				ByteArrayOutputStream upload = uploads.get(param(body, "documentId"));
				if (upload == null)
					return failed("DocumentNotFound", "No upload " + param(body, "documentId"));
				upload.write(Base64.getMimeDecoder().decode(param(body, "chunk")));
				return ok("");
			}
			case "UploadDocument_v2":
			{
				String documentId = "upload-" + UUID.randomUUID();
				ByteArrayOutputStream upload = new ByteArrayOutputStream();
				upload.write(Base64.getMimeDecoder().decode(param(body, "document")));
				uploads.put(documentId, upload);
				uploadNames.put(documentId, String.valueOf(param(body, "documentName")));
				return ok("<DocumentId>" + documentId + "</DocumentId>");
			}
			case "IsPasswordRequired_v2":
			case "SetPassword_v2":
			{
				ByteArrayOutputStream upload = uploads.get(param(body, "documentId"));
				if (upload == null)
					return failed("DocumentNotFound", "No upload " + param(body, "documentId"));
				boolean set = operation.equals("SetPassword_v2");
				try (PDDocument document = PDDocument.load(upload.toByteArray(),
					set ? String.valueOf(param(body, "password")) : ""))
				{
					if (!set)
						return ok("<IsPasswordRequired>" + (document.isEncrypted() ? 1 : 0) + "</IsPasswordRequired>");
					// the right password: the upload goes on decrypted, so the workstep is made from it
					document.setAllSecurityToBeRemoved(true);
					upload.reset();
					document.save(upload);
					return ok("");
				}
				catch (InvalidPasswordException e)
				{
					return set ? failed("InvalidPassword", "The password does not open the document")
						: ok("<IsPasswordRequired>1</IsPasswordRequired>");
				}
			}
			case "CreateAdhocWorkstep_v2":
			case "CreateAdhocWorkstep_v3":
			case "CreateWorkstepAdobe_v1":
			case "CreateWorkstepAdobe_v2":
				return createWorkstep(body);
			default:
				if (operation.equalsIgnoreCase("GetCustomDocumentList"))
					return documentList();
				return workstepCall(operation, body);
		}
	}

	/**
	 * The bulk loading list (the app's settings name the method GetCustomDocumentList): every open workstep
	 * of this server, as WorkstepDocumentHandler.getWorkstepsFromBulkLoadXMLFileString reads it.
	 */
	private String documentList() throws Exception
	{
		StringBuilder list = new StringBuilder("<SIGNificantControl><Bulkloading server=\"127.0.0.1\" port=\"")
			.append(getPort()).append("\" protocol=\"http\"><Worksteps>");
		String[] ids = root.list();
		java.util.Arrays.sort(ids);
		for (String id : ids)
		{
			if (workstep(id).exists() && !workstep(id).isClosed())
				list.append("<Workstep id=\"").append(escape(id)).append("\" />");
		}
		return list.append("</Worksteps></Bulkloading></SIGNificantControl>").toString();
	}

	private static String serverInformation()
	{
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		Date now = new Date();
		return ok("<ServerInformation><InstalledProducts><ProductInformation><Name>Signing server stand-in</Name>"
			+ "<ShortName>stand-in</ShortName><Version>1.0</Version></ProductInformation></InstalledProducts>"
			+ "<ServerTime><TimeZoneStandardName>" + TimeZone.getDefault().getID() + "</TimeZoneStandardName>"
			+ "<ServerTimeInUtc>" + utc.format(now) + "</ServerTimeInUtc><ServerTimeLocal>" + local.format(now)
			+ "</ServerTimeLocal></ServerTime></ServerInformation>");
	}

	private String createWorkstep(SoapObject body) throws Exception
	{
		java.util.List<String> documentIds = new java.util.ArrayList<>();
		if (param(body, "documentId") != null)
			documentIds.add(param(body, "documentId"));
		Object list = body.getPropertySafely("documentIds", null);
		for (int i = 0; list instanceof SoapObject && i < ((SoapObject) list).getPropertyCount(); i++)
			documentIds.add(((SoapObject) list).getProperty(i).toString());
		if (documentIds.isEmpty())
			return failed("DocumentNotFound", "No document given");
		PDFMergerUtility merger = new PDFMergerUtility();
		ByteArrayOutputStream merged = new ByteArrayOutputStream();
		for (String documentId : documentIds)
		{
			ByteArrayOutputStream upload = uploads.get(documentId);
			if (upload == null)
				return failed("DocumentNotFound", "No upload " + documentId);
			merger.addSource(new java.io.ByteArrayInputStream(upload.toByteArray()));
		}
		merger.setDestinationStream(merged);
		merger.mergeDocuments(null);
		String configuration = param(body, "workstepConfiguration");
		String label = uploadNames.get(documentIds.get(0));
		if (configuration != null && !configuration.isEmpty())
		{
			String configured = Workstep.text(xml(configuration), "WorkstepLabel");
			if (configured != null && !configured.isEmpty())
				label = configured;
		}
		String workstepId = UUID.randomUUID().toString();
		Workstep workstep = Workstep.create(root, workstepId, merged.toByteArray(), uploadNames.get(documentIds.get(0)),
			label, null);
		if (configuration != null)
			java.nio.file.Files.write(new File(workstep.dir, "configuration.xml").toPath(), configuration.getBytes("UTF-8"));
		for (String documentId : documentIds)
		{
			uploads.remove(documentId);
			uploadNames.remove(documentId);
		}
		return ok("<WorkstepId>" + workstepId + "</WorkstepId>");
	}

	/** The operations on one workstep, named by the workstepId parameter (or by a file id). */
	private String workstepCall(String operation, SoapObject body) throws Exception
	{
		String fileId = param(body, "fileId");
		String workstepId = fileId != null ? fileId.split("~")[1] : param(body, "workstepId");
		Workstep workstep = workstepId == null ? null : workstep(workstepId);
		if (workstep == null || !workstep.exists())
		{
			if (operation.startsWith("Get") || operation.startsWith("Retrieve") || operation.contains("Workstep")
				|| operation.contains("TransactionCode") || operation.startsWith("Add")
				|| operation.startsWith("Append") || operation.equals("FillFormsGroup_v2")
				|| operation.equals("ConfirmReading_v2") || operation.equals("UndoLastAction_v2"))
				return failed("ERROR-12461", "No workstep " + workstepId);
			throw new UnsupportedOperationException("Operation not served: " + operation);
		}
		switch (operation)
		{
			case "GetWorkstepInformation_v2":
				return ok(workstep.infoXml());
			case "GetOriginalWorkstepConfiguration_v1":
			{
				File configuration = new File(workstep.dir, "configuration.xml");
				return ok(configuration.isFile() ? new String(java.nio.file.Files.readAllBytes(configuration.toPath()),
					"UTF-8") : workstep.originalConfiguration());
			}
			case "RetrieveWorkstepModifications_v2":
				return ok("<WorkstepModifications />");
			case "RetrieveDocumentHashForDocumentBinding_v2":
				return failed("DocumentBindingNotOffered", "This server binds no signatures to a document hash");
			case "GetWorkstepDocumentImages_v2":
				return documentImages(workstep, xml(param(body, "imagesConfiguration")));
			case "GetFileWithId_v2":
			{
				byte[] content = fileContent(workstep, fileId);
				return ok(file("FileContainer", fileId, fileName(workstep, fileId), content));
			}
			case "GetFileInformation_v2":
				return fileInformation(workstep, fileId);
			case "GetFileWithIdChunk_v2":
			{
				byte[] content = fileContent(workstep, fileId);
				int start = (int) Math.min(content.length, Long.parseLong(param(body, "startIndex")));
				int length = (int) Math.min(content.length - start, Long.parseLong(param(body, "length")));
				byte[] chunk = java.util.Arrays.copyOfRange(content, start, start + length);
				return ok("<FileChunkContainer><DocumentId>" + escape(fileId) + "</DocumentId><SourceFileName>"
					+ escape(fileName(workstep, fileId)) + "</SourceFileName><ChunkStartIndex>" + start
					+ "</ChunkStartIndex><ChunkLength>" + length + "</ChunkLength><SourceFileContent>"
					+ Base64.getEncoder().encodeToString(chunk) + "</SourceFileContent></FileChunkContainer>");
			}
			case "GetDocumentContent_v3":
				return ok(file("FileContainer", "document~" + workstepId, documentName(workstep), workstep.pdfBytes()));
			case "GetDocumentContentInformation_v3":
				return fileInformation(workstep, "document~" + workstepId);
			case "GetFlattenedDocumentContent_v3":
				return ok(file("FileContainer", "flattened~" + workstepId, documentName(workstep), workstep.flattened()));
			case "GetFlattenedDocumentInformation_v3":
				return fileInformation(workstep, "flattened~" + workstepId);
			case "RequestInformationForSendTransactionCode_v1":
				return ok("<RequestInformationForSendTransactionCode><AdditionalInformation>"
					+ "<Information key=\"PhoneNumber\">stand-in log</Information></AdditionalInformation>"
					+ "</RequestInformationForSendTransactionCode>");
			case "SendTransactionCode_v2":
				return sendTransactionCode(workstep);
			case "CancelTransactionCode_v1":
				transactionCodes.remove(workstepId);
				return ok("");
			default:
				return action(operation, workstep, body);
		}
	}

	/** Page image file ids: "page~workstep~docRef~page~dpi~format~revision". */
	private String documentImages(Workstep workstep, Element configuration) throws Exception
	{
		String dpi = Workstep.text(configuration, "dpi");
		String format = Workstep.text(configuration, "imageFormat");
		int pages = Integer.parseInt(Workstep.text(workstep.info().getDocumentElement(), "numberOfPages"));
		String revision = Long.toString(workstep.pdf.lastModified(), 36) + Long.toString(workstep.pdf.length(), 36);
		StringBuilder answer = new StringBuilder("<documentPages>");
		java.util.List<Element> requested = Workstep.children(Workstep.child(configuration, "Pages"), "Page");
		for (int page = 1; page <= pages; page++)
		{
			String docRef = "1";
			boolean wanted = requested.isEmpty();
			for (Element element : requested)
			{
				if (element.getAttribute("Number").equals(String.valueOf(page)))
				{
					wanted = true;
					docRef = element.getAttribute("DocRefNumber").isEmpty() ? "1" : element.getAttribute("DocRefNumber");
				}
			}
			if (wanted)
				answer.append("<page number=\"").append(page).append("\" DocRefNumber=\"").append(docRef).append("\">")
					.append(String.join("~", "page", workstep.id, docRef, String.valueOf(page), dpi == null ? "96" : dpi,
						format == null ? "png" : format, revision)).append("</page>");
		}
		return ok(answer.append("</documentPages>").toString());
	}

	private static byte[] fileContent(Workstep workstep, String fileId) throws Exception
	{
		String[] parts = fileId.split("~");
		switch (parts[0])
		{
			case "page":
				return workstep.pageImage(Integer.parseInt(parts[3]), Float.parseFloat(parts[4]), parts[5]);
			case "flattened":
				return workstep.flattened();
			case "document":
				return workstep.pdfBytes();
			case "attachment":
				return workstep.attachment(fileId);
			default:
				throw new IllegalArgumentException("No file " + fileId);
		}
	}

	private static String fileName(Workstep workstep, String fileId) throws Exception
	{
		String[] parts = fileId.split("~");
		if (parts[0].equals("attachment"))
			return workstep.attachmentName(fileId);
		return parts[0].equals("page") ? "page_" + parts[3] + "." + parts[5] : documentName(workstep);
	}

	private static String documentName(Workstep workstep) throws Exception
	{
		return Workstep.text(workstep.info().getDocumentElement(), "documentName");
	}

	private static String fileInformation(Workstep workstep, String fileId) throws Exception
	{
		return ok("<FileInformation><DocumentId>" + escape(fileId) + "</DocumentId><SourceFileName>"
			+ escape(fileName(workstep, fileId)) + "</SourceFileName><FileSize>" + fileContent(workstep, fileId).length
			+ "</FileSize></FileInformation>");
	}

	private String sendTransactionCode(Workstep workstep)
	{
		String transactionId = UUID.randomUUID().toString();
		String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
		long expiry = System.currentTimeMillis() + TRANSACTION_CODE_MINUTES * 60000L;
		transactionCodes.put(workstep.id, new String[] {transactionId, code, String.valueOf(expiry)});
		System.out.println("Signing server stand-in: text message for workstep " + workstep.id + ": transaction code "
			+ code + " (transaction " + transactionId + ")");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		return ok("<SendTransactionCodeInformation ExpirationDateTimeUtc=\"" + format.format(new Date(expiry))
			+ "\"><AdditionalInformation><Information key=\"TransactionId\">" + transactionId
			+ "</Information></AdditionalInformation></SendTransactionCodeInformation>");
	}

	/** The position that an action's transaction carries (the device's location) goes to the log. */
	private static void position(String operation, Workstep workstep, String transactionInformation) throws Exception
	{
		Element transaction = transactionInformation == null ? null : xml(transactionInformation);
		if (transaction != null && Workstep.text(transaction, "GeoLatitude") != null)
			System.out.println("Signing server stand-in: " + operation + " on workstep " + workstep.id + " at latitude "
				+ Workstep.text(transaction, "GeoLatitude") + ", longitude " + Workstep.text(transaction, "GeoLongitude"));
	}

	/** The actions that change a workstep; each answers with the workstep information after it. */
	private String action(String operation, Workstep workstep, SoapObject body) throws Exception
	{
		position(operation, workstep, param(body, "transactionInformation"));
		if (workstep.isClosed() && !operation.equals("UndoLastAction_v2"))
			return failed("WorkstepClosed", "The workstep is finished or rejected");
		final Element config;
		switch (operation)
		{
			case "SignWorkstepDocument_v2":
				return sign(workstep, xml(param(body, "signatureConfiguration")));
			case "FillFormsGroup_v2":
				config = xml(param(body, "formsGroup"));
				workstep.change((document, info) -> {
					for (Element group : Workstep.children(config, "pdfFormsGroup"))
					{
						for (Element field : Workstep.children(group, null))
							Workstep.fill(document, info, field.getAttribute("id"), Workstep.text(field, "value"));
						Workstep.completeTask(info, group.getAttribute("id"));
						Workstep.setStatus(info, "filledFormGroups", Workstep.status(info, "filledFormGroups") + 1);
					}
				});
				break;
			case "AddTypewriterAnnotations_v2":
				config = xml(param(body, "annotationsConfiguration"));
				workstep.change((document, info) -> {
					for (Element note : Workstep.children(config, null))
					{
						Element font = Workstep.child(note, "fontSettings");
						float size = font == null || Workstep.text(font, "fontSize") == null ? 12
							: Workstep.number(font, "fontSize");
						Workstep.text(document, (int) Workstep.number(note, "pageNumber"), Workstep.number(note, "positionX"),
							Workstep.number(note, "positionY"), size, Workstep.text(note, "text"));
						Workstep.setStatus(info, "appliedTextAnnotations", Workstep.status(info, "appliedTextAnnotations") + 1);
					}
				});
				break;
			case "AddFreeHandAnnotations_v2":
				config = xml(param(body, "annotationsConfiguration"));
				workstep.change((document, info) -> {
					for (Element note : Workstep.children(config, null))
					{
						PDPage page = document.getPage((int) Workstep.number(note, "pageNumber") - 1);
						try (PDPageContentStream content = new PDPageContentStream(document, page,
							PDPageContentStream.AppendMode.APPEND, true, true))
						{
							Element color = Workstep.child(note, "penColor");
							java.util.List<Element> argb = Workstep.children(color, null);
							if (argb.size() == 4)
							{
								content.setStrokingColor(Integer.parseInt(argb.get(1).getTextContent().trim()),
									Integer.parseInt(argb.get(2).getTextContent().trim()),
									Integer.parseInt(argb.get(3).getTextContent().trim()));
								// the colour's alpha is the stroke's opacity, as the app's ink annotation takes it: the
								// marker's half transparent colour leaves the text under it readable
								PDExtendedGraphicsState opacity = new PDExtendedGraphicsState();
								opacity.setStrokingAlphaConstant(Integer.parseInt(argb.get(0).getTextContent().trim()) / 255f);
								content.setGraphicsStateParameters(opacity);
							}
							content.setLineWidth(Workstep.text(note, "penWidth") == null ? 1 : Workstep.number(note, "penWidth"));
							for (Element stroke : Workstep.children(note, "strokes"))
							{
								java.util.List<Element> points = Workstep.children(stroke, "point");
								for (int i = 0; i < points.size(); i++)
								{
									float x = Float.parseFloat(points.get(i).getAttribute("x"));
									float y = Float.parseFloat(points.get(i).getAttribute("y"));
									if (i == 0)
										content.moveTo(x, y);
									else
										content.lineTo(x, y);
								}
								content.stroke();
							}
						}
						Workstep.setStatus(info, "appliedFreeHandAnnotations",
							Workstep.status(info, "appliedFreeHandAnnotations") + 1);
					}
				});
				break;
			case "AddPictureAnnotation_v1":
			{
				config = xml(param(body, "annotationConfiguration"));
				final byte[] picture = Base64.getMimeDecoder().decode(param(body, "picture"));
				workstep.change((document, info) -> {
					// the app sends the page and the place as attributes (PictureRectangle.toXml), the place from the
					// page's upper left corner
					int page = Integer.parseInt(config.getAttribute("pageNumber"));
					Element position = Workstep.child(config, "Position");
					float height = Float.parseFloat(position.getAttribute("height"));
					PDRectangle box = document.getPage(page - 1).getCropBox();
					Workstep.stamp(document, page, new float[] {
						box.getLowerLeftX() + Float.parseFloat(position.getAttribute("positionX")),
						box.getUpperRightY() - Float.parseFloat(position.getAttribute("positionY")) - height,
						Float.parseFloat(position.getAttribute("width")), height}, picture);
					if (config.hasAttribute("id"))
						Workstep.completeTask(info, config.getAttribute("id"));
					Workstep.setStatus(info, "appliedPictureAnnotations", Workstep.status(info, "appliedPictureAnnotations") + 1);
				});
				break;
			}
			case "AddAttachmentToWorkstepDocument_v2":
			case "AddAttachmentToWorkstepDocument_v3":
			case "AddAttachmentToWorkstepDocument_v4":
			{
				final byte[] attachment = Base64.getMimeDecoder().decode(param(body, "attachment"));
				String name = param(body, "fileName");
				String id = param(body, "attachmentId");
				String docRef = param(body, "docRefNumber");
				if (name == null && param(body, "attachmentConfiguration") != null)
				{
					// v4: the app's AddAttachmentConfiguration (Attachment.toAddAttachmentConfigurationJDomElement)
					Element configuration = xml(param(body, "attachmentConfiguration"));
					name = Workstep.text(configuration, "AttachmentName");
					id = Workstep.text(configuration, "AttachmentId");
					docRef = Workstep.text(configuration, "DocRefNumber");
				}
				final String fileName = name == null ? "attachment" : name;
				final String taskId = id;
				final String docRefNumber = docRef == null || docRef.isEmpty() ? "1" : docRef;
				workstep.change((document, info) -> {
					Workstep.attach(document, fileName, attachment);
					Workstep.listAttachment(info, workstep.id, fileName, taskId, docRefNumber);
					if (taskId != null)
						Workstep.completeTask(info, taskId);
					Workstep.setStatus(info, "appliedAttachments", Workstep.status(info, "appliedAttachments") + 1);
				});
				break;
			}
			case "AppendDocumentToWorkstepDocument_v2":
			case "AppendDocumentToWorkstepDocument_v3":
			{
				final byte[] appended = Base64.getMimeDecoder().decode(param(body, "document"));
				final String taskId = param(body, "documentId");
				workstep.change((document, info) -> {
					try (PDDocument source = PDDocument.load(appended))
					{
						for (PDPage page : source.getPages())
							document.importPage(page);
						document.save(new ByteArrayOutputStream());
					}
					if (taskId != null)
						Workstep.completeTask(info, taskId);
					Workstep.setStatus(info, "appendedDocuments", Workstep.status(info, "appendedDocuments") + 1);
				});
				break;
			}
			case "RotateWorkstepDocumentPages_v1":
				config = xml(param(body, "pageRotationConfiguration"));
				workstep.change((document, info) -> {
					int angle = Integer.parseInt(Workstep.text(config, "ClockwiseAngle"));
					for (Element page : Workstep.children(Workstep.child(config, "Pages"), "Page"))
					{
						int from = page.hasAttribute("Number") ? Integer.parseInt(page.getAttribute("Number"))
							: Integer.parseInt(page.getAttribute("RangeFrom"));
						int to = page.hasAttribute("Number") ? from : Integer.parseInt(page.getAttribute("RangeTo"));
						for (int number = from; number <= to; number++)
						{
							PDPage turned = document.getPage(number - 1);
							turned.setRotation((turned.getRotation() + angle) % 360);
						}
					}
				});
				break;
			case "ConfirmReading_v2":
			{
				final String taskId = param(body, "readingTaskId");
				workstep.change((document, info) -> Workstep.completeTask(info, taskId));
				break;
			}
			case "AcceptWorkstepAgreement_v1":
			case "DeclineWorkstepAgreement_v1":
			{
				final String state = operation.startsWith("Accept") ? "Accepted" : "Declined";
				workstep.change((document, info) -> {
					Element status = Workstep.child(info.getDocumentElement(), "workstepStatus");
					Element agreement = Workstep.child(status, "workstepAgreementAccepted");
					if (agreement == null)
						agreement = Workstep.add(status, "workstepAgreementAccepted", null);
					agreement.setTextContent(state);
					for (Element task : Workstep.children(Workstep.child(Workstep.child(info.getDocumentElement(), "Policy"),
						"WorkstepTasks"), "Task"))
					{
						// accepting completes the agreement's reading task, declining leaves it open
						if (state.equals("Accepted") && "ReadAgreement".equals(task.getAttribute("type")))
							task.setAttribute("completed", "1");
					}
				});
				break;
			}
			case "UndoLastAction_v2":
				if (!workstep.undo())
					return failed("NothingToUndo", "There is no action to undo");
				break;
			case "FinishWorkstep_v2":
			{
				Document info = workstep.info();
				for (Element task : Workstep.children(Workstep.child(Workstep.child(info.getDocumentElement(), "Policy"),
					"WorkstepTasks"), "Task"))
				{
					if ("1".equals(task.getAttribute("required")) && !"1".equals(task.getAttribute("completed")))
						return failed("RequiredTasksNotCompleted", "The task " + task.getAttribute("id") + " is not done");
				}
				workstep.change((document, information) -> Workstep.setStatus(information, "workstepFinished", 1));
				break;
			}
			case "RejectWorkstep_v2":
			{
				final String reason = param(body, "rejectReason");
				workstep.change((document, info) -> {
					Workstep.setStatus(info, "workstepRejected", 1);
					Workstep.setReason(info, reason);
				});
				break;
			}
			default:
				throw new UnsupportedOperationException("Operation not served: " + operation);
		}
		return ok(workstep.infoXml());
	}

	/**
	 * Signs the field that the signature configuration names (or an ad hoc place) with its image; a
	 * signature with a transaction id needs the code that SendTransactionCode_v2 issued for it.
	 */
	private String sign(Workstep workstep, Element signature) throws Exception
	{
		String transactionId = Workstep.text(signature, "transactionId");
		if (transactionId != null)
		{
			String[] issued = transactionCodes.get(workstep.id);
			if (issued == null || !issued[0].equals(transactionId)
				|| !issued[1].equals(Workstep.text(signature, "transactionToken"))
				|| System.currentTimeMillis() > Long.parseLong(issued[2]))
				return failed("WrongTransactionCode", "The transaction code is wrong or expired");
			transactionCodes.remove(workstep.id);
		}
		String image = Workstep.text(signature, "signatureImage");
		if (image == null && transactionId != null)
			image = Base64.getEncoder().encodeToString(transactionCodeStamp(transactionId));
		if (image == null)
			return failed("NoSignatureImage", "The signature has no image");
		Element position = Workstep.child(signature, "sigFieldPosition");
		float[] adhoc = position == null ? null : new float[] {Workstep.number(position, "positionX"),
			Workstep.number(position, "positionY"), Workstep.number(position, "width"), Workstep.number(position, "height"),
			Workstep.number(position, "positionPage")};
		String fieldId = Workstep.text(signature, "sigFieldId");
		try
		{
			workstep.sign(fieldId == null ? "" : fieldId, adhoc, Base64.getMimeDecoder().decode(image));
		}
		catch (IllegalArgumentException | IllegalStateException e)
		{
			return failed("SignatureNotApplied", e.getMessage());
		}
		return ok(workstep.infoXml());
	}

	/** The image of a transaction-code signature (the client sends none): the words, the time and the transaction. */
	static byte[] transactionCodeStamp(String transactionId) throws IOException
	{
		BufferedImage image = new BufferedImage(500, 160, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(new Color(0, 0, 160));
		graphics.setStroke(new BasicStroke(4));
		graphics.drawRect(2, 2, 496, 156);
		graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
		graphics.drawString("Signed with transaction code", 16, 50);
		graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 20));
		graphics.drawString(new SimpleDateFormat("yyyy-MM-dd HH:mm z", Locale.US).format(new Date()), 16, 95);
		graphics.drawString(transactionId, 16, 135);
		graphics.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	/** The sample document: one page with a text field "Name" and a signature field "Signature1". */
	static byte[] samplePdf() throws IOException
	{
		try (PDDocument document = new PDDocument())
		{
			PDPage page = new PDPage(PDRectangle.A4);
			document.addPage(page);
			try (PDPageContentStream content = new PDPageContentStream(document, page))
			{
				content.beginText();
				content.setFont(PDType1Font.HELVETICA_BOLD, 20);
				content.newLineAtOffset(72, 760);
				content.showText("Sample contract");
				content.setFont(PDType1Font.HELVETICA, 12);
				content.newLineAtOffset(0, -40);
				content.showText("Please write your name into the field and sign below.");
				content.newLineAtOffset(0, -60);
				content.showText("Name:");
				content.newLineAtOffset(0, -100);
				content.showText("Signature:");
				content.endText();
				content.addRect(72, 500, 250, 80);
				content.stroke();
			}
			PDAcroForm form = new PDAcroForm(document);
			document.getDocumentCatalog().setAcroForm(form);
			form.setDefaultResources(new org.apache.pdfbox.pdmodel.PDResources());
			form.getDefaultResources().put(org.apache.pdfbox.cos.COSName.getPDFName("Helv"), PDType1Font.HELVETICA);
			form.setDefaultAppearance("/Helv 12 Tf 0 g");
			PDTextField name = new PDTextField(form);
			name.setPartialName("Name");
			widget(name.getWidgets().get(0), page, new PDRectangle(120, 655, 250, 20));
			form.getFields().add(name);
			PDSignatureField signature = new PDSignatureField(form);
			signature.setPartialName("Signature1");
			widget(signature.getWidgets().get(0), page, new PDRectangle(72, 500, 250, 80));
			form.getFields().add(signature);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			return out.toByteArray();
		}
	}

	private static void widget(PDAnnotationWidget widget, PDPage page, PDRectangle rectangle) throws IOException
	{
		widget.setRectangle(rectangle);
		widget.setPage(page);
		widget.setPrinted(true);
		page.getAnnotations().add(widget);
	}
}
