package com.evberel.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.text.Layout;

import com.evberel.helper.Calculate;
import com.evberel.pdf.annotations.AnnotationConfiguration;
import com.evberel.pdf.annotations.FreehandAnnotationConfiguration;
import com.evberel.pdf.annotations.TypewriterAnnotationConfiguration;
import com.evberel.pdf.annotations.TypewriterAnnotationFont;
import com.evberel.pdf.attachments.PdfAttachmentInformation;
import com.evberel.pdf.forms.PdfForm;
import com.evberel.pdf.forms.PdfFormCheckBox;
import com.evberel.pdf.forms.PdfFormFieldValue;
import com.evberel.pdf.forms.PdfFormFieldValueString;
import com.evberel.pdf.forms.PdfFormListBox;
import com.evberel.pdf.forms.PdfFormListBoxEntry;
import com.evberel.pdf.forms.PdfFormTextField;
import com.evberel.pdf.forms.PdfFormsFiller;
import com.evberel.pdf.parser.ParsePattern;
import com.evberel.pdf.parser.fields.FieldInformation;
import com.evberel.pdf.parser.fields.FieldInformationCollection;
import com.evberel.pdf.exceptions.PdfFormsFillingFieldNotFoundException;
import com.evberel.utilities.types.RectangleD;
import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.Page;
import com.soldebex.pdf.Rect;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

/**
 * The document jobs on a small form made with PDFBox: open, read pages and fields, fill a field,
 * add an ink annotation and an attachment, save, reopen and find them; append a picture and render
 * it; typed text; flatten; find and remove signature strings.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfDocumentTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Page 1 (A4): two lines of text, a text field "name" (value "initial"), a check box "agree"; page 2 turned by 90. */
	private File form() throws Exception
	{
		try (PDDocument doc = new PDDocument())
		{
			PDPage page = new PDPage(PDRectangle.A4);
			doc.addPage(page);
			PDPage turned = new PDPage(PDRectangle.A4);
			turned.setRotation(90);
			doc.addPage(turned);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page))
			{
				cs.beginText();
				cs.setFont(PDType1Font.HELVETICA, 12);
				cs.newLineAtOffset(50, 700);
				cs.showText("Hello world");
				cs.newLineAtOffset(0, -40);
				cs.showText("Sign: SIGSTART name=Alice SIGEND please");
				cs.endText();
			}
			PDAcroForm acroForm = new PDAcroForm(doc);
			doc.getDocumentCatalog().setAcroForm(acroForm);
			PDResources dr = new PDResources();
			dr.put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA);
			acroForm.setDefaultResources(dr);
			PDTextField name = new PDTextField(acroForm);
			name.setPartialName("name");
			name.setDefaultAppearance("/Helv 12 Tf 0 g");
			PDAnnotationWidget w = name.getWidgets().get(0);
			w.setRectangle(new PDRectangle(50, 600, 200, 20));
			page.getAnnotations().add(w);
			acroForm.getFields().add(name);
			name.setValue("initial");
			PDCheckBox agree = new PDCheckBox(acroForm);
			agree.setPartialName("agree");
			PDAnnotationWidget cw = agree.getWidgets().get(0);
			cw.setRectangle(new PDRectangle(50, 550, 15, 15));
			COSDictionary states = new COSDictionary();
			states.setItem(COSName.getPDFName("Yes"), new COSStream());
			states.setItem(COSName.Off, new COSStream());
			PDAppearanceDictionary ap = new PDAppearanceDictionary();
			ap.getCOSObject().setItem(COSName.N, states);
			cw.setAppearance(ap);
			cw.setAppearanceState("Off");
			page.getAnnotations().add(cw);
			acroForm.getFields().add(agree);
			File file = tmp.newFile("form.pdf");
			doc.save(file);
			return file;
		}
	}

	private static PdfForm find(PdfDocument doc, String id)
	{
		for (PdfForm f : doc.GetFormFields().mPdfForms)
		{
			if (id.equals(f.mId))
			{
				return f;
			}
		}
		return null;
	}

	private static PdfFormFieldValueString value(String key, String value)
	{
		PdfFormFieldValueString v = new PdfFormFieldValueString();
		v.mKey = key;
		v.mValue = value;
		return v;
	}

	@Test
	public void fillAnnotateAttachSaveAndReopen() throws Exception
	{
		File source = form();
		PdfDocument doc = new PdfDocument(source.getAbsolutePath(), "");
		assertEquals(2, doc.NumberOfPages());
		PdfPageInformation turned = doc.GetPageSize(2);
		assertEquals(90, turned.mPageRotationInDegrees);
		assertEquals(PDRectangle.A4.getHeight(), turned.mPageSizeInPoints.mWidth, 0.01);

		PdfFormTextField name = (PdfFormTextField) find(doc, "name");
		assertEquals("initial", name.mValue);
		assertEquals(1, name.mPageNumber);
		assertEquals(50, name.mPosition.x, 0.01);
		assertTrue(find(doc, "agree") instanceof PdfFormCheckBox);

		ArrayList<PdfFormFieldValue> values = new ArrayList<>();
		values.add(value("name", "Bob"));
		doc.SetFormFields(values, true);

		ArrayList<AnnotationConfiguration> annotations = new ArrayList<>();
		annotations.add(new FreehandAnnotationConfiguration(new RectF(100, 100, 200, 200), Color.RED, null, 2, 1));
		doc.AddAnnotations(annotations, null);

		File attachment = tmp.newFile("notes.txt");
		byte[] data = "attached notes".getBytes("UTF-8");
		Files.write(attachment.toPath(), data);
		doc.AddAttachment(attachment.getAbsolutePath(), "the notes", data);

		File saved = new File(tmp.getRoot(), "saved.pdf");
		doc.SaveToFile(saved);
		doc.Close();

		PdfDocument reopened = new PdfDocument(saved.getAbsolutePath(), "");
		assertEquals("Bob", ((PdfFormTextField) find(reopened, "name")).mValue);
		Page first = reopened.GetDocument().getPage(1);
		boolean ink = false;
		for (int i = 0; i < first.getNumAnnots(); i++)
		{
			ink |= first.getAnnot(i).getType() == Annot.e_Ink;
		}
		assertTrue(ink);
		ArrayList<PdfAttachmentInformation> attachments = reopened.ExtractAttachments();
		assertEquals(1, attachments.size());
		assertEquals("notes.txt", attachments.get(0).getName());
		assertArrayEquals(data, attachments.get(0).getData());

		reopened.Close();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void appendAPictureAndRenderIt() throws Exception
	{
		PdfDocument doc = new PdfDocument(form().getAbsolutePath(), "");
		Bitmap picture = Bitmap.createBitmap(96, 48, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		doc.AppendBitmap(picture);
		assertEquals(3, doc.NumberOfPages());

		File png = new File(tmp.getRoot(), "page3.png");
		doc.RenderPage(3, 72.0, true, png.getAbsolutePath());
		byte[] pngBytes = Files.readAllBytes(png.toPath());
		Bitmap rendered = BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.length);
		assertEquals(Math.round(PDRectangle.A4.getHeight()), rendered.getWidth());
		// the new page takes the last page's turn by 90; the picture (96 x 48 pixels at 96 dpi: 72 x 36
		// points) sits at the upper left of the unturned page, which shows at the top, 559 to 595 from the left
		int inPicture = rendered.getPixel(577, 36);
		assertTrue(Integer.toHexString(inPicture), Color.blue(inPicture) > 200 && Color.red(inPicture) < 50);
		assertEquals(Color.WHITE, rendered.getPixel(300, 300));
		doc.Close();
	}

	@Test
	public void typedTextIsWrittenAndFlattenedIntoThePage() throws Exception
	{
		PdfDocument doc = new PdfDocument(form().getAbsolutePath(), "");
		TypewriterAnnotationConfiguration typed = new TypewriterAnnotationConfiguration(new Rect(300, 400, 500, 460), "Typed words here\nand a second line",
				Layout.Alignment.ALIGN_NORMAL, new TypewriterAnnotationFont(Color.BLUE, "Roboto", 12, false, false), "typed", null);
		typed.setPageNumber(1);
		doc.AddAnnotations(new ArrayList<AnnotationConfiguration>(Collections.singletonList(typed)), null);
		assertEquals(Annot.e_FreeText, doc.GetDocument().getPage(1).getAnnot(2).getType());
		doc.Flatten(false, true);
		File saved = new File(tmp.getRoot(), "typed.pdf");
		doc.SaveToFile(saved);
		doc.Close();
		try (PDDocument check = PDDocument.load(saved))
		{
			String text = new PDFTextStripper().getText(check);
			assertTrue(text, text.contains("Typed words here") && text.contains("and a second line"));
		}
	}

	@Test
	public void typedTextKeepsTheWordThatGoesToTheNextLine() throws Exception
	{
		PdfDocument doc = new PdfDocument(form().getAbsolutePath(), "");
		// 50 points hold one of the words at a time
		TypewriterAnnotationConfiguration typed = new TypewriterAnnotationConfiguration(new Rect(300, 360, 350, 460), "Typed words here",
				Layout.Alignment.ALIGN_NORMAL, new TypewriterAnnotationFont(Color.BLUE, "Roboto", 12, false, false), "typed", null);
		typed.setPageNumber(1);
		doc.AddAnnotations(new ArrayList<AnnotationConfiguration>(Collections.singletonList(typed)), null);
		doc.Flatten(false, true);
		File saved = new File(tmp.getRoot(), "wrapped.pdf");
		doc.SaveToFile(saved);
		doc.Close();
		try (PDDocument check = PDDocument.load(saved))
		{
			String text = new PDFTextStripper().getText(check);
			assertTrue(text, text.contains("Typed") && text.contains("words") && text.contains("here"));
		}
	}

	@Test
	public void aListBoxMarksJustItsSelectedOptions() throws Exception
	{
		File file = tmp.newFile("list.pdf");
		try (PDDocument pd = new PDDocument())
		{
			PDPage page = new PDPage(PDRectangle.A4);
			pd.addPage(page);
			PDAcroForm acroForm = new PDAcroForm(pd);
			pd.getDocumentCatalog().setAcroForm(acroForm);
			PDListBox fruit = new PDListBox(acroForm);
			fruit.setPartialName("fruit");
			fruit.setMultiSelect(true);
			fruit.setOptions(Arrays.asList("Pine", "Pineapple", "Apple", "Cherry"));
			COSArray selected = new COSArray();
			selected.add(new COSString("Pineapple"));
			selected.add(new COSString("Cherry"));
			fruit.getCOSObject().setItem(COSName.V, selected);
			PDAnnotationWidget w = fruit.getWidgets().get(0);
			w.setRectangle(new PDRectangle(50, 500, 150, 80));
			page.getAnnotations().add(w);
			acroForm.getFields().add(fruit);
			pd.save(file);
		}
		PdfDocument doc = new PdfDocument(file.getAbsolutePath(), "");
		StringBuilder marked = new StringBuilder();
		for (PdfFormListBoxEntry entry : ((PdfFormListBox) find(doc, "fruit")).mItems)
		{
			marked.append(entry.mIsSelected ? entry.mListBoxEntry.getValue() + " " : "");
		}
		assertEquals("Pineapple Cherry ", marked.toString());
		doc.Close();
	}

	@Test
	public void flattenDrawsTheFieldValuesIntoThePage() throws Exception
	{
		PdfDocument doc = new PdfDocument(form().getAbsolutePath(), "");
		ArrayList<PdfFormFieldValue> values = new ArrayList<>();
		values.add(value("name", "Carol"));
		doc.SetFormFields(values, true);
		doc.Flatten(true, true);
		File saved = new File(tmp.getRoot(), "flat.pdf");
		doc.SaveToFile(saved);
		doc.Close();
		try (PDDocument check = PDDocument.load(saved))
		{
			assertEquals(0, check.getPage(0).getAnnotations().size());
			assertTrue(new PDFTextStripper().getText(check).contains("Carol"));
		}
	}

	@Test
	public void signatureStringsAreFoundAndRemoved() throws Exception
	{
		PdfDocument doc = new PdfDocument(form().getAbsolutePath(), "");
		ParsePattern pattern = new ParsePattern();
		pattern.mStartPattern = "SIGSTART";
		pattern.mEndPattern = "SIGEND";
		ArrayList<ParsePattern> patterns = new ArrayList<>(Collections.singletonList(pattern));
		FieldInformationCollection found = doc.ParseDocument(patterns);
		assertEquals(1, found.size());
		FieldInformation field = found.get(0);
		assertEquals(1, field.mPageNumber);
		assertTrue(field.mPatternFound.startsWith("SIGSTART"));
		assertTrue(field.mBoundingBox.mX > 50 && field.mBoundingBox.mY > 600 && field.mBoundingBox.mY < 680);

		doc.RemoveFields(found);
		File saved = new File(tmp.getRoot(), "removed.pdf");
		doc.SaveToFile(saved);
		doc.Close();
		try (PDDocument check = PDDocument.load(saved))
		{
			String text = new PDFTextStripper().getText(check);
			assertTrue(text, text.contains("Hello world"));
			assertTrue(text, !text.contains("SIGSTART"));
			assertEquals(2, check.getNumberOfPages());
			assertEquals(90, check.getPage(1).getRotation());
		}
	}

	@Test
	public void signatureStringsOnATurnedPageAreFoundAsShownAndRemoved() throws Exception
	{
		File file = tmp.newFile("turned.pdf");
		try (PDDocument pd = new PDDocument())
		{
			PDPage page = new PDPage(PDRectangle.A4);
			page.setRotation(90);
			pd.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(pd, page))
			{
				cs.beginText();
				cs.setFont(PDType1Font.HELVETICA, 12);
				cs.newLineAtOffset(50, 700);
				cs.showText("Sign: SIGSTART name=Alice SIGEND please");
				cs.endText();
			}
			pd.save(file);
		}
		PdfDocument doc = new PdfDocument(file.getAbsolutePath(), "");
		ParsePattern pattern = new ParsePattern();
		pattern.mStartPattern = "SIGSTART";
		pattern.mEndPattern = "SIGEND";
		FieldInformationCollection found = doc.ParseDocument(new ArrayList<>(Collections.singletonList(pattern)));
		assertEquals(1, found.size());
		// turned by 90, the line at page height 700 shows 700 from the left, running down the page
		RectangleD box = found.get(0).mBoundingBox;
		assertTrue(box.mX + " " + box.mY + " " + box.mWidth + " " + box.mHeight, box.mX > 650 && box.mX < 720 && box.mHeight > 100);

		doc.RemoveFields(found);
		File saved = new File(tmp.getRoot(), "turned-removed.pdf");
		doc.SaveToFile(saved);
		doc.Close();
		try (PDDocument check = PDDocument.load(saved))
		{
			String text = new PDFTextStripper().getText(check);
			assertTrue(text, text.contains("please") && !text.contains("SIGSTART"));
		}
	}

	@Test(expected = PdfFormsFillingFieldNotFoundException.class)
	public void fillingAnUnknownFieldFails() throws Exception
	{
		PdfDocument doc = new PdfDocument(form().getAbsolutePath(), "");
		PdfFormsFiller.FillPdfDocumentForm(doc.GetDocument(), value("nobody", "x"));
	}

	@Test
	public void radioButtonsOnATurnedPageGetTheirOwnIndex() throws Exception
	{
		File file = tmp.newFile("radio.pdf");
		try (PDDocument pd = new PDDocument())
		{
			PDPage page = new PDPage(PDRectangle.A4);
			page.setRotation(90);
			pd.addPage(page);
			PDAcroForm acroForm = new PDAcroForm(pd);
			pd.getDocumentCatalog().setAcroForm(acroForm);
			PDRadioButton choice = new PDRadioButton(acroForm);
			choice.setPartialName("choice");
			PDAnnotationWidget yes = new PDAnnotationWidget();
			yes.setRectangle(new PDRectangle(50, 500, 15, 15));
			PDAnnotationWidget no = new PDAnnotationWidget();
			no.setRectangle(new PDRectangle(50, 450, 15, 15));
			choice.setWidgets(Arrays.asList(yes, no));
			page.getAnnotations().addAll(Arrays.asList(yes, no));
			acroForm.getFields().add(choice);
			pd.save(file);
		}
		PdfDocument doc = new PdfDocument(file.getAbsolutePath(), "");
		TreeSet<String> ids = new TreeSet<>();
		for (PdfForm f : doc.GetFormFields().mPdfForms)
		{
			ids.add(f.mId);
		}
		assertEquals("[choice#EvberelIndexSeparator#0, choice#EvberelIndexSeparator#1]", ids.toString());
		doc.Close();
	}

	@Test
	public void anAttachmentThatCannotBeEmbeddedFailsToTheCaller() throws Exception
	{
		PdfDocument doc = new PdfDocument(form().getAbsolutePath(), "");
		// the attached file is gone before it is embedded
		File gone = new File(tmp.getRoot(), "gone.txt");
		assertThrows(PDFNetException.class, () -> doc.AddAttachment(gone.getAbsolutePath(), "gone", "notes".getBytes("UTF-8")));
		doc.Close();
	}

	@Test
	public void aPageThatCannotBeAppendedFailsToTheCaller() throws Exception
	{
		// a document without pages has no last page to take the new page's size from
		File empty = tmp.newFile("empty.pdf");
		try (PDDocument pd = new PDDocument())
		{
			pd.save(empty);
		}
		PdfDocument doc = new PdfDocument(empty.getAbsolutePath(), "");
		assertThrows(Exception.class, () -> doc.AppendBitmap(Bitmap.createBitmap(96, 48, Bitmap.Config.ARGB_8888)));
		assertEquals(0, doc.NumberOfPages());
		doc.Close();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aLongNarrowPageRendersNoLongerThanAnA3Page() throws Exception
	{
		File file = tmp.newFile("strip.pdf");
		try (PDDocument pd = new PDDocument())
		{
			pd.addPage(new PDPage(new PDRectangle(300, 2400)));
			pd.save(file);
		}
		PdfDocument doc = new PdfDocument(file.getAbsolutePath(), "");
		// the app renders a page at the DPI that getMaxPossibleDPI caps by an A3 page (842 x 1191 points)
		PdfPageInformation strip = doc.GetPageSize(1);
		float dpi = Calculate.getMaxPossibleDPI((float) strip.mPageSizeInPoints.mWidth, (float) strip.mPageSizeInPoints.mHeight, 842, 1191, 150);
		File png = new File(tmp.getRoot(), "strip.png");
		doc.RenderPage(1, dpi, true, png.getAbsolutePath());
		Bitmap rendered = BitmapFactory.decodeFile(png.getAbsolutePath());
		assertTrue(rendered.getHeight() + " px at " + dpi + " dpi", rendered.getHeight() <= Math.round(1191 / 72f * 150));
		doc.Close();
	}
}
