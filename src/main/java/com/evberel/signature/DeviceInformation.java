/*
 * Holds the capabilities of a signature-capture device and converts them between three forms: an
 * Android Parcel, a JDOM XML document, and a flat list of DataType values for the transport
 * protocol. The capabilities are device identity, capturing component, physical size, active area,
 * z-axis, pressure, timing, and flags for azimuth, elevation and pen rotation. Reading XML runs
 * FromXml, then FromXmlDoc, then FromXmlElement, and toJDomDocument writes the same element set
 * back. The parcel pair and the list pair each depend on reader and writer using one fixed field
 * order. All instances share the static counters and the key read by decodeString.
 */
package com.evberel.signature;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.AudioTrack;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.d.e.AbsSerializeDAO;
import com.soldebex.pdf.PDFDraw;
import com.evberel.significantTransportProtocol.content.BoolDataType;
import com.evberel.significantTransportProtocol.content.DataType;
import com.evberel.significantTransportProtocol.content.SerializableObjectList;
import com.evberel.significantTransportProtocol.content.SignedInt32DataType;
import com.evberel.ui.adapters.TouchImageViewPagerAdapter;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class DeviceInformation extends SerializableObjectList implements Parcelable, Serializable
{

	private static final long	serialVersionUID	= 3874562125854267638L;
	private static int toggleCounter = 1;
	private static int toggleState = 0;
	private static int loadState = 0;
	private static int saveState = 1;
	/**
	 * Set once by initXorKey from the static initializer and read only by decodeString, which
	 * passes it to applyKey for every character.
	 */
	private static int xorKey;
	/**
	 * General Constant.
	 */
	public static final String XmlRootNode = "DeviceInformation";
	private static final String XmlRootNodeVersionAttrib = "version";
	private static final String XmlRootNodeVersionAttribValue = "1.0";

	/**
	 * XML element names.
	 */
	private static final String XmlNameDevice = "Device";
	/**
	 * These names are used by both FromXmlElement and toJDomDocument, so renaming one changes both
	 * the written format and the accepted format; documents that still carry the old name then
	 * fail to parse.
	 */
	private static final String XmlNameCapturingComponent = "CapturingComponent";
	private static final String XmlNamePhysicalSize = "PhysicalSizeInformation";
	private static final String XmlNameActiveArea = "ActiveArea";
	private static final String XmlNameZAxis = "zAxisInformation";
	private static final String XmlNamePressure = "Pressure";
	private static final String XmlNameTime = "TimeInformation";
	private static final String XmlNameAzimuth = "Azimuth";
	private static final String XmlNameElevation = "Elevation";
	private static final String XmlNamePenRotation = "PenRotation";

	/**
	 * Device information for capturing device.
	 */
	public GeneralInfo				Device;

	/**
	 * Information for signature capturing component.
	 */
	public CapturingComponentInformation			CapturingComponentInfo;

	/**
	 * Size information.
	 */
	public Dimension				PhysicalSizeInPoints;
	/**
	 * Only the parcel form carries this field; the XML reader and writer and the list serializer
	 * never touch it, so it is lost on those round trips.
	 */
	public Dimension				LCDSize;

	/**
	 * Signature area
	 */
	public SignatureArea			SignatureArea;

	/**
	 * Z-axis information
	 */
	public ZAxisInformation			zAxisInfo;

	/**
	 * Pressure information.
	 */
	public PressureInformation		PressureInfo;

	/**
	 * Time information.
	 */
	public TimeInformation			TimeInfo;

	/**
	 * Indicates if azimuth is supported.
	 */
	public boolean						AzimuthSupported;

	/**
	 * Indicates if elevation is supported.
	 */
	public boolean						ElevationSupported;

	/**
	 * Indicates if pen rotation is supported.
	 */
	public boolean						PenRotationSupported;
	
    static {
        // Runs at class load, so xorKey is set before any FromXmlElement or toJDomDocument call
        // can reach decodeString.
        DeviceInformation.initXorKey();
        saveState = (loadState + 43) % 128;
    }

	/**
	 * Leaves every reference field null and every flag false; serializeTo fills in defaults later,
	 * but toJDomDocument needs all sub-objects set first.
	 */
	public DeviceInformation()
	{
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them: first the three flags as one
	 * boolean array, then eight parcelables. Adding, removing or reordering a field here without
	 * the same change there shifts every later read onto the wrong data.
	 */
	public DeviceInformation(Parcel parcel)
	{
		boolean booleanArray[] = new boolean[3];
		parcel.readBooleanArray(booleanArray);
		AzimuthSupported = booleanArray[0];
		ElevationSupported = booleanArray[1];
		PenRotationSupported = booleanArray[2];

		// Each parcelable is read with its own class's loader so the nested type can be resolved;
		// a null written by writeToParcel comes back as null here.
		Device = parcel.readParcelable(GeneralInfo.class.getClassLoader());
		CapturingComponentInfo = parcel.readParcelable(CapturingComponentInformation.class.getClassLoader());
		SignatureArea = parcel.readParcelable(SignatureArea.class.getClassLoader());
		zAxisInfo = parcel.readParcelable(ZAxisInformation.class.getClassLoader());
		PhysicalSizeInPoints = parcel.readParcelable(Dimension.class.getClassLoader());
		LCDSize = parcel.readParcelable(Dimension.class.getClassLoader());
		PressureInfo = parcel.readParcelable(PressureInformation.class.getClassLoader());
		TimeInfo = parcel.readParcelable(TimeInformation.class.getClassLoader());		
	}

	@Override
	public int describeContents()
	{
		int state = saveState + 109;
		loadState = state % 128;
		state = loadState + 17;
		saveState = state % 128;
		if (state % 2 == 0) {
			((Object) null).hashCode();
			throw null;
		}
		return 0;
	}

	/**
	 * Writes the three flags as one three-element array, then the sub-objects in the order the
	 * Parcel constructor expects them; the flags value is passed down to every nested
	 * writeParcelable.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		saveState = (loadState + 57) % 128;
		boolean booleanArray[] = { AzimuthSupported, ElevationSupported, PenRotationSupported };
		parcel.writeBooleanArray(booleanArray);

		parcel.writeParcelable(Device, flags);
		parcel.writeParcelable(CapturingComponentInfo, flags);
		parcel.writeParcelable(SignatureArea, flags);
		parcel.writeParcelable(zAxisInfo, flags);
		parcel.writeParcelable(PhysicalSizeInPoints, flags);
		parcel.writeParcelable(LCDSize, flags);
		parcel.writeParcelable(PressureInfo, flags);
		parcel.writeParcelable(TimeInfo, flags);
		saveState = (loadState + 117) % 128;
	}

	/**
	 * Android looks for this field to rebuild instances from a Parcel; createFromParcel delegates
	 * to the Parcel constructor, and newArray only allocates an empty typed array.
	 */
	public static final Parcelable.Creator<DeviceInformation> CREATOR = new Parcelable.Creator<DeviceInformation>()
	{
		public DeviceInformation createFromParcel(Parcel parcel)
		{
			return new DeviceInformation(parcel);
		}

		public DeviceInformation[] newArray(int size)
		{
			return new DeviceInformation[size];
		}
	};

	/**
	 * Parses an XML string into a DeviceInformation. Malformed XML or a read error is printed and
	 * turns into null, so callers must check the result; an IllegalArgumentException from
	 * FromXmlElement is not caught here and reaches the caller.
	 */
	public static DeviceInformation FromXml(String xml)
	{
		DeviceInformation deviceInformation = null;
		SAXBuilder saxBuilder = new SAXBuilder();
		// external entities resolve to nothing
		saxBuilder.setEntityResolver(new EntityResolver()
		{
			@Override
			public InputSource resolveEntity(String publicId, String systemId)
			{
				return new InputSource(new StringReader(""));
			}
		});
		Document document;
		try
		{
			// parse into JDom document
			document = saxBuilder.build(new StringReader(xml));
			// FromXmlDoc itself returns null for a rejected root, so null here can mean either a
			// parse failure or a bad document.
			deviceInformation = FromXmlDoc(document);
		}
		catch (JDOMException e)
		{
			(e = e).printStackTrace();
			return null;
		}
		catch (IOException e)
		{
			(e = e).printStackTrace();
			return null;
		}
		int state = saveState + 111;
		loadState = state % 128;
		if (state % 2 != 0) {
			int y = 47 / 0;
		}
		return deviceInformation;
	}

	/**
	 * Delegates to FromXml with the same string, so it has the same null and exception behaviour.
	 */
	public static DeviceInformation FromXmlString(String xml)
	{
		int state = saveState + 67;
		loadState = state % 128;
		if (state % 2 != 0) {
			FromXml(xml);
			throw null;
		}
		DeviceInformation x = FromXml(xml);
		state = saveState + 73;
		loadState = state % 128;
		if (state % 2 == 0) {
			return x;
		}
		int y = 14 / 0;
		return x;
	}

	/**
	 * Checks that the document has a root element and hands that root to FromXmlElement. A failed
	 * check is raised as a JDOMException only so that the catch below turns it into a printed
	 * trace and a null result.
	 */
	public static DeviceInformation FromXmlDoc(Document xml)
	{
		DeviceInformation deviceInformation = null;
		saveState = (loadState + 87) % 128;

		// analyze deviceInformationXml
		try
		{
			// check root element
			Element root = xml.getRootElement();
			// JDOM's isRootElement is true only for an element attached directly to a Document, so
			// an element detached from its document is rejected here as well.
			if (root == null || !root.isRootElement())
			{
				throw new JDOMException("Parsing DeviceInformationXml: wrong or no root element found");
			}

			deviceInformation = FromXmlElement(root);
		}
		catch (JDOMException e)
		{
			(e = e).printStackTrace();
			return null;
		}

		int state = loadState + 85;
		saveState = state % 128;
		if (state % 2 == 0) {
			int y = 86 / 0;
		}
		return deviceInformation;
	}

	/**
	 * Thin wrapper over FromXmlDoc that returns its result unchanged, null included.
	 */
	public static DeviceInformation FromDocument(Document xml)
		{
		loadState = (saveState + 13) % 128;
		DeviceInformation x = FromXmlDoc(xml);
		loadState = (saveState + 125) % 128;
		return x;
	}

	/**
	 * Builds an instance from a DeviceInformation element whose children are found by name, so
	 * their order in the XML does not matter. Each section has its own try block, so a missing
	 * child, which makes getChild return null and the next call fail, a missing attribute, or text
	 * that will not convert all surface as one IllegalArgumentException naming that section.
	 * Sections are read in a fixed order and the first failure stops parsing. The root name check
	 * and the non-empty check come first so a wrong document fails before any section is read.
	 */
	public static DeviceInformation FromXmlElement(Element deviceInformation)
			throws IllegalArgumentException
	{
		DeviceInformation deviceInfo = new DeviceInformation();

		// check for correct root Element name
		if (!deviceInformation.getName().equals(XmlRootNode))
			throw new IllegalArgumentException("Parsing DeviceInformationXml: Wrong Root Element found");

		// check for child nodes
		if (deviceInformation.getChildren().isEmpty())
			throw new IllegalArgumentException("Parsing DeviceInformationXml: No child nodes");

		//
		// Device Information
		//
		try
		{
			Element device = deviceInformation.getChild(XmlNameDevice);
			deviceInfo.Device = new GeneralInfo();
			// getAttributeValue returns null for an absent attribute, so a Device element without
			// name, deviceId or deviceVersion still parses and stores null; only a missing Device
			// element fails.
			deviceInfo.Device.setName(device.getAttributeValue("name"));
			deviceInfo.Device.setDeviceId(device.getAttributeValue("deviceId"));
			deviceInfo.Device.setDeviceVersion(device.getAttributeValue("deviceVersion"));
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Parsing DeviceInformationXml: Device Information incorrect.");
		}

		//
		// Capturing Component Information
		//
		try
		{
			Element capturingComponent = deviceInformation.getChild(XmlNameCapturingComponent);
			deviceInfo.CapturingComponentInfo = new CapturingComponentInformation();
			deviceInfo.CapturingComponentInfo.setName(capturingComponent.getAttributeValue("name"));
			// The name of the version attribute is not written as a literal; decodeString builds
			// it from length, rotation and offset values computed by platform calls and returns it
			// in obj[0], and the same kind of call produces the name used when writing.
			float minVolume = AudioTrack.getMinVolume();
			Object obj[] = new Object[1];
			decodeString(false, 7 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1), KeyEvent.keyCodeFromString("") + 1, 114 - Color.argb(0, 0, 0, 0), "", obj);
			deviceInfo.CapturingComponentInfo.setVersion(capturingComponent.getAttributeValue(((String) obj[0]).intern()));
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Parsing DeviceInformationXml: Capturing Component Information incorrect.");
		}

		//
		// Physical Size Information
		//
		try
		{
			loadState = (saveState + 35) % 128;
			Element physicalSize = deviceInformation.getChild(XmlNamePhysicalSize);
			deviceInfo.PhysicalSizeInPoints = new Dimension();
			// getAttribute returns null when the attribute is absent, and getIntValue throws a
			// JDOM conversion exception for text that is not an integer; the catch turns either
			// case into the section error.
			deviceInfo.PhysicalSizeInPoints.setWidth(physicalSize.getAttribute("width").getIntValue());
			deviceInfo.PhysicalSizeInPoints.setHeight(physicalSize.getAttribute("height").getIntValue());
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Parsing DeviceInformationXml: Physical Size Information incorrect.");
		}

		//
		// Active Area
		//
		try
		{
			saveState = (loadState + 37) % 128;
			Element activeArea = deviceInformation.getChild(XmlNameActiveArea);
			int minX = activeArea.getAttribute("minX").getIntValue();
			int maxY = activeArea.getAttribute("maxY").getIntValue();
			int maxX = activeArea.getAttribute("maxX").getIntValue();
			int minY = activeArea.getAttribute("minY").getIntValue();
			// The top-left corner is taken from minX and minY, and width and height are absolute
			// differences, so swapped bounds still give a positive size. For example minX 10, maxX
			// 110, minY 20 and maxY 70 give a corner at (10,20) and a size of 100 by 50.
			Point topLeft = new Point(minX, minY);
			Dimension sigArea = new Dimension(Math.abs(maxX - minX), Math.abs(maxY - minY));
			deviceInfo.SignatureArea = new SignatureArea(topLeft, sigArea);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Parsing DeviceInformationXml: ActiveArea Information incorrect.");
		}

		//
		// Z-Axis Information
		//
		try
		{
			Element zAxis = deviceInformation.getChild(XmlNameZAxis);
			deviceInfo.zAxisInfo = new ZAxisInformation();
			deviceInfo.zAxisInfo.setSupported(zAxis.getAttribute("supported").getBooleanValue());
			// The int is narrowed to short without a range check, so out-of-range values wrap:
			// 40000 is stored as -25536, and reading maxValue before minValue has no effect on the
			// result.
			deviceInfo.zAxisInfo.setMaxValue((short) zAxis.getAttribute("maxValue").getIntValue());
			deviceInfo.zAxisInfo.setMinValue((short) zAxis.getAttribute("minValue").getIntValue());
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Parsing DeviceInformationXml: Pressure Information incorrect.");
		}

		//
		// Pressure Information
		//
		try
		{
			Element pressure = deviceInformation.getChild(XmlNamePressure);
			deviceInfo.PressureInfo = new PressureInformation();
			deviceInfo.PressureInfo.setSupported(pressure.getAttribute("supported").getBooleanValue());
			// Every pressure attribute is required, and getBooleanValue accepts only JDOM's
			// recognised boolean words, so any other text fails the whole section.
			deviceInfo.PressureInfo.setAirmovesSupported(pressure.getAttribute("airmovesSupported").getBooleanValue());
			deviceInfo.PressureInfo.setMinPressure((short) pressure.getAttribute("minPressure").getIntValue());
			deviceInfo.PressureInfo.setMaxPressure((short) pressure.getAttribute("maxPressure").getIntValue());
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Parsing DeviceInformationXml: Pressure Information incorrect.");
		}

		//
		// Time Information
		//
		try
		{
			Element time = deviceInformation.getChild(XmlNameTime);
			deviceInfo.TimeInfo = new TimeInformation();
			deviceInfo.TimeInfo.setSupported(time.getAttribute("supported").getBooleanValue());
			deviceInfo.TimeInfo
					.setTimeSupportDuringAirmoves(time.getAttribute("timeSupportDuringAirmoves").getBooleanValue());
			deviceInfo.TimeInfo
					.setFixedSamplingRate(time.getAttribute("fixedSamplingRate").getBooleanValue());
			deviceInfo.TimeInfo
					.setSamplingRatePointsPerSecond((short) time.getAttribute("samplingRatePointsPerSecond")
							.getIntValue());
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Parsing DeviceInformationXml: Time Information incorrect.");
		}

		//
		// Additional Information
		//
		loadState = (saveState + 47) % 128;

		// Azimuth
		try
		{
			// These three flag elements are required as well; a missing Azimuth, Elevation or
			// PenRotation child rejects the whole document, not just that flag.
			deviceInfo.AzimuthSupported = deviceInformation.getChild(XmlNameAzimuth).getAttribute("supported")
					.getBooleanValue();
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Parsing DeviceInformationXml: Azimuth Information incorrect.");
		}

		// Elevation
		saveState = (loadState + 43) % 128;

		try
		{
			deviceInfo.ElevationSupported = deviceInformation.getChild(XmlNameElevation).getAttribute("supported")
					.getBooleanValue();
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Parsing DeviceInformationXml: Elevation Information incorrect.");
		}

		// PenRotation
		loadState = (saveState + 37) % 128;

		try
		{
			deviceInfo.PenRotationSupported = deviceInformation.getChild(XmlNamePenRotation).getAttribute("supported")
					.getBooleanValue();
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Parsing DeviceInformationXml: Pen Rotation Information incorrect.");
		}

		// By this point every section has parsed, so all sub-objects are set except LCDSize, which
		// XML never carries.
		return deviceInfo;
	}

	/**
	 * Delegates to FromXmlElement and returns its result, so the same IllegalArgumentException
	 * rules apply.
	 */
	public static DeviceInformation FromElement(Element xml)
			throws IllegalArgumentException
	{
		int state = loadState + 13;
		saveState = state % 128;
		boolean x = state % 2 == 0;
		DeviceInformation y = FromXmlElement(xml);
		if (!x) {
			return y;
		}
		int z = 42 / 0;
		return y;
	}

	/**
	 * Builds a document with the same element and attribute names FromXmlElement reads. Device,
	 * CapturingComponentInfo, PhysicalSizeInPoints, SignatureArea, zAxisInfo, PressureInfo and
	 * TimeInfo must all be non-null, because their getters are called directly; serializeTo
	 * substitutes defaults for null fields, but this method does not.
	 */
	public Document toJDomDocument()
			throws IllegalArgumentException, ParserConfigurationException,
			FactoryConfigurationError
	{
		// Creates a new XML document
		Element root = new Element(XmlRootNode);
		float length = PointF.length(0.0F, 0.0F);
		Object obj[] = new Object[1];
		decodeString(false, (length > 0.0F ? 1 : length == 0.0F ? 0 : -1) + 7, (ViewConfiguration.getPressedStateDuration() >> 16) + 1, View.resolveSizeAndState(0, 0, 0) + 114, "", obj);
		// The root gets a version attribute with value 1.0, whose name comes from decodeString;
		// FromXmlElement does not check it.
		root.setAttribute(((String) obj[0]).intern(), XmlRootNodeVersionAttribValue);
		Document deviceInformationDocument = new Document(root);

		//
		// Device Information
		//
		Element device = new Element(XmlNameDevice);
		device.setAttribute("name", Device.getName());
		device.setAttribute("deviceVersion", Device.getDeviceVersion());
		device.setAttribute("deviceId", Device.getDeviceId());
		root.addContent(device);

		//
		// Capturing Component Information
		//
		Element capturingComponent = new Element(XmlNameCapturingComponent);
		capturingComponent.setAttribute("name", CapturingComponentInfo.getName());
		float length2 = PointF.length(0.0F, 0.0F);
		Object obj2[] = new Object[1];
		decodeString(false, 7 - (ViewConfiguration.getScrollDefaultDelay() >> 16), View.combineMeasuredStates(0, 0) + 1, (length2 > 0.0F ? 1 : length2 == 0.0F ? 0 : -1) + 114, "", obj2);
		capturingComponent.setAttribute(((String) obj2[0]).intern(), CapturingComponentInfo.getVersion());
		root.addContent(capturingComponent);

		//
		// Physical Size Information
		//
		Element physicalSizeInformation = new Element(XmlNamePhysicalSize);
		// The unit attribute is written for readers of the XML; FromXmlElement ignores it and
		// treats width and height as plain integers.
		physicalSizeInformation.setAttribute("unit", "points");
		physicalSizeInformation.setAttribute("width", Integer.valueOf(PhysicalSizeInPoints.getWidth()).toString());
		physicalSizeInformation.setAttribute("height", Integer.valueOf(PhysicalSizeInPoints.getHeight()).toString());
		root.addContent(physicalSizeInformation);

		//
		// Active Area
		//
		Element activeArea = new Element(XmlNameActiveArea);
		// The left, bottom, right and top edges become minX, minY, maxX and maxY. On reading, minX
		// and minY form the corner and the extents are absolute differences, so a round trip
		// depends on how SignatureArea defines those four getters.
		activeArea.setAttribute("minX", Integer.valueOf(SignatureArea.getLeft()).toString());
		activeArea.setAttribute("minY", Integer.valueOf(SignatureArea.getBottom()).toString());
		activeArea.setAttribute("maxX", Integer.valueOf(SignatureArea.getRight()).toString());
		activeArea.setAttribute("maxY", Integer.valueOf(SignatureArea.getTop()).toString());
		root.addContent(activeArea);

		//
		// Z-Axis information
		//
		Element zAxis = new Element(XmlNameZAxis);
		zAxis.setAttribute("supported", Boolean.valueOf(zAxisInfo.isSupported()).toString());
		// The short limits widen to int before formatting, so negative values are written with a
		// minus sign and read back through getIntValue and a short cast.
		zAxis.setAttribute("minValue", Integer.valueOf(zAxisInfo.getMinValue()).toString());
		zAxis.setAttribute("maxValue", Integer.valueOf(zAxisInfo.getMaxValue()).toString());
		root.addContent(zAxis);

		//
		// Pressure information
		//
		Element pressure = new Element(XmlNamePressure);
		pressure.setAttribute("supported", Boolean.valueOf(PressureInfo.isSupported()).toString());
		pressure.setAttribute("airmovesSupported", Boolean.valueOf(PressureInfo.isAirmovesSupported()).toString());
		pressure.setAttribute("minPressure", Integer.valueOf(PressureInfo.getMinPressure()).toString());
		pressure.setAttribute("maxPressure", Integer.valueOf(PressureInfo.getMaxPressure()).toString());
		root.addContent(pressure);

		//
		// Time information
		//
		Element time = new Element(XmlNameTime);
		time.setAttribute("supported", Boolean.valueOf(TimeInfo.isSupported()).toString());
		time.setAttribute("timeSupportDuringAirmoves", Boolean.valueOf(TimeInfo.isTimeSupportDuringAirmoves())
				.toString());
		time.setAttribute("fixedSamplingRate", Boolean.valueOf(TimeInfo.isFixedSamplingRate()).toString());
		time.setAttribute("samplingRatePointsPerSecond",
				Integer.valueOf(TimeInfo.getSamplingRatePointsPerSecond()).toString());
		root.addContent(time);

		//
		// Additional information
		//

		// azimuth
		Element azimuth = new Element(XmlNameAzimuth);
		azimuth.setAttribute("supported", Boolean.valueOf(AzimuthSupported).toString());
		root.addContent(azimuth);

		// elevation
		Element elevation = new Element(XmlNameElevation);
		elevation.setAttribute("supported", Boolean.valueOf(ElevationSupported).toString());
		root.addContent(elevation);

		// pen rotation
		Element penRotation = new Element(XmlNamePenRotation);
		penRotation.setAttribute("supported", Boolean.valueOf(PenRotationSupported).toString());
		root.addContent(penRotation);
		int state = saveState + 83;
		loadState = state % 128;
		if (state % 2 != 0) {
			throw null;
		}
		return deviceInformationDocument;
	}

    /**
     * Appends this object to the transport list in a fixed order: capturing component, device,
     * width, height, a constant 4, pressure, signature area, the azimuth, elevation and
     * pen-rotation flags, time, and z-axis. Any null sub-object is first replaced on this instance
     * by a default one, so the list always has the full layout and the object is changed by the
     * call. deserializeFrom must consume entries in exactly this order.
     */
    @Override
    public void serializeTo(ArrayList<DataType> list) {
        int tLoadCount = DeviceInformation.loadState + 81;

        DeviceInformation.saveState = tLoadCount % 128;
        if (this.CapturingComponentInfo == null) {
            this.CapturingComponentInfo = new CapturingComponentInformation();
        }
        this.CapturingComponentInfo.serializeTo(list);
        if (this.Device == null) {
            this.Device = new GeneralInfo();
        }
        this.Device.serializeTo(list);
        if (this.PhysicalSizeInPoints == null) {
            this.PhysicalSizeInPoints = new Dimension();
        }
        list.add(new SignedInt32DataType(this.PhysicalSizeInPoints.getWidth()));
        list.add(new SignedInt32DataType(this.PhysicalSizeInPoints.getHeight()));
        // A fixed 32-bit value that sits between the size and the pressure block; deserializeFrom
        // skips it without reading it.
        list.add(new SignedInt32DataType(4));
        if (this.PressureInfo == null) {
            this.PressureInfo = new PressureInformation();
        }
        this.PressureInfo.serializeTo(list);
        if (this.SignatureArea == null) {
            this.SignatureArea = new SignatureArea();
        }
        this.SignatureArea.serializeTo(list);
        // The three flags go in the same order deserializeFrom reads them back; swapping two here
        // swaps their meaning on the other side.
        list.add(new BoolDataType(this.AzimuthSupported));
        list.add(new BoolDataType(this.ElevationSupported));
        list.add(new BoolDataType(this.PenRotationSupported));
        if (this.TimeInfo == null) {
            this.TimeInfo = new TimeInformation();
        }
        this.TimeInfo.serializeTo(list);
        if (this.zAxisInfo == null) {
            this.zAxisInfo = new ZAxisInformation();
            int tLoadCount1 = DeviceInformation.loadState + 11;

            DeviceInformation.saveState = tLoadCount1 % 128;
        }
        this.zAxisInfo.serializeTo(list);
    }
    
    /**
     * Reads from startIndex in the order serializeTo writes and returns the index just past the
     * last entry used, so a caller can continue with the next object. Each nested deserializeFrom
     * returns its own next index, which is passed straight on. Entries must hold Integer or
     * Boolean values where cast, or a ClassCastException is thrown; too few entries give an
     * IndexOutOfBoundsException. LCDSize is not read and keeps its previous value.
     */
    @Override
    public int deserializeFrom(ArrayList<DataType> list, int startIndex) {
        int index = startIndex;

        this.CapturingComponentInfo = new CapturingComponentInformation();
        index = this.CapturingComponentInfo.deserializeFrom(list, index);
        this.Device = new GeneralInfo();
        index = this.Device.deserializeFrom(list, index);
        // Width and height are the two entries right after the device block, unboxed from Integer
        // values.
        this.PhysicalSizeInPoints = new Dimension(((Integer) list.get(index).getValue()).intValue(), ((Integer) list
                .get(index + 1).getValue()).intValue());
        index += 2;
        this.PressureInfo = new PressureInformation();
        // The +1 skips the constant 4 that serializeTo writes after the height. If width sits at
        // index 10, height is at 11, the constant at 12, index becomes 12 after the +2, and
        // pressure starts at 13.
        index = this.PressureInfo.deserializeFrom(list, index + 1);
        this.SignatureArea = new SignatureArea();
        index = this.SignatureArea.deserializeFrom(list, index);
        // Each flag read moves the index forward by one, so time information starts right after
        // the third flag.
        this.AzimuthSupported = ((Boolean) list.get(index++).getValue()).booleanValue();
        this.ElevationSupported = ((Boolean) list.get(index++).getValue()).booleanValue();
        this.PenRotationSupported = ((Boolean) list.get(index++).getValue()).booleanValue();
        this.TimeInfo = new TimeInformation();
        index = this.TimeInfo.deserializeFrom(list, index);
        this.zAxisInfo = new ZAxisInformation();
        index = this.zAxisInfo.deserializeFrom(list, index);
        int itLoadCount = DeviceInformation.loadState + 39;

        DeviceInformation.saveState = itLoadCount % 128;
        if (itLoadCount % 2 == 0) {
            ((Object) null).hashCode();
            throw null;
        }
        return index;
    }
    
	// Builds a string from the given characters (shifted by offset and keyed, then rotated and
	// optionally reversed) and stores it in objArr[0].
	private static void decodeString(boolean reverse, int length, int rotation, int offset, String str, Object[] objArr)
	{
        // Without a source string, source stays null and the loop below cannot read any
        // characters.
        char[] source = null;
        
        if (str != null) {
            toggleState = (toggleCounter + 119) % 128;
            source = str.toCharArray();
        }
        
        AbsSerializeDAO dao = new AbsSerializeDAO();
        // The output always has exactly length characters, taken from the first length characters
        // of source.
        char[] charArray = new char[length];
        dao.seedE = 0;
        
        // Each character is moved by offset and then passed through applyKey with xorKey; the loop
        // stops only once seedE reaches length, and the only change to seedE inside it is made by
        // the call to D.
        while(dao.seedE < length) {
            dao.seedD = source[dao.seedE];
            charArray[dao.seedE] = (char)(dao.seedD + offset);
            charArray[dao.seedE] = TouchImageViewPagerAdapter.applyKey(charArray[dao.seedE], DeviceInformation.xorKey);
            PDFDraw.IntBufferData.D(dao, dao);
        }
        
        // Rotates the result left by rotation places: the first rotation characters go to the end
        // and the rest move to the front. With length 5 and rotation 2, ABCDE becomes CDEAB;
        // rotation must not exceed length.
        if(rotation > 0) {
            dao.seedB = rotation;
            char[] defArray = new char[length];
            System.arraycopy(charArray, 0, defArray, 0, length);
            System.arraycopy(defArray, 0, charArray, length-dao.seedB, dao.seedB);
            System.arraycopy(defArray, dao.seedB, charArray, 0, length-dao.seedB);
        }
        
        // When reverse is set, the else branch mirrors positions, so index i takes character
        // length-i-1 and ABC becomes CBA; seedE is reset to 0 first and again advances only
        // through the call to D.
        if(reverse) {
            toggleCounter = (toggleState + 63)%128;
            char[] temp = new char[length];
            
            dao.seedE = 0;
            while(dao.seedE < length) {
                int state = toggleCounter + 99;
                toggleState = state % 128;
                if(state%2 != 0) {
                    temp[dao.seedE] = charArray[length%dao.seedE-1];
                }else{
                    temp[dao.seedE] = charArray[length-dao.seedE-1];
                }
                PDFDraw.IntBufferData.D(dao, dao);
            }
            
            charArray = temp;
        }
        
        String result = new String(charArray);
        toggleState = (toggleCounter + 7)%128;
        
        // The result comes back through the first slot of the caller's array, which therefore
        // needs at least one element.
        objArr[0] = result;
    }

    /**
     * Sets the fixed key that decodeString mixes into every character; it is called from the
     * static initializer before any decoding.
     */
    static void initXorKey()
	{
	    xorKey = -1322178776;
	}

}
