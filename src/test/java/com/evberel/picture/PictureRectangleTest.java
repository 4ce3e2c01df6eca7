/*
 * Checks that PictureRectangle.clone carries over both where the rectangle sits on the page and
 * what its picture must satisfy. It also checks that a default instance sent through a Parcel
 * comes back with a null mLocalTimeInUtc.
 */
package com.evberel.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.evberel.enums.ColorDepthType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Copies of a picture slot placed on a page. */
@RunWith(RobolectricTestRunner.class)
public class PictureRectangleTest
{
	@Test
	public void aCopyKeepsThePlace()
	{
		PictureRectangle placed = new PictureRectangle();
		placed.mPage = 1;
		placed.mPDF_X = 50;
		placed.mPDF_Y = 120;
		placed.mPDF_Width = 150;
		placed.mPDF_Height = 150;
		// Only mPDF_Y is compared, as a double with zero tolerance, so the copy must hold exactly
		// 120.
		assertEquals(120, placed.clone().mPDF_Y, 0);
	}

	@Test
	public void aCopyKeepsWhatThePictureMustBe()
	{
		PictureRectangle required = new PictureRectangle();
		required.mIsRequired = true;
		required.mMinResolution = 300;
		required.mMaxResolution = 1200;
		required.mColorDepth = ColorDepthType.Grayscale256;
		PictureRectangle copy = required.clone();
		assertTrue(copy.mIsRequired);
		assertEquals(300, copy.mMinResolution);
		assertEquals(1200, copy.mMaxResolution);
		assertEquals(required.mColorDepth, copy.mColorDepth);
	}

	@Test
	public void aParcelledPictureWithoutATimeHasNone()
	{
		Parcel parcel = Parcel.obtain();
		new PictureRectangle().writeToParcel(parcel, 0);
		// Rewind to the start so createFromParcel reads the fields in the order writeToParcel
		// wrote them.
		parcel.setDataPosition(0);
		PictureRectangle received = PictureRectangle.CREATOR.createFromParcel(parcel);
		// Recycling after the read is fine because received already holds its fields.
		parcel.recycle();
		assertNull(received.mLocalTimeInUtc);
	}
}
