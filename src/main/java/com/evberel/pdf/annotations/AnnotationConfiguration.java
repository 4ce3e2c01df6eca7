/*
 * Abstract base for annotations that keep a target page number and write themselves into a PDF
 * document through the subclass's AddAnnotationToPdf.
 */
package com.evberel.pdf.annotations;

import com.soldebex.pdf.PDFDoc;
import com.evberel.signature.WorkstepDocument;

public abstract class AnnotationConfiguration {

	/**
	 * Stays -1 until setPageNumber or a subclass assigns a page.
	 */
	protected int mPageNumber = -1;

	/**
	 * @return the mPageNumber
	 */
	public int getPageNumber() {
		return mPageNumber;
	}

	/**
	 * @param pageNumber
	 *            the mPageNumber to set
	 */
	public void setPageNumber(int pageNumber) {
		mPageNumber = pageNumber;
	}

	public abstract void AddAnnotationToPdf(PDFDoc pdfDoc,
			WorkstepDocument workstepDocument) throws Exception;
}
