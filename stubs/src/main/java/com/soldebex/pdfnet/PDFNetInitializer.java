// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x. Only the obfuscator's
// helper is called on this class; it decodes nothing (HANDBOOK, hidden strings).
package com.soldebex.pdfnet;

public class PDFNetInitializer
{
	/** Obfuscator helper: would read a table index from a decoder state; gives index 0. No PDFBox counterpart. */
	public static int l(Object state)
	{
		return 0;
	}
}
