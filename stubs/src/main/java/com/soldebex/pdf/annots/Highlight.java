// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x. Only the obfuscator's
// helper is called on this class; it decodes nothing (HANDBOOK, hidden strings).
package com.soldebex.pdf.annots;

public class Highlight
{
	/** Obfuscator helper: would transform a decode-table value; returns it unchanged. No PDFBox counterpart. */
	public static int f(int value)
	{
		return value;
	}
}
