/*
 * Holds two license flags, licensed and demo, for a workstep and carries them through Android
 * parcels and Java serialization. FromXmlElement builds an instance from a LicenseInformation
 * element; it reads IsLicensed by name and takes the child name for the demo flag from the private
 * decodeString helper. decodeString depends on the static decodeKey, which the static initializer
 * sets before any call can run. writeToParcel and the Parcel constructor share one wire format: a
 * two-entry boolean array, licensed first, then demo.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import com.d.e.AbsSerializeDAO;
import com.soldebex.pdf.PDFDraw;
import com.evberel.helper.SIGNificantLog;
import com.evberel.ui.adapters.TouchImageViewPagerAdapter;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.Serializable;

import org.jdom2.Element;

public class ClientLicenseInformation implements Parcelable, Serializable {
    private static final long serialVersionUID = -2244803603719776226L;

    public static final String XmlRootNode = "LicenseInformation";

    public static final String XmlName = "LicenseInformation";
    public static final String XmlNameIsLicensed = "IsLicensed";
    public static final String XmlNameIsDemoLicense = "IsDemoLicense";

    /**
     * Static state shared by every decodeString call; the two counters are rewritten modulo 128 on
     * each call, and decodeKey is set once by initDecodeKey.
     */
    private static int decodeCounterIn;
    private static int decodeCounterOut = 1;
    private static int decodeKey;

    private boolean mIsLicensed;
    private boolean mIsDemoLicense;

    static {
        // Runs on class load, so decodeKey holds its value before FromXmlElement can reach
        // decodeString.
        initDecodeKey();
    }

    public ClientLicenseInformation() {
    }

    public boolean isDemoLicense() {
        return mIsDemoLicense;
    }

    public void setDemoLicense(boolean isDemoLicense) {
        mIsDemoLicense = isDemoLicense;
    }

    public boolean isLicensed() {
        return mIsLicensed;
    }

    public void setLicensed(boolean isLicensed) {
        mIsLicensed = isLicensed;
    }

    /**
     * A root name other than exactly XmlRootNode throws IllegalArgumentException from outside the
     * try, unwrapped. Inside the try, an IllegalArgumentException becomes
     * UnsupportedWorkstepinformationException. Any other failure becomes
     * InvalidWorkstepinformationException, such as a NullPointerException from a missing child.
     */
    public static ClientLicenseInformation FromXmlElement(Element element) throws IllegalArgumentException, UnsupportedWorkstepinformationException, InvalidWorkstepinformationException {
        ClientLicenseInformation clientLicenseInformation = new ClientLicenseInformation();
        if (element.getName().equals(XmlRootNode)) {
            try {
                // A flag is true only when the trimmed text equals "1", ignoring case, so "true"
                // or "yes" give false.
                clientLicenseInformation.mIsLicensed = element.getChild(XmlNameIsLicensed).getTextTrim().equalsIgnoreCase("1");
                Object[] decoded = new Object[1];
                decodeString(false, 13, 2, 144, "", decoded);
                // The child name comes from decodeString through decoded[0] and is interned before
                // the lookup.
                clientLicenseInformation.mIsDemoLicense = element.getChild(((String) decoded[0]).intern()).getTextTrim().equalsIgnoreCase("1");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                SIGNificantLog.d("ClientLicenseInformation FromXmlElement, error: " + e.getLocalizedMessage());
                throw new UnsupportedWorkstepinformationException("Parsing ClientLicenseInformation: incorrect.");
            } catch (Exception e) {
                e.printStackTrace();
                SIGNificantLog.d("ClientLicenseInformation FromXmlElement, error: " + e.getLocalizedMessage());
                throw new InvalidWorkstepinformationException("Parsing ClientLicenseInformation: incorrect.");
            }
        } else
            throw new IllegalArgumentException("Parsing TaskElement: Wrong Root Element found: " + element.getName());
        return clientLicenseInformation;
    }

    /**
     * Must read exactly what writeToParcel wrote: one boolean array of length 2, index 0 licensed
     * and index 1 demo.
     */
    public ClientLicenseInformation(Parcel in) {
        boolean[] booleanArray = new boolean[2];
        in.readBooleanArray(booleanArray);
        mIsLicensed = booleanArray[0];
        mIsDemoLicense = booleanArray[1];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBooleanArray(new boolean[]{mIsLicensed, mIsDemoLicense});
    }

    // Decodes a scrambled string: shifts each char, mixes it with the key, rotates and optionally reverses
    private static void decodeString(boolean reverse, int length, int shift, int offset, String encoded, Object[] result) {
        int counter = decodeCounterIn + 89;
        decodeCounterOut = counter % 128;
        char[] encodedChars = encoded != null ? encoded.toCharArray() : null;
        AbsSerializeDAO state = new AbsSerializeDAO();
        char[] decoded = new char[length];
        state.index = 0;
        while (state.index < length) {
            state.currentChar = encodedChars[state.index];
            // Each output char is the input char plus offset, then passed through scrambleChar
            // together with decodeKey.
            decoded[state.index] = (char) (state.currentChar + offset);
            int index = state.index;
            decoded[index] = TouchImageViewPagerAdapter.scrambleChar(decoded[index], decodeKey);
            PDFDraw.IntBufferData.D(state, state);
        }
        // Rotates the result left by shift places. For example, length 5, shift 2 and "abcde":
        // copy[0..1] goes to positions 3..4, copy[2..4] goes to 0..2, which gives "cdeab".
        if (shift > 0) {
            state.shift = shift;
            char[] copy = new char[length];
            System.arraycopy(decoded, 0, copy, 0, length);
            System.arraycopy(copy, 0, decoded, length - state.shift, state.shift);
            System.arraycopy(copy, state.shift, decoded, 0, length - state.shift);
        }
        // FromXmlElement passes false here, so on that path this branch is skipped and decoded is
        // used after the rotation.
        if (reverse) {
            char[] reversed = new char[length];
            state.index = 0;
            while (state.index < length) {
                int round = decodeCounterIn + 65;
                decodeCounterOut = round % 128;
                if (round % 2 == 0) {
                    reversed[state.index] = decoded[state.index * length << 1];
                } else {
                    reversed[state.index] = decoded[length - state.index - 1];
                }
                PDFDraw.IntBufferData.D(state, state);
            }
            int round = decodeCounterOut + 93;
            decodeCounterIn = round % 128;
            decoded = reversed;
        }
        // The result goes back through the one-element array, not a return value.
        result[0] = new String(decoded);
    }

    static void initDecodeKey() {
        decodeKey = -1322178814;
    }

    /**
     * Android's parcel machinery looks up this CREATOR to rebuild instances through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<ClientLicenseInformation> CREATOR = new Parcelable.Creator<ClientLicenseInformation>() {
        public ClientLicenseInformation createFromParcel(Parcel in) {
            return new ClientLicenseInformation(in);
        }

        public ClientLicenseInformation[] newArray(int size) {
            return new ClientLicenseInformation[size];
        }
    };
}
