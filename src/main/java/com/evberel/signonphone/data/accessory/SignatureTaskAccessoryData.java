/*
 * Carries the settings for one signature task (background image, certificate, texts, document and
 * signature rectangles, stroke style, binding, licence flag, clickable areas and two timeouts) and
 * converts them to and from a flat list of typed protocol values. serializeTo appends the values
 * in a fixed order, and deserializeFrom reads them back in that same order from a given offset and
 * returns the offset just past the last one it consumed, so the two methods must always be changed
 * together. Nested clickable areas write and read their own elements in the same list, sharing the
 * running offset.
 */
package com.evberel.signonphone.data.accessory;

import com.evberel.enums.SigPositioningType;
import com.evberel.signature.IBinding;
import com.evberel.significantTransportProtocol.content.BoolDataType;
import com.evberel.significantTransportProtocol.content.ByteArrayDataType;
import com.evberel.significantTransportProtocol.content.DataType;
import com.evberel.significantTransportProtocol.content.DictionaryDataType;
import com.evberel.significantTransportProtocol.content.SignedFloat64DataType;
import com.evberel.significantTransportProtocol.content.SignedInt32DataType;
import com.evberel.significantTransportProtocol.content.SignedInt64DataType;
import com.evberel.significantTransportProtocol.content.Utf8StringDataType;
import com.evberel.signonphone.SOPAccessoryType;
import com.evberel.utilities.types.RectangleD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SignatureTaskAccessoryData extends AbstractAccessoryData {

	public IBinding mSignatureBinding;
	public byte[] mSignatureBackgroundImage;
	public byte[] mBiometricEncryptionCertificate;
	public boolean mIsLicensed;
	public HashMap<String, String> mTexts;
	public RectangleD mDocumentAreaInPixelsFromUpperLeft;
	public RectangleD mSignatureAreaInPixelsFromUpperLeft;
	public SigPositioningType mSignaturePositioning;
	public int mStrokeColor;
	public int mStrokeThickness;
	public ArrayList<AccessoryClickableArea> mClickableAreas;
    public long mNoUserInteractionTimeout;
    public long mSignatureFinishedTimeout;

	/**
	 * Starts with an empty text map, an empty clickable-area list and within-field positioning;
	 * every other field keeps its Java default (null, zero or false), which serializeTo turns into
	 * empty arrays and zeros.
	 */
	public SignatureTaskAccessoryData()
	{
		super(SOPAccessoryType.SignatureTaskAccessoryData);
		mTexts = new HashMap<String, String>();
		mSignaturePositioning = SigPositioningType.withinfield;
		mClickableAreas = new ArrayList<AccessoryClickableArea>();
	}

	/**
	 * Leaves the raw bytes, read from offset zero, to the base constructor; no field is set in
	 * this body, so none of the defaults from the no-argument constructor are applied here.
	 */
	public SignatureTaskAccessoryData(byte[] data) throws Throwable
	{
		super(data, 0, SOPAccessoryType.SignatureTaskAccessoryData);
	}

	@Override
	public void serializeTo(ArrayList<DataType> list)
	{
		// A null image or certificate is written as an empty byte array, so every field still
		// takes exactly one element and the positions the reader expects do not shift.
		list.add(new ByteArrayDataType(mSignatureBackgroundImage != null?mSignatureBackgroundImage : new byte[0]));
		list.add(new ByteArrayDataType(mBiometricEncryptionCertificate != null?mBiometricEncryptionCertificate : new byte[0]));

		// All text entries go out as a single dictionary element whatever their number; a null map
		// yields an empty dictionary.
		DictionaryDataType textDict = new DictionaryDataType();
		if (mTexts != null)
		{
			for (Map.Entry<String, String> entry : mTexts.entrySet())
			{
				textDict.put(new Utf8StringDataType(entry.getKey()), new Utf8StringDataType(entry.getValue()));
			}
		}
		list.add(textDict);
		
		// Each rectangle is written as four doubles in x, y, width, height order; a null rectangle
		// becomes four zeros, which deserializeFrom reads back as a zero-sized rectangle at the
		// origin.
		list.add(new SignedFloat64DataType(mDocumentAreaInPixelsFromUpperLeft != null ? mDocumentAreaInPixelsFromUpperLeft.mX : 0));
		list.add(new SignedFloat64DataType(mDocumentAreaInPixelsFromUpperLeft != null ? mDocumentAreaInPixelsFromUpperLeft.mY : 0));
		list.add(new SignedFloat64DataType(mDocumentAreaInPixelsFromUpperLeft != null ? mDocumentAreaInPixelsFromUpperLeft.mWidth : 0));
		list.add(new SignedFloat64DataType(mDocumentAreaInPixelsFromUpperLeft != null ? mDocumentAreaInPixelsFromUpperLeft.mHeight : 0));

		list.add(new SignedFloat64DataType(mSignatureAreaInPixelsFromUpperLeft != null ? mSignatureAreaInPixelsFromUpperLeft.mX : 0));
		list.add(new SignedFloat64DataType(mSignatureAreaInPixelsFromUpperLeft != null ? mSignatureAreaInPixelsFromUpperLeft.mY : 0));
		list.add(new SignedFloat64DataType(mSignatureAreaInPixelsFromUpperLeft != null ? mSignatureAreaInPixelsFromUpperLeft.mWidth : 0));
		list.add(new SignedFloat64DataType(mSignatureAreaInPixelsFromUpperLeft != null ? mSignatureAreaInPixelsFromUpperLeft.mHeight : 0));

		// Positioning is sent as its enum ordinal, so mSignaturePositioning must not be null when
		// this runs.
		list.add(new SignedInt32DataType(mSignaturePositioning.ordinal()));
		list.add(new SignedInt32DataType(mStrokeColor));
		list.add(new SignedInt32DataType(mStrokeThickness));
        list.add(new Utf8StringDataType(IBinding.toString(mSignatureBinding)));
        list.add(new BoolDataType(mIsLicensed));

		// The count comes before the areas so the reader knows how many nested records follow;
		// each non-null area then appends its own elements.
		int clickableAreaCount = mClickableAreas != null ? mClickableAreas.size() : 0;
		list.add(new SignedInt32DataType(clickableAreaCount));
		if(mClickableAreas != null){
			for (AccessoryClickableArea arr : mClickableAreas) {
				if(arr != null) {
					arr.serializeTo(list);
				}
			}
		}

        list.add(new SignedInt64DataType(mNoUserInteractionTimeout));
        list.add(new SignedInt64DataType(mSignatureFinishedTimeout));
    }

	@Override
	public int deserializeFrom(ArrayList<DataType> list, int offset)
	{
		// Reads strictly in the order serializeTo wrote, post-incrementing offset once per
		// element; an element of the wrong type at any position makes its cast throw
		// ClassCastException.
		mSignatureBackgroundImage = (byte[])list.get(offset++).getValue();
		mBiometricEncryptionCertificate = (byte[])list.get(offset++).getValue();

		mTexts = new HashMap<String, String>();
		// The dictionary element is cast unchecked to a map of string-typed keys and values, then
		// copied into a fresh HashMap of plain strings.
		@SuppressWarnings("unchecked")
		HashMap<Utf8StringDataType, Utf8StringDataType> textDict = (HashMap<Utf8StringDataType, Utf8StringDataType>)list.get(offset++).getValue();
		if (textDict != null)
		{
			for (Map.Entry<Utf8StringDataType, Utf8StringDataType> entry : textDict.entrySet())
			{
				mTexts.put((String) entry.getKey().getValue(), (String) entry.getValue().getValue());
			}
		}
		
		double x = ((Double)list.get(offset++).getValue()).doubleValue();
		double y = ((Double)list.get(offset++).getValue()).doubleValue();
		double w = ((Double)list.get(offset++).getValue()).doubleValue();
		double h = ((Double)list.get(offset++).getValue()).doubleValue();
		mDocumentAreaInPixelsFromUpperLeft = new RectangleD(x, y, w, h);
		
		x = ((Double)list.get(offset++).getValue()).doubleValue();
		y = ((Double)list.get(offset++).getValue()).doubleValue();
		w = ((Double)list.get(offset++).getValue()).doubleValue();
		h = ((Double)list.get(offset++).getValue()).doubleValue();
		mSignatureAreaInPixelsFromUpperLeft = new RectangleD(x, y, w, h);

		mSignaturePositioning = SigPositioningType.fromValue(((Integer)list.get(offset++).getValue()).intValue());
		mStrokeColor = ((Integer)list.get(offset++).getValue()).intValue();
		mStrokeThickness = ((Integer)list.get(offset++).getValue()).intValue();
        // The binding travels as a string, produced by IBinding.toString on write and parsed by
        // IBinding.getBindingFromString here.
        mSignatureBinding = IBinding.getBindingFromString((String) list.get(offset++).getValue());
        mIsLicensed = ((Boolean)list.get(offset++).getValue()).booleanValue();

		int clickableAreasCount = ((Integer)list.get(offset++).getValue()).intValue();
		// Rejects a negative count or one larger than the number of unread elements, which also
		// bounds the list capacity below; with 25 elements and offset 19 after the count, up to 6
		// is accepted and 7 throws.
		if (clickableAreasCount < 0 || clickableAreasCount > list.size() - offset)
		{
			throw new IndexOutOfBoundsException("Invalid clickable area count: " + clickableAreasCount);
		}
		mClickableAreas = new ArrayList<AccessoryClickableArea>(clickableAreasCount);
		for (int i = 0; i < clickableAreasCount; i++)
		{
			// Each area consumes its own elements and returns the advanced offset, which must be
			// carried forward so the next area and the timeouts are read from the right place.
			AccessoryClickableArea o = new AccessoryClickableArea();
			offset = o.deserializeFrom(list, offset);
			mClickableAreas.add(o);
		}

        mNoUserInteractionTimeout = ((Long)list.get(offset++).getValue()).longValue();
        mSignatureFinishedTimeout = ((Long)list.get(offset++).getValue()).longValue();
		
		// The returned offset points just past the second timeout, where a caller can continue
		// reading.
		return offset;
	}	
}
