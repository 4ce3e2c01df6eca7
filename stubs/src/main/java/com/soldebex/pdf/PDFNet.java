// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: the engine's start.
package com.soldebex.pdf;

import android.content.Context;

import com.soldebex.common.PDFNetException;

public class PDFNet
{
	/** PDFBox needs no start and no licence key: nothing to do. No PDFBox counterpart. */
	public static void initialize(Context context, int resourceId, String licenseKey) throws PDFNetException
	{
	}
}
