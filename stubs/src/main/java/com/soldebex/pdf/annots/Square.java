// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x. Only the obfuscator's
// helper is called on this class; it decodes nothing (HANDBOOK, hidden strings).
package com.soldebex.pdf.annots;

public class Square
{
	/** Obfuscator helper: would map a key-table char; returns it unchanged. No PDFBox counterpart. */
	public static char g(char c)
	{
		return c;
	}
}
