/*
 * Writes one PdfFormFieldValue into a field of a PDFDoc. For radio buttons the id is split into
 * the group name and the widget index that PdfFormsParser appended, and the widget is found by
 * counting same-named fields in field-iterator order. List boxes are looked up by key and set to
 * an empty string, a single string or an indirect array. String, ComboBox and Bool values go to
 * SetField, which falls back to scanning annotations page by page when the key is not a direct
 * field name. A read-only field raises the readonly exception, and a missing one raises the
 * not-found exception, before anything is written.
 */
package com.evberel.pdf.forms;

import android.text.TextUtils;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.Field;
import com.soldebex.pdf.FieldIterator;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.Page;
import com.soldebex.pdf.PageIterator;
import com.soldebex.sdf.Obj;
import com.evberel.pdf.exceptions.PdfFormsFillingFieldNotFoundException;
import com.evberel.pdf.exceptions.PdfFormsFillingFieldReadonlyException;

public class PdfFormsFiller
{
    public static void FillPdfDocumentForm(PDFDoc document, PdfFormFieldValue fieldValue) throws PDFNetException, PdfFormsFillingFieldReadonlyException, PdfFormsFillingFieldNotFoundException
    {
        if (fieldValue.mFieldValueType == PdfFormFieldValue.FieldValueTypes.RadioButton)
        {
            // The cast relies on the type tag matching the subclass; an object tagged RadioButton
            // of any other class throws ClassCastException here.
            PdfFormFieldValueRadioButton value = (PdfFormFieldValueRadioButton) fieldValue;

            if (value != null)
            {
                String id = value.mSelectedRadioButtonId;
                // Stays -1 for an empty id, but an empty id then fails the separator check below,
                // so -1 is never compared with the counter.
                int index = -1;

                if (!TextUtils.isEmpty(id))
                {
                    // Without a separator lastIndexOf gives -1, so the tail is taken from a fixed
                    // offset of the separator length minus one; a tail that is too short or not
                    // numeric lands in the catch below.
                    int separatorIndex = id.lastIndexOf(PdfFormsParser.Separator);

                    try
                    {
                        // Takes the text after the last separator, so for
                        // "grp#EvberelIndexSeparator#2" the index is 2.
                        index = Integer.parseInt(id.substring(separatorIndex + PdfFormsParser.Separator.length()));
                    }
                    catch (NumberFormatException | IndexOutOfBoundsException e)
                    {
                        // Both a non-numeric tail and an offset past the end of the id are
                        // reported as a missing field rather than as a parse error.
                        throw new PdfFormsFillingFieldNotFoundException("The field with the id '" + id + "' could not be found. No valid index given.");
                    }
                }

                // Takes the name before the first separator. An empty or null id, or one without a
                // separator, ends in the not-found exception.
                int nameEnd = TextUtils.isEmpty(id) ? -1 : id.indexOf(PdfFormsParser.Separator);
                if (nameEnd < 0)
                {
                    throw new PdfFormsFillingFieldNotFoundException("The field with the id '" + fieldValue.mKey + "' could not be found.");
                }
                // The name is cut at the first separator while the index is read after the last;
                // for an id built by the parser with one separator both point at the same
                // occurrence.
                id = id.substring(0, nameEnd);
                FieldIterator iter = document.getFieldIterator(id);
                // Counts only fields with exactly the group name, in iteration order, which is the
                // same order SortRadioButtons used to number the widgets; index 2 selects the
                // third matching field.
                int counter = 0;

                while (iter.hasNext())
                {
                    Field field = iter.next();
                    if (id.equals(field.getName()))
                    {
                        if (index == counter)
                        {
                            // The read-only flag is checked only on the chosen widget, not on its
                            // siblings.
                            if (field.getFlag(Field.e_read_only))
                            {
                                throw new PdfFormsFillingFieldReadonlyException("The field with the id '" + value.mKey + "' is readonly.");
                            }

                            field.setValue(true);

                            return;
                        }
                        else
                        {
                            counter++;
                        }
                    }
                }
            }

            // Reached when no field matches at the requested index, for example index 3 in a group
            // of three widgets.
            throw new PdfFormsFillingFieldNotFoundException("The field with the id '" + fieldValue.mKey + "' could not be found.");
        } else if (fieldValue.mFieldValueType == PdfFormFieldValue.FieldValueTypes.ListBox){
            // List boxes are looked up by direct name only, without the annotation fallback that
            // SetField uses.
            Field field = document.getField(fieldValue.mKey);
            if (field == null)
            {
                throw new PdfFormsFillingFieldNotFoundException("The field with the id '" + fieldValue.mKey + "' could not be found.");
            }

            if (field.getFlag(Field.e_read_only))
            {
                throw new PdfFormsFillingFieldReadonlyException("The field with the id '" + fieldValue.mKey + "' is readonly.");
            }

            PdfFormFieldValueListBox value = (PdfFormFieldValueListBox) fieldValue;

            if (value != null)
            {
                // A null or empty selection clears the field with an empty string.
                if(value.mSelectedItems == null || value.mSelectedItems.size() <= 0) {
                    field.setValue("");
                } else if (value.mSelectedItems.size() == 1) {
                    field.setValue(value.mSelectedItems.get(0));
                } else {
                    // Two or more selections, for example "A" and "B", become one indirect array
                    // holding two strings.
                    Obj multiValue = document.createIndirectArray();
                    for(String selectedItem : value.mSelectedItems) {
                        multiValue.pushBackString(selectedItem);
                    }

                    field.setValue(multiValue);
                }
            }
        }
        else
        {
            SetField(document, fieldValue);
        }
    }

    /**
     * Looks the field up by key, falls back to widget annotations, checks read-only, then writes
     * the string or boolean value.
     */
    private static void SetField(PDFDoc document, PdfFormFieldValue fieldValue) throws PDFNetException, PdfFormsFillingFieldReadonlyException, PdfFormsFillingFieldNotFoundException
    {
        Field field = document.getField(fieldValue.mKey);
        boolean searchWidgetAnnotation = false;

        if (field == null)
        {
            // field was not found directly, search through widget annotations instead
            PageIterator itr = document.getPageIterator();
            while (itr.hasNext())
            {
                Page page = itr.next();
                int annotCount = page.getNumAnnots();

                for (int i = 0; i < annotCount; ++i)
                {
                    Annot annot = page.getAnnot(i);
                    Field widgetAnnotField = new Field(annot.getSDFObj());

                    if ((widgetAnnotField.getName() != null) && widgetAnnotField.getName().equals(fieldValue.mKey))
                    {
                        field = widgetAnnotField;
                        searchWidgetAnnotation = true;
                        break;
                    }
                }

                // Ends the page loop as soon as the inner loop has found a match.
                if (field != null)
                {
                    break;
                }
            }
        }

        if (field == null)
        {
            throw new PdfFormsFillingFieldNotFoundException("The field with the id '" + fieldValue.mKey + "' could not be found.");
        }

        if (field.getFlag(Field.e_read_only))
        {
            throw new PdfFormsFillingFieldReadonlyException("The field with the id '" + fieldValue.mKey + "' is readonly.");
        }

        // ComboBox values pass the String cast because PdfFormFieldValueComboBox extends
        // PdfFormFieldValueString.
        if (fieldValue.mFieldValueType == PdfFormFieldValue.FieldValueTypes.String || fieldValue.mFieldValueType == PdfFormFieldValue.FieldValueTypes.ComboBox)
        {
            PdfFormFieldValueString stringValue = (PdfFormFieldValueString) fieldValue;
            field.setValue(stringValue.mValue);
        }
        else if (fieldValue.mFieldValueType == PdfFormFieldValue.FieldValueTypes.Bool)
        {
            PdfFormFieldValueBool boolValue = (PdfFormFieldValueBool) fieldValue;
            field.setValue(boolValue.mValue);
        }

        // if a widget annotation field was used for the lookup, then refreshing the annotation is necessary to make the value visible immediately
        if (searchWidgetAnnotation)
        {
            field.refreshAppearance();
        }
    }
}
