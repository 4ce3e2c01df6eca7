package com.evberel.pdf.attachments;

/**
 * A file embedded in a PDF: its file name, its content and its description.
 */
public class PdfAttachmentInformation
{
	private final String mName;
	private final byte[] mData;
	private final String mDescription;

	public PdfAttachmentInformation(String name, byte[] data, String description)
	{
		mName = name;
		mData = data;
		mDescription = description;
	}

	public String getName()
	{
		return mName;
	}

	/**
	 * Returns the stored array itself, so changes made through it show in this attachment.
	 */
	public byte[] getData()
	{
		return mData;
	}
}
