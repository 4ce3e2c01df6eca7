/*
 * SignatureDataContainer holds device information, an array of pen packets and an optional
 * binding, and moves them between three forms: an Android Parcel, an XML document and an encrypted
 * container. toJDomDocument builds a root with a device information child, an optional Binding
 * wrapper and, unless the container is a transaction code container, a SignatureData node whose
 * text is the Base64 of the packets packed by PackSignature; FromXmlElement reverses this through
 * UnPackSignature. Encrypt serialises that same XML, encrypts it with a fresh session key and
 * encrypts the key plus IV under a certificate chosen by the demo and file-system flags. Several
 * names are produced at runtime by the private decode helper, which writes its result into a
 * one-element array given by the caller.
 */
package com.evberel.signature;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.AndroidCharacter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.codec.state.drawUtil;
import com.evberel.biometric.signature.types.signature.EncryptedSignatureDataContainer;
import com.soldebex.pdf.QuadPoint;
import com.soldebex.pdfnet.PDFNetInitializer;
import com.evberel.enums.IBindingType;
import com.evberel.handler.FileHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.kiosk.ui.AdvertisementView;
import com.evberel.signature_sdk.R;

import exceptions.EncryptionException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.DOMOutputter;
import org.jdom2.output.XMLOutputter;
import org.kobjects.base64.Base64;
import org.repackage.ksoap2.serialization.MarshalFloat;

public class SignatureDataContainer implements Parcelable, Serializable {
    /**
     * Besides guarding Java serialization, this value is turned into text and passed to
     * FileHandler by both loadFromFile and save2File, so changing it changes both.
     */
    private static final long serialVersionUID = 5355460866160613027L;
    public static final String XmlRootNode = "SignatureDataContainer";
    private static final String XmlNameBinding = "Binding";
    protected static final String XmlNameSignatureData = "SignatureData";
    protected static final String XmlRootNodeVersionAttrib = "version";
    /**
     * Value of the version attribute written on the root node and on the SignatureData node; the
     * attribute name itself comes from decode at runtime.
     */
    protected static final String XmlRootNodeVersionAttribValue = "1.0";

    /**
     * Rebuilds a container through the Parcel constructor, which must read fields in the same
     * order writeToParcel writes them.
     */
    public static final Parcelable.Creator<SignatureDataContainer> CREATOR = new Parcelable.Creator<SignatureDataContainer>() {
        public SignatureDataContainer createFromParcel(Parcel in) {
            return new SignatureDataContainer(in);
        }

        public SignatureDataContainer[] newArray(int size) {
            return new SignatureDataContainer[size];
        }
    };
    /**
     * Required by toJDomDocument, PackSignature and normalizeSignatureData, which dereference it
     * without a null check.
     */
    protected DeviceInformation _deviceInfo;
    /**
     * Pen samples; normalizeSignatureData changes their Y values in place, so callers holding the
     * same array see the change.
     */
    protected Packet[] _signatureData;
    /**
     * Optional; null means no Binding node in XML and a NONE tag in a Parcel.
     */
    private IBinding _binding;

    /**
     * Reads, in order, four flags, the server certificate string, the device info, the packet
     * array, a binding type tag and then a binding of that type; any change here must be mirrored
     * in writeToParcel.
     */
    public SignatureDataContainer(Parcel in) {
        mNormalized = false;
        mUseDemoCertificate = false;
        mUseCertificateFromFileSystem = true;
        mCertificateFromServer = null;
        _deviceInfo = null;
        _signatureData = null;
        mIsTransactionCodeDataContainer = false;

        // Flag order is normalized, demo certificate, transaction code container, certificate from
        // file system, matching the array built in writeToParcel.
        boolean[] bools = new boolean[4];
        in.readBooleanArray(bools);
        mNormalized = bools[0];
        setUseDemoCertificate(bools[1]);
        mIsTransactionCodeDataContainer = bools[2];
        mUseCertificateFromFileSystem = bools[3];
        mCertificateFromServer = in.readString();
        _deviceInfo = in.readParcelable(DeviceInformation.class.getClassLoader());
        Parcelable[] pArray = in.readParcelableArray(Packet.class.getClassLoader());
        // A null or empty parcelled array leaves _signatureData null, so an empty packet array
        // comes back as null.
        if (pArray != null && pArray.length > 0) {
            _signatureData = new Packet[pArray.length];
            for (int i = 0; i < pArray.length; i++) {
                _signatureData[i] = (Packet) pArray[i];
            }
        }
        // The tag decides which class loader reads the next parcelable; a NONE tag, or any tag not
        // listed, sets the binding to null and reads nothing more.
        IBindingType bt = (IBindingType) in.readParcelable(IBindingType.class.getClassLoader());
        switch (bt) {
            case HashBinding:
                this._binding = (IBinding) in.readParcelable(HashBinding.class.getClassLoader());
                break;
            case SignOnPhoneTransactionBinding:
                this._binding = (IBinding) in.readParcelable(SignOnPhoneTransactionBinding.class.getClassLoader());
                break;
            case SignOnPhoneHashBinding:
                this._binding = (IBinding) in.readParcelable(SignOnPhoneHashBinding.class.getClassLoader());
                break;
            case SignOnPhoneMultiBinding:
                this._binding = (IBinding) in.readParcelable(SignOnPhoneMultiBinding.class.getClassLoader());
                break;
            default:
                this._binding = null;
        }
    }

    /**
     * Stores the given references as they are and marks the container as a regular one, so
     * toJDomDocument will pack and write signature data.
     */
    public SignatureDataContainer(DeviceInformation deviceInfo, Packet[] signatureData, IBinding binding) {
        super();
        mNormalized = false;
        mUseDemoCertificate = false;
        mUseCertificateFromFileSystem = true;
        mCertificateFromServer = null;
        mIsTransactionCodeDataContainer = false;

        this._deviceInfo = deviceInfo;
        this._signatureData = signatureData;
        this._binding = binding;
    }

    /**
     * When isTAN is true, toJDomDocument writes no SignatureData node and FromXmlElement stops
     * before reading one; the binding stays null until setBinding is called.
     */
    public SignatureDataContainer(boolean isTAN) {
        mNormalized = false;
        mUseDemoCertificate = false;
        mUseCertificateFromFileSystem = true;
        mCertificateFromServer = null;
        _deviceInfo = null;
        _signatureData = null;
        mIsTransactionCodeDataContainer = isTAN;
    }

    /**
     * Creates a regular container with no device info, packets or binding; these must be set
     * before toJDomDocument or Encrypt can succeed.
     */
    public SignatureDataContainer() {
        this(false);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes a type tag before the binding so the Parcel constructor can choose the reader; a null
     * binding or one of an unlisted type is written as the NONE tag alone and comes back as null.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBooleanArray(new boolean[]{mNormalized, useDemoCertificate(), mIsTransactionCodeDataContainer, mUseCertificateFromFileSystem});
        dest.writeString(mCertificateFromServer);
        dest.writeParcelable(_deviceInfo, flags);
        dest.writeParcelableArray(_signatureData, flags);
        if (!(_binding instanceof HashBinding)) {
            if (_binding instanceof SignOnPhoneTransactionBinding) {
                dest.writeParcelable(IBindingType.SignOnPhoneTransactionBinding, flags);
                dest.writeParcelable((SignOnPhoneTransactionBinding) _binding, flags);
            } else if (!(_binding instanceof SignOnPhoneHashBinding)) {
                if (!(_binding instanceof SignOnPhoneMultiBinding)) {
                    dest.writeParcelable(IBindingType.NONE, flags);
                } else {
                    dest.writeParcelable(IBindingType.SignOnPhoneMultiBinding, flags);
                    dest.writeParcelable((SignOnPhoneMultiBinding) _binding, flags);
                }
            } else {
                dest.writeParcelable(IBindingType.SignOnPhoneHashBinding, flags);
                dest.writeParcelable((SignOnPhoneHashBinding) _binding, flags);
            }
        } else {
            dest.writeParcelable(IBindingType.HashBinding, flags);
            dest.writeParcelable((HashBinding) _binding, flags);
        }
    }

    /**
     * True once normalizeSignatureData has flipped the Y values; it is kept in a Parcel but not in
     * XML, so a container read from XML starts unnormalized.
     */
    protected boolean mNormalized;

    /**
     * Only clears the flag; the Y values stay flipped, so a later normalizeSignatureData call
     * flips them again.
     */
    public void resetNormalization() {
            mNormalized = false;
    }

    /**
     * @return the deviceInfo
     */
    public DeviceInformation getDeviceInfo() {
        return _deviceInfo;
    }

    /**
     * @param deviceInfo the deviceInfo to set
     */
    public void setDeviceInfo(DeviceInformation deviceInfo) {
        this._deviceInfo = deviceInfo;
    }

    /**
     * @return the signatureData
     */
    public Packet[] getSignatureData() {
        return _signatureData;
    }

    public IBinding getBinding() {
        return _binding;
    }

    /**
     * @param signatureData the signatureData to set
     */
    public void setSignatureData(Packet[] signatureData) {
        this._signatureData = signatureData;
    }

    public void setBinding(IBinding binding) {
        this._binding = binding;
    }

    /**
     * Returns the XML form; an exception while building the document is printed instead of thrown.
     */
    public String toString() {
        XMLOutputter xmlOutput = new XMLOutputter();
        Document finalDoc = null;
        try {
            finalDoc = this.toJDomDocument();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xmlOutput.outputString(finalDoc);
    }

    /**
     * The root gets a version attribute, the cloned device information root and, when present, the
     * binding wrapped in a Binding node; regular containers also get the packed signature, and
     * PackSignature throws IllegalArgumentException when packets or device info are missing.
     */
    public Document toJDomDocument() throws IllegalArgumentException, ParserConfigurationException,
            FactoryConfigurationError {
        org.jdom2.Element rootNode = new org.jdom2.Element(SignatureDataContainer.XmlRootNode);
        Object[] decoded;
        // Fills decoded[0] with the attribute name for the root node; the arguments are computed
        // from platform calls at the call site.
        decode("", (char) (1 - Long.compare(SystemClock.currentThreadTimeMillis(), -1L)), 1975445754 -
                (ViewConfiguration.getKeyRepeatDelay() >> 16), "", "",
                decoded = new Object[1]);
        rootNode.setAttribute(((String) decoded[0]).intern(), XmlRootNodeVersionAttribValue);
        Document doc = new Document(rootNode);

        // The child root is cloned because a JDOM element can have only one parent and it already
        // belongs to the device info document.
        rootNode.addContent(this._deviceInfo.toJDomDocument().getRootElement().clone());
        if (this._binding != null) {
            // Wrapping the binding in a Binding node lets FromXmlElement find it by name and read
            // its first child.
            org.jdom2.Element bindingNode = new org.jdom2.Element(SignatureDataContainer.XmlNameBinding);
            bindingNode.addContent(this._binding.toJDomDocument().getRootElement().clone());
            rootNode.addContent(bindingNode);
        }
        PackedSignatureData packSig;
        // Transaction code containers carry no pen data, so the SignatureData node is left out,
        // and FromXmlElement reads that absence as the transaction code flag.
        if (!mIsTransactionCodeDataContainer) {
            packSig = PackSignature();
            org.jdom2.Element signatureDataNode = new org.jdom2.Element(SignatureDataContainer.XmlNameSignatureData);
            // Fills decoded[0] with the attribute name for the SignatureData node.
            decode("", (char) Long.compare(ExpandableListView.getPackedPositionForGroup(0), 0L),
                    1975445754 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24),
                    "", "",
                    decoded = new Object[1]);
            signatureDataNode.setAttribute(((String) decoded[0]).intern(), XmlRootNodeVersionAttribValue);
            // packagingInfo and nrOfPackets let UnPackSignature check the decoded length; for
            // example 10 packets packed with method 1 must decode to 140 bytes.
            signatureDataNode.setAttribute("packagingInfo", Integer.toString(packSig.getPackingMethode()));
            signatureDataNode.setAttribute("nrOfPackets", Integer.toString(packSig.getNrOfPackets()));
            signatureDataNode.setText(packSig.getSignatureAsString());
            rootNode.addContent(signatureDataNode);
        }
        return doc;
    }

    /**
     * Same result as toJDomDocument.
     */
    public Document ToXmlDoc() throws IllegalArgumentException, ParserConfigurationException,
            FactoryConfigurationError {
        return this.toJDomDocument();
    }

    /**
     * Same result as toJDomDocument.
     */
    public Document ToXmlDocument() throws IllegalArgumentException, ParserConfigurationException,
            FactoryConfigurationError {
        return this.toJDomDocument();
    }

    /**
     * Returns the root of a freshly built document, or null after printing the stack trace when
     * building fails; the element still has that document as its parent.
     */
    public org.jdom2.Element ToXmlElement() throws IllegalArgumentException {
        try {
            return this.toJDomDocument().getRootElement();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parse errors from SAXBuilder are printed and give null, but an IllegalArgumentException from
     * FromXmlElement is not caught and reaches the caller.
     */
    public static SignatureDataContainer FromXml(String xmlString) {
        SAXBuilder builder = new SAXBuilder();
        SignatureDataContainer DI = null;
        StringReader reader = new StringReader(xmlString);

        try {
            Document doc = builder.build(reader);
            DI = SignatureDataContainer.FromXmlDoc(doc);
        } catch (JDOMException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return DI;
    }

    /**
     * Same result as FromXml.
     */
    public static SignatureDataContainer FromXmlString(String xmlString) {
        return SignatureDataContainer.FromXml(xmlString);
    }

    /**
     * Catches only JDOMException, printing it and returning null; other failures from
     * FromXmlElement propagate.
     */
    public static SignatureDataContainer FromXmlDoc(Document document) {
        SignatureDataContainer container = null;
        org.jdom2.Element thisDoc = null;
        try {

            thisDoc = document.getRootElement();

            if (thisDoc == null || !thisDoc.isRootElement()) {
                throw new JDOMException("Parsing DeviceInformationXml: Wrong or no Root Element found");
            }
            container = SignatureDataContainer.FromXmlElement(thisDoc);

        } catch (JDOMException e) {
            e.printStackTrace();
        }
        return container;
    }

    /**
     * Same result as FromXmlDoc.
     */
    public static SignatureDataContainer FromDocument(Document doc) {
        return SignatureDataContainer.FromXmlDoc(doc);
    }

    /**
     * Checks, in order, the root name, the presence of any children, the DeviceInformation child,
     * the optional Binding, and finally the SignatureData node, which is skipped for transaction
     * code containers.
     */
    public static SignatureDataContainer FromXmlElement(org.jdom2.Element rootNode) throws IllegalArgumentException {
        SignatureDataContainer result;

        if (!rootNode.getName().equals(SignatureDataContainer.XmlRootNode)) {
            throw new IllegalArgumentException("Parsing Signature Data File Xml: Wrong Root Element found");
        }
        // A transaction code container is written without a signature data node.
        result = new SignatureDataContainer(rootNode.getChild(SignatureDataContainer.XmlNameSignatureData) == null);

        // Error condition exit if no child data found
        if (rootNode.getChildren().isEmpty()) {
            throw new IllegalArgumentException("Parsing Signature Data File Xml: No child nodes");
        }

        // load deviceinformation information
        try {
            // Any failure here, including a missing DeviceInformation child, is rethrown as
            // IllegalArgumentException without the original cause.
            result._deviceInfo = DeviceInformation.FromXmlElement(rootNode.getChild("DeviceInformation"));
        } catch (Exception e) {
            throw new IllegalArgumentException("Parsing DeviceInformationXml: Device Information incorrect.");
        }
        // load binding information, read as a binding string is read
        org.jdom2.Element bindingNode = rootNode.getChild(SignatureDataContainer.XmlNameBinding);
        if (bindingNode != null) {
            // The binding is read from the first child of the Binding node turned back into XML
            // text; further children are ignored, and a Binding node with no children makes get(0)
            // throw, which is not caught here.
            result._binding = IBinding.getBindingFromString(new XMLOutputter().outputString(bindingNode.getChildren().get(0)));
        }
        // A transaction code container has no SignatureData node, so reading stops here with
        // _signatureData still null.
        if (result.mIsTransactionCodeDataContainer) {
            return result;
        }
        // load signaturedata information
        try {
            org.jdom2.Element signatureDataNode = rootNode.getChild(SignatureDataContainer.XmlNameSignatureData);
            int packagingInfo;

            // A missing attribute or a non-integer value ends in the catch below, so every
            // malformed SignatureData node gives the same IllegalArgumentException message.
            packagingInfo = Integer.valueOf(signatureDataNode.getAttribute("packagingInfo").getIntValue()).intValue();
            int nrOfPackets = signatureDataNode.getAttribute("nrOfPackets").getIntValue();
            result._signatureData = SignatureDataContainer.UnPackSignature(signatureDataNode.getText(), packagingInfo,
                    nrOfPackets);

        } catch (Exception e) {
            throw new IllegalArgumentException("Parsing Signature Data: Signature Data incorrect.");
        }

        return result;
    }

    public static SignatureDataContainer FromElement(org.jdom2.Element element) throws IllegalArgumentException {
        return SignatureDataContainer.FromXmlElement(element);
    }

    // constants of the string decoder
    private static int keyPartInt;
    private static char keyPartChar;
    private static long keyPartLong;

    /**
     * Decodes the Base64 text and splits it into packets using big-endian reads, the default order
     * of ByteBuffer, which matches how PackSignature writes. The decoded length must equal
     * nrOfPackets times the per-packet size of the method, and fields a method does not carry come
     * back as zero.
     */
    public static Packet[] UnPackSignature(String encodedSignature, int packingMethod, int nrOfPackets)
            throws IllegalArgumentException {
        Packet[] packets;
        if (encodedSignature == null || encodedSignature.length() <= 0) {
            throw new IllegalArgumentException("No signature data provided");
        } else if (nrOfPackets <= 0) {
            throw new IllegalArgumentException("Invalid length provided.");
        }
        packets = new Packet[nrOfPackets];
        // wrap gives a buffer whose capacity is exactly the decoded length, which the size checks
        // below compare against.
        ByteBuffer byteBuffer = ByteBuffer.wrap(Base64.decode(encodedSignature));
        switch (packingMethod) {
            case 1: {
                // For example 3 packets need 42 bytes; 42 bytes would also fit 2 packets of method
                // 2, so the method and count together fix the layout.
                if (nrOfPackets * 14 != byteBuffer.capacity()) { // 4+4+2+4 = 14
                    throw new IllegalArgumentException(
                            "Inconsitent arguments provided: Number of Packets does not correspond to packing methode and the signature.");
                }
                for (int i = 0; i < nrOfPackets; i++) {
                    packets[i] = new Packet(
                            /* x */byteBuffer.getInt(),
                            /* y */byteBuffer.getInt(),
                            /* z */(short) 0,
                            /* pressure */byteBuffer.getShort(),
                            /* time */byteBuffer.getInt(), /* azimuth */
                            (short) 0,
                            /* elevation */(byte) 0,
                            /* rotation */(short) 0);
                }
                break;
            }
            case 2: {
                // For example 2 packets need 42 bytes, read as x, y, z, pressure, time, azimuth,
                // elevation and rotation in that order.
                if (nrOfPackets * 21 != byteBuffer.capacity()) { // 4+4+2+2+4+2+1+2 = 21
                    throw new IllegalArgumentException(
                            "Inconsitent arguments provided: Number of Packets does not correspond to packing methode and the signature.");
                }
                for (int i = 0; i < nrOfPackets; i++) {
                    packets[i] = new Packet(/* x */byteBuffer.getInt(),
                            /* y */byteBuffer.getInt(),
                            /* z */byteBuffer.getShort(),
                            /* pressure */byteBuffer.getShort(),
                            /* time */byteBuffer.getInt(),
                            /* azimuth */byteBuffer.getShort(),
                            /* elevation */byteBuffer.get(),
                            /* rotation */byteBuffer.getShort());
                }
                break;
            }
            case 3: {
                // PackSignature only ever writes methods 1 and 2, so this short-only layout is
                // accepted on reading but never produced here; 5 packets need 40 bytes.
                if (nrOfPackets * 8 != byteBuffer.capacity()) { // 2+2+2+2 = 8
                    throw new IllegalArgumentException(
                            "Inconsitent arguments provided: Number of Packets does not correspond to packing methode and the signature.");
                }
                for (int i = 0; i < nrOfPackets; i++) {
                    packets[i] = new Packet(/* x */byteBuffer.getShort(),
                            /* y */byteBuffer.getShort(),
                            /* z */(short) 0,
                            /* pressure */byteBuffer.getShort(),
                            /* time */byteBuffer.getShort(),
                            /* azimuth */(short) 0,
                            /* elevation */(byte) 0,
                            /* rotation */(short) 0);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid Packing Method provided");
        }
        return packets;
    }

    /**
     * Chooses method 2 when the device reports z-axis, azimuth, elevation or pen rotation support,
     * otherwise method 1, then writes every packet into one buffer sized from the method and
     * encodes it as Base64. The field order written here must stay the same as the order
     * UnPackSignature reads.
     */
    private PackedSignatureData PackSignature() throws IllegalArgumentException {
        int packingMethode;

        if (_signatureData == null) {
            throw new IllegalArgumentException("No signature data available.");
        } else if (_signatureData.length <= 0) {
            throw new IllegalArgumentException("signature data array länge ist 0.");
        }
        if (_deviceInfo == null) {
            throw new IllegalArgumentException("No device information available");
        }
        // Method 1 is the default, and the switch below treats any value other than 2 as method 1.
        packingMethode = 1;
        // Any one supported extra axis is enough for the 21-byte layout; only a device with none
        // of them gets the 14-byte layout.
        if (!_deviceInfo.zAxisInfo.isSupported()) {
            if (_deviceInfo.AzimuthSupported) {
                packingMethode = 2;
            } else if (_deviceInfo.ElevationSupported) {
                packingMethode = 2;
            } else if (_deviceInfo.PenRotationSupported) {
                packingMethode = 2;
            }
        } else {
            packingMethode = 2;
        }
        SIGNificantLog.d("PackSignature is using packaging method: " + packingMethode);
        PackedSignatureData result = new PackedSignatureData();
        result.setNrOfPackets(_signatureData.length);
        result.setPackingMethode(packingMethode);
        ByteBuffer byteBuffer;

        switch (packingMethode) {
            case 2: {
                // For example 4 packets allocate 84 bytes; every put advances the position, so the
                // buffer is full exactly when the loop ends.
                byteBuffer = ByteBuffer.allocate(_signatureData.length * 21); //4+4+2+2+4+2+1+2 = 21
                for (int i = 0; i < _signatureData.length; i++) {
                    Packet current = _signatureData[i];
                    byteBuffer.putInt(current.getX());
                    byteBuffer.putInt(current.getY());
                    byteBuffer.putShort(current.getZ());
                    byteBuffer.putShort(current.getPressure());
                    byteBuffer.putInt(current.getTime());
                    byteBuffer.putShort(current.getAzimuth());
                    byteBuffer.put(current.getElevationAngle());
                    byteBuffer.putShort(current.getPenRotation());
                }
                break;
            }
            default: {
                // Method 1 drops z, azimuth, elevation and rotation, so those values read back as
                // zero after UnPackSignature.
                byteBuffer = ByteBuffer.allocate(_signatureData.length * 14); //4+4+2+4 = 14
                for (int i = 0; i < _signatureData.length; i++) {
                    Packet current = _signatureData[i];
                    byteBuffer.putInt(current.getX());
                    byteBuffer.putInt(current.getY());
                    byteBuffer.putShort(current.getPressure());
                    byteBuffer.putInt(current.getTime());
                }
                break;
            }
        }
        // array() returns the whole backing buffer, which is fully written because its size was
        // computed from the packet count.
        result.setSignatureAsString(Base64.encode(byteBuffer.array()));
        return result;
    }

    /**
     * Scans all packets once for the smallest and largest X and Y and builds the Rect as (min X,
     * min Y, max X, max Y); for example points (10,5) and (30,40) give Rect(10,5,30,40). An empty
     * array leaves the starting extremes, so left exceeds right.
     */
    public Rect getSignatureRectangle(Packet[] signatureData) {
        int leftbottomx = Integer.MAX_VALUE;
        int leftbottomy = Integer.MAX_VALUE;
        int righttopy = Integer.MIN_VALUE;
        int righttopx = Integer.MIN_VALUE;

        for (int i = 0; i < signatureData.length; i++) {
            leftbottomx = Math.min(leftbottomx, signatureData[i].getX());
            righttopx = Math.max(righttopx, signatureData[i].getX());
            righttopy = Math.max(righttopy, signatureData[i].getY());
            leftbottomy = Math.min(leftbottomy, signatureData[i].getY());
        }
        Rect rect = new Rect(leftbottomx, leftbottomy, righttopx, righttopy);
        return rect;
    }

    /**
     * Float counterpart of getSignatureRectangle; integer coordinates are widened to float for the
     * min and max comparisons.
     */
    public RectF getSignatureRectangleF(Packet[] signatureData) {
        float leftbottomx = Float.MAX_VALUE;
        float leftbottomy = Float.MAX_VALUE;
        float righttopy = Float.MIN_VALUE;
        float righttopx = Float.MIN_VALUE;

        for (int i = 0; i < signatureData.length; i++) {
            leftbottomx = Math.min(leftbottomx, signatureData[i].getX());
            righttopx = Math.max(righttopx, signatureData[i].getX());
            righttopy = Math.max(righttopy, signatureData[i].getY());
            leftbottomy = Math.min(leftbottomy, signatureData[i].getY());
        }
        RectF rect = new RectF(leftbottomx, leftbottomy, righttopx, righttopy);
        return rect;
    }

    /**
     * Flips each Y to the signature area height minus Y; with a height of 500, a Y of 120 becomes
     * 380. Returns true when the flip was done now or earlier, false only when there are no
     * packets; the flag prevents a second flip until resetNormalization is called.
     */
    public boolean normalizeSignatureData() {
        if (!mNormalized) {
            if (_signatureData != null) {
                // normalize for coordinate system origin offset
                int offset = this._deviceInfo.SignatureArea.getHeight();
                for (int i = 0; i < _signatureData.length; i++) {
                    _signatureData[i].setY(offset - _signatureData[i].getY());
                }

                mNormalized = true;
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Encrypts the XML form of this container with a generated session key and IV, then encrypts
     * the key followed by the IV under a certificate public key. Every checked failure listed
     * below becomes an EncryptionException carrying only the message, and the result records key,
     * IV and cipher sizes plus mode names for the receiver.
     */
    public EncryptedSignatureDataContainer Encrypt() throws EncryptionException {
        try {
            Object[] cryptoALGO;
            Object[] PAD;
            Object[] keyGenALGO;
            Object[] certFormat;
            Object[] paramsALGO;
            Object[] providerName;
            int usedKeyLength;
            byte encryptedData[];
            // 16 bytes is 128 bits, the size reported by setIvSizeInBits below.
            byte ivData[] = new byte[16];
            byte aesKeyData[];
            byte encryptedDocument[];
            Cipher cipher;
            AlgorithmParameters iv;

            SecureRandom randomGenerator = new SecureRandom();
            randomGenerator.nextBytes(ivData);

            // paramsALGO[0] receives the name used to create the parameters object that carries
            // the IV into cipher.init.
            decode("", (char) (View.resolveSizeAndState(0, 0, 0) + 18929),
                    1573773807 - (ViewConfiguration.getDoubleTapTimeout() >> 16),
                    "", "", paramsALGO = new Object[1]);
            iv = AlgorithmParameters.getInstance(((String) paramsALGO[0]).intern());
            iv.init(new IvParameterSpec(ivData));

            // cryptoALGO[0] receives the name of the session cipher; the array is reused later for
            // other names.
            decode("", (char) (ImageFormat.getBitsPerPixel(0) + 1), View.MeasureSpec.getSize(0),
                    "", "",
                    cryptoALGO = new Object[1]);
            cipher = Cipher.getInstance(((String) cryptoALGO[0]).intern());

            decode("", (char) (MotionEvent.axisFromString("") + 18930),
                    1573773807 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24), "",
                    "", keyGenALGO = new Object[1]);
            // Reported in the container; it changes to 128 only if the fallback below runs.
            usedKeyLength = 256;

            KeyGenerator keyGenerator = KeyGenerator.getInstance(((String) keyGenALGO[0]).intern());
            SecretKey key = null;
            // The key is generated and used inside the same try so that a rejected 256-bit key
            // leads straight to the 128-bit retry with the same IV.
            try {
                keyGenerator.init(256, randomGenerator);
                key = keyGenerator.generateKey();
                cipher.init(Cipher.ENCRYPT_MODE, key, iv);

            } catch (InvalidKeyException e) {
                // 256 bit keys are rejected by the crypto policy: fall back to 128 bit
                keyGenerator.init(128, randomGenerator);
                key = keyGenerator.generateKey();
                cipher.init(Cipher.ENCRYPT_MODE, key, iv);
                usedKeyLength = 128;
            }

            // document to xml string
            org.w3c.dom.Document document = new DOMOutputter()
                    .output(this.toJDomDocument());
            DOMSource domSource = new DOMSource(document.getDocumentElement());

            ByteArrayOutputStream outstream = new ByteArrayOutputStream();

            StreamResult sr = new StreamResult(outstream);
            TransformerFactory tf = TransformerFactory.newInstance();
            // A Transformer with no stylesheet writes the DOM element out unchanged as bytes into
            // outstream.
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, sr);

            // The whole serialized document is encrypted in one doFinal call with the session
            // cipher.
            encryptedDocument = cipher.doFinal(outstream.toByteArray());

            decode("", (char) (AndroidCharacter.getMirror('0') + 532), View.MeasureSpec.getMode(0) - 1877405363,
                    "", "", certFormat = new Object[1]);
            CertificateFactory cf = CertificateFactory.getInstance(((String) certFormat[0]).intern());
            Certificate cert;
            // With file-system certificates the demo flag picks the demo or the encryption
            // resource; otherwise the demo flag wins, then a non-empty Base64 server certificate
            // is used, and with neither the demo resource is the fallback.
            if (useCertificateFromFileSystem()) {

                if (useDemoCertificate()) {
                    cert = cf.generateCertificate(AppContext.mResources.openRawResource(R.raw.democertificate));
                } else {
                    cert = cf.generateCertificate(AppContext.mResources.openRawResource(R.raw.encryptioncertificate));
                }

            } else {
                if (useDemoCertificate()) {
                    cert = cf.generateCertificate(AppContext.mResources.openRawResource(R.raw.democertificate));
                } else if (mCertificateFromServer != null && !mCertificateFromServer.equals("")) {
                    cert = cf.generateCertificate(new ByteArrayInputStream(Base64.decode(mCertificateFromServer)));
                } else {
                    cert = cf.generateCertificate(AppContext.mResources.openRawResource(R.raw.democertificate));
                }
            }

            Provider bc = new BouncyCastleProvider();
            // Position 1 gives BouncyCastle the highest priority; if a provider with that name is
            // already installed, insertProviderAt leaves the list unchanged.
            Security.insertProviderAt(bc, 1);
            decode("", (char) (ViewConfiguration.getLongPressTimeout() >> 16),
                    (ViewConfiguration.getFadingEdgeLength() >> 16) - 1298964164,
                    "", "", cryptoALGO = new Object[1]);
            String rsaAlgorithm = ((String) cryptoALGO[0]).intern();
            decode("", (char) (37080 - (android.os.Process.myTid() >> 22)),
                    ViewConfiguration.getMaximumDrawingCacheSize() >> 24, "", "", providerName = new Object[1]);
            // cipher is reused for the key-wrapping step, which is safe because the document has
            // already been encrypted.
            cipher = Cipher.getInstance(rsaAlgorithm, ((String) providerName[0]).intern());
            cipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The wrapped block is the raw key followed by the IV: 32 plus 16 is 48 bytes for a
            // 256-bit key, or 32 bytes for a 128-bit key, so the receiver splits it by the
            // reported key size.
            outputStream.write(key.getEncoded());
            outputStream.write(ivData);
            aesKeyData = outputStream.toByteArray();
            encryptedData = cipher.doFinal(aesKeyData);

            EncryptedSignatureDataContainer container = new EncryptedSignatureDataContainer();
            // Block and IV sizes are fixed at 128 bits, while the key size reflects whether the
            // fallback ran.
            container.setCipherSizeInBits(128);
            container.setKeySizeInBits(usedKeyLength);
            container.setIvSizeInBits(128);

            decode("", (char) (MotionEvent.axisFromString("") + 17061), AndroidCharacter.getMirror('0') + 1158539885, "",
                    "", cryptoALGO = new Object[1]);

            container.setCipherMode(((String) cryptoALGO[0]).intern());
            decode("", (char) ((ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 61583),
                    Long.compare(SystemClock.currentThreadTimeMillis(), -1L) - 1322740475, "",
                    "", PAD = new Object[1]);

            container.setPaddingMode(((String) PAD[0]).intern());
            container.setEncryptedSessionKey(encryptedData);
            decode("", (char) (35967 - Color.red(0)),
                    Drawable.resolveOpacity(0, 0), "", "", cryptoALGO = new Object[1]);
            container.setRsaPaddingMode(((String) cryptoALGO[0]).intern());
            container.setEncryptedData(encryptedDocument);
            // The certificate is stored so the receiver can tell which key pair encrypted the
            // session key.
            container.setEncryptionCertificate(cert);

            return container;
        } catch (NoSuchAlgorithmException e) {
            throw new EncryptionException(e.getLocalizedMessage());
        } catch (CertificateException e) {
            throw new EncryptionException(e.getLocalizedMessage());
        } catch (NullPointerException e) {
            throw new EncryptionException(e.getLocalizedMessage());
        } catch (TransformerException e) {
            throw new EncryptionException(e.getLocalizedMessage());
        } catch (FactoryConfigurationError e) {
            throw new EncryptionException(e.getLocalizedMessage());
        } catch (ParserConfigurationException e) {
            throw new EncryptionException(e.getLocalizedMessage());
        } catch (JDOMException e) {
            throw new EncryptionException(e.getLocalizedMessage());
        } catch (IllegalArgumentException e) {
            throw new EncryptionException(e.getLocalizedMessage());
        } catch (InvalidAlgorithmParameterException e) {
            throw new EncryptionException(e.getLocalizedMessage());
        } catch (NoSuchPaddingException e) {
            throw new EncryptionException(e.getLocalizedMessage());
        } catch (InvalidKeyException e) {
            throw new EncryptionException(e.getLocalizedMessage());
        } catch (IOException e) {
            throw new EncryptionException(e.getLocalizedMessage());
        } catch (BadPaddingException e) {
            throw new EncryptionException(e.getLocalizedMessage());
        } catch (IllegalBlockSizeException e) {
            throw new EncryptionException(e.getLocalizedMessage());
        } catch (InvalidParameterSpecException e) {
            throw new EncryptionException(e.getLocalizedMessage());
        } catch (TransformerFactoryConfigurationError e) {
            throw new EncryptionException(e.getLocalizedMessage());
        } catch (NoSuchProviderException e) {
            throw new EncryptionException(e.getLocalizedMessage());
        }
    }

    static {
        SignatureDataContainer.initKeyParts();
    }

    /**
     * Sets the three values that decode combines into every output character.
     */
    static void initKeyParts() {
        keyPartLong = -3886537274497921716L;
        keyPartChar = '\ud4e8';
        keyPartInt = -215493400;
    }

    /**
     * Also set again in every constructor and read back from a Parcel; it is not written to XML.
     */
    private boolean mUseDemoCertificate = false;
    /**
     * When false, Encrypt uses the server certificate if one is set and non-empty.
     */
    private boolean mUseCertificateFromFileSystem = true;

    public boolean useDemoCertificate() {

        return mUseDemoCertificate;
    }

    public void setUseDemoCertificate(boolean state) {
        mUseDemoCertificate = state;
    }

    public boolean useCertificateFromFileSystem() {
        return mUseCertificateFromFileSystem;
    }

    /**
     * false makes Encrypt prefer mCertificateFromServer over the packaged encryption certificate.
     */
    public void setUseCertificateFromFileSystem(boolean state) {
        mUseCertificateFromFileSystem = state;
    }

    public String getCertificateFromServer() {
        return mCertificateFromServer;
    }

    /**
     * Encrypt reads this value as Base64-encoded certificate bytes; null and the empty string both
     * fall back to the demo certificate.
     */
    public void setCertificateFromServer(String value) {
        mCertificateFromServer = value;
    }

    /**
     * Parcelled but not written to XML.
     */
    private String mCertificateFromServer = null;

    /**
     * Set only by the constructors and the Parcel constructor; it controls whether toJDomDocument
     * writes signature data and where FromXmlElement stops reading.
     */
    private boolean mIsTransactionCodeDataContainer;

    /**
     * Casts whatever FileHandler returns, so a file holding another type throws ClassCastException
     * here; the second argument must match the one save2File passes.
     */
    public static SignatureDataContainer loadFromFile(String filePath) {
        return (SignatureDataContainer) FileHandler.loadObjectFromEncryptedFile(new File(
                filePath), Long.toString(serialVersionUID));
    }

    /**
     * Uses the same serialVersionUID text as loadFromFile, so files written here can be read back
     * only while that value stays the same.
     */
    public void save2File(String filePath) {
        FileHandler.saveObject2EncryptedFile(this, filePath, Long.toString(serialVersionUID));
    }

    /**
     * Turns null inputs into null arrays, copies secretA into K and keyA into S, seeds K[0] and
     * S[2] with the call-site numbers, then builds one output character per character of secretB
     * and stores the resulting String in contextB[0].
     */
    private static void decode(String keyA, char keyBF, int keyBI, String secretA, String secretB, Object[] contextB) {
        char[] kB;

        if (secretB == null) {
            kB = null;
        } else {
            kB = secretB.toCharArray();
        }

        char[] sB;

        if (secretA == null) {
            sB = null;
        } else {
            sB = secretA.toCharArray();
        }

        char[] kA;

        if (keyA == null) {
            kA = null;
        } else {
            kA = keyA.toCharArray();
        }

        // The loop counter and the per-step character live in this object's radius and shapeChar
        // fields, so the helper calls can read and update them.
        drawUtil t = new drawUtil();
        char[] K = new char[sB.length];
        char[] S = new char[kA.length];
        System.arraycopy(sB, 0, K, 0, K.length);
        System.arraycopy(kA, 0, S, 0, S.length);
        // seed the key and state arrays with the call-site values
        K[0] = (char) (K[0] ^ keyBF);
        S[2] = (char) (S[2] + keyBI);

        // The output has exactly as many characters as secretB.
        char[] opKey = new char[kB.length];
        // each step advances the key state and unmasks one character
        for (t.radius = 0; t.radius < opKey.length; t.radius++) {
            int k = AdvertisementView.sourceIndex(t);
            int l = PDFNetInitializer.l(t);
            QuadPoint.o(t, K[t.radius % 4] * 32718, S[k]);
            S[l] = MarshalFloat.m(K[l] * 32718, S[k]);
            K[l] = t.shapeChar;
            // The three terms from the key parts do not change between iterations; only K[l] and
            // the current secretB character vary per character.
            opKey[t.radius] = (char) (K[l] ^ kB[t.radius] ^ (keyPartLong ^ 0x571c4a07f327d4e8L)
                    ^ (int) (keyPartInt ^ 0x571c4a07f327d4e8L) ^ (char) (keyPartChar ^ 0x571c4a07f327d4e8L));
        }
        // The caller's one-element array is the only output; every caller reads element 0 as a
        // String and interns it.
        contextB[0] = new String(opKey);
    }
}
