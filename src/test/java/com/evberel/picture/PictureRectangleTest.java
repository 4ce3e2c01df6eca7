package com.evberel.picture;

import static org.junit.Assert.assertEquals;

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
		assertEquals(120, placed.clone().mPDF_Y, 0);
	}
}
