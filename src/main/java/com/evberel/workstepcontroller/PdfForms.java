/*
 * Holds a set of PDF form groups plus a flag saying whether editing is allowed. FromXmlElement
 * builds it from a "pdfForms" element and hands every child element to
 * PdfFormsGroup.FromXmlElement. The Parcel constructor and writeToParcel move the flag first and
 * then the groups as one parcelable array. getDeepCopy goes through a private copy constructor
 * that copies the flag and replaces each group with that group's own deep copy.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.helper.SIGNificantLog;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom2.Element;

public class PdfForms implements Parcelable, Serializable
{
	private static final long serialVersionUID = 3727679547822776367L;

	public static final String XmlRootNode = "pdfForms";
	public static final String XmlName = "pdfForms";

	public static final String XmlNameIsEditingAllowed = "isEditingAllowed";

	private boolean mIsEditingAllowed;

	private ArrayList<PdfFormsGroup> mPdfFormsGroups;

	public ArrayList<PdfFormsGroup> getPdfFormsGroups()
	{
		return mPdfFormsGroups;
	}

	public void setPdfFormsGroups(ArrayList<PdfFormsGroup> pdfFormsGroups)
	{
		mPdfFormsGroups = pdfFormsGroups;
	}

	public boolean isEditingAllowed()
	{
		return mIsEditingAllowed;
	}

	public void setEditingAllowed(boolean editingAllowed)
	{
		mIsEditingAllowed = editingAllowed;
	}

	/**
	 * Basic constructor
	 */
	public PdfForms()
	{
	}

	/**
	 * Scans the groups in order and returns the first one whose id equals the argument, or null
	 * when none matches.
	 */
	public PdfFormsGroup getPdfFormsGroup(String id)
	{
		for (PdfFormsGroup pdfFormsGroup : mPdfFormsGroups)
		{
			if (pdfFormsGroup.getId().equals(id))
				return pdfFormsGroup;
		}

		return null;
	}

	public static PdfForms FromXmlElement(Element pdfFormsElement) throws IllegalArgumentException, UnsupportedWorkstepinformationException, InvalidWorkstepinformationException
	{
		PdfForms pdfForms = new PdfForms();
		// The root name must be exactly "pdfForms"; anything else is rejected before any parsing.
		if (!pdfFormsElement.getName().equals(XmlName))
			throw new IllegalArgumentException(new StringBuilder().append("Parsing PdfForms: Wrong Root Element found: ").append(pdfFormsElement.getName()).toString());

		try
		{
			String attributeValue;
			// Only "1" (in any case) means true; any other value means false. If the attribute is
			// missing, JDOM returns null and the resulting exception is caught below.
			attributeValue = pdfFormsElement.getAttributeValue(XmlNameIsEditingAllowed);
			pdfForms.setEditingAllowed(attributeValue.equalsIgnoreCase("1") ? true : false);

			List<Element> childElements;
			// Every child element is parsed as a group, whatever its name, and one failing child
			// aborts the whole parse.
			childElements = pdfFormsElement.getChildren();
			if (childElements != null)
			{
				ArrayList<PdfFormsGroup> pdfFormsGroups = new ArrayList<PdfFormsGroup>();

				for (int i = 0; i < childElements.size(); i++)
				{
					Element childElement = childElements.get(i);
					pdfFormsGroups.add(PdfFormsGroup.FromXmlElement(childElement));
				}

				pdfForms.setPdfFormsGroups(pdfFormsGroups);
			}
		}
		catch (Exception e)
		{
			// Any exception from the attribute or the groups is logged and replaced by a single
			// IllegalArgumentException, so callers see no detail beyond the log.
			SIGNificantLog.d("pdfFormsElement FromXmlElement, error: " + e.getLocalizedMessage());
			throw new IllegalArgumentException("Parsing pdfFormsElement: incorrect.");
		}

		return pdfForms;
	}

	/**
	 * de-serialization constructor (needed for saving and restoring the parcelable)
	 */
	public PdfForms(Parcel in)
	{
		// Read simple members
		boolean[] myBooleanArray = new boolean[1];
		// Must mirror writeToParcel: the one-element flag array comes first, then the group array.
		in.readBooleanArray(myBooleanArray);
		mIsEditingAllowed = myBooleanArray[0];

		// Read list of PdfFormsGroups
		Parcelable[] readParcelableList = in.readParcelableArray(PdfFormsGroup.class.getClassLoader());
		List<Parcelable> pdfFormsGroupParcelables = Arrays.asList(readParcelableList);
		// Arrays.asList gives a fixed-size view, so it is copied into an ArrayList to match the
		// converter's parameter type.
		ArrayList<Parcelable> l = new ArrayList<Parcelable>(pdfFormsGroupParcelables);
		mPdfFormsGroups = PdfFormsGroup.convertParcelableArrayList2PdfFormsGroupArrayList(l);

	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Write simple members
		dest.writeBooleanArray(new boolean[] {
			mIsEditingAllowed
		});

		// write list of PdfFormsGroups
		Parcelable[] writeParcelableList = new Parcelable[mPdfFormsGroups == null ? 0 : mPdfFormsGroups.size()];
		// A null group list is written as an empty array, so the receiving side never gets a null
		// array. Otherwise toArray fills the pre-sized array.
		dest.writeParcelableArray(mPdfFormsGroups == null ? writeParcelableList : mPdfFormsGroups.toArray(writeParcelableList), flags);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Parcelable.Creator<PdfForms> CREATOR = new Parcelable.Creator<PdfForms>()
	{
		@Override
		public PdfForms createFromParcel(Parcel in)
		{
			return new PdfForms(in);
		}

		@Override
		public PdfForms[] newArray(int size)
		{
			return new PdfForms[size];
		}
	};

	/**
	 * Returns null for null or empty input. Otherwise each element is cast, and an element that is
	 * not a PdfForms throws ClassCastException.
	 */
	public static ArrayList<PdfForms> convertParcelableArrayList2PdfFormsArrayList(ArrayList<Parcelable> list)
	{
		ArrayList<PdfForms> listOfPdfForms = null;

		// translate the list of parcelables to a list of PdfForms
		if (list != null && list.size() > 0)
		{
			listOfPdfForms = new ArrayList<PdfForms>();

			for (Parcelable formsField : list)
				listOfPdfForms.add((PdfForms) formsField);
		}

		return listOfPdfForms;
	}

	public PdfForms getDeepCopy()
	{
		return new PdfForms(this);
	}

	private PdfForms(PdfForms originalPdfForms)
	{
		this.mIsEditingAllowed = originalPdfForms.mIsEditingAllowed;	
		// A null group list stays null in the copy.
		this.mPdfFormsGroups = originalPdfForms.getPdfFormsGroupsDeepCopy();
	}
	
	private ArrayList<PdfFormsGroup> getPdfFormsGroupsDeepCopy()
	{
		if (this.mPdfFormsGroups == null)
			return null;
		
		ArrayList<PdfFormsGroup> copyPdfFormsGroups = new ArrayList<PdfFormsGroup>();
		
		// Groups keep their order, and each is replaced by the result of its own getDeepCopy.
		for (PdfFormsGroup pdfFormsGroup : this.mPdfFormsGroups)
			copyPdfFormsGroups.add(pdfFormsGroup.getDeepCopy());
		
		return copyPdfFormsGroups;
	}
}
