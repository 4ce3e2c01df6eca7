package com.evberel.pdf;

import static org.junit.Assert.assertEquals;

import com.evberel.pdf.signature.SignatureLocation;
import com.evberel.pdf.signature.SignaturePreparation;
import com.evberel.utilities.conversion.MetricUnits;
import com.evberel.utilities.types.PointD;
import com.evberel.utilities.types.SizeD;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.Page;
import com.soldebex.pdf.Rect;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

/**
 * A signature field placed by a corner of the page as the signer sees it lands on the right spot of
 * the page space, also on a page shown turned by a quarter.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfPagesTest
{
	/**
	 * Two A4 pages, the second shown turned by 90 degrees. PDFBox saves them, PDFDoc reads the
	 * saved bytes, and the PDDocument is closed on return.
	 */
	private static PDFDoc twoPages() throws Exception
	{
		try (PDDocument doc = new PDDocument())
		{
			doc.addPage(new PDPage(PDRectangle.A4));
			PDPage turned = new PDPage(PDRectangle.A4);
			turned.setRotation(90);
			doc.addPage(turned);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return new PDFDoc(out.toByteArray());
		}
	}

	/**
	 * Position and size are in PDF units, measured from the top left corner of the page as shown.
	 */
	private static SignatureLocation upperLeft(double x, double y, double w, double h)
	{
		SignatureLocation location = new SignatureLocation();
		location.mSignaturePosition = new PointD(x, y);
		location.mSignatureSize = new SizeD(w, h);
		location.mMetricUnits = MetricUnits.PdfUnits;
		location.mReferenceCorner = SignatureLocation.ReferenceCorner.UpperLeft;
		return location;
	}

	/**
	 * Page sizes are not whole numbers (A4 is about 595.28 by 841.89), so coordinates are compared
	 * to within 0.01.
	 */
	private static void assertRect(double x1, double y1, double x2, double y2, Rect r) throws Exception
	{
		assertEquals(x1, r.getX1(), 0.01);
		assertEquals(y1, r.getY1(), 0.01);
		assertEquals(x2, r.getX2(), 0.01);
		assertEquals(y2, r.getY2(), 0.01);
	}

	@Test
	public void signatureRectFollowsThePageRotation() throws Exception
	{
		PDFDoc doc = twoPages();
		// Page numbers start at 1.
		Page upright = doc.getPage(1);
		Page turned = doc.getPage(2);
		double a4Width = PDRectangle.A4.getWidth(), a4Height = PDRectangle.A4.getHeight();
		// On the turned page, the width as shown is the A4 height.
		assertEquals(a4Height, turned.getPageWidth(), 0.01);

		// upright: 10 from the left, 20 from the top, 100 x 50
		assertRect(10, a4Height - 70, 110, a4Height - 20, SignaturePreparation.GetSignatureRect(upright, upperLeft(10, 20, 100, 50)));
		// turned by 90: the top left corner as shown is the lower left corner of the page
		assertRect(20, 10, 70, 110, SignaturePreparation.GetSignatureRect(turned, upperLeft(10, 20, 100, 50)));
		// and back into the frame as shown
		Rect shown = PdfNetUtils.GetUnrotatedRect(turned, SignaturePreparation.GetSignatureRect(turned, upperLeft(10, 20, 100, 50)));
		// The height of the shown frame is the A4 width, so top 20 and height 50 give y from
		// 595.28 - 70 = 525.28 to 575.28.
		assertRect(10, a4Width - 70, 110, a4Width - 20, shown);
		doc.close();
	}
}
