/*
 * Holds four timing settings (three flags and a sampling rate in points per second) and carries
 * them two ways: as an Android Parcel and as a list of protocol DataType values. The Parcel path
 * writes the three flags as one boolean array and then the rate as an int, and the Parcel
 * constructor must read them back in that order. The DataType path uses its own order (fixed-rate
 * flag, rate, supported flag, airmoves flag), and deserializeFrom reads that order back from a
 * start index.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.significantTransportProtocol.content.BoolDataType;
import com.evberel.significantTransportProtocol.content.DataType;
import com.evberel.significantTransportProtocol.content.SerializableObjectList;
import com.evberel.significantTransportProtocol.content.SignedInt16DataType;

import java.io.Serializable;
import java.util.ArrayList;

public class TimeInformation extends SerializableObjectList implements Parcelable, Serializable {

    private static final long serialVersionUID = 3589822022179761090L;
    private boolean supported;
    private boolean fixedSamplingRate;
    private boolean timeSupportDuringAirmoves;
    private short samplingRatePointsPerSecond;

    public TimeInformation() {
    }

    public static final Parcelable.Creator<TimeInformation> CREATOR
            = new Parcelable.Creator<TimeInformation>() {
        @Override
        public TimeInformation createFromParcel(Parcel pc) {
            return new TimeInformation(pc);
        }

        @Override
        public TimeInformation[] newArray(int size) {
            return new TimeInformation[size];
        }
    };

    public TimeInformation(Parcel pc) {
        // The array length of 3 must match the three-element array written by writeToParcel.
        boolean[] bools = new boolean[3];
        pc.readBooleanArray(bools);
        this.supported = bools[0];
        this.fixedSamplingRate = bools[1];
        this.timeSupportDuringAirmoves = bools[2];

        // The rate is written from a short as an int, so narrowing it back to short returns the
        // same value.
        this.samplingRatePointsPerSecond = (short) pc.readInt();
    }

    @Override
    public void writeToParcel(Parcel pc, int flags) {
        boolean[] bools = new boolean[]{supported, fixedSamplingRate, this.timeSupportDuringAirmoves};
        pc.writeBooleanArray(bools);

        pc.writeInt(this.samplingRatePointsPerSecond);
    }

    public boolean isSupported() {
        return this.supported;
    }

    public void setSupported(boolean supported) {
        this.supported = supported;
    }

    public boolean isFixedSamplingRate() {
        return this.fixedSamplingRate;
    }

    public void setFixedSamplingRate(boolean fixedSamplingRate) {
        this.fixedSamplingRate = fixedSamplingRate;
    }

    public short getSamplingRatePointsPerSecond() {
        return this.samplingRatePointsPerSecond;
    }

    public void setSamplingRatePointsPerSecond(short samplingRatePointsPerSecond) {
        this.samplingRatePointsPerSecond = samplingRatePointsPerSecond;
    }

    public boolean isTimeSupportDuringAirmoves() {
        return this.timeSupportDuringAirmoves;
    }

    public void setTimeSupportDuringAirmoves(boolean timeSupportDuringAirmoves) {
        this.timeSupportDuringAirmoves = timeSupportDuringAirmoves;
    }

    @Override
    public void serializeTo(ArrayList<DataType> destination) {
        destination.add(new BoolDataType(fixedSamplingRate));
        // Stored as a signed 16-bit type so that deserializeFrom can cast its value back to Short.
        destination.add(new SignedInt16DataType(samplingRatePointsPerSecond));
        destination.add(new BoolDataType(supported));
        destination.add(new BoolDataType(timeSupportDuringAirmoves));
    }

    @Override
    public int deserializeFrom(ArrayList<DataType> source, int startIdx) {
        // Consumes exactly four entries and returns the index after them, e.g. startIdx 2 gives 6,
        // so a caller can read the next object from there. Each cast needs the matching value type
        // at that position, or it throws ClassCastException.
        int idx = startIdx;
        fixedSamplingRate = (Boolean) source.get(idx++).getValue();
        samplingRatePointsPerSecond = (Short) source.get(idx++).getValue();
        supported = (Boolean) source.get(idx++).getValue();
        timeSupportDuringAirmoves = (Boolean) source.get(idx++).getValue();
        return idx;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
