/*
 * Holds one group of PDF form fields together with the radio button groups built from those
 * fields, and moves that state between XML, Android parcels and deep copies. FromXmlElement is the
 * usual entry point: it picks each field's class by reflection from the child element names, links
 * each field back to this group, files radio buttons into named groups, and sorts the list so that
 * each group's buttons sit next to each other. After parsing, each radio button is held both in
 * mFormFields and in its RadioButtonGroup. The parcel constructor and writeToParcel must read and
 * write the same sequence: id, field array, group array, then two flags. calculateFinishPercentage
 * and the on-screen value methods walk mFormFields and delegate to each field.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.PdfFormFieldType;
import com.evberel.helper.PdfFormFieldComparator;
import com.evberel.helper.SIGNificantLog;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jdom2.Attribute;
import org.jdom2.Element;

public class PdfFormsGroup implements Parcelable, Serializable {
    private static final long serialVersionUID = 541665095173800853L;

    public static final String XmlRootNode = "pdfFormsGroup";
    public static final String XmlNameConfig = "fillFormsGroupConfiguration";
    public static final String XmlName = "pdfFormsGroup";
    public static final String XmlNameId = "id";
    public static final String XmlNameIgnoreException = "ignoreException";

    private static final int ZERO_PERCENT = 0;
    private static final int HUNDRED_PERCENT = 100;

    /**
     * Ordered field list. After FromXmlElement it is sorted by PdfFormFieldComparator, with each
     * radio group's buttons placed next to each other.
     */
    private ArrayList<PdfFormField> mFormFields;
    /**
     * Groups are added on demand by getRadioButtonGroup, so a lookup by an unknown name grows this
     * list.
     */
    private ArrayList<RadioButtonGroup> mRadioButtonGroups;
    private String mId;
    private boolean mIsEnabled;
    private boolean mIsFinished = false;

    /**
     * Only the radio button group list is created here. mFormFields stays null until setFormFields
     * is called, and getFirstFormField, toXmlElement and calculateFinishPercentage all dereference
     * it without a check.
     */
    public PdfFormsGroup() {
        mRadioButtonGroups = new ArrayList<RadioButtonGroup>();
    }

    /**
     * Reads in the sequence used by writeToParcel. The boolean array is read into a buffer of
     * length 2, matching the two flags written there.
     */
    public PdfFormsGroup(Parcel p) {
        mId = p.readString();

        Parcelable[] parcelables = p.readParcelableArray(PdfFormField.class.getClassLoader());
        mFormFields = PdfFormField
                .convertParcelableArrayList2PdfFormFieldArrayList(new ArrayList<Parcelable>(Arrays.asList(parcelables)));

        parcelables = p.readParcelableArray(RadioButtonGroup.class.getClassLoader());
        mRadioButtonGroups = RadioButtonGroup
                .convertParcelableArrayList2RadioButtonGroupArrayList(
                        new ArrayList<Parcelable>(Arrays.asList(parcelables)));

        boolean[] booleans = new boolean[2];
        p.readBooleanArray(booleans);
        mIsEnabled = booleans[0];
        mIsFinished = booleans[1];
    }

    /**
     * Passes the new instance to each element's getDeepCopy, so the copied fields and groups are
     * built against the copy rather than the source group.
     */
    private PdfFormsGroup(PdfFormsGroup originalPFG) {
        mId = originalPFG.mId;

        mFormFields = originalPFG.getFormFieldsDeepCopy(this);

        mRadioButtonGroups = originalPFG.getRadioButtonGroupsDeepCopy(this);

        mIsEnabled = originalPFG.mIsEnabled;
        mIsFinished = originalPFG.mIsFinished;
    }

    /**
     * Returns null when the source list is null, so a copy keeps the unset state instead of
     * turning it into an empty list.
     */
    private ArrayList<PdfFormField> getFormFieldsDeepCopy(PdfFormsGroup newPdfFormsGroup) {
        if (this.mFormFields == null) {
            return null;
        }

        ArrayList<PdfFormField> formFieldsCopy = new ArrayList<PdfFormField>();

        for (PdfFormField formField : this.mFormFields) {
            formFieldsCopy.add(formField.getDeepCopy(newPdfFormsGroup));
        }

        return formFieldsCopy;
    }

    private ArrayList<RadioButtonGroup> getRadioButtonGroupsDeepCopy(PdfFormsGroup newPdfFormsGroup) {
        if (this.mRadioButtonGroups == null) {
            return null;
        }

        ArrayList<RadioButtonGroup> radioButtonGroupsCopy = new ArrayList<RadioButtonGroup>();

        for (RadioButtonGroup radioButtonGroup : this.mRadioButtonGroups) {
            radioButtonGroupsCopy.add(radioButtonGroup.getDeepCopy(newPdfFormsGroup));
        }

        return radioButtonGroupsCopy;
    }

    public ArrayList<PdfFormField> getFormFields() {
        return mFormFields;
    }

    public void setFormFields(ArrayList<PdfFormField> formFields) {
        mFormFields = formFields;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        mIsEnabled = isEnabled;
    }

    public boolean isFinished() {
        return mIsFinished;
    }

    public void setFinished(boolean finished) {
        mIsFinished = finished;
    }

    /**
     * Returns null for an empty list, so callers must handle a group that has no fields.
     */
    public PdfFormField getFirstFormField() {
        if (mFormFields.size() > 0) {
            return mFormFields.get(0);
        } else {
            return null;
        }
    }

    /**
     * Calls persistOnScreenValue on every field and does nothing when no fields are set.
     */
    public void persistOnScreenValues() {
        if (this.mFormFields == null) {
            return;
        }
        for (PdfFormField field : this.mFormFields) {
            field.persistOnScreenValue();
        }
    }

    /**
     * Stops at the first field that reports a change; a null list counts as unchanged.
     */
    public boolean hasChangedOnScreen() {
        if (this.mFormFields == null) {
            return false;
        }
        for (PdfFormField field : this.mFormFields) {
            if (true == field.hasChangedOnScreen()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Called at the end of FromXmlElement, once the sorted field list has been stored.
     */
    public void initOnScreenValues() {
        if (this.mFormFields == null) {
            return;
        }
        for (PdfFormField field : this.mFormFields) {
            field.initOnScreenValue();
        }
    }

    /**
     * Every parsing failure reaches the caller as IllegalArgumentException, including a missing
     * field class and a failed field parse, because the outer catch rewraps whatever the inner
     * code throws.
     */
    public static PdfFormsGroup FromXmlElement(Element pdfFormsGroupElement) throws IllegalArgumentException,
            UnsupportedWorkstepinformationException, InvalidWorkstepinformationException {
        PdfFormsGroup pdfFormsGroup = new PdfFormsGroup();

        // Parsing pdfFormsGroup element
        if (!pdfFormsGroupElement.getName().equals(PdfFormsGroup.XmlRootNode)) {
            throw new IllegalArgumentException(
                    "Parsing pdfFormsGroupElement: Wrong Root Element found: " + pdfFormsGroupElement.getName());
        }

        List<Element> RootNoteChildren = pdfFormsGroupElement.getChildren();
        if (RootNoteChildren.isEmpty()) {
            throw new IllegalArgumentException("Parsing pdfFormsGroupElement: No child nodes");
        }

        try {
            // JDOM returns null for a missing attribute, so a group without an id attribute parses
            // with a null id.
            pdfFormsGroup.setId(pdfFormsGroupElement.getAttributeValue(PdfFormsGroup.XmlNameId));

            // Parsing child elements
            List<Element> children = RootNoteChildren;
            if (children != null) {
                ArrayList<PdfFormField> pdfFormFields = new ArrayList<PdfFormField>();
                String PdfFormFieldPackageName = PdfFormField.class.getPackage().getName();
                for (int i = 0; i < children.size(); i++) {
                    Element element = children.get(i);

                    // The form field class is named after the element, with its first letter capitalized
                    Class<?> PdfFormFieldClass = Class.forName(
                            PdfFormFieldPackageName + "."
                                    + element.getName().substring(0, 1).toUpperCase(Locale.ENGLISH)
                                    + element.getName().substring(1));
                    try {
                        // The target class must declare a public static FromXmlElement(Element),
                        // because it is invoked with a null receiver.
                        Method xmlParseMethod = PdfFormFieldClass.getMethod("FromXmlElement", Element.class);

                        PdfFormField pdfFormField = (PdfFormField) xmlParseMethod.invoke(null, element);

                        // Add reference to current pdfFormsGroup
                        pdfFormField.setFormsGroup(pdfFormsGroup);

                        pdfFormFields.add(pdfFormField);

                        // manage radio buttons
                        if (pdfFormField.getClass() == RadioButton.class) {
                            RadioButton radioButton = (RadioButton) pdfFormField;
                            pdfFormsGroup.getRadioButtonGroup(radioButton.getGroupName()).addRadioButton(radioButton);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        SIGNificantLog.d("PdfFormField FromXmlElement, error: " + ex.getLocalizedMessage());

                        throw new IllegalArgumentException("Parsing PdfFormFieldElement: incorrect.");
                    }
                }

                // Each group's buttons are sorted with the same comparator as the full list, so a
                // group's first button is also its earliest member in pdfFormFields. Its index is
                // therefore unchanged by the removeAll below. Example: for [A, R1, B, R2] with R1
                // and R2 in one group, the index is 1, removal leaves [A, B], and insertion gives
                // [A, R1, R2, B].
                Collections.sort(pdfFormFields, new PdfFormFieldComparator());
                for (RadioButtonGroup radioButtonGroup : pdfFormsGroup.mRadioButtonGroups) {
                    Collections.sort(radioButtonGroup.getRadioButtons(), new PdfFormFieldComparator());
                }
                // place radio buttons consequently one after another
                for (RadioButtonGroup radioButtonGroup : pdfFormsGroup.mRadioButtonGroups) {
                    int firstRadioButtonIndex = pdfFormFields.indexOf(radioButtonGroup.getRadioButtons().get(0));
                    pdfFormFields.removeAll(radioButtonGroup.getRadioButtons());
                    pdfFormFields.addAll(firstRadioButtonIndex, radioButtonGroup.getRadioButtons());
                }

                pdfFormsGroup.setFormFields(pdfFormFields);
                // Runs only after the fields are stored, because initOnScreenValues reads
                // mFormFields.
                pdfFormsGroup.initOnScreenValues();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            SIGNificantLog.d("pdfFormsGroupElement FromXmlElement, error: " + ex.getLocalizedMessage());

            throw new IllegalArgumentException("Parsing pdfFormsGroupElement: incorrect.");
        }
        return pdfFormsGroup;
    }

    /**
     * Produces a fillFormsGroupConfiguration wrapper, with ignoreException set to "0", around the
     * pdfFormsGroup element. FromXmlElement expects the inner element, not this wrapper. Radio
     * groups are not written separately, since their buttons are already in the field list. Fields
     * whose toXmlElement returns null are skipped.
     */
    public Element toXmlElement() {
        Element element = new Element(PdfFormsGroup.XmlNameConfig);
        element.setAttribute(new Attribute(PdfFormsGroup.XmlNameIgnoreException, "0"));
        Element subElement = new Element(PdfFormsGroup.XmlName);
        subElement.setAttribute(new Attribute(PdfFormsGroup.XmlNameId, this.mId));

        element.addContent(subElement);

        for (PdfFormField formField : this.mFormFields) {
            Element curFormFieldElement = formField.toXmlElement();
            if (curFormFieldElement != null) {
                subElement.addContent(curFormFieldElement);
            }
        }

        return element;
    }

    @Override
    public String toString() {
        // JDOM's Element.toString gives a short description of the wrapper element, not the
        // serialized XML of its content.
        return this.toXmlElement().toString();
    }

    public void setRadioButtonGroups(ArrayList<RadioButtonGroup> radioButtonGroups) {
        mRadioButtonGroups = radioButtonGroups;
    }

    public ArrayList<RadioButtonGroup> getRadioButtonGroups() {
        return mRadioButtonGroups;
    }

    /**
     * Linear search by name. On a miss it creates and registers an empty group, so it never
     * returns null.
     */
    public RadioButtonGroup getRadioButtonGroup(String groupName) {
        for (RadioButtonGroup radioButtonGroup : mRadioButtonGroups) {
            if (radioButtonGroup.getGroupName().equals(groupName)) {
                return radioButtonGroup;
            }
        }
        final RadioButtonGroup newRadioButtonGroup = new RadioButtonGroup(groupName);
        mRadioButtonGroups.add(newRadioButtonGroup);
        return newRadioButtonGroup;
    }

    public boolean hasAtLeastOneRequiredForm() {
        if (mFormFields == null) {
            return false;
        }
        for (PdfFormField formField : mFormFields) {
            if (formField.isRequired()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Radio buttons count as filled when their whole group is done, so every button of a finished
     * group adds one. Zero filled fields give 0, which also avoids dividing by zero when the list
     * is empty. Example with 4 fields and 1 required: 2 filled fields that are not required give
     * 2*100/4 = 50. Once the required field is filled, the result is 100. With no required fields,
     * any filled field gives 100. Integer division floors, so 1 filled of 3 gives 33.
     */
    public int calculateFinishPercentage() {
        int filledAmount = 0;
        int fieldsAmount = 0;
        int filledRequiredAmount = 0;
        int requiredAmount = 0;

        for (PdfFormField field : mFormFields) {
            // 1. Check whether field is filled. Additionally check if it's
            // required.
            if (field.getType() == PdfFormFieldType.radioButton
                    ? getRadioButtonGroup(((RadioButton) field).getGroupName()).isDone()
                    : field.isDone()) {
                ++filledAmount;
                if (field.isRequired()) {
                    ++filledRequiredAmount;
                }
            }
            ++fieldsAmount;

            // 2. Check if field is required.
            if (field.isRequired()) {
                ++requiredAmount;
            }
        }
        if (filledAmount == ZERO_PERCENT) {
            return ZERO_PERCENT;
        }
        if (requiredAmount > 0) {
            if (filledRequiredAmount == requiredAmount) {
                return HUNDRED_PERCENT;
            } else {
                return (filledAmount * HUNDRED_PERCENT) / fieldsAmount;
            }
        } else {
            return HUNDRED_PERCENT;
        }

    }

    // Parcelable implementation
    public static final Parcelable.Creator<PdfFormsGroup> CREATOR = new Parcelable.Creator<PdfFormsGroup>() {
        public PdfFormsGroup createFromParcel(Parcel in) {
            return new PdfFormsGroup(in);
        }

        public PdfFormsGroup[] newArray(int size) {
            return new PdfFormsGroup[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the sequence the Parcel constructor reads: id, fields, groups, flags.
        dest.writeString(mId);

        // A null list is written as an empty array, and a null mId is written as is.
        Parcelable[] pdfFormFieldsParcelable = new Parcelable[mFormFields == null ? 0 : mFormFields.size()];
        dest.writeParcelableArray(mFormFields == null ? pdfFormFieldsParcelable : mFormFields.toArray(pdfFormFieldsParcelable), flags);

        Parcelable[] radioButtonsParcelable = new Parcelable[mRadioButtonGroups == null ? 0 : mRadioButtonGroups.size()];
        dest.writeParcelableArray(mRadioButtonGroups == null ? radioButtonsParcelable : mRadioButtonGroups.toArray(radioButtonsParcelable), flags);

        boolean[] booleans = new boolean[2];
        booleans[0] = mIsEnabled;
        booleans[1] = mIsFinished;
        dest.writeBooleanArray(booleans);
    }

    /**
     * Returns null, not an empty list, for null or empty input. Each element is cast, so a
     * non-PdfFormsGroup entry throws ClassCastException.
     */
    public static ArrayList<PdfFormsGroup> convertParcelableArrayList2PdfFormsGroupArrayList(ArrayList<Parcelable> p) {

        ArrayList<PdfFormsGroup> pdfFormsGroup4Intent = null;

        if (p != null && p.size() > 0) {
            pdfFormsGroup4Intent = new ArrayList<PdfFormsGroup>();

            for (Parcelable tempItem : p) {
                pdfFormsGroup4Intent.add((PdfFormsGroup) tempItem);
            }
        }

        return pdfFormsGroup4Intent;
    }

    /**
     * Delegates to the private copy constructor, which copies the fields and radio groups element
     * by element.
     */
    public PdfFormsGroup getDeepCopy() {
        return new PdfFormsGroup(this);
    }
}
