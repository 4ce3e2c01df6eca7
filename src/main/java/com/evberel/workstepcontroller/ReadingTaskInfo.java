/*
 * Holds a position unit, a position reference corner and a list of ReadingTask objects, built from
 * a JDOM element by FromXmlElement and copied by getDeepCopy. Parsing checks the element name,
 * then reads the two enum attributes, then parses each ReadingTask child in document order. Any
 * failure after the name check is logged and rethrown as a generic IllegalArgumentException.
 */
package com.evberel.workstepcontroller;

import com.evberel.enums.PositionReferenceCorner;
import com.evberel.enums.PositionUnit;
import com.evberel.helper.SIGNificantLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class ReadingTaskInfo implements Serializable {
    private static final long serialVersionUID = 2500143270453539558L;
    private PositionUnit mPositionUnit;
    /**
     * Null until set or parsed; the getter and setter pass this list by reference, so a caller's
     * changes to it show up here.
     */
    private ArrayList<ReadingTask> mReadingTasks;
    private PositionReferenceCorner mPositionReferenceCorner;

    public final static String XmlRootNode = "ReadingTaskInfo";
    public final static String XmlName = "ReadingTaskInfo";
    public final static String XmlNamePositionUnit= "positionUnit";
    public final static String XmlNamePositionReferenceCorner= "positionReferenceCorner";

    public ReadingTaskInfo() {}

    /**
     * Enum values are shared, but each task is copied through its own getDeepCopy, so the copy's
     * list can change without touching the source; a null list stays null rather than becoming
     * empty.
     */
    private ReadingTaskInfo(ReadingTaskInfo readingTaskInfo) {
        mPositionUnit = readingTaskInfo.mPositionUnit;
        mPositionReferenceCorner = readingTaskInfo.mPositionReferenceCorner;

        if (readingTaskInfo.mReadingTasks == null) {
            mReadingTasks = null;
        } else {
            ArrayList<ReadingTask> readingTasks = new ArrayList<>();

            for (ReadingTask readingTask : readingTaskInfo.mReadingTasks) {
                readingTasks.add(readingTask.getDeepCopy());
            }

            mReadingTasks = readingTasks;
        }
    }

    public PositionUnit getPositionUnit() {
        return mPositionUnit;
    }

    public void setPositionUnit(PositionUnit mPositionUnit) {
        this.mPositionUnit = mPositionUnit;
    }

    public PositionReferenceCorner getPositionReferenceCorner() {
        return mPositionReferenceCorner;
    }

    public void setPositionReferenceCorner(PositionReferenceCorner mPositionReferenceCorner) {
        this.mPositionReferenceCorner = mPositionReferenceCorner;
    }

    public ArrayList<ReadingTask> getReadingTasks() {
        return mReadingTasks;
    }

    public void setReadingTasks(ArrayList<ReadingTask> mReadingTasks) {
        this.mReadingTasks = mReadingTasks;
    }

    public static ReadingTaskInfo FromXmlElement(Element readingTaskInfoElement) throws IllegalArgumentException {
        ReadingTaskInfo readingTaskInfo = new ReadingTaskInfo();

        // Done before the try block, so this message naming the element found reaches the caller
        // instead of the generic one.
        if (!readingTaskInfoElement.getName().equals(ReadingTaskInfo.XmlRootNode)) {
            throw new IllegalArgumentException("Parsing " + ReadingTaskInfo.XmlName + ": Wrong Root Element found: " + readingTaskInfoElement.getName());
        }

        try {
            // A missing attribute gives null and valueOf(null) throws, as does a value not spelled
            // exactly like a constant; both end in the catch below.
            readingTaskInfo.setPositionUnit(PositionUnit.valueOf(readingTaskInfoElement.getAttributeValue(XmlNamePositionUnit)));
            readingTaskInfo.setPositionReferenceCorner(PositionReferenceCorner.valueOf(readingTaskInfoElement.getAttributeValue(XmlNamePositionReferenceCorner)));
            List<Element> readingTaskElements = readingTaskInfoElement.getChildren("ReadingTask");

            // JDOM returns an empty list when there are no ReadingTask children, so a parsed
            // object then holds an empty list, not null.
            if (readingTaskElements != null) {
                ArrayList<ReadingTask> readingTasks = new ArrayList<>();

                for (int i = 0; i < readingTaskElements.size(); i++) {
                    readingTasks.add(ReadingTask.FromXmlElement(readingTaskElements.get(i)));
                }

                readingTaskInfo.setReadingTasks(readingTasks);
            }
        } catch (Exception ex) {
            SIGNificantLog.d("ReadingTaskInfo FromXmlElement, error: " + ex.getLocalizedMessage());
            throw new IllegalArgumentException("Parsing readingTaskInfoElement: incorrect.");
        }

        return readingTaskInfo;
    }

    public ReadingTaskInfo getDeepCopy() {
        return new ReadingTaskInfo(this);
    }
}
