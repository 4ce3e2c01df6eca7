/*
 * Copies a picture rectangle's id, image bytes, pixel rectangle, page and document reference
 * number, and AddAnnotationToPdf then draws the image straight into the page content. The bytes
 * are decoded to a bitmap and saved as PNG to a helper file under the workstep's save path. PDFNet
 * loads the image from that file, and the file is then deleted. The pixel rectangle is converted
 * to points at the workstep's current DPI and flipped to a bottom-up Y. The image is then placed
 * with a scale-and-translate matrix.
 */
package com.evberel.pdf.annotations;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import com.soldebex.common.Matrix2D;
import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.ElementBuilder;
import com.soldebex.pdf.ElementWriter;
import com.soldebex.pdf.Image;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.Page;
import com.evberel.enums.GfxFormats;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.GeneralUtils;
import com.evberel.pdf.exceptions.PdfPageDoesNotExistException;
import com.evberel.picture.PictureRectangle;
import com.evberel.signature.WorkstepDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureAnnotationConfiguration extends AnnotationConfiguration {

	public String mId;
	/**
	 * Placement in points, filled by calculatePositionFromPictureRect just before drawing.
	 */
	public float mPDF_Width;
	public float mPDF_Height;
	public float mPDF_Y;
	public float mPDF_X;

	public RectF mPictureRect;
	public byte[] mPictureImageBytes;
	/**
	 * Separate from the inherited mPageNumber; the getPageNumber override below returns this
	 * field.
	 */
	public int mPageNumber;
	public int mDocRefNumber;

	public PictureAnnotationConfiguration(PictureRectangle pictureRect) {

		mId = pictureRect.mId;
		mPictureImageBytes = pictureRect.mPictureImageBytes;

		mPictureRect = pictureRect.getPictureRect();

		mPageNumber = pictureRect.mPage;
		mDocRefNumber = pictureRect.mDocRefNumber;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evberel.pdf.annotations.AnnotationConfiguration#getPageNumber()
	 */
	@Override
	public int getPageNumber() {
		return mPageNumber;
	}

	@Override
	public void AddAnnotationToPdf(PDFDoc pdfDoc,
			WorkstepDocument workstepDocument) throws Exception {
		if (pdfDoc == null) {
			return;
		}

		Page page = pdfDoc.getPage(mPageNumber);
		if (page == null) {
			throw new PdfPageDoesNotExistException(mPageNumber);
		}
		
		ElementBuilder elementBuilder = new ElementBuilder();
		ElementWriter elementWriter = new ElementWriter();

		// Content written between begin and end at the bottom of this method goes onto this page.
		elementWriter.begin(page);

		Bitmap bitmap = BitmapFactory.decodeByteArray(
				mPictureImageBytes, 0, mPictureImageBytes.length);
		GfxFormats gfxFormat = GfxFormats.png;

		// the image is written to a temporary file so that PDFNet can load it from disk
		File bitmap4SoldeBex = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(
				workstepDocument.getPath4Saving2Disk()
						+ "pictureAnnotation_soldeBex_helper."
						+ gfxFormat.toString());
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(bitmap4SoldeBex);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			GeneralUtils.closeQuietly(os);
		}
		Bitmaps.dumpBitmap(bitmap);

		Image imageFromDisk = Image.create(pdfDoc, bitmap4SoldeBex.getAbsolutePath());

		// The helper file is removed once Image.create has been called on it.
		bitmap4SoldeBex.delete();

		// Must run before the matrix below, which reads the mPDF_ fields it sets.
		calculatePositionFromPictureRect(page, workstepDocument.getCurrentDPI());

		// A PDF image fills a unit square, so the matrix scales it to width by height and moves
		// its lower-left corner to (mPDF_X, mPDF_Y).
		elementWriter.writePlacedElement(elementBuilder.createImage(imageFromDisk,
				new Matrix2D(mPDF_Width,
						             0.0,
						             0.0,
						             mPDF_Height,
						             mPDF_X,
						             mPDF_Y)));
		elementWriter.end();
	}

	/**
	 * The page passed in is the target page; only its height is used.
	 */
	private void calculatePositionFromPictureRect(Page firstPage, float currentDPI) throws PDFNetException {
		mPDF_Width = Calculate.Pixel2Points(mPictureRect.width(), currentDPI);
		mPDF_Height = Calculate.Pixel2Points(mPictureRect.height(), currentDPI);
		// centerX minus half the width is the left edge: for left 100 and right 300, 200 - 100 =
		// 100 px.
		mPDF_X = Calculate.Pixel2Points(mPictureRect.centerX() - mPictureRect.width() / 2, currentDPI);
		// This is the rect's bottom edge in points.
		float bottomInPoints = Calculate.Pixel2Points(mPictureRect.centerY() + mPictureRect.height() / 2, currentDPI);
		// PDF Y grows upward, so the lower-left Y is page height minus the bottom edge: 792 - 200
		// = 592 points.
		mPDF_Y = (float) firstPage.getPageHeight() - bottomInPoints;		
	}
}
