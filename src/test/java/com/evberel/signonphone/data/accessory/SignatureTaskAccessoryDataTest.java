package com.evberel.signonphone.data.accessory;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import com.evberel.signature.IBinding;

import org.jdom2.Document;
import org.jdom2.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A signing task as the desktop sends it reaches the capture screen whole: its texts (the field
 * description), its clickable areas and the timeouts behind them.
 */
@RunWith(RobolectricTestRunner.class)
public class SignatureTaskAccessoryDataTest
{
	@Test
	public void signingTaskRoundTrips() throws Throwable
	{
		// Round trip through toBytes and the byte constructor. The binding is sent but not
		// compared after reading.
		SignatureTaskAccessoryData task = new SignatureTaskAccessoryData();
		// the binding travels as its XML text
		task.mSignatureBinding = new IBinding()
		{
			@Override
			public Document toJDomDocument()
			{
				return new Document(toElement());
			}

			@Override
			public Element toElement()
			{
				return new Element("Binding");
			}
		};
		task.mTexts.put("FieldDescription", "Customer");
		AccessoryClickableArea skip = new AccessoryClickableArea(AccessoryClickableArea.SkipAction);
		// Left 10, top 20, right 50, bottom 40. Rect compares by these four values.
		skip.mArea = new Rect(10, 20, 50, 40);
		task.mClickableAreas.add(skip);
		// The two values differ, so timeouts swapped on reading would show.
		task.mNoUserInteractionTimeout = 30000;
		task.mSignatureFinishedTimeout = 2000;

		SignatureTaskAccessoryData read = new SignatureTaskAccessoryData(task.toBytes());

		assertEquals("Customer", read.mTexts.get("FieldDescription"));
		assertEquals(1, read.mClickableAreas.size());
		assertEquals(AccessoryClickableArea.SkipAction, read.mClickableAreas.get(0).mName);
		assertEquals(new Rect(10, 20, 50, 40), read.mClickableAreas.get(0).mArea);
		assertEquals(30000, read.mNoUserInteractionTimeout);
		assertEquals(2000, read.mSignatureFinishedTimeout);
	}
}
