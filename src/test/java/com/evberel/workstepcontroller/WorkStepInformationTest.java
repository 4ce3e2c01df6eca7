/*
 * Robolectric JUnit tests that parse workstep XML, track form field edits and serialize signature
 * fields. Each form field test keeps one order: init or set the on-screen value, check for a
 * change, persist it, then serialize. The default locale is the only shared state; the last test
 * changes it and puts it back.
 */
package com.evberel.workstepcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import com.evberel.enums.AdhocPolicyTypes;
import com.evberel.signature.DimensionF;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Reading a workstep decodes the name of its version attribute on the way (a hidden string that
 * stays unknown here: the decoder helpers decode nothing). The decoding runs to its end and the
 * parse goes on past it. A workstep without envelopes (no EnvelopeInformation) takes numberOfPages.
 * A workstep's form fields are filled on copies and written back as changes. Signature fields are
 * written with numbers that read back under any device locale.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkStepInformationTest
{
	@Test
	public void aWorkstepIsReadPastTheHiddenVersionAttributeName() throws Exception
	{
		// Each tag gets a distinct value (2 pages, 150 percent), so each assertion below shows
		// which tag was read.
		WorkStepInformation info = WorkStepInformation.FromXmlString("<WorkStepInformation>"
				+ "<workstepStatus><appliedSignatures>1</appliedSignatures></workstepStatus>"
				+ "<numberOfPages>2</numberOfPages><documentName>contract.pdf</documentName>"
				+ "<SmallTextZoomFactorPercent>150</SmallTextZoomFactorPercent>"
				+ "<Policy><GeneralPolicies><AllowSaveDocument>1</AllowSaveDocument></GeneralPolicies>"
				+ "<CurrentPossibleActions/>"
				+ "<AdhocPolicies><AllowModificationsAfterSignature>1</AllowModificationsAfterSignature></AdhocPolicies>"
				+ "</Policy></WorkStepInformation>");

		assertEquals(2, info.mNumberOfPages);
		assertEquals("contract.pdf", info.mDocumentName);
		assertEquals(150, info.mSmallTextZoomFactorPercent);
		// The adhoc policy written as 1 is expected to read back as true.
		assertTrue(info.mPolicyInfo.mAdhocPolicies.get(AdhocPolicyTypes.AllowModificationsAfterSignature));
	}

	@Test
	public void aDeepCopiedRadioButtonIsCheckedOnItsOwn()
	{
		RadioButton source = new RadioButton();
		source.setGroupName("choice");
		// The copy gets a new PdfFormsGroup; the last assertion checks that checking the copy
		// leaves the source unchecked.
		RadioButton copy = (RadioButton) source.getDeepCopy(new PdfFormsGroup());

		copy.setCheckedOnScreen(true);
		// isChecked is asserted only after persisting, which moves the on-screen state into the
		// stored value.
		copy.persistOnScreenValue();

		assertTrue(copy.isChecked());
		assertNotNull(copy.toXmlElement());
		assertFalse(source.isChecked());
	}

	@Test
	public void aTextBoxWithoutValueWritesNothing()
	{
		TextBox box = new TextBox();
		box.initOnScreenValue();

		assertFalse(box.hasChangedOnScreen());
		// With no value and no change, serialization yields null rather than an empty element.
		assertNull(box.toXmlElement());
	}

	@Test
	public void aChangedComboBoxWritesItsId()
	{
		ListBoxItem item = new ListBoxItem();
		item.setKey("a");
		item.setValue("Apple");
		item.setSelected(true);
		ComboBox box = new ComboBox();
		box.setId("fruit");
		box.setItems(new ArrayList<>(Collections.singletonList(item)));

		// No initOnScreenValue is called here, yet a box holding a selected item is still expected
		// to serialize with its id.
		assertEquals("fruit", box.toXmlElement().getAttributeValue("id"));
	}

	@Test
	public void anEditedCustomValueOfAComboBoxIsWritten() throws Exception
	{
		// The box is editable, and its stored value Kiwi matches no item key, so it acts as a
		// custom value.
		ComboBox box = ComboBox.FromXmlElement(new SAXBuilder().build(new StringReader("<comboBox id=\"fruit\">"
				+ "<positionPage>1</positionPage><positionX>0</positionX><positionY>0</positionY><height>20</height>"
				+ "<width>80</width><isReadonly>0</isReadonly><isRequired>0</isRequired><customOrder>0</customOrder>"
				+ "<isEditable>1</isEditable><value>Kiwi</value><items><item key=\"a\" value=\"Apple\" isSelected=\"0\"/></items>"
				+ "</comboBox>")).getRootElement());
		// Init comes first so that the change to Mango is measured against Kiwi.
		box.initOnScreenValue();
		box.setCustomValueOnScreen("Mango");

		assertTrue(box.hasChangedOnScreen());
		box.persistOnScreenValue();
		assertEquals("Mango", box.toXmlElement().getChildText("value"));
	}

	@Test
	public void aSignatureFieldIsWrittenWithNumbersThatReadBackUnderAnArabicLocale() throws Exception
	{
		Locale before = Locale.getDefault();
		// A locale whose default number formatting can produce non-ASCII digits, so written
		// numbers must not depend on it.
		Locale.setDefault(Locale.forLanguageTag("ar-EG"));
		try
		{
			WorkstepDocument document = new WorkstepDocument("w");
			document.setDefaultDocumentDPI(72);
			document.mWorkstepInfo = new WorkStepInformation();
			// Page sizes are indexed by page number; only page 1 is used, so index 0 stays null.
			document.mWorkstepInfo.mPageSizes = new ArrayList<>(Arrays.asList(null, new DimensionF(600, 800)));
			// Only the third rectangle carries the position; x of 10.5 also tests the decimal
			// separator.
			SignatureRectangle rect = new SignatureRectangle(new RectF(), new RectF(), new RectF(10.5f, 100, 110.5f, 150));
			rect.mId = "s1";
			rect.setPage(1);

			Element element = Sig.signatureRectanglesToSigXmlElements(new ArrayList<>(Collections.singletonList(rect)), document).get(0);
			// A zero delta means 10.5 must read back exactly.
			assertEquals(10.5f, Sig.FromXmlElement(element).mX, 0f);
			// the server reads the page with Float.parseFloat, which takes ASCII digits only
			assertEquals("1", element.getChildText(Sig.XmlNamePositionPage));
		}
		finally
		{
			// Restored in finally so later tests don't run under ar-EG, even when an assertion
			// fails.
			Locale.setDefault(before);
		}
	}
}
