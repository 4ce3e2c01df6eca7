/*
 * Holds one captured signature together with its field position, image, configuration, transaction
 * values, additional information and biometric data, and turns it into a jdom signature element.
 * The same state travels three ways: ToXml builds the XML, writeToParcel and the Parcel
 * constructor move it between Android components, and writeObject and readObject carry it through
 * Java serialization. The image field is transient, so Java serialization carries it separately as
 * PNG bytes inside BitmapDataObject, and only when the app is not running standalone. The parcel
 * writer and the parcel reader must keep the same field order.
 */
package com.evberel.workstepcontroller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evberel.enums.SigType;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.signature.SignatureDataContainer;
import com.evberel.workstepcontroller.signature.AdditionalInformationConfigValues;
import com.evberel.workstepcontroller.signature.SigFieldPosition;
import com.evberel.workstepcontroller.signature.SignatureConfig;
import com.evberel.workstepcontroller.signature.TransactionCodeSignatureValues;

import exceptions.EncryptionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.cert.CertificateEncodingException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Element;
import org.kobjects.base64.Base64;

/**
 * A class for handling signatures
 */
public class Signature implements Parcelable, Serializable
{
    /**
     * Fixes the serialized form's version; changing it makes previously serialized instances fail
     * to load through ObjectInputStream with an InvalidClassException.
     */
    private static final long serialVersionUID = 2835214633724152893L;

    // XML
    public static final String XmlRootNode = "signature";

    /**
     * Name of the root element that ToXml creates.
     */
    public static final String XmlName = XmlRootNode;

    /**
     * Child element names written by ToXml; the position, page, corner and DocRefNumber names nest
     * inside sigFieldPosition, the location, time and display-name names inside signatureConfig,
     * and Information inside AdditionalInformation.
     */
    public static final String XmlNameSigFieldId = "sigFieldId";
    public static final String XmlNameSigFieldPosition = "sigFieldPosition";
    public static final String XmlNamePositionX = "positionX";
    public static final String XmlNamePositionY = "positionY";
    public static final String XmlNameWidth = "width";
    public static final String XmlNameHeight = "height";
    public static final String XmlNamePositionPage = "positionPage";
    public static final String XmlNamePositionReferenceCorner = "positionReferenceCorner";
    public static final String XmlNameDocRefNumber = "DocRefNumber";
    public static final String XmlNameSignatureImage = "signatureImage";
    public static final String XmlNameSignatureConfig = "signatureConfig";
    public static final String XmlNameLocation = "location";
    public static final String XmlNameLocalTimeInUtc = "localTimeInUtc";
    public static final String XmlNameDisplayNameKey = "displayNameKey";
    public static final String XmlNameDisplayNameValue = "displayNameValue";
    public static final String XmlNameTransactionId = "transactionId";
    public static final String XmlNameTransactionToken = "transactionToken";
    public static final String XmlNameAdditionalInformation = "AdditionalInformation";
    public static final String XmlNameInformation = "Information";

    /**
     * Rebuilds instances from a Parcel through the Parcel constructor, as Android requires for a
     * Parcelable type.
     */
    public static final Creator<Signature> CREATOR = new Creator<Signature>()
    {
        @Override
        public Signature createFromParcel(Parcel in)
        {
            return new Signature(in);
        }

        @Override
        public Signature[] newArray(int size)
        {
            return new Signature[size];
        }
    };

    /* componentlevel members */
    public String mSignatureID;
    public SigFieldPosition mPositionOfSigField;
    /**
     * Default Java serialization skips this field because it is transient; writeObject and
     * readObject carry it as PNG bytes instead.
     */
    public transient Bitmap mSignatureImage;
    public SignatureConfig mSignatureConfig;
    public TransactionCodeSignatureValues mTransactionCodeSignatureValues;
    /**
     * ToXml encrypts and writes this data only when mSigType is biometricsignature.
     */
    public SignatureDataContainer mSignatureData;
    public SigType mSigType;
    /**
     * When true, ToXml leaves out the sigFieldId element.
     */
    public boolean mSignatureIsAdhoc = false;
    public AdditionalInformationConfigValues mAdditionalInformationConfigValues;

    public Signature()
    {
        // to allow default construction
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a change to one method must
     * be mirrored in the other, or every later field is read from the wrong bytes.
     */
    public Signature(Parcel in)
    {
        mSignatureID = in.readString();
        mPositionOfSigField = in.readParcelable(SigFieldPosition.class.getClassLoader());

        mSignatureImage = in.readParcelable(Bitmap.class.getClassLoader());

        mSignatureConfig = in.readParcelable(SignatureConfig.class.getClassLoader());
        mTransactionCodeSignatureValues = in.readParcelable(TransactionCodeSignatureValues.class.getClassLoader());
        mSignatureData = in.readParcelable(SignatureDataContainer.class.getClassLoader());
        mSigType = in.readParcelable(SigType.class.getClassLoader());
        mAdditionalInformationConfigValues = in.readParcelable(AdditionalInformationConfigValues.class.getClassLoader());

        // The flag travels as a one-element boolean array, matching the writeBooleanArray call in
        // writeToParcel.
        boolean []a = new boolean[1];
        in.readBooleanArray(a);
        mSignatureIsAdhoc = a[0];

    }

    /**
     * Writes the non-transient fields first, then, outside the standalone app, the image as PNG
     * bytes wrapped in BitmapDataObject. readObject must get the same AppContext.isStandaloneApp
     * result, or it will try to read an object that was never written.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        if (!AppContext.isStandaloneApp())
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            mSignatureImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
            BitmapDataObject dataObject = new BitmapDataObject();
            dataObject.imageByteArray = stream.toByteArray();
            out.writeObject(dataObject);
        }
    }

    /**
     * Mirror of writeObject: reads the default fields, then the wrapped PNG bytes, and decodes
     * them back into a Bitmap.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        if (!AppContext.isStandaloneApp())
        {
            BitmapDataObject dataObject = (BitmapDataObject) in.readObject();
            mSignatureImage = BitmapFactory.decodeByteArray(dataObject.imageByteArray, 0, dataObject.imageByteArray.length);
        }
    }

    /**
     * Byte carrier for the PNG image during Java serialization; as a Parcelable it writes the
     * array length before the bytes.
     */
    protected static class BitmapDataObject implements Parcelable, Serializable
    {
        private static final long serialVersionUID = 111696345129311948L;
        public byte[] imageByteArray;

        public BitmapDataObject()
        {
        }

        /**
         * Reads the length first to size the array that readByteArray then fills; that length has
         * to match the number of bytes written.
         */
        public BitmapDataObject(Parcel in)
        {
            int length = in.readInt();
            imageByteArray = new byte[length];

            in.readByteArray(imageByteArray);
        }

        public static final Creator<BitmapDataObject> CREATOR = new Creator<BitmapDataObject>()
        {
            @Override
            public BitmapDataObject createFromParcel(Parcel in)
            {
                return new BitmapDataObject(in);
            }

            @Override
            public BitmapDataObject[] newArray(int size)
            {
                return new BitmapDataObject[size];
            }
        };

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            // A null array is recorded as length 0.
            int length = (imageByteArray != null) ? imageByteArray.length : 0;
            out.writeInt(length);
            out.writeByteArray(imageByteArray);
        }
    }

    /**
     * Builds the signature element with its children in a fixed order: sigFieldId,
     * sigFieldPosition, signatureImage, signatureConfig, transactionId, transactionToken,
     * AdditionalInformation, then the encrypted data. Each optional part is left out when its
     * field is null, and EncryptionException is thrown when biometric data cannot be encrypted.
     */
    public Element ToXml() throws EncryptionException
    {
        Element result = new Element(XmlName);

        if (!this.mSignatureIsAdhoc)
        {
            Element sigFieldId = new Element(XmlNameSigFieldId);
            sigFieldId.setText(mSignatureID);
            result.addContent(sigFieldId);
        }

        // The US locale forces a dot as the decimal separator on any device locale, and #.###
        // keeps at most three decimals and drops trailing zeros; for example, 12.34567 becomes
        // 12.346 and 5.0 becomes 5.
        NumberFormat number = java.text.NumberFormat.getNumberInstance(Locale.US);
        ((DecimalFormat) number).applyPattern("#.###");

        if (mPositionOfSigField != null)
        {
            Element signatureFieldPosition = new Element(XmlNameSigFieldPosition);

            Element positionX = new Element(XmlNamePositionX);
            positionX.setText(number.format(mPositionOfSigField.x));
            Element positionY = new Element(XmlNamePositionY);
            positionY.setText(number.format(mPositionOfSigField.y));
            Element positionWidth = new Element(XmlNameWidth);
            positionWidth.setText(number.format(mPositionOfSigField.width));
            Element positionHeight = new Element(XmlNameHeight);
            positionHeight.setText(number.format(mPositionOfSigField.height));

            Element docRefNumver = new Element(XmlNameDocRefNumber);
            docRefNumver.setText(String.valueOf(mPositionOfSigField.mDocRefNumber));

            Element positionPage = new Element(XmlNamePositionPage);
            positionPage.setText(Integer.toString(mPositionOfSigField.PageNr));
            Element positionReferenceCorner = new Element(XmlNamePositionReferenceCorner);
            positionReferenceCorner.setText(mPositionOfSigField.ReferenceCorner);

            // Children are added in this order, with DocRefNumber first, whatever order they were
            // created in above.
            signatureFieldPosition.addContent(docRefNumver);
            signatureFieldPosition.addContent(positionX);
            signatureFieldPosition.addContent(positionY);
            signatureFieldPosition.addContent(positionWidth);
            signatureFieldPosition.addContent(positionHeight);
            signatureFieldPosition.addContent(positionPage);
            signatureFieldPosition.addContent(positionReferenceCorner);

            result.addContent(signatureFieldPosition);
        }

        if (mSignatureImage != null)
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            mSignatureImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
            // The image is written as Base64 text of the PNG bytes.
            String imageData = Base64.encode(stream.toByteArray());

            Element image = new Element(XmlNameSignatureImage);
            image.setText(imageData);

            result.addContent(image);
        }

        if (mSignatureConfig != null)
        {
            Element configElement = new Element(XmlNameSignatureConfig);

            // Location is written only when both coordinates are set, as latitude N and longitude
            // E; for example, 48.1 and 11.5 give "48.1N 11.5E".
            if (mSignatureConfig.mLocationLatitude != null && mSignatureConfig.mLocationLongitude != null)
            {
                Element locationElement = new Element(XmlNameLocation);
                locationElement.setText(mSignatureConfig.mLocationLatitude + "N " + mSignatureConfig.mLocationLongitude + "E");
                configElement.addContent(locationElement);
            }

            if (mSignatureConfig.mLocalTimeInUtc != null)
            {
                Element localTimeInUtc = new Element(XmlNameLocalTimeInUtc);
                // Uses the shared pattern and time zone from AppMembers, then appends a literal Z.
                // The English locale keeps any month or day names independent of the device
                // language.
                DateFormat formatter = new SimpleDateFormat(AppMembers.sSimpleDateFormatPattern, Locale.ENGLISH);
                formatter.setTimeZone(AppMembers.sSimpleTimeZone);

                String time = formatter.format(mSignatureConfig.mLocalTimeInUtc);
                localTimeInUtc.setText(time + "Z");
                configElement.addContent(localTimeInUtc);
            }

            // Key and value are always written together as a pair.
            if (mSignatureConfig.mValues != null)
            {
                Element displayNameKey = new Element(XmlNameDisplayNameKey);
                Element displayNameValue = new Element(XmlNameDisplayNameValue);
                displayNameKey.setText(mSignatureConfig.mValues.DisplayNameKey);
                displayNameValue.setText(mSignatureConfig.mValues.DisplayNameValue);
                configElement.addContent(displayNameKey);
                configElement.addContent(displayNameValue);
            }
            // signatureConfig is added even when none of its children were written, which gives an
            // empty element.
            result.addContent(configElement);
        }

        if (mTransactionCodeSignatureValues != null)
        {
            // Id and token are written independently, so either one may appear alone.
            if (mTransactionCodeSignatureValues.transactionId != null)
            {
                Element transactionIdElement = new Element(XmlNameTransactionId);
                transactionIdElement.setText(mTransactionCodeSignatureValues.transactionId);
                result.addContent(transactionIdElement);
            }

            if (mTransactionCodeSignatureValues.transactionToken != null)
            {
                Element transactionTokenElement = new Element(XmlNameTransactionToken);
                transactionTokenElement.setText(mTransactionCodeSignatureValues.transactionToken);
                result.addContent(transactionTokenElement);
            }
        }

        if (mAdditionalInformationConfigValues != null)
        {
            // Each non-empty value becomes an Information element told apart by its key attribute,
            // and TextUtils.isEmpty skips both null and empty strings. The wrapper is still added
            // when all four values are empty.
            Element additionalInformationElement = new Element(XmlNameAdditionalInformation);
            if (!TextUtils.isEmpty(mAdditionalInformationConfigValues.mDalnedorDevicePassword))
            {
                Element configElement = new Element(XmlNameInformation);
                configElement.setText(mAdditionalInformationConfigValues.mDalnedorDevicePassword);
                configElement.setAttribute("key", "dalnedorDevicePassword");
                additionalInformationElement.addContent(configElement);
            }
            if (!TextUtils.isEmpty(mAdditionalInformationConfigValues.mDalnedorOtp))
            {
                Element configElement = new Element(XmlNameInformation);
                configElement.setText(mAdditionalInformationConfigValues.mDalnedorOtp);
                configElement.setAttribute("key", "dalnedorOtp");
                additionalInformationElement.addContent(configElement);
            }
            if (!TextUtils.isEmpty(mAdditionalInformationConfigValues.mDeviceInformation))
            {
                Element configElement = new Element(XmlNameInformation);
                configElement.setText(mAdditionalInformationConfigValues.mDeviceInformation);
                configElement.setAttribute("key", "deviceInformation");
                additionalInformationElement.addContent(configElement);
            }
            if (!TextUtils.isEmpty(mAdditionalInformationConfigValues.mSigTypeId))
            {
                Element configElement = new Element(XmlNameInformation);
                configElement.setText(mAdditionalInformationConfigValues.mSigTypeId);
                configElement.setAttribute("key", "sigTypeId");
                additionalInformationElement.addContent(configElement);
            }
            result.addContent(additionalInformationElement);
        }

        // Only biometric signatures carry the encrypted data. Certificate and parser failures, and
        // the factory configuration error, are rethrown as EncryptionException carrying only the
        // original message.
        if (mSigType == SigType.biometricsignature)
        {
            // Get the signature data element
            Element signatureDataElement;
            try
            {
                signatureDataElement = mSignatureData.Encrypt().ToElement();
            } catch (CertificateEncodingException | FactoryConfigurationError | ParserConfigurationException e)
            {
                throw new EncryptionException(e.getLocalizedMessage());
            }

            result.addContent(signatureDataElement);
        }
        return result;
    }

    public boolean getUseDemoCertificate()
    {
        // Delegates to mSignatureData, so that field must be set.
        return mSignatureData.useDemoCertificate();
    }

    public void setUseDemoCertificate(boolean value)
    {
        mSignatureData.setUseDemoCertificate(value);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes in the order the Parcel constructor reads. Here the Bitmap goes through
     * writeParcelable directly, unlike the PNG path used for Java serialization.
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(mSignatureID);
        out.writeParcelable(mPositionOfSigField, flags);
        out.writeParcelable(mSignatureImage, flags);
        out.writeParcelable(mSignatureConfig, flags);
        out.writeParcelable(mTransactionCodeSignatureValues, flags);
        out.writeParcelable(mSignatureData, flags);
        out.writeParcelable(mSigType, flags);
        out.writeParcelable(mAdditionalInformationConfigValues, flags);

        boolean[] a = new boolean[1];
        a[0] = mSignatureIsAdhoc;
        out.writeBooleanArray(a);
    }
}
