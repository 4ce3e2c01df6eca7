/*
 * Represents a signature's rectangle as a location Point and a Dimension size, with three matching
 * storage forms. Java serialization writes the transient Point by hand as x then y. A Parcel holds
 * x, y and then the Dimension. The SerializableObjectList data list holds four SignedInt32 values:
 * x, y, width, height. fromSignaturePackets builds the bounding box of the packets that have
 * positive pressure.
 */
package com.evberel.signature;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.significantTransportProtocol.content.DataType;
import com.evberel.significantTransportProtocol.content.SerializableObjectList;
import com.evberel.significantTransportProtocol.content.SignedInt32DataType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("serial")
public class SignatureArea extends SerializableObjectList implements Parcelable, Serializable {

    /**
     * Not written by default serialization; writeObject and readObject store it as two ints.
     */
    private transient Point _location;
    private Dimension _size;

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        oos.writeInt(_location.x);
        oos.writeInt(_location.y);
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        // Java evaluates arguments left to right, so the first int read becomes x, matching
        // writeObject's order.
        _location = new Point(ois.readInt(), ois.readInt());
    }

    /**
     * Returns y itself, while getTop adds the height: location (10,20) with size 30x40 gives
     * bottom 20, top 60.
     */
    public int getBottom() {
        return _location.y;
    }

    public int getHeight() {
        return _size.getHeight();
    }

    public int getLeft() {
        return _location.x;
    }

    public Point getLocation() {
        return _location;
    }

    public void setLocation(Point point) {
        _location = point;
    }

    /**
     * With location x 10 and width 30 this is 40; a null size throws here, as it does in getTop,
     * getWidth and getHeight.
     */
    public int getRight() {
        return _location.x + _size.getWidth();
    }

    public Dimension getSize() {
        return _size;
    }

    public void setSize(Dimension dimension) {
        _size = dimension;
    }

    public int getTop() {
        return _location.y + _size.getHeight();
    }

    public int getWidth() {
        return _size.getWidth();
    }

    public SignatureArea() {
        _location = new Point(0, 0);
        _size = new Dimension(0, 0);
    }

    /**
     * Keeps the given references as they are, so later changes to the caller's Point affect this
     * area.
     */
    public SignatureArea(Point location, Dimension size) {
        _location = location;
        _size = size;
    }

    /**
     * creates the smallest SignatureArea that fits these Packets
     *
     * @param packets all points used in the signature
     * @return SignatureArea from points
     */
    public static SignatureArea fromSignaturePackets(Packet[] packets) {
        // If the array is empty or no packet has positive pressure, the sentinels remain: location
        // is (MAX_VALUE, MAX_VALUE), and MIN_VALUE - MAX_VALUE wraps to a size of 1x1.
        int minx = Integer.MAX_VALUE;
        int miny = Integer.MAX_VALUE;
        int maxx = Integer.MIN_VALUE;
        int maxy = Integer.MIN_VALUE;
        for (int i = 0; i < packets.length; i++) {
            // Packets with pressure 0 or below are left out of the box.
            if (packets[i].getPressure() > 0) {
                minx = Math.min(minx, packets[i].getX());
                maxx = Math.max(maxx, packets[i].getX());
                maxy = Math.max(maxy, packets[i].getY());
                miny = Math.min(miny, packets[i].getY());
            }
        }

        // Example: packets (5,7) and (15,2), both pressed, give location (5,2) and size 10x5.
        return new SignatureArea(new Point(minx, miny), new Dimension(maxx - minx, maxy - miny));
    }

    public SignatureArea(Parcel in) {
        // Reads x, y, then the Dimension, the same order writeToParcel uses.
        _location = new Point(in.readInt(), in.readInt());
        _size = in.readParcelable(Dimension.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_location.x);
        dest.writeInt(_location.y);
        dest.writeParcelable(_size, flags);
    }

    public static final Parcelable.Creator<SignatureArea> CREATOR
            = new Parcelable.Creator<SignatureArea>() {
        public SignatureArea createFromParcel(Parcel in) {
            return new SignatureArea(in);
        }

        public SignatureArea[] newArray(int size) {
            return new SignatureArea[size];
        }
    };

    private static final long serialVersionUID = 1455266976574873752L;

    @Override
    public void serializeTo(ArrayList<DataType> _dataList) {
        // Null fields are written as 0, so the list always gains exactly four entries.
        _dataList.add(new SignedInt32DataType(_location != null ? _location.x : 0));
        _dataList.add(new SignedInt32DataType(_location != null ? _location.y : 0));
        _dataList.add(new SignedInt32DataType(_size != null ? _size.getWidth() : 0));
        _dataList.add(new SignedInt32DataType(_size != null ? _size.getHeight() : 0));
    }

    @Override
    public int deserializeFrom(ArrayList<DataType> _dataList, int index) {
        // Reads four consecutive entries starting at index, each cast to Integer, and returns
        // index + 4 so the caller can continue with the next object.
        _location = new Point(((Integer) _dataList.get(index++).getValue()), ((Integer) _dataList.get(index++).getValue()));
        _size = new Dimension(((Integer) _dataList.get(index++).getValue()), ((Integer) _dataList.get(index++).getValue()));
        return index;
    }
}
