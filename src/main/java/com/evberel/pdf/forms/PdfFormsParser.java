/*
 * Walks every page's valid widget annotations and turns each into a PdfForm subclass by field
 * type: text field, check box, radio button, combo box or list box; other types are dropped. Each
 * widget's rectangle is mapped into the unrotated page frame, and its position, size, page index
 * and required and read-only flags are filled in. After all pages, SortRadioButtons groups the
 * radio buttons by name and appends Separator plus each widget's index among same-named fields,
 * which PdfFormsFiller splits to find the widget again. A page rotation outside the four handled
 * values aborts the parse with ApplicationException.
 */
package com.evberel.pdf.forms;

import android.graphics.PointF;
import android.text.TextUtils;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.Field;
import com.soldebex.pdf.FieldIterator;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.Page;
import com.soldebex.pdf.PageIterator;
import com.soldebex.pdf.Rect;
import com.soldebex.sdf.DictIterator;
import com.soldebex.sdf.Obj;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.exceptions.ApplicationException;
import com.evberel.utilities.types.SizeF;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;

public class PdfFormsParser
{
    /**
     * Joins a radio group name and widget index in mId; the filler cuts the name at the first
     * occurrence, so a field name containing this text would split wrongly.
     */
    public static final String Separator = "#EvberelIndexSeparator#";

    /**
     * PDF dictionary key names: the inherited appearance dictionary, its normal appearance
     * sub-dictionary, the parent field, its option array, and the name of the off state.
     */
    private static final String PdfParent = "Parent";
    private static final String PdfOpt = "Opt";
    private static final String PdfAp = "AP";
    private static final String PdfN = "N";
    private static final String PdfRadioButtonOff = "Off";

    public static ArrayList<PdfForm> ParsePdfDocument(PDFDoc doc) throws ApplicationException, PDFNetException
    {
        ArrayList<PdfForm> resultForms = new ArrayList<>();
        // Counts radio widgets per field name, starting at 0 for the first widget seen and adding
        // one for each later widget of that name.
        Hashtable<String, Integer> checkBoxTable = new Hashtable<String, Integer>();

        PageIterator pageIterator = doc.getPageIterator();
        while (pageIterator.hasNext())
        {
            Page page = pageIterator.next();
            double pageWidth = page.getPageWidth();
            double pageHeight = page.getPageHeight();

            int annotCount = page.getNumAnnots();
            for (int i = 0; i < annotCount; i++) {
                Annot annot = page.getAnnot(i);
                // Invalid annotations and annotations that are not widgets are skipped before any
                // field is read from them.
                if (!annot.isValid()) {
                    continue;
                }

                if(annot.getType() != Annot.e_Widget) {
                    continue;
                }

                // The widget's own object is read as a Field, so the field name, type and flags
                // come from the widget or what it inherits.
                Field field = new Field(annot.getSDFObj());
                int formType = field.getType();

                Rect rect = annot.getRect();
                // Normalizing orders the corners so that x1 is at most x2 and y1 at most y2 before
                // the rotation mapping.
                rect.normalize();

                // recalculate rectangle for rotated pages
                int pageRotation = page.getRotation();
                // Maps the widget rectangle into the unrotated frame. Example for case 1 with page
                // height 792 and a rect x 100..200, y 50..80: x becomes 50..80 and y becomes
                // 792-200..792-100, that is 592..692. For case 2 with width 612 the same rect
                // gives x 412..512 and y 712..742.
                switch (pageRotation)
                {
                    case 0:
                    {
                        // do nothing for no rotation
                        break;
                    }
                    case 1:
                    {
                        rect = new Rect(Math.min(rect.getY1(), rect.getY2()), pageHeight - Math.max(rect.getX1(), rect.getX2()), Math.max(rect.getY1(), rect.getY2()), pageHeight - Math.min(rect.getX1(), rect.getX2()));
                        break;
                    }
                    case 2:
                    {
                        rect = new Rect(pageWidth - Math.max(rect.getX1(), rect.getX2()), pageHeight - Math.max(rect.getY1(), rect.getY2()), pageWidth - Math.min(rect.getX1(), rect.getX2()), pageHeight - Math.min(rect.getY1(), rect.getY2()));
                        break;
                    }
                    case 3:
                    {
                        rect = new Rect(pageWidth - Math.max(rect.getY1(), rect.getY2()), Math.min(rect.getX1(), rect.getX2()), pageWidth - Math.min(rect.getY1(), rect.getY2()), Math.max(rect.getX1(), rect.getX2()));
                        break;
                    }
                    default:
                    {
                        throw new ApplicationException("Unsupported page rotation " + String.valueOf(pageRotation));
                    }
                }

                PdfForm pdfForm = null;

                switch (formType)
                {
                    case Field.e_text:
                    {
                        PdfFormTextField textField = new PdfFormTextField();

                        // Text fields keep both their default and current value as strings, plus
                        // the maximum length read from the field.
                        textField.mDefaultValue = field.getDefaultValueAsString();
                        textField.mValue = field.getValueAsString();
                        textField.mMaxLength = field.getMaxLen();

                        // determine field flags: 7 = multiline, 8 = password, 9 = file select
                        textField.mIsMultiline = field.getFlag(7);
                        textField.mIsPassword = field.getFlag(8);
                        textField.mIsFileSelect = field.getFlag(9);

                        pdfForm = textField;
                        break;
                    }
                    case Field.e_check:
                    {
                        PdfFormCheckBox checkBoxField = new PdfFormCheckBox();

                        // The checked state comes from the boolean value, and mValue keeps the
                        // same value as a string.
                        checkBoxField.mIsChecked = field.getValueAsBool();
                        checkBoxField.mValue = field.getValueAsString();

                        pdfForm = checkBoxField;
                        break;
                    }
                    case Field.e_radio:
                    {
                        // the value of the radio button is the first key of the /AP/N dictionary that is not "Off"

                        String key = field.getName();
                        if (!checkBoxTable.containsKey(key))
                        {
                            checkBoxTable.put(field.getName(), 0);
                        }
                        else
                        {
                            int index = checkBoxTable.get(key);
                            checkBoxTable.put(key, ++index);
                        }

                        // Stays null when there is no appearance dictionary or no normal
                        // sub-dictionary; when its only key is "Off", the loop ends with value
                        // still "Off".
                        String value = null;
                        Obj obj = field.findInheritedAttribute(PdfAp);
                        if (obj != null)
                        {
                            DictIterator dictIterator = obj.find(PdfN);
                            if ((dictIterator != null) && dictIterator.hasNext())
                            {
                                if (dictIterator.value().isDict())
                                {
                                    DictIterator dictIterator1 = dictIterator.value().getDictIterator();
                                    while (dictIterator1.hasNext())
                                    {
                                        // Takes each key of the normal appearance dictionary in
                                        // turn and stops at the first one other than "Off"; with
                                        // keys "Off" and "1" the value is "1".
                                        value = dictIterator1.key().getName();

                                        if (PdfRadioButtonOff.equals(value))
                                        {
                                            dictIterator1.next();
                                        }
                                        else
                                        {
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // the Opt entry contains the exported values. They can be found with the same index as the key in the
                        // /AP/N dictionary.
                        try
                        {
                            // A numeric appearance key is read as an index into the parent's
                            // option array: key "1" with options "Yes" and "No" yields "No". A
                            // null or non-numeric key throws here and is only logged, so the key
                            // itself is kept; an index past the array also keeps the key.
                            int index = Integer.parseInt(value);
                            Obj parentObj = field.findInheritedAttribute(PdfParent);
                            if (parentObj != null)
                            {
                                DictIterator optIterator = parentObj.find(PdfOpt);
                                if ((optIterator != null) && optIterator.hasNext())
                                {
                                    if (optIterator.value().isArray())
                                    {
                                        if (optIterator.value().size() > index)
                                        {
                                            value = optIterator.value().getAt(index).getAsPDFText();
                                        }
                                    }
                                }
                            }
                        }
                        catch (NumberFormatException e)
                        {
                            SIGNificantLog.d("ParsePdfDocument - " + e.getMessage());
                        }

                        PdfFormRadioButton radioButtonField = new PdfFormRadioButton();
                        // The id and group name both start as the field name; SortRadioButtons
                        // later appends the separator and widget index to the id only.
                        radioButtonField.mId = key;
                        radioButtonField.mIsChecked = field.getValueAsBool();
                        // flag 6 = radios in unison
                        radioButtonField.mIsSelectInUnison = field.getFlag(6);
                        radioButtonField.mValue = value;
                        radioButtonField.mGroupName = key;

                        pdfForm = radioButtonField;
                        break;
                    }
                    case Field.e_choice:
                    {
                        // The same list is handed to the combo box or list box and is filled after
                        // the component is created, so entries added below show up in it.
                        ArrayList<PdfFormListBoxEntry> items = new ArrayList<PdfFormListBoxEntry>();
                        // flag 14 = combo
                        if (field.getFlag(14))
                        {
                            // is a combo box
                            PdfFormComboBox combobox = new PdfFormComboBox();
                            // flag 15 = edit
                            combobox.mIsEditable = field.getFlag(15);
                            combobox.mItems = items;
                            combobox.mValue = field.getValueAsString();
                            pdfForm = combobox;
                        }
                        else
                        {
                            // is a list box
                            PdfFormListBox listBox = new PdfFormListBox();
                            // flag 17 = multiselect
                            listBox.mIsMultiselect = field.getFlag(17);
                            listBox.mItems = items;
                            pdfForm = listBox;
                        }

                        // The current value is compared with the second element of each option;
                        // entries are stored as pairs of first and second element.
                        String selectedValue = field.getValueAsString();
                        Obj optObj = field.findInheritedAttribute(PdfOpt);
                        if ((optObj != null) && optObj.isArray())
                        {
                            // iterate over the options
                            for (int j = 0; j < optObj.size(); j++)
                            {
                                Obj opt = optObj.getAt(j);

                                String value1 = "";
                                String value2 = "";
                                // A two-element option gives distinct first and second values; a
                                // one-element option or a plain string uses the same text for
                                // both. An array of any other size is still added with both values
                                // empty; any other object is skipped.
                                if (opt.isArray())
                                {
                                    if (opt.size() == 2)
                                    {
                                        value1 = opt.getAt(0).getAsPDFText();
                                        value2 = opt.getAt(1).getAsPDFText();
                                    }
                                    else if (opt.size() == 1)
                                    {
                                        value1 = opt.getAt(0).getAsPDFText();
                                        value2 = value1;
                                    }
                                }
                                else if (opt.isString())
                                {
                                    value1 = opt.getAsPDFText();
                                    value2 = value1;
                                }
                                else
                                {
                                    // do not add item, skip
                                    continue;
                                }

                                PdfFormListBoxEntry entry = new PdfFormListBoxEntry();
                                entry.mListBoxEntry = new BasicNameValuePair(value1, value2);

                                // A combo box needs an exact match, while a list box matches
                                // each value of a multi-value string, whose values are joined
                                // by commas.
                                if (field.getFlag(14))
                                {
                                    // Flag 14 marks a combo box, which is selected only by an
                                    // exact match with the current value.
                                    entry.mIsSelected = selectedValue.equals(value2);
                                }
                                else
                                {
                                    // Wrapping both sides in commas prevents partial matches: with
                                    // current value "A,B", option "B" matches because ",A,B,"
                                    // contains ",B,", while option "A" never matches a current
                                    // value "AB".
                                    entry.mIsSelected = ("," + selectedValue + ",").contains("," + value2 + ",");
                                }

                                items.add(entry);
                            }
                        }
                        break;
                    }
                    default:
                    {
                        // unsupported field type
                        pdfForm = null;
                        break;
                    }
                }

                // A null form means an unsupported field type, and that widget is left out of the
                // result.
                if (pdfForm != null)
                {
                    // Only radio buttons have an id at this point; every other form takes the
                    // field name as its id.
                    if (TextUtils.isEmpty(pdfForm.mId))
                    {
                        pdfForm.mId = field.getName();
                    }

                    // The position is the lower-left corner of the mapped rectangle and the size
                    // its width and height, both narrowed from double to float.
                    PointF position = new PointF((float) Math.min(rect.getX1(), rect.getX2()), (float) Math.min(rect.getY1(), rect.getY2()));
                    SizeF size = new SizeF((float) rect.getWidth(), (float) rect.getHeight());

                    pdfForm.mPosition = position;
                    pdfForm.mSize = size;
                    pdfForm.mPageNumber = page.getIndex();
                    pdfForm.mIsRequired = field.getFlag(Field.e_required);
                    pdfForm.mIsReadonly = field.getFlag(Field.e_read_only);

                    resultForms.add(pdfForm);
                }
            }
        }

        // Runs after all pages are parsed, because a radio group's widgets can span pages and all
        // of their positions must be known before they are numbered.
        SortRadioButtons(doc, resultForms);

        return resultForms;
    }

    /**
     * Groups the parsed radio buttons by their bare field name, then walks the document's fields
     * of each name in iteration order and computes every widget's mapped lower-left corner. A form
     * whose position equals one of those points gets Separator plus that point's index appended to
     * its id. A form with no matching point keeps the bare name, and two widgets sharing one
     * corner both get the first index.
     */
    private static void SortRadioButtons(PDFDoc doc, ArrayList<PdfForm> forms) throws PDFNetException
    {
        Hashtable<String, ArrayList<PdfFormRadioButton>> radioButtons = new Hashtable<String, ArrayList<PdfFormRadioButton>>();

        for (PdfForm pdfForm : forms)
        {
            if (pdfForm instanceof PdfFormRadioButton)
            {
                // append id with index to keep the identity of this radio button once we leave this scope
                // this needs additional handling in the fill methods and the get methods

                if (radioButtons.containsKey(pdfForm.mId))
                {
                    ArrayList<PdfFormRadioButton> buttons = radioButtons.get(pdfForm.mId);
                    buttons.add((PdfFormRadioButton) pdfForm);
                }
                else
                {
                    ArrayList<PdfFormRadioButton> buttons = new ArrayList<PdfFormRadioButton>();
                    buttons.add((PdfFormRadioButton) pdfForm);
                    radioButtons.put(pdfForm.mId, buttons);
                }
            }
        }

        Set<String> keys = radioButtons.keySet();
        for (String key : keys)
        {
            ArrayList<PdfFormRadioButton> buttons = radioButtons.get(key);
            // The iteration order here sets the index, and the filler counts same-named fields in
            // the same order to find the widget again.
            FieldIterator iter = doc.getFieldIterator(key);
            ArrayList<PointF> points = new ArrayList<PointF>();

            while (iter.hasNext())
            {
                Field field = iter.next();
                if (key.equals(field.getName()))
                {
                    Annot annot = new Annot(field.getSDFObj());
                    Rect rect = annot.getRect();
                    rect.normalize();

                    // Takes the lower-left corner of the rect mapped by the page rotation as
                    // ParsePdfDocument does, so it equals mPosition also on a rotated page or for
                    // a rect stored with swapped corners. A widget on no page is taken as unturned.
                    Page page = annot.getPage();
                    int rotation = (page == null) ? 0 : page.getRotation();
                    // Any rotation above 2 takes the last branch, as rotation 3; other values
                    // already made the parse fail. Example for rotation 2 with page width 612 and
                    // rect x 100..200: x is 612-200, that is 412, which matches the position from
                    // the parse.
                    double x = (rotation == 0) ? rect.getX1() : (rotation == 1) ? rect.getY1() : (rotation == 2) ? page.getPageWidth() - rect.getX2() : page.getPageWidth() - rect.getY2();
                    double y = (rotation == 0) ? rect.getY1() : (rotation == 1) ? page.getPageHeight() - rect.getX2() : (rotation == 2) ? page.getPageHeight() - rect.getY2() : rect.getX1();
                    PointF position = new PointF((float) x, (float) y);
                    points.add(position);
                }
            }

            for (PdfForm pdfForm : buttons)
            {
                // Matching is by position, so the suffix is exactly the index of the first
                // same-named widget found at this corner.
                if (points.contains(pdfForm.mPosition))
                {
                    pdfForm.mId += (Separator + points.indexOf(pdfForm.mPosition));
                }
            }
        }
    }
}
