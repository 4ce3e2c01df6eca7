/*
 * A reading task identified by an id, a page number and a document reference, with an optional
 * position, parsed from a ReadingTask XML element. Its deep copy also copies the position.
 */
package com.evberel.workstepcontroller;

import com.evberel.helper.SIGNificantLog;

import java.io.Serializable;

import org.jdom2.Element;

public class ReadingTask implements Serializable
{
	private static final long serialVersionUID = 3691522392293758497L;

	public static final String XmlRootNode = "ReadingTask";
	public static final String XmlName = "ReadingTask";
	public static final String XmlNameId = "id";
	public static final String XmlNamePageNumber = "pageNumber";
	public static final String XmlDocRefNumber = "DocRefNumber";

	private String mId;
	private int mPageNumber;
	/**
	 * The default of 1 holds only for instances made with the no-arg constructor and never parsed,
	 * because FromXmlElement always overwrites it from a required attribute.
	 */
	private int mDocRefNumber = 1;
	private ReadingTaskPosition mReadingTaskPosition;

	public ReadingTask()
	{
	}

	/**
	 * deep copy constructor for needed fields
	 * 
	 * @param readingTask
	 */
	private ReadingTask(ReadingTask readingTask)
	{
		mId = readingTask.mId;
		mPageNumber = readingTask.mPageNumber;
		mDocRefNumber = readingTask.mDocRefNumber;
		// The position is copied through its own getDeepCopy; null stays null.
		mReadingTaskPosition = readingTask.mReadingTaskPosition == null ? null
				: readingTask.mReadingTaskPosition.getDeepCopy();
	}

	public String getId()
	{
		return mId;
	}

	public void setId(String id)
	{
		this.mId = id;
	}

	public int getPageNumber()
	{
		return mPageNumber;
	}

	public void setPageNumber(int pageNumber)
	{
		this.mPageNumber = pageNumber;
	}

	public int getDocRefNumber()
	{
		return mDocRefNumber;
	}

	public void setDocRefNumber(int docRefNumber)
	{
		this.mDocRefNumber = docRefNumber;
	}

	public ReadingTaskPosition getReadingTaskPosition()
	{
		return mReadingTaskPosition;
	}

	public void setReadingTaskPosition(ReadingTaskPosition readingTaskPosition)
	{
		this.mReadingTaskPosition = readingTaskPosition;
	}

	public static ReadingTask FromXmlElement(org.jdom2.Element readingTask) throws IllegalArgumentException
	{
		ReadingTask task = new ReadingTask();
		org.jdom2.Element readingTaskElement;

		// we did not find the correct Root Element
		readingTaskElement = readingTask;
		// The name check happens outside the try, so a wrong element name is reported with its own
		// message.
		if (!readingTaskElement.getName().equals(XmlRootNode))
			throw new IllegalArgumentException("Parsing readingTaskElement: Wrong Root Element found: "
					+ readingTaskElement.getName());
		try
		{
			// The id attribute is optional: getAttributeValue returns null when it is missing, so
			// the id may be null.
			task.setId(readingTaskElement.getAttributeValue(XmlNameId));
			// pageNumber and DocRefNumber are required. For example "3" parses to 3, while a
			// missing or non-numeric value such as "three" makes parseInt throw, and the catch
			// turns that into IllegalArgumentException.
			task.setPageNumber(Integer.parseInt(readingTaskElement.getAttributeValue(XmlNamePageNumber)));

			// The Position child is optional; without it the position stays null.
			org.jdom2.Element positionElement = readingTask.getChild("Position");
			if (null != positionElement)
			{
				task.setReadingTaskPosition(ReadingTaskPosition.FromXmlElement(positionElement));
			}
			task.setDocRefNumber(Integer.parseInt(readingTaskElement.getAttributeValue(XmlDocRefNumber)));
		}
		catch (Exception e)
		{
			SIGNificantLog.d("ReadingTask FromXmlElement, error: " + e.getLocalizedMessage());
			// The original exception is only logged at debug level; it is not chained.
			throw new IllegalArgumentException("Parsing readingTaskElement: incorrect.");
		}

		return task;
	}

	/**
	 * creates deep copy of object
	 */
	public ReadingTask getDeepCopy()
	{
		return new ReadingTask(this);
	}

}
