package com.evberel.workstepcontroller;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.CheckBoxEvalPolicy;
import com.evberel.enums.PdfFormFieldType;
import com.evberel.helper.SIGNificantLog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.jdom2.Attribute;
import org.jdom2.Element;

/** Represents a checkbox in a PDF document. */
public class CheckBox extends PdfFormField
{
	/** The XML-element name for a checkbox.*/
	public static final String XmlName = "checkBox";
	/** The XML-element name for a checkbox.*/
	public static final String XmlRootNode = XmlName;

	/** The XML-element attribute name for the id of a checkbox. */
	public static final String XmlNameId = "id";
	/** The XML-element name for the isChecked attribute of a checkbox. */
	public static final String XmlNameIsChecked = "isChecked";
	/** The XML-element attribute name for the required eval policy of a checkbox. */
	public static final String XmlRequiredEvalPolicy = "requiredEvalPolicy";

	private static final long serialVersionUID = -2214971454183489733L;

	/** The status of this checkbox in the document. */
	private boolean mIsChecked;

	/** The status of this checkbox as seen on the screen, which might differ from the real status */
	private boolean mIsCheckedOnScreen;

	/** The initial status of this checkbox in the document. */
	private boolean mIsCheckedInitial;

    /** The eval policy deciding whether a required checkbox has to be checked to count as done */
	private CheckBoxEvalPolicy mRequiredEvalPolicy;

	/** Indicates whether this form field's value has changed or not. */
	private boolean mHasChanged;

	public CheckBox()
	{
		super();
		initialize();
		setType(PdfFormFieldType.checkBox);
	}


	/**
	 * Gets whether the checkbox should appear marked or not in the working app.
	 * @return isChecked returns true if the checkbox is mIsChecked, false otherwise.
	 */
	public boolean isChecked()
	{
		return mIsChecked;
	}

	/**
	 * Sets whether the checkbox appears marked or not in the working app.
	 * @param isChecked The new status of the checkbox.
	 */
	public void setChecked(boolean isChecked)
	{
		mIsChecked = isChecked;
	}

	/**
	 * Gets whether the checkbox shall be marked or not when workstep data are committed.
	 * @return isCheckedOnScreen returns true if the checkbox is supposed to be checked, false otherwise.
	 */
	public boolean isCheckedOnScreen()
	{
		return mIsCheckedOnScreen;
	}

	public boolean isCheckedInitial()
	{
		return mIsCheckedInitial;
	}

	/**
	 * Sets whether the checkbox shall appear as marked or not when workstep data are committed.
	 * @param isCheckedOnScreen The new status of the checkbox.
	 */
	public void setCheckedOnScreen(boolean isCheckedOnScreen)
	{
		mIsCheckedOnScreen = isCheckedOnScreen;
	}



	/**
	* For documentation of this abstract method, @see PdfFormField#initOnScreenValue
	*/
	@Override
	public void initOnScreenValue()
	{
		mIsCheckedOnScreen = mIsChecked;
	}



	/**
	* For documentation of this abstract method, @see PdfFormField#persistOnScreenValue
	*/
	@Override
	public void persistOnScreenValue()
	{
		// The change flag compares against the document value before it is overwritten, so this
		// order matters.
		mHasChanged = mIsChecked != mIsCheckedOnScreen;
		mIsChecked = mIsCheckedOnScreen;
	}


    /** Gets the required eval policy for this form field */
    public CheckBoxEvalPolicy getRequiredEvalPolicy()
    {
        return mRequiredEvalPolicy;
    }

    /** Sets the required eval policy for this form field */
    public void setRequiredEvalPolicy(CheckBoxEvalPolicy requiredEvalPolicy)
    {
        mRequiredEvalPolicy = requiredEvalPolicy;
    }

    public boolean isDone()
    {
        // Only a required box with policy IsChecked needs to be checked; every other case,
        // including a null policy, counts as done.
        if (super.isRequired() && (this.mRequiredEvalPolicy != null) && (this.mRequiredEvalPolicy == CheckBoxEvalPolicy.IsChecked))
        {
            return mIsChecked;
        }
        else
        {
            return true;
        }
    }


	/**
	* For documentation of this abstract method, @see PdfFormField#hasChangedOnScreen
	*/
	@Override
	public boolean hasChangedOnScreen()
	{
        // Compares the document value with the on-screen value that persistOnScreenValue has not
        // yet stored.
        return mIsChecked != mIsCheckedOnScreen;
	}



	/**
	* For documentation of this abstract method, @see PdfFormField#hasChanged
	*/
	@Override
	public boolean hasChanged()
	{
		return mHasChanged;
	}


	/**
	 * Creates a form field by reading the data from an XML element in a jDom representation.
	 * @param checkboxElement The XML-element of a checkbox.
	 * @return The checkbox field.
	 * @throws IllegalArgumentException Thrown if incorrect model found or no information available.
	 */
	public static CheckBox FromXmlElement(Element checkboxElement)
		throws IllegalArgumentException
	{
		CheckBox checkBox = new CheckBox();

		if(!checkboxElement.getName().equals(XmlRootNode))
		{
			throw new IllegalArgumentException("Parsing checkBoxElement: Wrong Root Element found: " + checkboxElement.getName());
		}

		// An element with no children is rejected before the general parameters are read.
		if(checkboxElement.getChildren().isEmpty())
		{
			throw new IllegalArgumentException("Parsing checkBoxElement: No child nodes");
		}

		// Set general parameters
		checkBox.SetDefaultInputElementParametersFromXmlElement(checkboxElement);

		// Set especial parameters of checkBox
		try
		{
			// Only the text "1" means checked; a missing isChecked child throws and becomes the
			// generic parse error.
			checkBox.setChecked(checkboxElement.getChildTextTrim(XmlNameIsChecked).equalsIgnoreCase("1"));
			// The initial state is captured once at parse time and is not touched by later
			// setChecked calls.
			checkBox.mIsCheckedInitial = checkBox.mIsChecked;
			String name = checkboxElement.getChildTextTrim(XmlRequiredEvalPolicy);
			CheckBoxEvalPolicy mode = CheckBoxEvalPolicy.None;
			try
			{
				// An unknown or missing policy name keeps the None default instead of failing the
				// whole checkbox.
				mode = CheckBoxEvalPolicy.valueOf(name);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
            checkBox.setRequiredEvalPolicy(mode);
		}
		catch(Exception e)
		{
			SIGNificantLog.d("checkBoxElement FromXmlElement, error: " + e.getLocalizedMessage());
			throw new IllegalArgumentException("Parsing checkBoxElement: incorrect.");
		}

		return checkBox;
	}


	/**
	* For documentation of this abstract method, @see PdfFormField#toXmlElement
	*/
	@Override
	public Element toXmlElement()
	{
		// Unchanged checkboxes return null, so callers must skip null elements when building the
		// output.
		if (hasChanged())
		{
			Element checkboxElement = new Element(XmlName);

			// Set attributes.
			checkboxElement.setAttribute(new Attribute(XmlNameId, getId()));
			checkboxElement.setAttribute(new Attribute("DocRefNumber", String.valueOf(getDocRefNumber())));

			// Set contents.
			Element isChecked = new Element(XmlNameIsChecked);
			isChecked.setText(mIsChecked ? "1" : "0");
			checkboxElement.addContent(isChecked);

			return checkboxElement;
		}
		return null;
	}


	/**
	 * Creates a CheckBox from a portable Parcel.
	 * @param in The Parcel with the contents of a checkbox object.
	 */
	public CheckBox(Parcel in)
	{
		// The base fields are read first, matching super.writeToParcel being written first in
		// writeToParcel.
		readFromParcel(in);

		boolean[] boolArray = new boolean[3];
		in.readBooleanArray(boolArray);
		mIsChecked = boolArray[0];
		mIsCheckedOnScreen = boolArray[1];
		mIsCheckedInitial = boolArray[2];

		int mode = in.readInt();
		// The policy travels as its enum ordinal; reordering CheckBoxEvalPolicy constants breaks
		// stored parcels, and an out-of-range value throws.
		mRequiredEvalPolicy = CheckBoxEvalPolicy.values()[mode];
	}



	/**
	* For documentation of this abstract method, @see PdfFormField#writeToParcel
	*/
	public void writeToParcel(Parcel out, int flags)
	{
		//Write the general field members
		super.writeToParcel(out, flags);

		//Write special checkBox members
		out.writeBooleanArray(new boolean[]{mIsChecked, mIsCheckedOnScreen, mIsCheckedInitial});

        //save the required eval policy
        CheckBoxEvalPolicy policy = mRequiredEvalPolicy;
        if (policy == null)
        {
            // A null policy is written as None, so it comes back as None rather than null.
            policy = CheckBoxEvalPolicy.None;
        }
        out.writeInt(policy.ordinal());
	}



	/**
	 * Used when creating CheckBoxes from a parcel.
	 */
	public static final Creator<CheckBox> CREATOR = new Creator<CheckBox>()
	{
		public CheckBox createFromParcel(Parcel in)
		{
			return new CheckBox(in);
		}

		public CheckBox[] newArray(int size)
		{
			return new CheckBox[size];
		}
	};



	/**
	* For documentation of this abstract method, @see PdfFormField#getDeepCopy
	*/
	public PdfFormField getDeepCopy(PdfFormsGroup formsgroup)
	{
		// Graphics objects are copied through new instances and clone so the copy can be moved or
		// restyled independently of the original.
		CheckBox copy = new CheckBox();

		//Copy form field stuff
		copy.mIsChecked = mIsChecked;
		copy.mIsCheckedOnScreen = mIsCheckedOnScreen;
		copy.mIsCheckedInitial = mIsCheckedInitial;
		copy.mHasChanged = mHasChanged;
		copy.mRequiredEvalPolicy = mRequiredEvalPolicy;

		//Copy PdfFormField stuff
		copy.setId(getId());
		copy.setPositionX(getPositionX());
		copy.setPositionY(getPositionY());
		copy.setHeight(getHeight());
		copy.setWidth(getWidth());
		copy.setPositionPage(getPositionPage());
		copy.setReadonly(isReadonly());
		copy.setRequired(isRequired());
		copy.setCustomOrder(getCustomOrder());
		copy.setType(getType());
		copy.setFormsGroup(formsgroup);
		copy.setDocRefNumber(getDocRefNumber());

		//Copy DrawableFormField stuff
		copy.setPaint(new Paint(getPaint()));
		copy.setOldScreenTextSize(getOldScreenTextSize());
		copy.setDocTextSize(getDocTextSize());

		copy.setScreenRect(new RectF(getScreenRect()));
		copy.setDocRect(new RectF(getDocRect()));

        copy.setScreenPos(getScreenPos().clone());
		copy.setOldScreenPos(getOldScreenPos().clone());
		copy.setDocPos(getDocPos().clone());

		copy.setSelected(isSelected());

		copy.setDocmatrix(new Matrix(getDocmatrix()));

		return copy;
	}


	/**
	 * Converts a list of Parcelable objects to a list of CheckBox objects.
	 * @param parcelables The array of Parcelable objects to be converted back to CheckBox objects.
	 * @return The restored array of CheckBox objects.
	 */
	public static ArrayList<CheckBox> convertParcelableArrayList2CheckBoxArrayList(ArrayList<Parcelable> parcelables)
	{
		ArrayList<CheckBox> checkBoxes = null;

		// A null or empty input returns null, not an empty list; each element must be a CheckBox
		// or the cast throws.
		if (parcelables != null && parcelables.size() > 0)
		{
			checkBoxes = new ArrayList<CheckBox>();

			for (Parcelable parc : parcelables)
			{
				checkBoxes.add((CheckBox) parc);
			}
		}

		return checkBoxes;
	}

    private void writeObject(ObjectOutputStream out)
            throws IOException {
        out.defaultWriteObject();
        serialize(out);
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Base class state is read after the default fields, in the same order serialize wrote it.
        deserialize(in);

        // Set EvalPolicy to None if unspecified (not deserialized)
        if (mRequiredEvalPolicy == null)
        {
            // Streams written without a policy yield null here, so None is set to keep isDone and
            // writeToParcel working.
            mRequiredEvalPolicy = CheckBoxEvalPolicy.None;
        }
    }

}
