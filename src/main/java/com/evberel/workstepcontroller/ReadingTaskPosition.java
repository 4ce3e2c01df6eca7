/*
 * Holds a rectangle as four floats (x, y, height, width) read from the attributes of a Position
 * element, with a method that makes an independent copy.
 */
package com.evberel.workstepcontroller;

import com.evberel.helper.SIGNificantLog;

import java.io.Serializable;

import org.jdom2.Element;

public class ReadingTaskPosition implements Serializable {
    private static final long serialVersionUID = 6760533326676405775L;

    public float positionX;
    public float positionY;
    public float mHeight;
    public float mWidth;

    public final static String XmlRootNode = "Position";
    public final static String XmlName = "Position";
    public final static String XmlNamePositionX= "positionX";
    public final static String XmlNamePositionY= "positionY";
    public final static String XmlNameHeight = "height";
    public final static String XmlNameWidth = "width";

    public ReadingTaskPosition() {}

    /**
     * All fields are primitives, so this field-by-field copy shares nothing with the source.
     */
    private ReadingTaskPosition(ReadingTaskPosition readingTaskPosition) {
        positionX = readingTaskPosition.positionX;
        positionY = readingTaskPosition.positionY;
        mHeight = readingTaskPosition.mHeight;
        mWidth = readingTaskPosition.mWidth;
    }

    public static ReadingTaskPosition FromXmlElement(Element readingTaskPositionElement) throws IllegalArgumentException {
        ReadingTaskPosition readingTaskPosition = new ReadingTaskPosition();

        // Outside the try, so the wrong element name appears in the thrown message.
        if (!readingTaskPositionElement.getName().equals(XmlRootNode)) {
            throw new IllegalArgumentException("Parsing readingTaskPositionElement: Wrong Root Element found: " + readingTaskPositionElement.getName());
        }

        try {
            // Float.valueOf reads a decimal dot whatever the locale: width="12.5" gives 12.5f,
            // while "12,5" or a missing attribute (null) throws. Either failure becomes the
            // generic IllegalArgumentException below, so no partly filled object is returned.
            readingTaskPosition.positionX = Float.valueOf(readingTaskPositionElement.getAttributeValue(XmlNamePositionX));
            readingTaskPosition.positionY = Float.valueOf(readingTaskPositionElement.getAttributeValue(XmlNamePositionY));
            readingTaskPosition.mHeight = Float.valueOf(readingTaskPositionElement.getAttributeValue(XmlNameHeight));
            readingTaskPosition.mWidth = Float.valueOf(readingTaskPositionElement.getAttributeValue(XmlNameWidth));
        } catch (Exception ex) {
            SIGNificantLog.d("ReadingTaskPosition FromXmlElement, error: " + ex.getLocalizedMessage());
            throw new IllegalArgumentException("Parsing readingTaskPositionElement: incorrect.");
        }

        return readingTaskPosition;
    }

    public ReadingTaskPosition getDeepCopy() {
        return new ReadingTaskPosition(this);
    }
}
