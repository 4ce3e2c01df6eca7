package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Named set of radio buttons; the group counts as done once any member is persisted as checked.
 */
public class RadioButtonGroup implements Parcelable, Serializable {

	private static final long serialVersionUID = 9031578092281234471L;

	public static final Parcelable.Creator<RadioButtonGroup> CREATOR = new Parcelable.Creator<RadioButtonGroup>()
	{
		public RadioButtonGroup createFromParcel(Parcel p)
		{
			return new RadioButtonGroup(p);
		}

		public RadioButtonGroup[] newArray(int size)
		{
			return new RadioButtonGroup[size];
		}
	};

	private String mGroupName;

	private ArrayList<RadioButton> mRadioButtons;

	/*** CONSTRUCTOR ***********/

	public RadioButtonGroup(String groupName) {
		this.mGroupName = groupName;
		this.mRadioButtons = new ArrayList<RadioButton>();
	}

	/**
	 * Each button is deep copied against the new forms group; note the copies keep acting on the
	 * source buttons' flags.
	 */
	private RadioButtonGroup(final RadioButtonGroup source, final PdfFormsGroup formsgroup) {
		this.mGroupName = source.mGroupName;
		if (null == source.mRadioButtons)
		{
			this.mRadioButtons = null;
		}
		else
		{
			ArrayList<RadioButton> radioButtons = new ArrayList<RadioButton>();
			for (RadioButton radioButton : source.mRadioButtons)
			{
				radioButtons.add((RadioButton) radioButton.getDeepCopy(formsgroup));
			}

			this.mRadioButtons = radioButtons;
		}
	}

	public String getGroupName() {
		return mGroupName;
	}

	/*** FUNCTIONS *********/

	/**
	 * if one of the radio buttons is checked, this will return true and the group will be done
	 */
	public boolean isDone() {
		boolean done = false;
		for (RadioButton radioButton : this.mRadioButtons) {
			if (radioButton.isChecked()) {
				done = true;
				break;
			}
		}
		return done;
	}

	/**
	 * @return the mRadioButtons
	 */
	public ArrayList<RadioButton> getRadioButtons() {
		return mRadioButtons;
	}

	/**
	 * @param radioButton
	 *            the radio button to add
	 */
	public void addRadioButton(RadioButton radioButton) {
		this.mRadioButtons.add(radioButton);
	}

	/**
	 * sets the on screen state of all the radio buttons to false
	 */
	public void uncheckAll() {
		for (RadioButton button : this.mRadioButtons) {
			button.setCheckedOnScreen(false);
		}
	}

	/*** Imp of Parcelable ********/

	@Override
	public int describeContents() {
		return 0;
	}

	// constructor of the parceling pattern, rebuilding the class from its
	// parcel
	public RadioButtonGroup(Parcel in) {
		this.mGroupName = in.readString();
		Parcelable[] parcelables = in.readParcelableArray(RadioButton.class.getClassLoader());
		this.mRadioButtons = RadioButton
				.convertParcelableArrayList2RadioButtonArrayList(new ArrayList<Parcelable>(Arrays.asList(parcelables)));
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.mGroupName);
		// A null list, which the copy constructor can produce, is written as an empty array.
		Parcelable[] parcelables = new Parcelable[this.mRadioButtons == null ? 0 : this.mRadioButtons.size()];
		if (this.mRadioButtons != null)
			parcelables = this.mRadioButtons.toArray(parcelables);
		dest.writeParcelableArray(parcelables, flags);
	}
	
	public static ArrayList<RadioButtonGroup> convertParcelableArrayList2RadioButtonGroupArrayList(
			ArrayList<Parcelable> mParcelableRadioButtonGroups)
	{
		ArrayList<RadioButtonGroup> mRadioButtonGroups = null;
		if (null != mParcelableRadioButtonGroups && mParcelableRadioButtonGroups.size() > 0)
		{
			mRadioButtonGroups = new ArrayList<RadioButtonGroup>();

			// cast each parcelable back to a RadioButtonGroup
			for (Parcelable p : mParcelableRadioButtonGroups)
			{
				mRadioButtonGroups.add((RadioButtonGroup) p);
			}

		}
		return mRadioButtonGroups;
	}

	public RadioButtonGroup getDeepCopy(final PdfFormsGroup formsgroup) {
		return new RadioButtonGroup(this, formsgroup);
	}
}
