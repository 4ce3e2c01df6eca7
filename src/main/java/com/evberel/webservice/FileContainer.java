/*
 * Carries a document ID, a file name and the raw file bytes. They are exchanged with ksoap2
 * through property indexes 0 to 2, with the bytes typed for base64, or parsed from a FileContainer
 * XML element whose content child holds base64 text. The remaining methods derive output file
 * names from the stored name. All property methods share one index-to-field mapping, so changing
 * an index means changing getProperty, both getPropertyInfo overloads and setProperty together.
 */
package com.evberel.webservice;

import com.evberel.helper.SIGNificantLog;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import org.jdom2.Element;
import org.kobjects.base64.Base64;
import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.MarshalBase64;
import org.repackage.ksoap2.serialization.PropertyInfo;

public class FileContainer implements KvmSerializable {
	
	public static final String XmlRootNode = "FileContainer";
	public static final String XmlName = "FileContainer";
	public static final String XmlNameDocumentId = "DocumentId";
	public static final String XmlNameSourceFileName = "SourceFileName";
	public static final String XmlNameSourcceFileContent = "SourceFileContent";
	
	private String DocumentId;
	private String SourceFileName;
	private byte[] SourceFileContent;

	public String getDocumentId() {
		return DocumentId;
	}

	public void setDocumentId(String documentId) {
		DocumentId = documentId;
	}

	public String getSourceFileName() {
		return SourceFileName;
	}

	public void setSourceFileName(String sourceFileName) {
		SourceFileName = sourceFileName;
	}

	public byte[] getSourceFileContent() {
		return SourceFileContent;
	}

	public void setSourceFileContent(byte[] sourceFileContent) {
		SourceFileContent = sourceFileContent;
	}

	@Override
	public Object getProperty(int index) {
		switch (index) {
		case 0:
			return this.DocumentId;
		case 1:
			return this.SourceFileName;
		case 2:
			return this.SourceFileContent;
		default:
			return null;
		}
	}

	@Override
	public int getPropertyCount() {
		// Reports 3 properties, matching the handled indexes 0 to 2.
		return 3;
	}

	@Override
	public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable table,
			PropertyInfo info) {
		switch (index) {
		case 0:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = XmlNameDocumentId;
			break;
		case 1:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = XmlNameSourceFileName;
			break;
		case 2:
			// Typed as MarshalBase64's byte-array class so the content is carried as base64 rather
			// than as a string.
			info.type = MarshalBase64.BYTE_ARRAY_CLASS;
			info.name = XmlNameSourcceFileContent;
			break;
		}
		
	}

	/**
	 * Same mapping as the overriding method above, for callers that have no table to pass.
	 */
	public void getPropertyInfo(int index, PropertyInfo info) {
		switch (index) {
		case 0:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = XmlNameDocumentId;
			break;
		case 1:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = XmlNameSourceFileName;
			break;
		case 2:
			info.type = MarshalBase64.BYTE_ARRAY_CLASS;
			info.name = XmlNameSourcceFileContent;
			break;
		}
		
		
	}

	@Override
	public void setProperty(int index, Object value) {
		switch (index) {
		case 0:
			DocumentId = value.toString();
			break;
		case 1:
			SourceFileName = value.toString();
			break;
		case 2:
			// The value must already be a byte array; any other type fails the cast.
			SourceFileContent = (byte[]) value;
			break;
		}
		
	}

	/**
	 * A root with another name throws at once, with that name in the message. Inside the try, any
	 * failure, such as content that does not decode as base64, is logged and then ends in the
	 * generic exception below, so callers get an IllegalArgumentException in both cases.
	 */
	public static FileContainer FromXmlElement(Element rootElement) throws IllegalArgumentException {
		FileContainer container = new FileContainer();
		if (rootElement.getName().equals(FileContainer.XmlRootNode)) {
			
				try {
					container.DocumentId = rootElement.getChildTextTrim(FileContainer.XmlNameDocumentId);
					container.SourceFileName = rootElement.getChildTextTrim(FileContainer.XmlNameSourceFileName);
					// Child texts are trimmed first, so whitespace around the base64 text never
					// reaches the decoder.
					container.SourceFileContent = Base64.decode(rootElement.getChildTextTrim(FileContainer.XmlNameSourcceFileContent));
					return container;
				} catch (Exception e) {
					SIGNificantLog.d("FileContainer FromXmlElement, error: " + e.getLocalizedMessage());	
				}
		} else {
			throw new IllegalArgumentException("Parsing FileContainerElement: Wrong Root Element found: " + rootElement.getName());
		}
		throw new IllegalArgumentException("Parsing FileContainerElement: incorrect.");
	}


	@Override
	public String toString() {
		// Reads the file bytes as UTF-8 text; the result stays null only if the encoding lookup
		// fails.
		String result = null;
		try {
			result = new String(this.SourceFileContent, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Inserts _flattened before the last extension: report.v2.pdf splits into report, v2 and pdf,
	 * and becomes report.v2_flattened.pdf. A name without a dot splits into one part, so no marker
	 * is added and the name comes back unchanged.
	 */
	public String getFlattenedSourceFileName() {
		String regex = "\\.";
		String[] split = SourceFileName.split(regex);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < split.length; i++) {
			sb.append(split[i]);
			// insert the marker right before the file extension
			if (i == split.length - 2)
				sb.append("_flattened");
			// Puts back the dots that split removed, one between each pair of parts.
			if (i < split.length - 1)
				sb.append(".");
		}
		return sb.toString();
	}
	
	public String getProcessedSourceFileName() {
		return "processed_" + SourceFileName;
	}
	
	public String getProcessedFlattenedSourceFileName() {
		// Example: report.pdf gives processed_report_flattened.pdf.
		return "processed_" + getFlattenedSourceFileName();
	}
}
