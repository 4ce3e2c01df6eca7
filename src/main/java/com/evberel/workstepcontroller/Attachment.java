package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.attachments.PdfAttachmentInformation;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.Thumbnail;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Element;

/** Represents an attachment with its properties. This can be either a file on disk or a file in memory (byte[]). */
public class Attachment implements Parcelable, Serializable
{
	// members
	/** The mTaskId attribute of an attachment */
	private String mTaskId;

	/** The mFileExtension attribute of an attachment */
	private String mFileExtension;

	/** The mBytes that represent the attached file */
	private byte[] mBytes;

	/** The position in mBytes pointing to the following byte to process (if the data will be streamed, not copied into memory at once) */
	private int mBytePosition;

	/** The number of bytes processed by now (if the data will be streamed, not copied into memory at once) */
	private int mBytesProcessed;

	/** The local time in coordinated universal time (UTC)*/
	public Date mLocalTimeInUtc;

	/** The mDocRefNumber attribute of an attachment*/
	private int mDocRefNumber;

	// XML-elements
	/** The XML-element name for an attachment.*/
	public static final String XmlName = "attachment";

	/** The XML-element name for the add-attachment configuration.*/
	public static final String XmlNameAddAttachmentConfigurationInnen = "AddAttachmentConfiguration";

	/** The XML-element name for the mDocRefNumber member of an attachment.*/
	public static final String XmlNameDocRefNumber = "DocRefNumber";

	/** Add-Attachment-Configuration-XML-element name for the name member of an attachment. */
	public static final String XmlNameAttachmentName = "AttachmentName";

	/** Add-Attachment-Configuration-XML-element name for the id member of an attachment. */
	public static final String XmlNameAttachmentId = "AttachmentId";

	public static final String XmlNameLocalTimeInUtc = "localTimeInUtc";

	/** The root-xml-element for the attachment.*/
	public static final String XmlRootNode = XmlName;

	//Xml definitions
	public static final String XmlNameFilename = "filename";
	public static final String XmlNameDocID= "docID";
	public static final String XmlNameID = "id";

	private static final long serialVersionUID = 1811087546351560307L;

	/** The file name of an attachment. */
	private String mfilename;

	/** The docID attribute of an attachment. */
	private String mDocID;

	/** States whether the file is already cached to disk or not */
	private boolean mCached2Disk;

	/** The absolute path to the file */
	private String mPath2File;

	/** The absolute path to the thumbnail */
	private String mPath2Thumbnail;

	/**
	 * Creates an Attachment by reading the data from an XML element in a Jdom-representation.
	 * @param attachmentElement The XML-element.
	 * @return The attachment.
	 * @throws IllegalArgumentException Thrown if incorrect model found or no information available.
	 */
	public static Attachment FromXmlElement(Element attachmentElement)
		throws IllegalArgumentException
	{
		Attachment attachment = new Attachment();

		// The name check runs before any field is read, so a wrong element fails fast with its
		// name in the message.
		if(!attachmentElement.getName().equals(XmlRootNode))
		{
			throw new IllegalArgumentException("Parsing attachmentElement: Wrong Root Element found: " + attachmentElement.getName());
		}
		try
		{
			attachment.mfilename = attachmentElement.getChildTextTrim(XmlNameFilename);
			attachment.mDocID = attachmentElement.getChildTextTrim(XmlNameDocID);
			attachment.mTaskId = attachmentElement.getChildTextTrim(XmlNameID);
			attachment.mCached2Disk = false;
			// A missing DocRefNumber attribute, or text such as "abc", throws inside the try and
			// surfaces as the generic parse error below.
			attachment.mDocRefNumber = Integer.valueOf(attachmentElement.getAttributeValue(XmlNameDocRefNumber)).intValue();
		}
		catch(Exception e)
		{
			SIGNificantLog.d("Attachment FromXmlElement, error: " + e.getLocalizedMessage());
			// Every parse failure, including a null pointer from absent data, is reported as this
			// one IllegalArgumentException; the cause is only logged.
			throw new IllegalArgumentException("Parsing attachmentElement: incorrect.");
		}

		return attachment;
	}

	/** The default constructor */
	public Attachment()
	{
		// New attachments default to document reference 1; a byte position of -1 marks that no
		// stream reading has started.
		mDocRefNumber = 1;
		mBytePosition = -1;
		mBytesProcessed = 0;
	}

	/**
	 * The read order must mirror writeToParcel field for field; adding or reordering a field on
	 * one side without the other shifts every later value.
	 */
	public Attachment(Parcel in)
	{
		mfilename = in.readString();
		mDocID = in.readString();
		mTaskId = in.readString();
		mFileExtension = in.readString();
		mDocRefNumber = in.readInt();
		boolean[] boolArray = new boolean[1];
		in.readBooleanArray(boolArray);
		mCached2Disk = boolArray[0];
		mPath2File = in.readString();
		mPath2Thumbnail = in.readString();
		// The length is written separately; the byte array itself may have been written as null
		in.readInt();
		mBytes = in.createByteArray();
		mBytePosition = in.readInt();
		mBytesProcessed = in.readInt();
		// A missing date is written as 0, so after unparceling it comes back as the epoch rather
		// than null.
		mLocalTimeInUtc = new Date(in.readLong());
	}

	/**
	 * Copy constructor behind getDeepCopy: the date and byte array are duplicated so the copy can
	 * be changed without touching the source.
	 */
	private Attachment(Attachment attachment) {
		mLocalTimeInUtc = ( attachment.mLocalTimeInUtc != null ) ? new Date(attachment.mLocalTimeInUtc.getTime()) : (null);
		mfilename = attachment.mfilename;
		mDocID = attachment.mDocID;
		mTaskId = attachment.mTaskId;
		mFileExtension = attachment.mFileExtension;
		mDocRefNumber = attachment.mDocRefNumber;
		mCached2Disk = attachment.mCached2Disk;
		// This is a string, so immutable, no need to copy it
		mPath2File = attachment.mPath2File;
		mPath2Thumbnail = attachment.mPath2Thumbnail;
		mBytes = (attachment.mBytes!=null) ? (Arrays.copyOf(attachment.mBytes, attachment.mBytes.length)) : (null);
		mBytePosition = attachment.mBytePosition;
		mBytesProcessed = attachment.mBytesProcessed;
	}

	/**
	 * The constructor that initializes the attachment with a given file with its data.
	 * @param attachmentfile The file to send.
	 */
	public Attachment(File attachmentfile)
	{
		this();
		// Setting the path also derives the thumbnail path, so both are filled in even if the file
		// does not yet exist.
		setPath2File(attachmentfile.getAbsolutePath());

		mfilename = attachmentfile.getName();
		// Only an existing file counts as cached; otherwise the attachment is expected to come
		// from memory.
		if(attachmentfile.exists())
		{
			mCached2Disk = true;
		}
	}

	/**
	 * Gets the filename of the attachment (consists of mTaskId and filename).
	 * @return The filename of the attachment.
	 */
	public String getFilename()
	{
		// With no task id set this yields "null-" plus the name, since string concatenation prints
		// null.
		return mTaskId + "-" + mfilename;
	}

	/**
	 * Returns the bare file name without the task id prefix that getFilename adds.
	 */
	public String getFilenameForAttachmentList()
	{
		return mfilename;
	}

	/**
	 * Sets the filename of this attachment.
	 * @param filename The new filename to set.
	 */
	public void setFilename(String filename)
	{
		mfilename = filename;
	}

	/**
	 * Gets the docID attribute of the attachment.
	 * @return The docID attribute of the attachment.
	 */
	public String getDocID()
	{
		return mDocID;
	}

	/**
	 * Sets the docID attribute of the attachment.
	 * @param docID The new docID attribute to set.
	 */
	public void setDocID(String docID)
	{
		mDocID = docID;
	}

	/**
	 * Gets whether the attachment is already cached on disk.
	 * @return if true the attachment is already cached to the disk, if false the attachment must be loaded from memory.
	 */
	public boolean isCached2Disk()
	{
		return mCached2Disk;
	}

	/**
	 * Get the path to the downloaded file.
	 * @return A path to the attachment.
	 */
	public String getPath2File()
	{
		return mPath2File;
	}

	/**
	 * Sets the path to the attachment.
	 * @param path The new path to set.
	 */
	public void setPath2File(String path)
	{
		mPath2File = path;
		// The thumbnail path is rebuilt on every path change so the two never point at different
		// files.
		setPath2Thumbnail();
	}

	/**
	 * Sets whether the attachment is already cached in the disk, or is residing in the device's memory.
	 * @param cached if true the attachment is already cached to the disk, if false the attachment must be loaded from memory.
	 */
	public void setCached2Disk(boolean cached)
	{
		mCached2Disk = cached;
	}

	/**
	 * Gets the mTaskId attribute of the attachment.
	 * @return The mTaskId attribute of the attachment.
	 */
	public String getTaskId()
	{
		return mTaskId;
	}

	/**
	 * Sets the mTaskId attribute of the attachment.
	 * @param taskId The new mTaskId attribute to set.
	 */
	public void setTaskId(String taskId)
	{
		mTaskId = taskId;
	}

	/**
	 * Gets the bytes that make up this attachment's file.
	 * @return The bytes that represent this attachment's file.
	 */
	public byte[] getBytes()
	{
		return mBytes;
	}

	/**
	 * Sets the bytes that make up this attachment's file.
	 * @param bytes The new bytes that represent this attachment's file.
	 */
	public void setBytes(byte[] bytes)
	{
		mBytes = bytes;
	}

	/**
	 * Gets the byte position for the following byte to process.
	 * @return The number of the byte to process next.
	 */
	public int getBytePosition()
	{
		return mBytePosition;
	}

	/**
	 * Sets the position for the following byte to process, used when loading data from a stream.
	 * @param bytePosition The number of the byte to process next.
	 */
	public void setBytePosition(int bytePosition)
	{
		mBytePosition = bytePosition;
	}

	/**
	 * Gets the number of bytes processed already.
	 * @return The number of bytes already processed.
	 */
	public int getBytesProcessed()
	{
		return mBytesProcessed;
	}

	/**
	 * Sets the number of bytes processed, used to count the bytes when reading data from a stream.
	 * @param bytesProcessed The number of bytes processed.
	 */
	public void setBytesProcessed(int bytesProcessed)
	{
		mBytesProcessed = bytesProcessed;
	}

	/**
	 * Gets the absolute path to the file which is used for the thumbnail
	 * @return A path to the thumbnail
	 */
	public String getPath2Thumbnail()
	{
		//if mPath2Thumbnail is not already set
		if (mPath2Thumbnail == null)
		{
			setPath2Thumbnail();
		}
		return mPath2Thumbnail;
	}


	/**
	 * Builds the path to the file which is used for the thumbnail
	 */
	public void setPath2Thumbnail()
	{
		//if we do not know where the file resides, we cannot set the path to the thumbnail
		if (mPath2File == null)
		{
			return;
		}

		/*the thumbnail of the pdf is named like:
		 * <filename>_thumbnail.jpg, there '_' replaced the dot before the file extension*/
		String regEx = "\\.(?!.*\\.)";
		// The pattern matches only the last dot, so "/a/b.c/doc.pdf" becomes "/a/b.c/doc_pdf" and
		// then "/a/b.c/doc_pdf_thumbnail.jpg". A path with no dot is left unchanged.
		String nameWithoutExtension = mPath2File.replaceAll(regEx, "_");
		String thumbnailName = nameWithoutExtension + "_thumbnail.jpg";
		setPath2Thumbnail(thumbnailName);
	}

	/**
	 * Sets the absolute path to the file which is used for the thumbnail
	 */
	public void setPath2Thumbnail(String thumbnailPath)
	{
		mPath2Thumbnail = thumbnailPath;
	}

	/**
	 * Returns a new instance of a thumbnail for this attachment.
	 */
	public Thumbnail getThumbnail()
	{
		return new Thumbnail(this);
	}

	/**
	 * Gets the document reference number of this attachment.
	 */
	public int getDocRefNumber()
	{
		return mDocRefNumber;
	}

	/**
	 * Sets the document reference number of this attachment.
	 */
	public void setDocRefNumber(int refNumber)
	{
		mDocRefNumber = refNumber;
	}

	/**
	 * Gets the mFileExtension attribute of this attachment.
	 * @return The mFileExtension attribute of the attachment.
	 */
	public String getFileExtension()
	{
		return mFileExtension;
	}

	/**
	 * Sets the mFileExtension attribute of this attachment.
	 * @param fileExtension The new mFileExtension attribute to set.
	 */
	public void setFileExtension(String fileExtension)
	{
		mFileExtension = fileExtension;
	}

	/**
	  Restores the path to this attachment in an already downloaded WorkstepDocument.
	  @param workstepDocument The workstep document which contains this attachment.
	  @return (Boolean) If the path was restored successfully, returns true. Otherwise returns false.

	  @remarks
	    If the path is already set correctly, nothing has to be done to restore this.<br />

	    This restoration method recalculates the cached path<br />
		for this attachment.
	*/
	public boolean restorePath(WorkstepDocument workstepDocument)
	{
		// Returns true without checking that the cached file still exists on disk.
		if( mCached2Disk ) {
			// Path already set -> nothing todo
			return (true);
		}



		if( workstepDocument == null ) {
			// No document given -> return with failure
			return (false);
		}


		if( mDocID != null  &&  ( mPath2File == null  || mPath2Thumbnail == null ) ) {

			// We do have a DocID, but no pdf or thumbnail path.
			// Therefore we restore the path to the PDF file now.
			// We assume, that the pdf and thumbnail are in the data folder.

			String path2PdfFile = new File(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(
			                workstepDocument.getWorkstepId()), mfilename).getAbsolutePath();
			// Recomputes the thumbnail path too, so the existence check below tests both derived
			// files.
			setPath2File(path2PdfFile);

			File pdfFile = new File(mPath2File);
			File thumbFile = new File(mPath2Thumbnail);

			// Both the file and its thumbnail must exist; if either is missing the attachment
			// stays marked as not cached.
			boolean success = (pdfFile.exists()  &&  thumbFile.exists());
			mCached2Disk = success;
			return (success);

		} else {
			// No DocID, or both paths already set -> path isn't restored
			return (false);
		}
	}


	/**
	* Creates a new Attachment from a PdfAttachmentInformation object.
	*/
	public static Attachment fromPdfAttachmentInfo(PdfAttachmentInformation attInfo, WorkstepDocument workstepDocument)
	{
		if( attInfo == null ) {
			return (null);
		}


		Attachment att = new Attachment();

			// Copy from the PdfAttachmentInformation object to the Attachment object:
			// * mName -> mfilename
			// * mAttachmentData -> mBytes
			// * Workstep ID (of document object) -> mDocID
			// * mCached2Disk=false;
			// * Path -> mPath2File

		att.mfilename = attInfo.getName();
		att.mBytes = attInfo.getData();
		// workstepDocument is dereferenced here before restorePath checks it for null, so a null
		// document throws instead of returning false.
		att.mDocID = workstepDocument.getWorkstepId();
		att.mCached2Disk = false;
		// The result is ignored; if the files are absent the attachment keeps its bytes and stays
		// uncached.
		att.restorePath(workstepDocument);


		return (att);
	}


	/**
	 * Describe the kinds of special objects contained in this Parcelable's
	 * marshaled representation
	 *
	 * @return a bitmask indicating the set of special object types marshalled
	 * by the Parcelable
	 */
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Flatten this object in to a Parcel
	 *
	 * @param out  The Parcel in which the object should be written
	 * @param flags Additional flags about how the object should be written
	 */
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(mfilename);
		out.writeString(mDocID);
		out.writeString(mTaskId);
		out.writeString(mFileExtension);
		out.writeInt(mDocRefNumber);
		out.writeBooleanArray(new boolean[]{mCached2Disk});
		out.writeString(mPath2File);
		out.writeString(mPath2Thumbnail);
		// Length is written before the array to keep the layout read by the Parcel constructor; a
		// null array is written with length 0.
		out.writeInt(mBytes != null ? mBytes.length : 0);
		out.writeByteArray(mBytes);
		out.writeInt(mBytePosition);
		out.writeInt(mBytesProcessed);
		// A null date is stored as 0 because a long cannot carry null.
		out.writeLong(mLocalTimeInUtc != null ? mLocalTimeInUtc.getTime() : 0);
	}

	/**
	 * This field is needed for Android to be able to create new objects,
	 * individually or as arrays.
	 */
	public static final Creator<Attachment> CREATOR = new Creator<Attachment>()
	{
		public Attachment createFromParcel(Parcel in)
		{
			return new Attachment(in);
		}

		public Attachment[] newArray(int size)
		{
			return new Attachment[size];
		}
	};

	/**
	 * Create an xml-element to pass to a web server when adding attachments.
	 * @param name Name of the attachment.
	 * @param attachmentId Id of the attachment.
	 * @return The xml-element.
	 */
	public static Element toAddAttachmentConfigurationJDomElement(String name, String attachmentId, int docRefNumber, Date localTimeInUtc)
			throws IllegalArgumentException, ParserConfigurationException, FactoryConfigurationError
	{
		Element AddAttachmentConfiguration = new Element(XmlNameAddAttachmentConfigurationInnen);

		Element AttachmentName = new Element(XmlNameAttachmentName);
		Element AttachmentId = new Element(XmlNameAttachmentId);
		Element DocRefNumber = new Element(XmlNameDocRefNumber);
		Element LocalTimeInUtc = new Element (XmlNameLocalTimeInUtc);

		AttachmentName.setText(name);
		AttachmentId.setText(attachmentId);
		DocRefNumber.setText(String.valueOf(docRefNumber));

		// When no time is given the LocalTimeInUtc element is still added, but empty.
		if (localTimeInUtc != null)
		{
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(AppMembers.sSimpleDateFormatPattern, Locale.ENGLISH);
            simpleDateFormat.setTimeZone(AppMembers.sSimpleTimeZone);
            // The literal "Z" appended here marks the text as UTC; the formatter is set to the
            // app's time zone for that reason.
            LocalTimeInUtc.setText(simpleDateFormat.format(localTimeInUtc) + "Z");
		}

		AddAttachmentConfiguration.addContent(AttachmentName);
		AddAttachmentConfiguration.addContent(AttachmentId);
		AddAttachmentConfiguration.addContent(DocRefNumber);
		AddAttachmentConfiguration.addContent(LocalTimeInUtc);
		return AddAttachmentConfiguration;
	}

	/**
	 * Returns a deep copy of this attachment.
	 * Copying the attachments' raw data is optional.
	 */
	public Attachment getDeepCopy(boolean deepCopyIncludingRawData)
	{
		// Without raw data the copy drops the byte array, so only the metadata and paths are kept.
		if (!deepCopyIncludingRawData) {
			Attachment att = new Attachment(this);
			att.mBytes = null;
			return att;
		} else {
			return new Attachment(this);
		}
	}
}
