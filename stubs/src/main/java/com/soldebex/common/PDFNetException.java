// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: the engine's checked exception.
package com.soldebex.common;

public class PDFNetException extends Exception
{
	public PDFNetException(String message)
	{
		super(message);
	}

	public PDFNetException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public PDFNetException(Throwable cause)
	{
		super(cause == null ? null : cause.toString(), cause);
	}
}
