// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: the callbacks that sign
// a document. On save, PDFBox hands the bytes that the ByteRange covers to appendData and writes what
// createSignature returns into /Contents.
package com.soldebex.sdf;

public abstract class SignatureHandler
{
	public abstract String getName();

	public abstract void appendData(byte[] data);

	public abstract boolean reset();

	public abstract byte[] createSignature();
}
