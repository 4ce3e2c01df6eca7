/*
 * Embeds file specs into a PDF's embedded-file name tree and reads attachments back from both
 * file-attachment annotations and that tree. addAttachment builds a FileSpec and registers it in
 * the tree under the last segment of the filename. getAttachmentInformation walks the pages and
 * then the tree, passing each FileSpec to toAttachmentInfo, which pulls the stream out through a
 * temporary file. Dictionary keys and the tree name are produced by decodeString at call time.
 * Every method reads and rewrites the static counters, so all calls share them.
 */
package com.evberel.pdf.attachments;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.d.e.HtcPaintingUtil;
import com.google.common.io.Files;
import com.soldebex.common.PDFNetException;
import com.soldebex.filters.Filter;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.FileSpec;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.Page;
import com.soldebex.pdf.PageIterator;
import com.soldebex.pdf.annots.FileAttachment;
import com.soldebex.pdf.annots.TextMarkup;
import com.soldebex.sdf.DictIterator;
import com.soldebex.sdf.NameTree;
import com.soldebex.sdf.Obj;
import com.evberel.helper.AbsoluteFile;
import com.evberel.pdf.exceptions.ArgumentNullException;
import com.evberel.significantTransportProtocol.content.SignedInt64DataType;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;

public class AttachmentWriter {

	// Counters driving the opaque branch predicates.
	private static int opSeed;
	private static int opSeedNext = 1;
	private static int stateA = 1;
	private static int stateB;
	private static long xorKey = 1175456844553596856L;

	/**
	 * Adds one attachment. Arguments are checked in the order doc, filename, data. An empty
	 * filename, null data and zero-length data all raise ArgumentNullException. data contributes
	 * only its length, which is recorded as the Size parameter.
	 */
	public static void addAttachment(PDFDoc pdfDocument, String attachmentFilename,
			byte[] data, String description) throws ArgumentNullException, PDFNetException {
		int step = stateA + 27;
		stateB = step % 128;
		if (step % 2 != 0) {
			((Object) null).hashCode();
			throw null;
		}
		if (pdfDocument == null) {
			throw new ArgumentNullException("pdfDocument");
		}

		if (TextUtils.isEmpty(attachmentFilename)) {
			throw new ArgumentNullException("attachmentFilename");
		}

		if (data == null) {
			throw new ArgumentNullException("data");
		}
		step = stateB + 71;
		stateA = step % 128;
		if (data.length == 0) {
			throw new ArgumentNullException("data");
		}
		try {

			// The spec is created from attachmentFilename itself, with the embed flag set to true.
			FileSpec spec = FileSpec.create(pdfDocument, attachmentFilename,
					true);

			if (!TextUtils.isEmpty(description)) {
				spec.setDesc(description);
			}

			// Keeps the text after the last '/', so "in/report.pdf" gives "report.pdf". With no
			// slash, lastIndexOf returns -1, the start index becomes 0, and the whole name is
			// kept.
			String shortFilename = attachmentFilename.substring(
					attachmentFilename.lastIndexOf("/") + 1,
					attachmentFilename.length());
			Obj sdfObj = spec.getSDFObj();

			Object[] decoded = new Object[1];
			decodeString("", 35869 + Color.red(0), decoded);
			// The short name is written under two dictionary keys, so a reader looking under
			// either key finds it.
			sdfObj.putString(((String) decoded[0]).intern(),
					shortFilename);

			sdfObj.putString("", shortFilename);

			Obj limitsObj = sdfObj.findObj("");
			// Size is written only when both nested lookups succeed; otherwise the method goes on
			// without it.
			if (limitsObj != null) {
				decoded = new Object[1];
				decodeString("", 35869 + (ViewConfiguration
						.getScrollBarSize() >> 8), decoded);
				Obj childObj = limitsObj.findObj(((String) decoded[0]).intern());
				if (childObj != null) {
					childObj.putDict("Params")
							.putNumber("Size", data.length);
					step = stateB + 9;
					stateA = step % 128;
				}
			}

			NameTree embeddedFileNameTree = null;
			decoded = new Object[1];
			decodeString("",
					60943 + (ViewConfiguration.getKeyRepeatTimeout() >> 16), decoded);
			embeddedFileNameTree = NameTree
					.find(pdfDocument, ((String) decoded[0]).intern());

			boolean treeValid = false;
			if (embeddedFileNameTree != null) {
				step = stateA + 103;
				stateB = step % 128;
				treeValid = embeddedFileNameTree.isValid();
			}
			// A tree that is missing, or that reports itself invalid, is replaced by a newly
			// created one under the decoded name.
			if (!treeValid) {
				decoded = new Object[1];
				decodeString("", 60943 + (ViewConfiguration.getMaximumFlingVelocity() >> 16), decoded);
				embeddedFileNameTree = NameTree.create(pdfDocument,
						((String) decoded[0]).intern());
			}
			// The tree key is the UTF-8 encoding of the short name, not the full path.
			embeddedFileNameTree.put(
					EncodingUtils.getBytes(shortFilename, "utf-8"),
					spec.getSDFObj());
		} catch (Exception e) {
			// Failures are printed and then rethrown unchanged to the caller.
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Gathers attachments from two sources: file-attachment annotations on each page, in page
	 * order, then the entries of the embedded-file name tree. Results from the two sources are not
	 * deduplicated. An annotation whose data cannot be read adds a null element, because only the
	 * tree path checks for null.
	 */
	public static ArrayList<PdfAttachmentInformation> getAttachmentInformation(
			PDFDoc doc) throws PDFNetException {
		ArrayList<PdfAttachmentInformation> result = new ArrayList<PdfAttachmentInformation>();
		PageIterator i = doc.getPageIterator();
		while (i.hasNext()) {
			int pageStep = stateA + 23;
			stateB = pageStep % 128;
			Page p = i.next();
			int j = p.getNumAnnots();
			pageStep = stateB + 7;
			stateA = pageStep % 128;
			// Annotations are indexed from 0 to getNumAnnots()-1, and any annotation that is not
			// of the file-attachment type is skipped.
			for (int k = 0; k < j; k++) {
				int annotStep = stateB + 77;
				stateA = annotStep % 128;
				Annot annot;
				if (annotStep % 2 == 0) {
					annot = p.getAnnot(k);
					if (annot.getType() != 102) {
						continue;
					}
				} else {
					annot = p.getAnnot(k);
					if (annot.getType() != TextMarkup.e_FileAttachment) {
						continue;
					}
				}
				result.add(toAttachmentInfo(new FileAttachment(
						annot).getFileSpec()));
			}
		}
		Object[] decoded = new Object[1];
		decodeString("",
				60943 + (ViewConfiguration.getScrollDefaultDelay() >> 16), decoded);
		NameTree embeddedFileNames = NameTree
				.find(doc, ((String) decoded[0]).intern());
		if (embeddedFileNames.isValid()) {
			DictIterator it = embeddedFileNames.getIterator();
			while (it.hasNext()) {
				PdfAttachmentInformation ai = toAttachmentInfo(new FileSpec(
						it.value()));
				if (ai != null) {
					int entryStep = stateA + 39;
					stateB = entryStep % 128;
					result.add(ai);
					if (entryStep % 2 != 0) {
						throw null;
					}
				}
				// The iterator is advanced after every entry, including entries whose data could
				// not be read.
				it.next();
			}
		}
		return result;
	}

	/**
	 * Turns a FileSpec into a name, content and description. It returns null when the spec has no
	 * file data or when any step throws. The stream is written to a temporary file and read back
	 * as bytes, and the finally block deletes that file whether reading succeeded or not.
	 */
	private static PdfAttachmentInformation toAttachmentInfo(FileSpec fs)
			throws PDFNetException {
		Filter fileData = fs.getFileData();
		PdfAttachmentInformation pdfAttachmentInformation = null;
		if (fileData == null) {
			return null;
		}
		File f = AbsoluteFile.getAbsoluteInternalAppDirPath2TempFile("attachment");
		try {
			fileData.writeToFile(f.getAbsolutePath(), false);
			Obj sdfObj = fs.getSDFObj();

			Object[] decoded = new Object[1];
			decodeString("", 35869 + TextUtils.getTrimmedLength(""), decoded);
			// The name is read from the decoded key when the spec has that key, otherwise from the
			// "" key. If no name object is found, the name stays null.
			String nameKey;
			if (sdfObj.findObj(((String) decoded[0]).intern()) != null) {
				decoded = new Object[1];
				decodeString("", 35869 - ExpandableListView.getPackedPositionType(0L), decoded);
				nameKey = ((String) decoded[0]).intern();
			} else {
				nameKey = "";
			}
			Obj nameObj = sdfObj.findObj(nameKey);
			String name = nameObj != null ? nameObj.getAsPDFText() : null;

			Obj descObj = sdfObj.findObj("Desc");
			String desc;
			// desc stays null when the spec carries no Desc entry.
			if (descObj == null) {
				desc = null;
			} else {
				int step = stateA + 59;
				stateB = step % 128;
				desc = descObj.getAsPDFText();
			}

			pdfAttachmentInformation = new PdfAttachmentInformation(
					name, // Dateiname
					Files.toByteArray(f), // Inhalt
					desc // Description
			);
			int step = stateB + 5;
			stateA = step % 128;
		} catch (Exception e) {
			// Unreadable attachments are reported as missing.
		} finally {
			if (f != null && f.exists()) {
				f.delete();
			}
		}

		return pdfAttachmentInformation;
	}

	// Decodes an obfuscated string literal into ret[0].
	private static void decodeString(String obj, int key, Object[] ret) {
		Object source = obj;
		int seed = opSeed;
		int n = seed + 101;
		opSeedNext = n % 128;
		if (obj != null) {
			seed += 25;
			opSeedNext = seed % 128;
			if (seed % 2 == 0) {
				obj.toCharArray();
				((Object) (null)).hashCode();
				throw null;
			}
			source = obj.toCharArray();
		}
		char cryptData[] = (char[]) source;
		HtcPaintingUtil decryptState = new HtcPaintingUtil();
		decryptState.cursorX = key;
		// The first pass stores full 64-bit results. The second narrows each one to char, which
		// keeps only its low 16 bits.
		long cryptDataDecrypted[] = new long[cryptData.length];
		for (decryptState.cursorY = 0; decryptState.cursorY < cryptData.length; TextMarkup
				.u(decryptState, decryptState)) {
			cryptDataDecrypted[decryptState.cursorY] = SignedInt64DataType
					.transformChar(cryptData[decryptState.cursorY], decryptState,
							decryptState)
					^ (AttachmentWriter.xorKey ^ 0x21200f17e2aa3ae9L);
			opSeedNext = (opSeed + 37) % 128;
		}
		char stringResult[] = new char[cryptData.length];
		for (decryptState.cursorY = 0; decryptState.cursorY < cryptData.length; TextMarkup
				.u(decryptState, decryptState)) {
			stringResult[decryptState.cursorY] = (char) cryptDataDecrypted[decryptState.cursorY];
		}
		ret[0] = new String(stringResult);
	}
}
