package com.evberel.workstepcontroller;

import android.os.Build;
import android.os.Bundle;

import com.evberel.enums.SigType;
import com.evberel.enums.TransactionModeType;
import com.evberel.handler.DialogHandler;
import com.evberel.helper.Calculate;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SignatureParams;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.signature.AllowedSignatureTypes;

import exceptions.UnsupportedWorkstepinformationException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jdom2.Content;
import org.jdom2.Element;

/**
 * <b>sig</b>.  
 *
 */
public class Sig implements Serializable {
	private static final long serialVersionUID = -6551448696651172959L;
	
	/**
	 * Name of the XML node
	 */
	public final static String XmlRootNode = "sig";
	public final static String XmlName = "sig";
	/**
	 * The node name for the position on the page
	 */
	public final static String XmlNamePositionPage = "positionPage";
	public final static String XmlNameDocRefNumber = "DocRefNumber";
	/**
	 * The node name for the horizontal position on the page
	 */
	public final static String XmlNamePositionX= "positionX";
	/**
	 * The node name for the vertical position on the page
	 */
	public final static String XmlNamePositionY= "positionY";
	/**
	 * The node name for the height of the signature field
	 */
	public final static String XmlNameHeight = "height";
	/**
	 * The node name for the width of the signature field
	 */
	public final static String XmlNameWidth = "width";
	
	/**
	 * The identifier of the signature field
	 */
	public String mId;
	/**
	 * The horizontal position of this signature field on the page
	 */
	public float mX;
	/**
	 * The vertical position of this signature field on the page
	 */
	public float mY;
	/**
	 * The height of the signature field
	 */
	public float mHeight;
	/**
	 * The width of the signature field
	 */
	public float mWidth;
	/**
	 * The page this signature field is on
	 */
	public int mPage;
	/**
	 * The bundle of additional parameters of this signature field
	 */
	public transient Bundle mParamsBundle;
	/**
	 * Defines whether this signature field is enabled in this workstep
	 */
	public boolean mIsEnabled;
	/**
	 * Defines whether this signature field is already completed.
	 */
	public boolean mIsCompleted;
	/**
	 * Defines whether biometric verification should be performed
	 */
	public boolean mIsBioVerificationEnabled;
	/**
	 * Defines whether this signature field needs to be filled in and signed for the workstep to be complete
	 */
	public boolean mRequired;
	/**
	 * The allowed signature types which the user could choose from
	 */
	public AllowedSignatureTypes mAllowedSigTypes;
	
	/**
	 * The XML attribute name for retrieving the sign ID of this signature field.
	 */
	public static final String XmlNameId = "id";
	/**
	 * The XML node name for the identifier of the remote device to send the notification to.
	 */
	public final static String XmlNameParamTrRsNamRemoteDeviceId = "trRsNamRemoteDeviceId";
	/**
	 * The XML node name for the param element.
	 */
	public static final String XmlNameParam = "param";
	/**
	 * The XML node name for the enabled param.
	 */
	public final static String XmlNameParamEnabled = "enabled";
	/**
	 * The XML node name for the completed param.
	 */
	public final static String XmlNameParamCompleted = "completed";
	/**
	 * The XML node name for the bio param.
	 */
	public static final String XmlNameParamBio = "bio";
	/**
	 * The XML node name for the transaction mode type.
	 */
	final public static String XmlNameParamTransactionMode = "trModType";
	/**
	 * The XML node name for the remote signature transaction mode type param value.
	 */
	final public static String XmlNameParamTrModTypeRemoteSignature = "RemoteSignature";
	/**
	 * The XML node name for the user id in a transaction remote signature.
	 */
	final public static String XmlNameParamTrRsNamUserId = "trRsNamUserId";
	/**
	 * The XML node name for the validity time param.
	 */
	final public static String XmlNameParamTrValidityInSeconds = "trValidityInSeconds";
	/**
	 * The XML node name for the signature type.
	 */
	final public static String XmlNameParamSigType = "sigType";
	/**
	 * The XML node name for the UID.
	 */
	final public static String XmlNameParamUID = "UID";
	/**
	 * The XML node name for the remoteCertificate.
	 */
	final public static String XmlNameParamLyRemoteCertificate = "remoteCertificate";
	/**
	 * The XML node name for the name.
	 */
	public final static String XmlNameParamName = "name";
	public final static String XmlNameParamIsPhonenumberRequired = "isPhoneNumberRequired";
	public final static String XmlNameParamPhonenumber = "phonenumber";
	public final static String XmlNameParamPositioning = "positioning";
	public final static String XmlNameParamFD = "fd";
	public final static String XmlNameParamFDTimeFormat = "fd_timeformat";
	public final static String XmlNameParamFDDateFormat = "fd_dateformat";
	public final static String XmlNameParamLY = "ly";
	/**
	 * The XML node name for the signature types.
	 */
	public static final String XmlNameAllowedSignatureTypes = "AllowedSignatureTypes";
	/**
	 * The string value a SigStringParam variable has to be set to, in order for its defined action to be triggered
	 */
	public static final String SigStringValueOn = "1";
	/**
	 * PGS Parameter "sfh"
	 */
	public static final String SigStringParamHeight = "sfh";
	/**
	 * PGS Parameter "sfw"
	 */
	public static final String SigStringParamWidth = "sfw";
	/**
	 * PGS Parameter "req"
	 */
	public static final String SigStringParamReq = "req";
	/**
	 * PGS Parameter "sq"
	 */
	public static final String SigStringParamSq = "sq";
	/**
	 * PGS Parameter "offx"
	 */
	public static final String SigStringParamOffsetX = "offx";
	/**
	 * PGS Parameter "offy"
	 */
	public static final String SigStringParamOffsetY = "offy";

	private int mDocRefNumber = 1;

	/**
	 * Initializes a new instance of the Sig class
	 */
	public Sig() {
	}


	private Sig(Sig sig) {
		mId = sig.mId;
		mX = sig.mX;
		mY = sig.mY;
		mHeight = sig.mHeight;
		mWidth = sig.mWidth;
		mPage = sig.mPage;
		mIsEnabled = sig.mIsEnabled;
		mIsCompleted = sig.mIsCompleted;
		mIsBioVerificationEnabled = sig.mIsBioVerificationEnabled;
		mRequired = sig.mRequired;

		if (sig.mParamsBundle != null) {
			mParamsBundle = new Bundle(sig.mParamsBundle);
		} else {
			mParamsBundle = null;
		}

		mDocRefNumber = sig.mDocRefNumber;
		mAllowedSigTypes = sig.mAllowedSigTypes;
	}
	
	/**
	 * Parses an XML Element and returns a new Signature
	 * @param signatureElement
	 * The Element to parse.
	 * @return
	 * The newly created Signature
	 * @throws IllegalArgumentException 
	 * Thrown when the Element value cannot be parsed to a valid Signature.
	 * @throws UnsupportedWorkstepinformationException if the transaction mode is TransactionCodeSenderPlugin and a phone number is marked as required.
	 */
	public static Sig FromXmlElement(Element signatureElement) throws IllegalArgumentException, UnsupportedWorkstepinformationException {
		Sig signature = new Sig();
		
		if (!signatureElement.getName().equals(Sig.XmlRootNode)) {
			throw new IllegalArgumentException("Parsing SignatureElement: Wrong Root Element found: " + signatureElement.getName());
		}
		// An element with no children is rejected before any field is read.
		if (signatureElement.getChildren().isEmpty()) {
			throw new IllegalArgumentException("Parsing SignatureElement: No child nodes");
		}
		
		try {
			signature.mId = signatureElement.getAttributeValue(XmlNameId);
            // Position, size, page and DocRefNumber children are all required; a missing one makes
            // the parse throw and the element is rejected.
            signature.mX = Float.valueOf(signatureElement.getChildTextTrim(Sig.XmlNamePositionX));
            signature.mY = Float.valueOf(signatureElement.getChildTextTrim(Sig.XmlNamePositionY));
            signature.mHeight = Float.valueOf(signatureElement.getChildTextTrim(Sig.XmlNameHeight));
            signature.mWidth = Float.valueOf(signatureElement.getChildTextTrim(Sig.XmlNameWidth));
			signature.mPage = Integer.valueOf(signatureElement.getChildTextTrim(XmlNamePositionPage));
			signature.mDocRefNumber = Integer.parseInt(signatureElement.getChildTextTrim(XmlNameDocRefNumber));

			List<Element> principalsChilds = signatureElement.getChildren(Sig.XmlNameParam);
			signature.mParamsBundle = new Bundle();
			
			//parse mParamsBundle
			for (int i = 0; i < principalsChilds.size(); i++) {
                Element xmlElement = principalsChilds.get(i);

				// A param without a name attribute throws NullPointerException here, which ends in
				// IllegalArgumentException below.
				if (xmlElement.getAttributeValue(Sig.XmlNameParamName).equalsIgnoreCase(Sig.XmlNameParamEnabled)) {
					// Only the text "1" counts as on; "0", "true" or empty all give false.
					signature.mIsEnabled = xmlElement.getTextTrim().equalsIgnoreCase(Sig.SigStringValueOn);
				} else if (xmlElement.getAttributeValue(Sig.XmlNameParamName).equalsIgnoreCase(Sig.XmlNameParamCompleted)) {
					signature.mIsCompleted = xmlElement.getTextTrim().equalsIgnoreCase(Sig.SigStringValueOn);
				} else if (xmlElement.getAttributeValue(Sig.XmlNameParamName).equalsIgnoreCase(Sig.XmlNameParamBio)) {
					signature.mIsBioVerificationEnabled = xmlElement.getTextTrim().equalsIgnoreCase(Sig.SigStringValueOn);
				} else {
					signature.mParamsBundle.putString(xmlElement.getAttributeValue(XmlNameParamName), xmlElement.getTextTrim());
				}
			}

			//parse allowed signature types
			Element sigTypesOfElement = signatureElement.getChild(XmlNameAllowedSignatureTypes);

			if (sigTypesOfElement != null) {
				List<Element> sigTypesElement = sigTypesOfElement.getChildren(Sig.XmlNameParamSigType);

				//we currently only supporting one sigType
				if (sigTypesElement.size() > 1) {
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WORKSTEPHASTOMUCHSIGTYPES);
					SIGNificantLog.d("There are to many signature types set");
					signature.mAllowedSigTypes = new AllowedSignatureTypes("id", SigType.TOMUCHSIGTYPES, false);
					return signature;
				} else {
					SigType sigType;

					try {
						// Lower-casing must match the SigType constant names; an empty list throws
						// here, after the unsupported-type dialog is shown.
						sigType = SigType.valueOf(sigTypesElement.get(0).getAttributeValue("type").toLowerCase(Build.VERSION.SDK_INT >= 24 ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()));
					} catch (Exception ex) {
						DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WORKSTEPHASUNSUPPORTEDSIGTYPES);
						SIGNificantLog.d("Unsupported signature type, error: " + ex.getLocalizedMessage());

						throw ex;
					}

					signature.mAllowedSigTypes = new AllowedSignatureTypes(sigTypesElement.get(0).getAttributeValue("id"), sigType, Boolean.parseBoolean(sigTypesElement.get(0).getAttributeValue("preferred")));

					// The child elements of sigType; text or whitespace between them is skipped.
					for (Object signatureTypeChild : sigTypesElement.get(0).getChildren()) {
						if (((Element) signatureTypeChild).getName().equalsIgnoreCase(Sig.XmlNameParamEnabled)) {
							signature.mIsEnabled = ((Content) signatureTypeChild).getValue().equalsIgnoreCase(Sig.SigStringValueOn);
						} else if (((Element) signatureTypeChild).getName().equalsIgnoreCase(Sig.XmlNameParamCompleted)) {
							signature.mIsCompleted = ((Content) signatureTypeChild).getValue().equalsIgnoreCase(Sig.SigStringValueOn);
						} else if (((Element) signatureTypeChild).getName().equalsIgnoreCase(Sig.XmlNameParamBio)) {
							signature.mIsBioVerificationEnabled = ((Content) signatureTypeChild).getValue().equalsIgnoreCase(Sig.SigStringValueOn);
						} else {
							// Child elements of sigType are added to the same bundle and can
							// overwrite params read above.
							signature.mParamsBundle.putString(((Element) signatureTypeChild).getName(), ((Content) signatureTypeChild).getValue());
						}
					}
				}
			}

			// Checked after all params are collected, so it sees values from both param elements
			// and the sigType children.
			if (SignatureParams.getTransactionModeType(signature.mParamsBundle) == TransactionModeType.TransactionCodeSenderPlugin
					&& SignatureParams.getGenericBooleanParamValue(signature.mParamsBundle, Sig.XmlNameParamIsPhonenumberRequired)) {
				throw new UnsupportedWorkstepinformationException("A valid phone number needs to be predefined for the TransactionCode-signature.");
			}
        } catch (UnsupportedWorkstepinformationException ex) {
			throw ex;
		} catch (Exception ex) {
			SIGNificantLog.d("Signature FromXmlElement, error: " + ex.getLocalizedMessage());
			throw new IllegalArgumentException("Parsing SignatureElement: incorrect.");
		}
		
		return signature;
	}

	/**
	 * The Bundle is transient, so its entries are written by hand after the default fields as a
	 * count and then key/value pairs.
	 */
	private void writeObject(ObjectOutputStream o) throws IOException
	{
		o.defaultWriteObject();

		// Throws if mParamsBundle is null; writeUTF also needs non-null string values.
		Set<String> keys = mParamsBundle.keySet();

		o.writeInt(mParamsBundle.size());

		for (String key : keys) {
			o.writeUTF(key);
			o.writeUTF(mParamsBundle.getString(key));
		}
	}

	/**
	 * Must read in the same order writeObject wrote: default fields, the count, then that many
	 * key/value pairs.
	 */
	private void readObject(ObjectInputStream o) throws IOException, ClassNotFoundException
	{
		o.defaultReadObject();

		// Always creates a Bundle, so a deserialised Sig never has a null mParamsBundle.
		mParamsBundle = new Bundle();

		int numberOfParams = o.readInt();

		for (int i = 0; i < numberOfParams; i++) {
			String key = o.readUTF();
			String value = o.readUTF();

			mParamsBundle.putString(key, value);
		}
	}
	
	/**
	 * Builds one sig element per rectangle, turning pixels into points with the DPI of that
	 * rectangle's page.
	 */
	public static ArrayList<Element> signatureRectanglesToSigXmlElements(ArrayList<SignatureRectangle> signatureRectangles, WorkstepDocument workstepDocument) {
		ArrayList<Element> xmlElements = new ArrayList<>();
		
		for (SignatureRectangle signatureRectangle : signatureRectangles) {
			Element xmlElement = new Element(Sig.XmlRootNode);
			//id
			xmlElement.setAttribute(Sig.XmlNameId, signatureRectangle.mId);
			
			//page
			Element page = new Element(Sig.XmlNamePositionPage);
			page.addContent(String.format(Locale.US, "%d", signatureRectangle.getPage()));
			xmlElement.addContent(page);

			//size and position in points
			float width = Calculate.Pixel2Points(signatureRectangle.getDocRect().width(), workstepDocument.getDPIofPage(signatureRectangle.getPage() - 1));
			float height = Calculate.Pixel2Points(signatureRectangle.getDocRect().height(), workstepDocument.getDPIofPage(signatureRectangle.getPage() - 1));
			float xPos = Calculate.Pixel2Points(signatureRectangle.getDocRect().left, workstepDocument.getDPIofPage(signatureRectangle.getPage() - 1));
			float yPos = Calculate.Pixel2Points(signatureRectangle.getDocRect().top, workstepDocument.getDPIofPage(signatureRectangle.getPage() - 1));
			// Flips y from a top-left to a bottom-left origin and rounds it, e.g. page height 842,
			// height 50, top 100 gives 692.
			yPos = (float)Math.rint(workstepDocument.mWorkstepInfo.mPageSizes.get(signatureRectangle.getPage()).getHeight() - height - yPos);
			
			Element positionX = new Element(Sig.XmlNamePositionX);
			// Locale.US writes ASCII digits and a decimal dot whatever the device locale, so
			// Float.valueOf can parse it back.
			positionX.addContent(String.format(Locale.US, "%.2f", xPos).replace(",", "."));
			xmlElement.addContent(positionX);

			Element positionY = new Element(Sig.XmlNamePositionY);
			positionY.addContent(String.format(Locale.US, "%.2f", yPos).replace(",", "."));
			xmlElement.addContent(positionY);

			//width
			Element xmlWidth = new Element(Sig.XmlNameWidth);
			xmlWidth.addContent(String.format(Locale.US, "%.2f", width).replace(",", "."));
			xmlElement.addContent(xmlWidth);

            Element xmlHeight = new Element(Sig.XmlNameHeight);
			xmlHeight.addContent(String.format(Locale.US, "%.2f", height).replace(",", "."));
			xmlElement.addContent(xmlHeight);

            Element enabledElement = new Element(Sig.XmlNameParam);
			enabledElement.setAttribute(Sig.XmlNameParamName, Sig.XmlNameParamCompleted);
			// Written as "1" or "0", which FromXmlElement reads back through SigStringValueOn.
			enabledElement.addContent(signatureRectangle.mIsCompleted ? Sig.SigStringValueOn : "0");
			xmlElement.addContent(enabledElement);

			enabledElement = new Element(Sig.XmlNameParam);
			enabledElement.setAttribute(Sig.XmlNameParamName, Sig.XmlNameParamEnabled);
			enabledElement.addContent(signatureRectangle.mIsEnabled ? Sig.SigStringValueOn : "0");
			xmlElement.addContent(enabledElement);

			//Params param
			if (signatureRectangle.mParamsBundle != null) {
				// Bundle entries are written after the flags; a bundle key named completed or
				// enabled would add a second element with that name.
				for (String key : signatureRectangle.mParamsBundle.keySet()) {
					Element signatureParam = new Element(Sig.XmlNameParam);
					signatureParam.setAttribute(Sig.XmlNameParamName, key);
					signatureParam.addContent(signatureRectangle.mParamsBundle.getString(key));

					xmlElement.addContent(signatureParam);
				}
			}

			//docRefNumber
			Element docRef = new Element(XmlNameDocRefNumber);
			docRef.addContent(String.valueOf(signatureRectangle.getDocRefNumber()));
			xmlElement.addContent(docRef);
			
			xmlElements.add(xmlElement);
		}
		
		return xmlElements;
	}

	public int getDocRefNumber() {
		return mDocRefNumber;
	}

	public void setDocRefNumber(int docRefNumber) {
		this.mDocRefNumber = docRefNumber;
	}

	public Sig getDeepCopy() {
		return new Sig(this);
	}
}
