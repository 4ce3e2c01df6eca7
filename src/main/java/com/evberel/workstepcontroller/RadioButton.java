/*
 * A radio-button form field that keeps three checked flags: the persisted state, the on-screen
 * state edited in the UI, and the state read from XML. initOnScreenValue and persistOnScreenValue
 * copy between the persisted and on-screen flags, and hasChanged compares the persisted flag with
 * the initial one. toXmlElement produces output only for a button that has changed and is checked.
 * The field is carried by XML parsing, by Parcel (the constructor and writeToParcel use a matching
 * order) and by Java serialization. getDeepCopy builds an independent copy bound to a given forms
 * group.
 */
package com.evberel.workstepcontroller;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.PdfFormFieldType;
import com.evberel.helper.SIGNificantLog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.jdom2.Attribute;
import org.jdom2.Element;

public class RadioButton extends PdfFormField
{

	private static final long serialVersionUID = 1142483174049508155L;

	/**
	 * FromXmlElement requires this element name; the radioButtonGroup and selectedItemId names are
	 * used only for the output of toXmlElement.
	 */
	public static final String XmlRootNode = "radioButton";
	public static final String XmlName = "radioButton";
	public static final String XmlNameIsChecked = "isChecked";
	public static final String XmlNameValue = "value";
	public static final String XmlNameIsSelectUnison = "isSelectUnison";
	public static final String XmlNameGroupName = "groupName";

	public static final String XmlNameRadioButtonGroup = "radioButtonGroup";
	public static final String XmlNameSelectedItemId = "selectedItemId";

	/**
	 * The Android framework uses this entry point to rebuild RadioButtons through the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<RadioButton> CREATOR = new Parcelable.Creator<RadioButton>()
	{
		public RadioButton createFromParcel(Parcel p)
		{
			return new RadioButton(p);
		}

		public RadioButton[] newArray(int size)
		{
			return new RadioButton[size];
		}
	};

	/**
	 * persistent booleans if the radioButton is selected
	 */
	boolean mIsChecked;
	/**
	 * on screen booleans if the radioButton is selected
	 */
	boolean mIsCheckedOnScreen;
	/**
	 * booleans to check if the initial radioButton was selected. This is to distinguish new
	 * selections from the old ones.
	 */
	boolean mIsCheckedInitial;

	/**
	 * Indicates if the fill-out should set all radiobuttons to checked that belong to the group.
	 */
	private boolean mIsSelectUnison;
	private String mValue;
	/**
	 * holds the group name of the radioButtons
	 */
	private String mGroupName;

	/**
	 * The Parcel constructor does not go through here; it restores its whole state from the parcel
	 * instead.
	 */
	public RadioButton()
	{
		initialize();
		this.setType(PdfFormFieldType.radioButton);
	}

	public boolean isChecked()
	{
		return mIsChecked;
	}

	/**
	 * Changes only the persisted flag; hasChanged then compares it with the flag read from XML.
	 */
	public void setChecked(boolean isChecked)
	{
		this.mIsChecked = isChecked;
	}
	
	public boolean isCheckedOnScreen() {
		return mIsCheckedOnScreen;
	}

	/**
	 * Changes only the on-screen flag, which persistOnScreenValue later copies into mIsChecked.
	 */
	public void setCheckedOnScreen(boolean isCheckedOnScreen) {
		this.mIsCheckedOnScreen = isCheckedOnScreen;
	}
	
	public boolean isSelectUnison() {
		return mIsSelectUnison;
	}

	public void setSelectUnison(boolean isSelectUnison) {
		this.mIsSelectUnison = isSelectUnison;
	}

	public String getGroupName() {
		return mGroupName;
	}

	public void setGroupName(String groupName) {
		this.mGroupName = groupName;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		this.mValue = value;
	}

	/**
	 * @see com.evberel.workstepcontroller.PdfFormField#initOnScreenValue()
	 */
	@Override
	public void initOnScreenValue()
	{
		// Resets the on-screen flag to the persisted one, discarding any on-screen change that was
		// not persisted.
		this.mIsCheckedOnScreen = this.mIsChecked;
	}

	/**
	 * @see com.evberel.workstepcontroller.PdfFormField#persistOnScreenValue()
	 */
	@Override
	public void persistOnScreenValue()
	{
		// Commits the on-screen choice. Afterwards hasChangedOnScreen is false, and hasChanged is
		// true if the result differs from the parsed value.
		this.mIsChecked = this.mIsCheckedOnScreen;
	}

	/**
	 * Rejects a wrong element name or an element with no children, reads the base field
	 * parameters, then reads the four radio-specific children.
	 */
	public static RadioButton FromXmlElement(org.jdom2.Element mRadioButton) throws IllegalArgumentException
	{
		RadioButton radioButton = new RadioButton();

		// we did not find the correct Root Element
		if (!mRadioButton.getName().equals(XmlRootNode))
			throw new IllegalArgumentException("Parsing radioButtonElement: Wrong Root Element found: "
					+ mRadioButton.getName());

		if (mRadioButton.getChildren().isEmpty())
			throw new IllegalArgumentException("Parsing radioButtonElement: No child nodes");

		radioButton.SetDefaultInputElementParametersFromXmlElement(mRadioButton);
		try
		{
			// getChildTextTrim returns null for a missing child, so a missing isChecked or
			// isSelectUnison makes equalsIgnoreCase throw. That is rethrown below as
			// IllegalArgumentException, while a missing value or groupName just leaves null.
			radioButton.setChecked(mRadioButton.getChildTextTrim(XmlNameIsChecked).equalsIgnoreCase("1"));
			// Recording the initial state right after setChecked makes hasChanged false for a
			// freshly parsed button, so only later changes produce output.
			radioButton.mIsCheckedInitial = radioButton.isChecked();

			radioButton.setValue(mRadioButton.getChildTextTrim(XmlNameValue));
			radioButton.setSelectUnison(mRadioButton.getChildTextTrim(XmlNameIsSelectUnison).equalsIgnoreCase("1"));
			radioButton.setGroupName(mRadioButton.getChildTextTrim(XmlNameGroupName));
		}
		catch (Exception e)
		{
			SIGNificantLog.d("radioButtonElement FromXmlElement, error: " + e.getLocalizedMessage());
			// The original exception is only logged at debug level; it is not chained.
			throw new IllegalArgumentException("Parsing radioButtonElement: incorrect.");
		}

		return radioButton;

	}

	@Override
	public Element toXmlElement()
	{
		Element element = null;

		// Example: a button parsed with isChecked 0, then checked and persisted, has mIsChecked
		// true and initial false. It yields a group element whose id is the group name and whose
		// selectedItemId is this button's id. A button unchecked from an initially checked state
		// has changed but is not checked, so it yields null.
		if (this.hasChanged() && this.isChecked())
		{
			element = new Element(XmlNameRadioButtonGroup);
			element.setAttribute(new Attribute("id", this.getGroupName()));
			element.setAttribute(new Attribute("DocRefNumber", String
					.valueOf(this.getDocRefNumber())));

			Element selectedItemId = new Element(XmlNameSelectedItemId);
			selectedItemId.setText(this.getId());
			element.addContent(selectedItemId);
		}

		return element;
	}

	public RadioButton(Parcel in)
	{
		// The base state is read first. The sequence mirrors writeToParcel: base part, four
		// booleans, value, group name, so changing one side requires changing the other.
		this.readFromParcel(in);
		// The length 4 must equal the length of the array written by writeToParcel.
		boolean[] booleanArray = new boolean[4];
		in.readBooleanArray(booleanArray);
		this.mIsChecked = booleanArray[0];
		this.mIsCheckedOnScreen = booleanArray[1];
		this.mIsCheckedInitial = booleanArray[2];
		this.mIsSelectUnison = booleanArray[3];
		this.mValue = in.readString();
		this.mGroupName = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The base part is written first so that readFromParcel in the Parcel constructor finds it
		// at the start.
		super.writeToParcel(dest, flags);
		boolean[] booleanArray =
		{ this.mIsChecked, this.mIsCheckedOnScreen, this.mIsCheckedInitial, this.mIsSelectUnison };
		dest.writeBooleanArray(booleanArray);
		dest.writeString(this.mValue);
		dest.writeString(this.mGroupName);
	}

	/**
	 * creates deep copy of object
	 */
	@Override
	public PdfFormField getDeepCopy(final PdfFormsGroup formsgroup)
	{
		// the overrides below read and write the state of the copy
		RadioButton field = new RadioButton()
		{
			// The copy is an anonymous subclass, so getClass() on it is not RadioButton.class,
			// although instanceof RadioButton holds. These overrides repeat the base class
			// behaviour.
			@Override
			public void initOnScreenValue()
			{
				this.mIsCheckedOnScreen = this.mIsChecked;
			}

			@Override
			public void persistOnScreenValue()
			{
				this.mIsChecked = this.mIsCheckedOnScreen;
			}
			
			@Override
			public boolean hasChangedOnScreen() {
				return this.mIsChecked != this.mIsCheckedOnScreen;
			}
			
			@Override
			public boolean hasChanged() {
				return this.mIsChecked != this.mIsCheckedInitial;
			}

			/** 
			 * radiobuttons are always done and do not need to be worked on
			 */
			@Override
			public boolean isDone()
			{
				return true;
			}

			@Override
			public Element toXmlElement()
			{
				Element element = null;

				// hasChanged compares the copy's flags, and the id and group name written come
				// from the copy.
				if (this.hasChanged() && this.isChecked())
				{
					element = new Element(XmlNameRadioButtonGroup);
					element.setAttribute(new Attribute("id", this.getGroupName()));
					element.setAttribute(new Attribute("DocRefNumber", String
							.valueOf(this.getDocRefNumber())));

					Element selectedItemId = new Element(XmlNameSelectedItemId);
					selectedItemId.setText(this.getId());
					element.addContent(selectedItemId);
				}

				return element;
			}
		};
		// The flags are copied after construction, so the copy has the same persisted, on-screen
		// and initial state and hasChanged gives the same answer as for the source.
		field.mIsChecked = mIsChecked;
		field.mIsCheckedOnScreen = mIsCheckedOnScreen;
		field.mIsCheckedInitial = mIsCheckedInitial;
		field.mIsSelectUnison = mIsSelectUnison;
		field.mValue = mValue;
		field.mGroupName = mGroupName;

		((PdfFormField) field).setId(this.getId());
		((PdfFormField) field).setPositionX(this.getPositionX());
		((PdfFormField) field).setPositionY(this.getPositionY());
		((PdfFormField) field).setHeight(this.getHeight());
		((PdfFormField) field).setWidth(this.getWidth());
		((PdfFormField) field).setPositionPage(this.getPositionPage());
		((PdfFormField) field).setReadonly(this.isReadonly());
		((PdfFormField) field).setRequired(this.isRequired());
		((PdfFormField) field).setCustomOrder(this.getCustomOrder());
		((PdfFormField) field).setType(this.getType());

		((PdfFormField) field).setFormsGroup(formsgroup);
		((PdfFormField) field).setDocRefNumber(this.getDocRefNumber());
		((PdfFormField) field).setPaint(new Paint(this.getPaint()));
		((PdfFormField) field).setOldScreenTextSize(this.getOldScreenTextSize());
		((PdfFormField) field).setDocTextSize(this.getDocTextSize());
		((PdfFormField) field).setScreenRect(new RectF(this.getScreenRect()));
		((PdfFormField) field).setDocRect(new RectF(this.getDocRect()));

		((PdfFormField) field).setScreenPos((float[]) this.getScreenPos().clone());
		((PdfFormField) field).setOldScreenPos((float[]) this.getOldScreenPos().clone());
		((PdfFormField) field).setDocPos((float[]) this.getDocPos().clone());

		((PdfFormField) field).setSelected(this.isSelected());
		((PdfFormField) field).setDocmatrix(new Matrix(this.getDocmatrix()));

		// The base fields are set through setters. Paint, RectF, Matrix and the position arrays
		// are newly built or cloned, so changing the copy's geometry leaves the source alone. The
		// forms group is the parameter, not the source's group.
		return field;
	}

	/**
	 * casts the parcelables back to radio buttons; returns null for a null or empty list
	 * 
	 * @param mParcelableRadioButtons
	 * @return
	 */
	public static ArrayList<RadioButton> convertParcelableArrayList2RadioButtonArrayList(
			ArrayList<Parcelable> mParcelableRadioButtons)
	{
		ArrayList<RadioButton> mRadioButtons = null;
		if (null != mParcelableRadioButtons && mParcelableRadioButtons.size() > 0)
		{
			mRadioButtons = new ArrayList<RadioButton>();

			// cast each parcelable back to a RadioButton
			for (Parcelable p : mParcelableRadioButtons)
			{
				// The cast throws ClassCastException if any element is not a RadioButton.
				mRadioButtons.add((RadioButton) p);
			}

		}
		return mRadioButtons;
	}
	
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
	    //default serialization 
	    oos.defaultWriteObject();
	    // Writes extra state after the default fields; readObject must call deserialize after
	    // defaultReadObject so that both sides use the same order.
	    serialize(oos);
	}
	 
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		//default deserialization
	    ois.defaultReadObject();
	    deserialize(ois);
	}

	@Override
	public boolean hasChangedOnScreen()
	{
		// True while an on-screen edit has not yet been persisted.
		return mIsChecked != mIsCheckedOnScreen;
	}

	@Override
	public boolean hasChanged()
	{
		// Compares with the state parsed from XML, not with the on-screen state.
		return mIsChecked != mIsCheckedInitial;
	}

	/**
	 * radiobuttons are always done and do not need to be worked on
	 */
	@Override
	public boolean isDone()
	{
		return true;
	}

}
