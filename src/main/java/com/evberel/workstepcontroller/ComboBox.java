/*
 * Models a PDF combo-box form field whose value is either one of its list items or, when the field
 * is editable, a free-text custom value. Each part of that value is kept three times: persisted,
 * on-screen for the UI to edit, and initial as parsed. initOnScreenValue copies persisted to
 * on-screen, and persistOnScreenValue copies it back. hasChangedOnScreen compares on-screen with
 * persisted, while hasChanged compares persisted with initial and decides whether toXmlElement
 * emits anything. FromXmlElement, the Parcel constructor, Java serialization and getDeepCopy all
 * rebuild the same fields, and the Parcel read order must match writeToParcel exactly.
 */
package com.evberel.workstepcontroller;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.PdfFormFieldType;
import com.evberel.helper.SIGNificantLog;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Element;

public class ComboBox extends PdfFormField {
    private static final long serialVersionUID = 5195102116045481420L;

    public static final String XmlRootNode = "comboBox";

    public static final String XmlName = "comboBox";
    public static final String XmlNameIsEditable = "isEditable";
    public static final String XmlNameValue = "value";
    public static final String XmlNameItems = "items";

    private boolean mIsEditable;
    /**
     * The custom value and its selected flag come in three copies: persisted (mCustomValue),
     * on-screen (…OnScreen) and initial (…Initial). The initial copies are set from XML only in
     * FromXmlElement and copied by the Parcel constructor and getDeepCopy.
     */
    private String mCustomValue;
    private String mCustomValueOnScreen;
    private String mCustomValueInitial;
    private boolean mCustomValueSelected;
    private boolean mCustomValueSelectedOnScreen;
    private boolean mCustomValueSelectedInitial;

    /**
     * initOnScreenValue, persistOnScreenValue, isDone, toXmlElement, hasChanged and
     * hasChangedOnScreen loop over this list with no null check, so it must be non-null before
     * they run.
     */
    private ArrayList<ListBoxItem> mItems;

    public ComboBox() {
        super();
        initialize();
        setType(PdfFormFieldType.comboBox);
    }

    public boolean isEditable() {
        return mIsEditable;
    }

    public void setEditable(boolean mIsEditable) {
        this.mIsEditable = mIsEditable;
    }

    public String getCustomValue() {
        return mCustomValue;
    }

    public void setCustomValue(String mCustomValue) {
        this.mCustomValue = mCustomValue;
    }

    public String getCustomValueOnScreen() {
        return mCustomValueOnScreen;
    }

    public void setCustomValueOnScreen(String mCustomValueOnScreen) {
        this.mCustomValueOnScreen = mCustomValueOnScreen;
    }

    public boolean isCustomValueSelected() {
        return mCustomValueSelected;
    }

    public void setCustomValueSelected(boolean mCustomValueSelected) {
        this.mCustomValueSelected = mCustomValueSelected;
    }

    public boolean isCustomValueSelectedOnScreen() {
        return mCustomValueSelectedOnScreen;
    }

    public void setCustomValueSelectedOnScreen(boolean mCustomValueSelectedOnScreen) {
        this.mCustomValueSelectedOnScreen = mCustomValueSelectedOnScreen;
    }

    public ArrayList<ListBoxItem> getItems() {
        return mItems;
    }

    public void setItems(ArrayList<ListBoxItem> mItems) {
        this.mItems = mItems;
    }

    public boolean isEmpty() {
        // An editable field with no items is not empty, because the user can still type a custom
        // value.
        return (!this.mIsEditable && (this.mItems == null || this.mItems.isEmpty()));
    }

    @Override
    public void initOnScreenValue() {
        // Starts the UI from the persisted state, for the custom value and for every item.
        this.mCustomValueSelectedOnScreen = this.mCustomValueSelected;
        this.mCustomValueOnScreen = this.mCustomValue;

        for (ListBoxItem item : this.mItems) {
            item.initOnScreenValue();
        }
    }

    @Override
    public void persistOnScreenValue() {
        // Commits the on-screen edits back to the persisted fields; hasChanged then compares them
        // with the initial values.
        this.mCustomValueSelected = this.mCustomValueSelectedOnScreen;
        this.mCustomValue = this.mCustomValueOnScreen;

        for (ListBoxItem item : this.mItems) {
            item.persistOnScreenValue();
        }
    }

    @Override
    public boolean isDone() {
        // Check Custom Value
        if (this.mIsEditable && (this.mCustomValueSelected && this.mCustomValue != null && this.mCustomValue.trim().length() > 0)) return true;

        // Check if a value is selected
        for (int i = 0; i < this.mItems.size(); i++) {
            // Any selected item completes the field, whether or not it is editable.
            if (this.mItems.get(i).isSelected()) return true;
        }

        return false;
    }

    /* **********************************************************************
     * Utility functions
     * **********************************************************************/
    public String[] getItemTitles() {
        // Titles are the items' screen values in list order, so index i here matches
        // mItems.get(i).
        String[] listItems = new String[this.mItems.size()];
        for (int i = 0; i < this.mItems.size(); i++) {
            listItems[i] = this.mItems.get(i).getScreenValue();
        }
        return listItems;
    }

    public static ComboBox FromXmlElement(Element element) throws IllegalArgumentException, UnsupportedWorkstepinformationException, InvalidWorkstepinformationException {
        // Initialization
        ComboBox comboBox = new ComboBox();

        // Proof, if this element is a valid comboBox XML-Node
        if (element.getName().equals(XmlRootNode)) {
            // Check whether there are child nodes or not
            List<Element> children = element.getChildren();
            if (!children.isEmpty()) {
                // Requires at least one child; common input-field settings are read from the same
                // element before the combo-box-specific children.
                comboBox.SetDefaultInputElementParametersFromXmlElement(element);

                try {
                    // jdom2's getChildTextTrim returns null for a missing child, so a missing
                    // isEditable here ends in a NullPointerException, which is reported as
                    // InvalidWorkstepinformationException.
                    comboBox.setEditable(element.getChildTextTrim(XmlNameIsEditable).equalsIgnoreCase("1"));
                    String selectedItem = element.getChildTextTrim(XmlNameValue);
                    List<Element> items = element.getChild(XmlNameItems).getChildren("item");
                    if (items != null) {
                        ArrayList<ListBoxItem> listItems = new ArrayList<>();
                        boolean isCustomValueSelected = false;
                        for (int i = 0; i < items.size(); ++i) {
                            listItems.add(ListBoxItem.FromXmlElement(items.get(i)));
                            // The flag turns true once any parsed item's value equals the stored
                            // value text.
                            if (listItems.get(i).getValue().equals(selectedItem)) isCustomValueSelected = true;
                        }
                        // The stored value becomes a custom value only if the field is editable,
                        // no item's value matched and the text is non-empty. For example, with
                        // items "A" and "B" and value "C", "C" becomes the selected custom value,
                        // while value "B" leaves the custom value unset. The initial copies are
                        // set to the same values so that hasChanged starts out false.
                        if (comboBox.isEditable() && !isCustomValueSelected && selectedItem != null && selectedItem.length() > 0) {
                            comboBox.setCustomValue(selectedItem);
                            comboBox.mCustomValueInitial = comboBox.mCustomValue;
                            comboBox.setCustomValueSelected(true);
                            comboBox.mCustomValueSelectedInitial = comboBox.mCustomValueSelected;
                        }
                        comboBox.setItems(listItems);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    SIGNificantLog.d("comboBoxElement FromXmlElement, error: " + e.getLocalizedMessage());
                    // IllegalArgumentException from parsing maps to
                    // UnsupportedWorkstepinformationException; every other exception below maps to
                    // InvalidWorkstepinformationException.
                    throw new UnsupportedWorkstepinformationException("Parsing comboBoxElement: incorrect.");
                } catch (Exception e) {
                    e.printStackTrace();
                    SIGNificantLog.d("comboBoxElement FromXmlElement, error: " + e.getLocalizedMessage());
                    throw new InvalidWorkstepinformationException("Parsing comboBoxElement: incorrect.");
                }
            } else {
                // Thrown outside the try, so it reaches the caller as a plain
                // IllegalArgumentException.
                throw new IllegalArgumentException("Parsing comboBoxElement: No child nodes");
            }
        } else
            throw new IllegalArgumentException("Parsing comboBoxElement: Wrong Root Element found: " + element.getName());
        return comboBox;
    }

    @Override
    public Element toXmlElement() {
        // Returns null when nothing has changed since parsing, so callers must skip null results.
        if (this.hasChanged()) {
            Element comboBoxNode = new Element(XmlRootNode);

            // Set Attributes with Informations about this element
            // - id of formField
            comboBoxNode.setAttribute(new Attribute("id", this.getId()));
            // - DocRefNumber
            comboBoxNode.setAttribute(new Attribute("DocRefNumber", String.valueOf(this.getDocRefNumber())));

            // Set Value
            Element xmlSetValue = new Element(XmlNameValue);
            // Unlike isDone, the custom value is not trimmed here, so a value of spaces is still
            // written. Otherwise the key of the first selected item is written; with no selection,
            // the value element stays empty.
            if (this.mIsEditable && this.mCustomValueSelected && this.mCustomValue != null && this.mCustomValue.length() > 0) {
                xmlSetValue.setText(this.mCustomValue);
            } else {
                for (ListBoxItem item: this.mItems)
                {
                    if (item.isSelected())
                    {
                        xmlSetValue.setText(item.getKey());
                        break;
                    }
                }
            }
            comboBoxNode.addContent(xmlSetValue);

            return comboBoxNode;
        }
        return null;
    }

    /* **********************************************************************
     * Title shown as the selected item
     * **********************************************************************/
    public String getSpinnerTitle() {
        // If Custom Value exists -> display custom value instead of selected item
        String spinnerTitle;

        // Reads the on-screen state, not the persisted state, so the title shows edits before they
        // are persisted; it returns "" when nothing is selected.
        if (this.mIsEditable && this.mCustomValueSelectedOnScreen) {
            spinnerTitle = this.mCustomValueOnScreen;
        } else {
            spinnerTitle = "";
            for (int i = 0; i < this.mItems.size(); i++) {
                ListBoxItem item = this.mItems.get(i);
                if (item.isSelectedOnScreen()) {
                    spinnerTitle = item.getScreenValue();
                    break;
                }
            }
        }
        return spinnerTitle;
    }

    /**
     * Read order must mirror writeToParcel: superclass fields, three strings, a four-entry boolean
     * array, then the item array. A null list from the converter is replaced with an empty one.
     */
    public ComboBox(Parcel in) {
        this.readFromParcel(in);
        this.mCustomValue = in.readString();
        this.mCustomValueOnScreen = in.readString();
        this.mCustomValueInitial = in.readString();
        boolean[] booleanArray = new boolean[4];
        in.readBooleanArray(booleanArray);
        this.mIsEditable = booleanArray[0];
        this.mCustomValueSelected = booleanArray[1];
        this.mCustomValueSelectedOnScreen = booleanArray[2];
        this.mCustomValueSelectedInitial = booleanArray[3];
        Parcelable[] parcelableItems = in.readParcelableArray(ListBoxItem.class.getClassLoader());
        this.mItems = ListBoxItem.convertParcelableArrayList2ListBoxItemArrayList(new ArrayList<Parcelable>(Arrays.asList(parcelableItems)));
        if (this.mItems == null) {
            this.mItems = new ArrayList<ListBoxItem>();
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(this.mCustomValue);
        out.writeString(this.mCustomValueOnScreen);
        out.writeString(this.mCustomValueInitial);
        // Index order in this array is the contract the Parcel constructor reads by.
        out.writeBooleanArray(new boolean[]{this.mIsEditable, this.mCustomValueSelected, this.mCustomValueSelectedOnScreen, this.mCustomValueSelectedInitial});
        Parcelable[] parcelableItems = new Parcelable[this.mItems.size()];
        // The pre-sized array is filled by toArray, so its length equals the item count.
        out.writeParcelableArray(this.mItems.toArray(parcelableItems), flags);
    }

    @Override
    public PdfFormField getDeepCopy(PdfFormsGroup formsGroup) {
        // Items are rebuilt through the ListBoxItem copy constructor, so edits to the copy's item
        // list and items leave the original's untouched, and a null list stays null. Paint, RectF
        // and Matrix are constructed anew and the positions cloned. The copy joins the caller's
        // formsGroup, not the original's.
        ComboBox deepCopy = new ComboBox();
        deepCopy.mIsEditable = this.mIsEditable;
        deepCopy.mCustomValue = this.mCustomValue;
        deepCopy.mCustomValueOnScreen = this.mCustomValueOnScreen;
        deepCopy.mCustomValueInitial = this.mCustomValueInitial;
        deepCopy.mCustomValueSelected = this.mCustomValueSelected;
        deepCopy.mCustomValueSelectedOnScreen = this.mCustomValueSelectedOnScreen;
        deepCopy.mCustomValueSelectedInitial = this.mCustomValueSelectedInitial;

        if (this.mItems != null)
        {
            ArrayList<ListBoxItem> listItems = new ArrayList<>();
            for (int i = 0; i < this.mItems.size(); i++) {
                listItems.add(new ListBoxItem(this.mItems.get(i)));
            }
            deepCopy.mItems = listItems;
        }
        else
        {
            deepCopy.mItems = null;
        }

        deepCopy.setId(this.getId());
        deepCopy.setPositionX(this.getPositionX());
        deepCopy.setPositionY(this.getPositionY());
        deepCopy.setHeight(this.getHeight());
        deepCopy.setWidth(this.getWidth());
        deepCopy.setPositionPage(this.getPositionPage());
        deepCopy.setReadonly(this.isReadonly());
        deepCopy.setRequired(this.isRequired());
        deepCopy.setCustomOrder(this.getCustomOrder());
        deepCopy.setType(this.getType());
        deepCopy.setFormsGroup(formsGroup);
        deepCopy.setDocRefNumber(this.getDocRefNumber());
        deepCopy.setPaint(new Paint(this.getPaint()));
        deepCopy.setOldScreenTextSize(this.getOldScreenTextSize());
        deepCopy.setDocTextSize(this.getDocTextSize());
        deepCopy.setScreenRect(new RectF(this.getScreenRect()));
        deepCopy.setDocRect(new RectF(this.getDocRect()));
        deepCopy.setScreenPos(this.getScreenPos().clone());
        deepCopy.setOldScreenPos(this.getOldScreenPos().clone());
        deepCopy.setDocPos(this.getDocPos().clone());
        deepCopy.setSelected(this.isSelected());
        deepCopy.setDocmatrix(new Matrix(this.getDocmatrix()));
        return deepCopy;
    }

    /**
     * Returns null, not an empty list, for null or empty input; an element that is not a ComboBox
     * throws ClassCastException.
     */
    public static ArrayList<ComboBox> convertParcelableArrayList2ComboBoxArrayList(ArrayList<Parcelable> parcelableArrayList) {
        ArrayList<ComboBox> comboBoxList = null;
        if (parcelableArrayList != null && parcelableArrayList.size() > 0) {
            comboBoxList = new ArrayList<>();
            for (Parcelable parcelable : parcelableArrayList) {
                comboBoxList.add((ComboBox) parcelable);
            }
        }
        return comboBoxList;
    }

    @Override
    public boolean hasChangedOnScreen() {
        // Custom-value differences count only when the field is editable. The text is compared
        // only while the on-screen selection is set, with a null-safe equality check. After that,
        // any item whose on-screen selection differs counts.
        if (this.mIsEditable && this.mCustomValueSelected != this.mCustomValueSelectedOnScreen) return true;
        if (this.mIsEditable && this.mCustomValueSelectedOnScreen && (this.mCustomValue == null ? this.mCustomValueOnScreen != null : !this.mCustomValue.equals(this.mCustomValueOnScreen))) return true;

        for (ListBoxItem item : this.mItems)
        {
            if (item.isSelectedOnScreen() != item.isSelected()) return true;
        }
        return false;
    }

    @Override
    public boolean hasChanged() {
        // Same checks as hasChangedOnScreen, but persisted against initial; the custom text
        // matters only while the persisted selection is set.
        if (this.mIsEditable && this.mCustomValueSelected != this.mCustomValueSelectedInitial)
            return true;
        if (this.mIsEditable && this.mCustomValueSelected && (this.mCustomValue == null ? this.mCustomValueInitial != null : !this.mCustomValue.equals(this.mCustomValueInitial)))
            return true;

        for (ListBoxItem item : this.mItems)
        {
            if (item.isSelectedInitial() != item.isSelected()) return true;
        }
        return false;
    }

    /**
     * Default serialization writes the non-transient fields, then serialize adds more; readObject
     * must read in the same two steps and order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        serialize(out);
    }
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        deserialize(in);
    }

    /**
     * Android's parcel machinery uses this CREATOR to rebuild instances through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<ComboBox> CREATOR = new Parcelable.Creator<ComboBox>() {
        public ComboBox createFromParcel(Parcel in) {
            return new ComboBox(in);
        }

        public ComboBox[] newArray(int size) {
            return new ComboBox[size];
        }
    };



}
