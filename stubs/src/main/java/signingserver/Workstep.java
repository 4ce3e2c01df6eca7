/*
 * Stand-in for the signing server (its WorkstepController SOAP service): one workstep that it keeps in a
 * folder, a PDF (document.pdf) with its workstep information (info.xml, the WorkStepInformation element
 * that the client's WorkStepInformation.FromXmlElement reads) and a snapshot of both before each action
 * (undo/N.*). Apache PDFBox does the work on the PDF: page sizes, signature and text fields, page images,
 * stamping signature images, filling fields, annotations, attachments, appended pages and rotation.
 */
package signingserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Workstep
{
	static final String FOREVER = "9999-12-31T23:59:59.9999999Z";
	/** The one form group that holds every text field of a document. */
	static final String FORMS_GROUP = "FormsGroup1";
	static final String[] STATUS = {"appliedSignatures", "appliedAttachments", "unsignedFields", "workstepFinished",
		"workstepRejected", "appliedFreeHandAnnotations", "appliedTextAnnotations", "filledFormGroups",
		"totalNumberOfSignatures", "appendedDocuments", "appliedPictureAnnotations"};
	static final String[] GENERAL_POLICIES = {"AllowSaveDocument", "AllowEmailDocument", "AllowPrintDocument",
		"AllowRejectWorkstep", "AllowUndoLastAction", "AllowAdhocSignatures", "AllowAdhocFreeHandAnnotations",
		"AllowAdhocTypewriterAnnotations", "AllowAdhocPdfAttachments", "AllowAdhocPdfPageAppending",
		"AllowFinishWorkstep", "AllowSaveAuditTrail", "AllowAdhocPictureAnnotations", "AllowRotatingPages"};
	static final String[] ACTIONS = {"AddAttachment", "AddAndSignField", "RejectWorkstep", "FinishDocument",
		"UndoLastAction", "AddFreeHandAnnotation", "AddTextAnnotations", "AppendDocument", "AddPictureAnnotation",
		"RotatePages"};

	final String id;
	final File dir;
	public final File pdf;
	private final File infoFile;
	private final File undoDir;
	/** The original workstep configuration (GetOriginalWorkstepConfiguration_v1), if one was given. */
	String configuration;

	Workstep(File root, String id)
	{
		this.id = id;
		dir = new File(root, id);
		pdf = new File(dir, "document.pdf");
		infoFile = new File(dir, "info.xml");
		undoDir = new File(dir, "undo");
	}

	public boolean exists()
	{
		return pdf.isFile() && infoFile.isFile();
	}

	// ------------------------------------------------------------------ creation

	/**
	 * Makes the workstep from a PDF: its pages, its signature fields (one SignField task each) and its
	 * text fields (one FillFormsGroup task), as the workstep information tells them to the client.
	 *
	 * @param sigType the signature type that the signature fields allow (as AllowedSignatureTypes), or null for
	 *                the client's default (a handwritten signature)
	 */
	static Workstep create(File root, String id, byte[] pdfBytes, String documentName, String label, String sigType)
		throws Exception
	{
		Workstep workstep = new Workstep(root, id);
		workstep.dir.mkdirs();
		Files.write(workstep.pdf.toPath(), pdfBytes);
		Document info = newDocument();
		Element root1 = info.createElement("WorkStepInformation");
		root1.setAttribute("version", "1.0");
		info.appendChild(root1);
		Element status = add(root1, "workstepStatus", null);
		for (String name : STATUS)
			add(status, name, "0");
		add(root1, "documentName", documentName);
		add(root1, "numberOfPages", "0");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'0000Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		add(root1, "timeCreated", format.format(new Date()));
		add(root1, "expirationDateTimeInUtc", FOREVER);
		add(root1, "pageSizes", null);
		add(root1, "WorkstepLabel", label);
		add(root1, "SmallTextZoomFactorPercent", "100");
		add(root1, "EnvelopeInformation", null);
		Element policy = add(root1, "Policy", null);
		Element general = add(policy, "GeneralPolicies", null);
		for (String name : GENERAL_POLICIES)
			add(general, name, "1");
		Element tasks = add(policy, "WorkstepTasks", null);
		tasks.setAttribute("SequenceMode", "NoSequenceEnforced");
		add(policy, "CurrentPossibleActions", null);
		add(add(policy, "AdhocPolicies", null), "AllowModificationsAfterSignature", "1");

		try (PDDocument document = PDDocument.load(pdfBytes))
		{
			PDAcroForm form = document.getDocumentCatalog().getAcroForm();
			// the client reads the signature template of every workstep: it stands even when the PDF has no signature field,
			Element template = info.createElement("signatureTemplate");
			root1.insertBefore(template, policy);
			add(template, "version", "1");
			add(template, "positionUnits", "PdfUnits");
			add(template, "positionReferenceCorner", "Lower_Left");
			// and its form fields, empty when the PDF has none
			Element forms = info.createElement("pdfForms");
			forms.setAttribute("isEditingAllowed", "1");
			root1.insertBefore(forms, policy);
			Element group = null;
			int order = 0;
			for (PDField field : form == null ? new ArrayList<PDField>() : form.getFieldTree())
			{
				if (field.getWidgets().isEmpty())
					continue;
				PDAnnotationWidget widget = field.getWidgets().get(0);
				PDRectangle rect = widget.getRectangle();
				int page = document.getPages().indexOf(widget.getPage()) + 1;
				if (field instanceof PDSignatureField)
				{
					Element sig = add(template, "sig", null);
					sig.setAttribute("id", field.getFullyQualifiedName());
					position(sig, page, rect);
					param(sig, "enabled", "1");
					param(sig, "completed", "0");
					param(sig, "bio", "0");
					if (sigType != null)
					{
						Element type = add(add(sig, "AllowedSignatureTypes", null), "sigType", null);
						type.setAttribute("id", sigType);
						type.setAttribute("type", sigType);
						type.setAttribute("preferred", "true");
						// the code goes out as a text message (here: the server's log), not to a remote signature app
						if (sigType.equals("TransactionCode"))
							add(type, "trModType", "TransactionCodeSenderPlugin");
					}
					task(tasks, "SignField", field.getFullyQualifiedName());
				}
				else if (field instanceof PDTextField)
				{
					if (group == null)
					{
						group = add(forms, "pdfFormsGroup", null);
						group.setAttribute("id", FORMS_GROUP);
						task(tasks, "FillFormsGroup", FORMS_GROUP);
					}
					Element box = add(group, "textBox", null);
					box.setAttribute("id", field.getFullyQualifiedName());
					position(box, page, rect);
					add(box, "isReadonly", field.isReadOnly() ? "1" : "0");
					add(box, "isRequired", field.isRequired() ? "1" : "0");
					add(box, "customOrder", String.valueOf(order++));
					add(box, "isMultiLine", ((PDTextField) field).isMultiline() ? "1" : "0");
					add(box, "isPassword", ((PDTextField) field).isPassword() ? "1" : "0");
					add(box, "isFileSelect", "0");
					add(box, "maxLength", String.valueOf(Math.max(0, ((PDTextField) field).getMaxLen())));
					add(box, "value", field.getValueAsString());
				}
			}
			pages(info, document);
		}
		workstep.update(info);
		workstep.write(info);
		return workstep;
	}

	private static void position(Element element, int page, PDRectangle rect)
	{
		add(element, "positionPage", String.valueOf(page));
		add(element, "DocRefNumber", "1");
		add(element, "positionX", String.valueOf(rect.getLowerLeftX()));
		add(element, "positionY", String.valueOf(rect.getLowerLeftY()));
		add(element, "width", String.valueOf(rect.getWidth()));
		add(element, "height", String.valueOf(rect.getHeight()));
	}

	private static void param(Element sig, String name, String value)
	{
		add(sig, "param", value).setAttribute("name", name);
	}

	private static void task(Element tasks, String type, String id)
	{
		Element task = add(tasks, "Task", null);
		task.setAttribute("type", type);
		task.setAttribute("id", id);
		task.setAttribute("displayName", "");
		task.setAttribute("completed", "0");
		task.setAttribute("required", "1");
		task.setAttribute("enabled", "1");
		task.setAttribute("DocRefNumber", "1");
	}

	/** Writes the page count and sizes of the document into the workstep information. */
	private static void pages(Document info, PDDocument document)
	{
		Element root = info.getDocumentElement();
		child(root, "numberOfPages").setTextContent(String.valueOf(document.getNumberOfPages()));
		Element sizes = child(root, "pageSizes");
		while (sizes.getFirstChild() != null)
			sizes.removeChild(sizes.getFirstChild());
		int number = 1;
		for (PDPage page : document.getPages())
		{
			PDRectangle box = page.getCropBox();
			boolean turned = page.getRotation() % 180 != 0;
			Element size = add(sizes, "page", null);
			size.setAttribute("number", String.valueOf(number++));
			size.setAttribute("width", String.valueOf(turned ? box.getHeight() : box.getWidth()));
			size.setAttribute("height", String.valueOf(turned ? box.getWidth() : box.getHeight()));
		}
	}

	/**
	 * Brings the counters and the possible actions in line with the tasks: unsigned fields, and no
	 * action at all once the workstep is finished or rejected.
	 */
	private void update(Document info)
	{
		Element root = info.getDocumentElement();
		int signatures = 0;
		int signed = 0;
		for (Element sig : children(child(root, "signatureTemplate"), "sig"))
		{
			signatures++;
			if (isCompleted(sig))
				signed++;
		}
		setStatus(info, "totalNumberOfSignatures", signatures);
		setStatus(info, "unsignedFields", signatures - signed);
		boolean closed = status(info, "workstepFinished") != 0 || status(info, "workstepRejected") != 0;
		Element actions = child(child(root, "Policy"), "CurrentPossibleActions");
		while (actions.getFirstChild() != null)
			actions.removeChild(actions.getFirstChild());
		for (String action : ACTIONS)
			add(actions, action, closed || (action.equals("UndoLastAction") && snapshots() == 0) ? "0" : "1");
	}

	private static boolean isCompleted(Element sig)
	{
		for (Element param : children(sig, "param"))
		{
			if ("completed".equals(param.getAttribute("name")))
				return "1".equals(param.getTextContent().trim());
		}
		return false;
	}

	// ------------------------------------------------------------------ reading

	Document info() throws Exception
	{
		return parse(new String(Files.readAllBytes(infoFile.toPath()), "UTF-8"));
	}

	public String infoXml() throws Exception
	{
		return toXml(info().getDocumentElement());
	}

	/**
	 * The configuration that the workstep was made with from its PDF alone, as the client reads it (root
	 * workstepConfiguration): label, signature template, form fields and policy as they were before the first action.
	 */
	String originalConfiguration() throws Exception
	{
		File first = new File(undoDir, "0.xml");
		Element info = parse(new String(Files.readAllBytes((first.isFile() ? first : infoFile).toPath()), "UTF-8"))
			.getDocumentElement();
		Document configuration = newDocument();
		Element root = (Element) configuration.appendChild(configuration.createElement("workstepConfiguration"));
		for (String name : new String[] {"WorkstepLabel", "SmallTextZoomFactorPercent", "signatureTemplate", "pdfForms", "Policy"})
		{
			if (child(info, name) != null)
				root.appendChild(configuration.importNode(child(info, name), true));
		}
		return toXml(root);
	}

	byte[] pdfBytes() throws IOException
	{
		return Files.readAllBytes(pdf.toPath());
	}

	boolean isClosed() throws Exception
	{
		Document info = info();
		return status(info, "workstepFinished") != 0 || status(info, "workstepRejected") != 0;
	}

	/** The page (1-based) rendered at dpi as "png" or "jpg". */
	byte[] pageImage(int page, float dpi, String format) throws IOException
	{
		try (PDDocument document = PDDocument.load(pdf))
		{
			BufferedImage image = new PDFRenderer(document).renderImageWithDPI(page - 1, dpi);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if ("png".equalsIgnoreCase(format))
				ImageIO.write(image, "png", out);
			else
			{
				BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
				rgb.getGraphics().drawImage(image, 0, 0, null);
				ImageIO.write(rgb, "jpg", out);
			}
			return out.toByteArray();
		}
	}

	/** The document with its form fields and annotations flattened into the pages. */
	byte[] flattened() throws IOException
	{
		try (PDDocument document = PDDocument.load(pdf))
		{
			PDAcroForm form = document.getDocumentCatalog().getAcroForm();
			if (form != null)
				form.flatten();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			return out.toByteArray();
		}
	}

	// ------------------------------------------------------------------ actions

	/** A change of the PDF and the workstep information; the state before it is kept for undo. */
	interface Change
	{
		void apply(PDDocument document, Document info) throws Exception;
	}

	synchronized void change(Change change) throws Exception
	{
		Document info = info();
		byte[] before = pdfBytes();
		try (PDDocument document = PDDocument.load(before))
		{
			change.apply(document, info);
			pages(info, document);
			int snapshot = snapshots();
			undoDir.mkdirs();
			Files.write(new File(undoDir, snapshot + ".pdf").toPath(), before);
			Files.copy(infoFile.toPath(), new File(undoDir, snapshot + ".xml").toPath());
			document.save(pdf);
		}
		update(info);
		write(info);
	}

	private int snapshots()
	{
		String[] names = undoDir.list();
		return names == null ? 0 : names.length / 2;
	}

	/** Puts back the state before the last action; false if there is none. */
	synchronized boolean undo() throws Exception
	{
		int last = snapshots() - 1;
		if (last < 0)
			return false;
		File pdfBefore = new File(undoDir, last + ".pdf");
		File infoBefore = new File(undoDir, last + ".xml");
		Files.copy(pdfBefore.toPath(), pdf.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Document info = parse(new String(Files.readAllBytes(infoBefore.toPath()), "UTF-8"));
		pdfBefore.delete();
		infoBefore.delete();
		update(info);
		write(info);
		return true;
	}

	/**
	 * Stamps the PNG into the signature field (or the given ad hoc place) and marks the field and its task
	 * completed.
	 *
	 * @throws IllegalArgumentException for an unknown field, IllegalStateException for a signed one
	 */
	void sign(final String fieldId, final float[] adhocPlace, final byte[] png) throws Exception
	{
		change(new Change()
		{
			@Override
			public void apply(PDDocument document, Document info) throws Exception
			{
				float[] place = adhocPlace;
				Element sig = null;
				for (Element candidate : children(child(info.getDocumentElement(), "signatureTemplate"), "sig"))
				{
					if (candidate.getAttribute("id").equals(fieldId))
						sig = candidate;
				}
				if (sig != null)
				{
					if (isCompleted(sig))
						throw new IllegalStateException("The signature field " + fieldId + " is signed already.");
					place = new float[] {number(sig, "positionX"), number(sig, "positionY"), number(sig, "width"),
						number(sig, "height"), number(sig, "positionPage")};
					for (Element param : children(sig, "param"))
					{
						if ("completed".equals(param.getAttribute("name")))
							param.setTextContent("1");
					}
					completeTask(info, fieldId);
				}
				if (place == null)
					throw new IllegalArgumentException("No signature field " + fieldId);
				stamp(document, (int) place[4], place, png);
				setStatus(info, "appliedSignatures", status(info, "appliedSignatures") + 1);
			}
		});
	}

	/** Draws the image into the rectangle (x, y, width, height) of the page, keeping its proportions. */
	static void stamp(PDDocument document, int page, float[] place, byte[] image) throws IOException
	{
		PDImageXObject picture = LosslessFactory.createFromImage(document, ImageIO.read(new ByteArrayInputStream(image)));
		float scale = Math.min(place[2] / picture.getWidth(), place[3] / picture.getHeight());
		float width = picture.getWidth() * scale;
		float height = picture.getHeight() * scale;
		try (PDPageContentStream content = new PDPageContentStream(document, document.getPage(page - 1),
			PDPageContentStream.AppendMode.APPEND, true, true))
		{
			content.drawImage(picture, place[0] + (place[2] - width) / 2, place[1] + (place[3] - height) / 2, width,
				height);
		}
	}

	/** Writes the value into the PDF field and the workstep information's text box. */
	static void fill(PDDocument document, Document info, String fieldId, String value) throws IOException
	{
		PDAcroForm form = document.getDocumentCatalog().getAcroForm();
		PDField field = form == null ? null : form.getField(fieldId);
		if (field == null)
			throw new IllegalArgumentException("No form field " + fieldId);
		field.setValue(value);
		NodeList boxes = info.getElementsByTagName("textBox");
		for (int i = 0; i < boxes.getLength(); i++)
		{
			Element box = (Element) boxes.item(i);
			if (box.getAttribute("id").equals(fieldId))
				child(box, "value").setTextContent(value);
		}
	}

	/** Writes text onto the page, from the lower left corner (x, y) in PDF units. */
	static void text(PDDocument document, int page, float x, float y, float size, String text) throws IOException
	{
		try (PDPageContentStream content = new PDPageContentStream(document, document.getPage(page - 1),
			PDPageContentStream.AppendMode.APPEND, true, true))
		{
			content.beginText();
			content.setFont(PDType1Font.HELVETICA, size);
			content.newLineAtOffset(x, y);
			content.showText(text.replaceAll("[^\\x20-\\x7e]", "?"));
			content.endText();
		}
	}

	/** Embeds the file in the document's attachment list. */
	static void attach(PDDocument document, String name, byte[] content) throws IOException
	{
		PDEmbeddedFile file = new PDEmbeddedFile(document, new ByteArrayInputStream(content));
		file.setSize(content.length);
		PDComplexFileSpecification specification = new PDComplexFileSpecification();
		specification.setFile(name);
		specification.setEmbeddedFile(file);
		PDDocumentNameDictionary names = document.getDocumentCatalog().getNames();
		if (names == null)
		{
			names = new PDDocumentNameDictionary(document.getDocumentCatalog());
			document.getDocumentCatalog().setNames(names);
		}
		PDEmbeddedFilesNameTreeNode tree = names.getEmbeddedFiles();
		if (tree == null)
		{
			tree = new PDEmbeddedFilesNameTreeNode();
			names.setEmbeddedFiles(tree);
		}
		java.util.Map<String, PDComplexFileSpecification> files = new java.util.TreeMap<>();
		if (tree.getNames() != null)
			files.putAll(tree.getNames());
		files.put(name, specification);
		tree.setNames(files);
	}

	/**
	 * Lists an attached file in the workstep information as the client reads it (Attachment.FromXmlElement): its
	 * name, its doc id (the file id of GetFileWithIdChunk_v2: "attachment~workstep~n") and its task id.
	 */
	static void listAttachment(Document info, String workstepId, String name, String taskId, String docRef)
	{
		Element root = info.getDocumentElement();
		Element attachment = add(root, "attachment", null);
		attachment.setAttribute("DocRefNumber", docRef);
		add(attachment, "filename", name);
		add(attachment, "docID", "attachment~" + workstepId + "~" + children(root, "attachment").size());
		add(attachment, "id", taskId);
	}

	/** The name of the listed attachment with that doc id. */
	String attachmentName(String docId) throws Exception
	{
		for (Element attachment : children(info().getDocumentElement(), "attachment"))
		{
			if (docId.equals(text(attachment, "docID")))
				return text(attachment, "filename");
		}
		throw new IllegalArgumentException("No file " + docId);
	}

	/** The bytes of the listed attachment with that doc id, read back from the document's embedded files. */
	byte[] attachment(String docId) throws Exception
	{
		String name = attachmentName(docId);
		try (PDDocument document = PDDocument.load(pdf))
		{
			return document.getDocumentCatalog().getNames().getEmbeddedFiles().getNames().get(name).getEmbeddedFile()
				.toByteArray();
		}
	}

	static void completeTask(Document info, String taskId)
	{
		for (Element task : children(child(child(info.getDocumentElement(), "Policy"), "WorkstepTasks"), "Task"))
		{
			if (task.getAttribute("id").equals(taskId))
				task.setAttribute("completed", "1");
		}
	}

	static int status(Document info, String name)
	{
		Element value = child(child(info.getDocumentElement(), "workstepStatus"), name);
		return value == null ? 0 : Integer.parseInt(value.getTextContent().trim());
	}

	static void setStatus(Document info, String name, int value)
	{
		Element status = child(info.getDocumentElement(), "workstepStatus");
		Element element = child(status, name);
		if (element == null)
			element = add(status, name, null);
		element.setTextContent(String.valueOf(value));
	}

	static void setReason(Document info, String reason)
	{
		Element status = child(info.getDocumentElement(), "workstepStatus");
		Element element = child(status, "workstepRejectMessage");
		if (element == null)
			element = add(status, "workstepRejectMessage", null);
		element.setTextContent(reason == null ? "" : reason);
	}

	private void write(Document info) throws Exception
	{
		Files.write(infoFile.toPath(), toXml(info.getDocumentElement()).getBytes("UTF-8"));
	}

	// ------------------------------------------------------------------ XML

	static Document newDocument() throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	static Document parse(String xml) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setExpandEntityReferences(false);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/** The element as XML text, with no declaration and no whitespace added. */
	static String toXml(Node node) throws Exception
	{
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter out = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(out));
		return out.toString();
	}

	static Element add(Element parent, String name, String text)
	{
		Element element = parent.getOwnerDocument().createElement(name);
		if (text != null)
			element.setTextContent(text);
		parent.appendChild(element);
		return element;
	}

	/** The first child element of that name, or null (also for a null parent). */
	static Element child(Element parent, String name)
	{
		List<Element> found = children(parent, name);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The child elements of that name (all with a null name); none for a null parent. */
	static List<Element> children(Element parent, String name)
	{
		List<Element> found = new ArrayList<>();
		for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element && (name == null || name.equals(node.getNodeName())))
				found.add((Element) node);
		}
		return found;
	}

	static String text(Element parent, String name)
	{
		Element element = child(parent, name);
		return element == null ? null : element.getTextContent().trim();
	}

	static float number(Element parent, String name)
	{
		return Float.parseFloat(text(parent, name));
	}
}
