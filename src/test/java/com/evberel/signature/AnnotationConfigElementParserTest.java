package com.evberel.signature;

import static org.junit.Assert.assertEquals;

import org.jdom2.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The freehand annotations of one AddFreeHandAnnotations_v2 call go to the server as one element
 * holding each annotation's element, in the order they were drawn.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationConfigElementParserTest
{
	@Test
	public void annotationsGoToTheServerTogetherInOrder()
	{
		FreehandAnnotation first = new FreehandAnnotation();
		first.setDocRefNumber(2);
		FreehandAnnotation second = new FreehandAnnotation();
		// The numbers run 2 then 1, so the check shows the element keeps list order rather than
		// sorting by DocRefNumber.
		second.setDocRefNumber(1);

		Element root = AnnotationConfigElementParser.multipleFreeHandAnnotationsToJdomElement(
				new ArrayList<>(Arrays.asList(first, second)));

		// Each annotation becomes one freeHandAnnotation child.
		assertEquals(2, root.getChildren("freeHandAnnotation").size());
		assertEquals("2", root.getChildren().get(0).getChildText("DocRefNumber"));
		assertEquals("1", root.getChildren().get(1).getChildText("DocRefNumber"));
	}
}
