// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x. Only the obfuscator's
// helper is called on this class; it decodes nothing (HANDBOOK, hidden strings).
package com.soldebex.pdf;

public class QuadPoint
{
	/** Obfuscator helper: would store a char into a decoder state; stores nothing. No PDFBox counterpart. */
	public static void o(Object state, int key, char value)
	{
	}
}
