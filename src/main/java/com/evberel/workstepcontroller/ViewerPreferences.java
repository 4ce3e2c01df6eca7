/*
 * Holds six viewer settings, four on/off flags and two enum choices, which start at fixed defaults
 * in the no-argument constructor. FromXmlElement builds an instance from a ViewerPreferences XML
 * element and reads each setting on its own, so a missing or malformed child leaves only that
 * setting at its default. Instances pass between Android components through Parcel, where
 * writeToParcel and the Parcel constructor must keep the same field order. getDeepCopy gives an
 * independent instance through the private copy constructor.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.GuidingBehavior;
import com.evberel.enums.WarningPopupDisplayAfter;
import com.evberel.helper.SIGNificantLog;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.Serializable;

import org.jdom2.Element;

public class ViewerPreferences implements Parcelable, Serializable {
	private static final long serialVersionUID = -2244803603719776228L;

	private boolean mShowVersionNumber;
	private boolean mEnableThumbnailDisplay;
	private boolean mEnableWarningPopupOnLeave;
	private boolean mFinishWorkstepOnOpen;
	private GuidingBehavior mGuidingBehavior;
	private WarningPopupDisplayAfter mWarningPopupDisplayAfter;
	
	/**
	 * XmlName and XmlRootNode hold the same text; FromXmlElement checks the element name against
	 * XmlRootNode.
	 */
	public final static String XmlName = "ViewerPreferences";

	public final static String XmlRootNode = "ViewerPreferences";
	public final static String XmlNameGuidingBehavior = "GuidingBehavior";
	public final static String XmlNameWarningPopupDisplayAfter = "WarningPopupDisplayAfter";
	public final static String XmlNameShowVersionNumber = "ShowVersionNumber";
	public final static String XmlNameEnableThumbnailDisplay = "EnableThumbnailDisplay";
	public final static String XmlNameEnableWarningPopupOnLeave = "EnableWarningPopupOnLeave";
	public final static String XmlNameFinishWorkstepOnOpen = "FinishWorkstepOnOpen";

	/**
	 * These are the defaults whenever the XML supplies nothing: all four flags false,
	 * GuidingBehavior.GuideRequiredAndOptionalTasks and WarningPopupDisplayAfter.FillOrSignField.
	 */
	public ViewerPreferences() {
		mShowVersionNumber = false;
		mEnableThumbnailDisplay = false;
		mEnableWarningPopupOnLeave = false;
		mFinishWorkstepOnOpen = false;
		mGuidingBehavior = GuidingBehavior.GuideRequiredAndOptionalTasks;
		mWarningPopupDisplayAfter = WarningPopupDisplayAfter.FillOrSignField;
	}
	
	/**
	 * A field-by-field copy is fully independent, because the four flags are primitives and the
	 * two enum fields refer to shared constants.
	 */
	private ViewerPreferences(ViewerPreferences source) {
		this.mShowVersionNumber = source.mShowVersionNumber;
		this.mEnableThumbnailDisplay = source.mEnableThumbnailDisplay;
		this.mEnableWarningPopupOnLeave = source.mEnableWarningPopupOnLeave;
		this.mFinishWorkstepOnOpen = source.mFinishWorkstepOnOpen;
		this.mGuidingBehavior = source.mGuidingBehavior;
		this.mWarningPopupDisplayAfter = source.mWarningPopupDisplayAfter;
	}

	public boolean showVersionNumber() {
		return mShowVersionNumber;
	}

	public void setShowVersionNumber(boolean showVersionNumber) {
		this.mShowVersionNumber = showVersionNumber;
	}

	public boolean isEnableThumbnailDisplay() {
		return mEnableThumbnailDisplay;
	}

	public void setEnableThumbnailDisplay(boolean enableThumbnailDisplay) {
		this.mEnableThumbnailDisplay = enableThumbnailDisplay;
	}

	public boolean isEnableWarningPopupOnLeave() {
		return mEnableWarningPopupOnLeave;
	}

	public void setEnableWarningPopupOnLeave(boolean enableWarningPopupOnLeave) {
		this.mEnableWarningPopupOnLeave = enableWarningPopupOnLeave;
	}

	public boolean isFinishWorkstepOnOpen() {
		return mFinishWorkstepOnOpen;
	}

	public void setFinishWorkstepOnOpen(boolean finishWorkstepOnOpen) {
		this.mFinishWorkstepOnOpen = finishWorkstepOnOpen;
	}

	public GuidingBehavior getGuidingBehavior() {
		return mGuidingBehavior;
	}

	public void setGuidingBehavior(GuidingBehavior guidingBehavior) {
		this.mGuidingBehavior = guidingBehavior;
	}

	public WarningPopupDisplayAfter getWarningPopupDisplayAfter() {
		return mWarningPopupDisplayAfter;
	}

	public void setWarningPopupDisplayAfter(
			WarningPopupDisplayAfter warningPopupDisplayAfter) {
		this.mWarningPopupDisplayAfter = warningPopupDisplayAfter;
	}

	/**
	 * Starts from a default instance and returns it instead of failing when the root name is
	 * wrong, the element is null (its getName call fails and lands in the catch), or child values
	 * are bad.
	 */
	public static ViewerPreferences FromXmlElement(Element viewerPreferencesAsXmlElement)
			throws IllegalArgumentException, UnsupportedWorkstepinformationException, InvalidWorkstepinformationException
	{
		ViewerPreferences newViewerPreferences = new ViewerPreferences();

		try {
			// check if correct root element
			if (viewerPreferencesAsXmlElement.getName().equals(
					ViewerPreferences.XmlRootNode) == false) {
				SIGNificantLog.d("ViewerPreferences FromXmlElement, root node of ViewerPreferences was wrong: " + viewerPreferencesAsXmlElement.getName() + ". using default GuidingBehavior!");
				return newViewerPreferences;
			}
		} catch (Exception e) {
			SIGNificantLog.d("ViewerPreferences FromXmlElement, root node of ViewerPreferences was missing. using default GuidingBehavior!");
			return newViewerPreferences;
		}

		// Each setting sits in its own try block, so a failing child is logged and skipped while
		// the following settings are still read. The setter runs only after its value has parsed,
		// so otherwise the constructor default stays.
		try {
			try {
				boolean showVersionNumber = false;
				Element showVersionNumberElement = viewerPreferencesAsXmlElement
						.getChild(XmlNameShowVersionNumber);
				// if no such child found -> use defaults
				if (showVersionNumberElement != null) {
					// Only trimmed text equal to "1" counts as true; for example " 1 " gives true,
					// while "true", "yes" or "" give false.
					showVersionNumber = showVersionNumberElement.getTextTrim().equalsIgnoreCase("1");
				} else {
					SIGNificantLog.d("ViewerPreferences FromXmlElement, mShowVersionNumber missing, using default!");
				}
				newViewerPreferences
						.setShowVersionNumber(showVersionNumber);
			}
			catch (Exception e) {
				SIGNificantLog.d("ViewerPreferences FromXmlElement, mShowVersionNumber missing, using default!");
			}
			try {
				boolean enableThumbnailDisplay = false;
				Element enableThumbnailDisplayElement = viewerPreferencesAsXmlElement
						.getChild(XmlNameEnableThumbnailDisplay);
				// if no such child found -> use defaults
				if (enableThumbnailDisplayElement != null) {
					// Same "1"-only rule as for ShowVersionNumber.
					enableThumbnailDisplay = enableThumbnailDisplayElement.getTextTrim().equalsIgnoreCase("1");
				} else {
					SIGNificantLog.d("ViewerPreferences FromXmlElement, mEnableThumbnailDisplay missing, using default!");
				}
				newViewerPreferences
						.setEnableThumbnailDisplay(enableThumbnailDisplay);
			}
			catch (Exception e) {
				SIGNificantLog.d("ViewerPreferences FromXmlElement, mEnableThumbnailDisplay missing, using default!");
			}
			try {
				boolean enableWarningPopupOnLeave = false;
				Element enableWarningPopupOnLeaveElement = viewerPreferencesAsXmlElement
						.getChild(XmlNameEnableWarningPopupOnLeave);
				// if no such child found -> use defaults
				if (enableWarningPopupOnLeaveElement != null) {
					enableWarningPopupOnLeave = enableWarningPopupOnLeaveElement.getTextTrim().equalsIgnoreCase("1");
				} else {
					SIGNificantLog.d("ViewerPreferences FromXmlElement, mEnableWarningPopupOnLeave missing, using default!");
				}
				newViewerPreferences
						.setEnableWarningPopupOnLeave(enableWarningPopupOnLeave);
			}
			catch (Exception e) {
				SIGNificantLog.d("ViewerPreferences FromXmlElement, mEnableWarningPopupOnLeave missing, using default!");
			}
			try {
				boolean finishWorkstepOnOpen = false;
				Element finishWorkstepOnOpenElement = viewerPreferencesAsXmlElement
						.getChild(XmlNameFinishWorkstepOnOpen);
				// if no such child found -> use defaults
				if (finishWorkstepOnOpenElement != null) {
					finishWorkstepOnOpen = finishWorkstepOnOpenElement.getTextTrim().equalsIgnoreCase("1");
				} else {
					SIGNificantLog.d("ViewerPreferences FromXmlElement, mFinishWorkstepOnOpen missing, using default!");
				}
				newViewerPreferences
						.setFinishWorkstepOnOpen(finishWorkstepOnOpen);
			}
			catch (Exception e) {
				SIGNificantLog.d("ViewerPreferences FromXmlElement, mFinishWorkstepOnOpen missing, using default!");
			}
			try {
				WarningPopupDisplayAfter warningPopupDisplayAfter = WarningPopupDisplayAfter.FillOrSignField;
				Element warningPopupDisplayAfterElement = viewerPreferencesAsXmlElement
						.getChild(XmlNameWarningPopupDisplayAfter);
				// if no such child found -> use defaults
				if (warningPopupDisplayAfterElement != null) {
					String warningPopupDisplayAfterEnumString = warningPopupDisplayAfterElement.getTextTrim();
					// valueOf needs the exact, case-sensitive constant name. An unknown name or
					// empty text throws IllegalArgumentException, which the catch below logs,
					// leaving FillOrSignField in place.
					warningPopupDisplayAfter = WarningPopupDisplayAfter.valueOf(warningPopupDisplayAfterEnumString);
				} else {
					SIGNificantLog.d("ViewerPreferences FromXmlElement, mWarningPopupDisplayAfter missing, using default!");
				}
				newViewerPreferences
						.setWarningPopupDisplayAfter(warningPopupDisplayAfter);
			}
			catch (Exception e) {
				SIGNificantLog.d("ViewerPreferences FromXmlElement, mWarningPopupDisplayAfter missing, using default!");
			}
			try {
				GuidingBehavior guidingBehavior = GuidingBehavior.GuideRequiredAndOptionalTasks;
				Element guidingBehaviorElement = viewerPreferencesAsXmlElement
						.getChild(XmlNameGuidingBehavior);
				// if no such child found -> use defaults
				if (guidingBehaviorElement != null) {
					String guidingBehaviorEnumString = guidingBehaviorElement.getTextTrim();
					// Same exact-name rule; a failed lookup keeps GuideRequiredAndOptionalTasks.
					guidingBehavior = GuidingBehavior.valueOf(guidingBehaviorEnumString);
				} else {
					SIGNificantLog.d("ViewerPreferences FromXmlElement, mGuidingBehavior missing, using default!");
				}
				newViewerPreferences
						.setGuidingBehavior(guidingBehavior);
			}
			catch (Exception e) {
				SIGNificantLog.d("ViewerPreferences FromXmlElement, mGuidingBehavior missing, using default!");
			}

			return newViewerPreferences;
		} catch (Exception e) {
			e.printStackTrace();
			SIGNificantLog.d("ViewerPreferences FromXmlElement, error: " + e.getLocalizedMessage() + "using default GuidingBehavior.");
		}

		return newViewerPreferences;
	}
	
	/**
	 * Zero means the parceled form holds no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads in exactly the order writeToParcel writes: the four-flag array, then
	 * WarningPopupDisplayAfter, then GuidingBehavior. Both enum fields go through readParcelable,
	 * so those enum types must themselves be Parcelable.
	 */
	public ViewerPreferences(Parcel parcelin) {
		// The length must match the four values written, because readBooleanArray expects the
		// parceled array to have the same length as the one it fills.
		boolean[] readBooleanArray = new boolean[4];
		parcelin.readBooleanArray(readBooleanArray);
		mShowVersionNumber = readBooleanArray[0];
		mEnableThumbnailDisplay = readBooleanArray[1];
		mEnableWarningPopupOnLeave = readBooleanArray[2];
		mFinishWorkstepOnOpen = readBooleanArray[3];
		mWarningPopupDisplayAfter = parcelin.readParcelable(WarningPopupDisplayAfter.class.getClassLoader());
		mGuidingBehavior = parcelin.readParcelable(GuidingBehavior.class.getClassLoader());
	}

	/**
	 * Parcel data carries no field names and is read back purely by position, so any change here
	 * has to be mirrored in the Parcel constructor.
	 */
	public void writeToParcel(Parcel parcelout, int flags) {
		parcelout.writeBooleanArray(new boolean[]{mShowVersionNumber, mEnableThumbnailDisplay, mEnableWarningPopupOnLeave, mFinishWorkstepOnOpen});
		parcelout.writeParcelable(mWarningPopupDisplayAfter, flags);
		parcelout.writeParcelable(mGuidingBehavior, flags);
	}

	/**
	 * Android finds this static field by the name CREATOR to rebuild instances from a Parcel;
	 * createFromParcel delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<ViewerPreferences> CREATOR

	= new Parcelable.Creator<ViewerPreferences>() {

	public ViewerPreferences createFromParcel(Parcel in) {

	return new ViewerPreferences(in);

	}

	public ViewerPreferences[] newArray(int size) {

	return new ViewerPreferences[size];

	}

	};
	
	/**
	 * Returns a new instance with equal settings; changing it afterwards does not affect this one.
	 */
	public ViewerPreferences getDeepCopy() {
		return new ViewerPreferences(this);
	}

}
