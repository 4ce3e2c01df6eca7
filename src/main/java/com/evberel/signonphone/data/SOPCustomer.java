/*
 * Holds one customer's branding and server settings: display name, service URL, nine ARGB colours,
 * logo file and version, mapping version and two flags. It is built from fixed defaults, a mapping
 * XML element, or the query parameters of a Uri, and each path sends the server address through
 * getCorrectCustomerURL. Instances travel between components as a Parcelable and persist through
 * custom writeObject/readObject. The parcel reader and writer, and the stream reader and writer,
 * must keep the same field order. The defaults are loaded once in the static block from app
 * resources.
 */
package com.evberel.signonphone.data;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import com.cipher.runtime.CipherState;
import com.soldebex.pdf.PDF2WordModule;
import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.ColorPickerDialog;
import com.evberel.webservice.thread.ConfigChangeAwareTemplateDownloadAsyncTask;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import org.jdom2.Element;

public class SOPCustomer implements Parcelable, Serializable {

	private static final long serialVersionUID = -3900017131436893192L;

	// counters driving the control-flow guards
	private static int sDecryptCounter;
	private static int sDecryptState = 1;
	private static int sFlowCounter;
	private static int sFlowState;
	
	public String mCustomerName = null;
    public String mCustomerURL = null;
    /**
     * Colour fields hold packed ARGB ints as produced by Color.parseColor or
     * ContextCompat.getColor; every constructor except the no-arg one fills them.
     */
    public int mBG = 0;
    public int mText = 0;
    public int mButtonBg = 0;
    public int mButtonFg = 0;
    public int mSigButtonBg = 0;
    public int mSigButtonFg = 0;
    public int mConnectButtonBg = 0;
    public int mConnectButtonFg = 0;
    public int mSeperator = 0;
    public String mLogoFileName = null;
    public int mLogoVersion = 0;
    /**
     * Set to "1.1" by the URL and Uri constructors and to the caller's value by the XML
     * constructor; otherwise it is only copied through parcels and streams.
     */
    private String mMappingVersion = null;
    public boolean mTestEnvironment = false;

    // flag to store whether customer mapping info is full valid and complete
    public boolean mCustomerValid = true;

    /**
     * Only the Uri constructor sets this to true; the parcel and stream paths carry it through
     * unchanged.
     */
    public boolean mUseCompletePath = false;
    
    private final static String ATTRIBUTE_FN = "fn";
    private final static String ATTRIBUTE_ID = "id";
    private final static String ATTRIBUTE_VALUE = "value";
    private final static String ATTRIBUTE_PATH = "path";
    private final static String ATTRIBUTE_VERSION = "version";
    private final static String ATTRIBUTE_URL = "url";
    private final static String ATTRIBUTE_TEST = "test";
    
    /**
     * "i" is the child element carrying the logo path and version, "c" the repeated colour entry
     * with id and value attributes.
     */
    private final static String ELEMENT_I = "i";
    private final static String ELEMENT_C = "c";
    
    /**
     * Query parameter names read by the Uri constructor; colour values arrive without the leading
     * '#', which that constructor adds.
     */
    private final static String URL_KEY_FN = "fn";
    private final static String URL_KEY_SERVER = "server";
    private final static String URL_KEY_C_BG = "c_bg";
    private final static String URL_KEY_C_TEXT = "c_text";
    private final static String URL_KEY_C_BUTTONBG = "c_buttonbg";
    private final static String URL_KEY_C_BUTTONFG = "c_buttonfg";
    private final static String URL_KEY_C_SIGBUTTONBG = "c_sigbuttonbg";
    private final static String URL_KEY_C_SIGBUTTONFG = "c_sigbuttonfg";
    private final static String URL_KEY_C_CONNECTBUTTONBG = "c_connectbuttonbg";
    private final static String URL_KEY_C_CONNECTBUTTONFG = "c_connectbuttonfg";
    private final static String URL_KEY_C_SEPERATOR = "c_seperator";
    private final static String URL_KEY_I_LOGO = "i_logo";

    /**
     * Suffix that getCorrectCustomerURL appends when the address does not already contain it.
     */
    private final static String WEBSERVICE_ASMX = "/jobprocessingservice.asmx";
    
    /**
     * Filled by the static block only when AppContext.mResources is non-null; otherwise they stay
     * 0, a fully transparent colour.
     */
    public static int sDefaultBG;
	public static int sDefaultText;
	public static int sDefaultButtonBg;
	public static int sDefaultButtonFg;
	public static int sDefaultSigButtonBg;
	public static int sDefaultSigButtonFg;
	public static int sDefaultConnectButtonBg;
	public static int sDefaultConnectButtonFg;
	public static int sDefaultSeperator;

    
    /**
     * Leaves every field at its initializer: null strings, zero colours and version,
     * mCustomerValid true.
     */
    public SOPCustomer() {
    	
    }
    
    /**
     * Allocates 18 entries, which matches the reads of roundKeys[16] and roundKeys[17] in
     * decryptString.
     */
    static void initKeyWords() {
        // placeholder key words
        keyWords = new int[18];
    }

    /**
     * Turns pairs of encoded ints into characters and stores a String of the first length
     * characters in result[0]. It derives round keys from keyWords, then for each block runs 16
     * rounds of XOR-and-mix followed by a final swap and two key XORs. The key schedule is changed
     * before and after each block.
     */
    private static void decryptString(int[] encoded, int length, Object[] result) {

        CipherState state = new CipherState();
        char[] block = new char[4];
        // Each encoded int yields two 16-bit chars, so the buffer is twice the input length.
        char[] chars = new char[(encoded.length * 2)];
        int[] keys = keyWords;
        // First pass: every entry of keyWords is mapped through ColorPickerDialog.decodeKeyWord.
        // Only the resulting length is used below.
        if (keys != null) {

            int step = sDecryptCounter + 35;
            sDecryptState = step % 128;

            int keysLength = keys.length;
            int[] decodedKeys = new int[keysLength];
            int i = 0;

            while (i < keysLength) {
                decodedKeys[i] = ColorPickerDialog.decodeKeyWord(keys[i]);
                i++;

                int loopStep = sDecryptCounter + 53;
                sDecryptState = loopStep % 128;
            }

            keys = decodedKeys;
        }

        int keysLength = keys.length;
        int[] roundKeys = new int[keysLength];
        // Second pass over keyWords builds the same decoded values, which become the initial round
        // keys.
        int[] source = keyWords;
        if (source != null) {

            int step = sDecryptCounter + 95;
            sDecryptState = step % 128;

            int sourceLength = source.length;
            int[] decodedSource = new int[sourceLength];

            for (int i = 0; i < sourceLength; i++) {

                int loopStep = sDecryptState + 77;
                sDecryptCounter = loopStep % 128;

                decodedSource[i] = ColorPickerDialog.decodeKeyWord(source[i]);
            }
            source = decodedSource;
        }

        // Both arrays come from keyWords, so copying keysLength entries fills roundKeys exactly.
        System.arraycopy(source, 0, roundKeys, 0, keysLength);
        state.index = 0;

        int step = sDecryptState + 71;
        sDecryptCounter = step % 128;

        while (state.index < encoded.length) {

            int loopStep = sDecryptCounter + 51;
            sDecryptState = loopStep % 128;

            // split the two encoded words into characters
            block[0] = (char) (encoded[state.index] >> 16);
            block[1] = (char) encoded[state.index];
            block[2] = (char) (encoded[(state.index + 1)] >> 16);
            block[3] = (char) encoded[(state.index + 1)];

            // Rejoining the high and low 16-bit halves restores each encoded int. For example,
            // 0x12345678 splits into 0x1234 and 0x5678 and is rebuilt unchanged.
            state.left = (block[0] << 16) + block[1];
            state.right = (block[2] << 16) + block[3];

            // The key schedule is changed before the rounds and again after output, so consecutive
            // blocks see different round keys.
            CipherState.transformKey(roundKeys);

            // Each round XORs the left half with its round key, mixes it, and swaps halves, with
            // the mixed value becoming the new right half.
            for (int round = 0; round < 16; round++) {

                state.left ^= roundKeys[round];
                int mixed = PDF2WordModule.B(state, CipherState.mixWord(state.left), state, state);
                state.left = state.right;
                state.right = mixed;
            }

            // Swapping once more cancels the final round's swap; keys 16 and 17 are then XORed
            // onto the halves.
            int swap = state.left;
            state.left = state.right;
            state.right = swap;
            state.right ^= roundKeys[16];
            state.left ^= roundKeys[17];

            // Unsigned shifts keep the high 16 bits free of sign extension when splitting back
            // into chars.
            block[0] = (char) (state.left >>> 16);
            block[1] = (char) state.left;
            block[2] = (char) (state.right >>> 16);
            block[3] = (char) state.right;

            CipherState.transformKey(roundKeys);

            // store the decrypted characters
            chars[(state.index * 2)] = block[0];
            chars[(state.index * 2 + 1)] = block[1];
            chars[(state.index * 2 + 2)] = block[2];
            chars[(state.index * 2 + 3)] = block[3];

            ConfigChangeAwareTemplateDownloadAsyncTask.advanceBlock(state, state);
        }

        // Only the first length characters are kept, so padding written into the last block is
        // dropped.
        result[0] = new String(chars, 0, length);
    }

    /**
     * This initializer runs before the static block below, in textual order, so the array that
     * initKeyWords creates is not reset to null afterwards.
     */
    private static int[] keyWords =  null;

    static {
        sFlowCounter = 1;
        initKeyWords();
        // Colours are resolved only when resources exist; the lookups themselves go through
        // AppContext.mContext.
        if (AppContext.mResources != null) {
            int step = sFlowState + 17;
            sFlowCounter = step % 128;

            sDefaultBG = ContextCompat.getColor(AppContext.mContext, R.color.sop_default_bg);
            sDefaultText = ContextCompat.getColor(AppContext.mContext, R.color.sop_default_text);
            sDefaultButtonBg = ContextCompat.getColor(AppContext.mContext, R.color.sop_default_button_bg);
            sDefaultButtonFg = ContextCompat.getColor(AppContext.mContext, R.color.sop_default_button_fg);
            sDefaultSigButtonBg = ContextCompat.getColor(AppContext.mContext, R.color.sop_default_sigbutton_bg);
            sDefaultSigButtonFg = ContextCompat.getColor(AppContext.mContext, R.color.sop_default_sigbutton_fg);
            sDefaultConnectButtonBg = ContextCompat.getColor(AppContext.mContext, R.color.sop_default_connectbuttonbg);
            sDefaultConnectButtonFg = ContextCompat.getColor(AppContext.mContext, R.color.sop_default_connectbuttonfg);
            sDefaultSeperator = ContextCompat.getColor(AppContext.mContext, R.color.sop_default_seperator);

            int nextStep = sFlowCounter + 93;
            sFlowState = nextStep % 128;
        }
    }

    /**
     * Starts every colour from the static defaults and sets the mapping version to "1.1"; the URL
     * gets the service suffix unless it is null in the enroll app.
     */
    public SOPCustomer(final String customerURL, final String customerName) {

    	mCustomerName = customerName;
        mCustomerURL = getCorrectCustomerURL(customerURL);
        mBG = sDefaultBG;
        mText = sDefaultText;
        mButtonBg = sDefaultButtonBg;
        mButtonFg = sDefaultButtonFg;
        mSigButtonBg = sDefaultSigButtonBg;
        mSigButtonFg = sDefaultSigButtonFg;
        mConnectButtonBg = sDefaultConnectButtonBg;
        mConnectButtonFg = sDefaultConnectButtonFg;
        mSeperator = sDefaultSeperator;
        mLogoFileName = null;
        mLogoVersion = 0;
        mMappingVersion = "1.1";
        mTestEnvironment = false;
    }

    // constructs a customer from a mapping xml element of the given mapping version
    public SOPCustomer(String xmlMappingVersion, Element customerElement) {
        // Applies all defaults first, so colour ids missing from the XML keep their default value;
        // the "" URL placeholder is replaced two lines down.
        this("", "");
        mMappingVersion = xmlMappingVersion;
        mCustomerName = customerElement.getAttributeValue(ATTRIBUTE_FN);
        mCustomerURL = getCorrectCustomerURL(customerElement.getAttributeValue(ATTRIBUTE_URL));
        try {
            // Boolean.parseBoolean returns false for null or any text other than "true" in any
            // case.
            mTestEnvironment = Boolean.parseBoolean(customerElement.getAttributeValue(ATTRIBUTE_TEST));
        }
        catch (Exception ex) {
            mTestEnvironment = false;
        }

        // Each <c> entry is matched by its id against the ID enum names. Unknown ids are skipped,
        // and a repeated id ends with the value of its last occurrence.
        List<Element> colorElements = customerElement.getChildren(ELEMENT_C);
        int colorsCount = colorElements.size();
        String colorValue;
        for (int i = 0; i < colorsCount; i++) {
            colorValue = colorElements.get(i).getAttributeValue(ATTRIBUTE_ID);
            if (colorValue.equals(ID.bg.toString())) {
                // Color.parseColor throws IllegalArgumentException on a malformed value. Nothing
                // here catches it, so the exception leaves the constructor.
                mBG = Color.parseColor(colorElements.get(i).getAttributeValue(ATTRIBUTE_VALUE));
            }
            else if (colorValue.equals(ID.text.toString())) {
                mText = Color.parseColor(colorElements.get(i).getAttributeValue(ATTRIBUTE_VALUE));
            }
            else if (colorValue.equals(ID.buttonbg.toString())) {
                mButtonBg = Color.parseColor(colorElements.get(i).getAttributeValue(ATTRIBUTE_VALUE));
            }
            else if (colorValue.equals(ID.buttonfg.toString())) {
                mButtonFg = Color.parseColor(colorElements.get(i).getAttributeValue(ATTRIBUTE_VALUE));
            }
            else if (colorValue.equals(ID.sigbuttonbg.toString())) {
                mSigButtonBg = Color.parseColor(colorElements.get(i).getAttributeValue(ATTRIBUTE_VALUE));
            }
            else if (colorValue.equals(ID.sigbuttonfg.toString())) {
                mSigButtonFg = Color.parseColor(colorElements.get(i).getAttributeValue(ATTRIBUTE_VALUE));
            }
            else if (colorValue.equals(ID.connectbuttonbg.toString())) {
                mConnectButtonBg = Color.parseColor(colorElements.get(i).getAttributeValue(ATTRIBUTE_VALUE));
            }
            else if (colorValue.equals(ID.connectbuttonfg.toString())) {
                mConnectButtonFg = Color.parseColor(colorElements.get(i).getAttributeValue(ATTRIBUTE_VALUE));
            }
            else if (colorValue.equals(ID.seperator.toString())) {
                mSeperator = Color.parseColor(colorElements.get(i).getAttributeValue(ATTRIBUTE_VALUE));
            }
        }

        // The <i> child supplies the logo file path and, through the decoded attribute name, the
        // logo version.
        Element logoElement = customerElement.getChild(ELEMENT_I);
        mLogoFileName = logoElement.getAttributeValue(ATTRIBUTE_PATH);
        int[] encodedAttribute = {-88823434, -869172575, -1363916718, 2085182008};
        // The decoded output is cut to this length, one plus eight added to the library result.
        int attributeLength = ImageFormat.getBitsPerPixel(0) + 8;
        Object[] decoded = new Object[1];
        decryptString(encodedAttribute, attributeLength, decoded);
        // The decoded name is interned before it is used as the attribute key. Integer.parseInt
        // throws NumberFormatException if the version text is not an integer.
        mLogoVersion = Integer.parseInt(logoElement.getAttributeValue(((String) decoded[0]).intern()));
    }

    /**
     * Reads branding from query parameters. Each missing colour falls back to its default, and a
     * present one gets a "#" prefix, so c_bg=FF0000 parses as "#FF0000".
     */
    public SOPCustomer(Uri uri) {
        try {
            mCustomerName = uri.getQueryParameter(URL_KEY_FN);
            mCustomerURL = getCorrectCustomerURL(uri.getQueryParameter(URL_KEY_SERVER));
            mBG = uri.getQueryParameter(URL_KEY_C_BG) == null ? sDefaultBG : Color.parseColor("#" + uri.getQueryParameter(URL_KEY_C_BG));
            mText = uri.getQueryParameter(URL_KEY_C_TEXT) == null ? sDefaultText : Color.parseColor("#" + uri.getQueryParameter(URL_KEY_C_TEXT));
            mButtonBg = uri.getQueryParameter(URL_KEY_C_BUTTONBG) == null ? sDefaultButtonBg : Color.parseColor("#" + uri.getQueryParameter(URL_KEY_C_BUTTONBG));
            mButtonFg = uri.getQueryParameter(URL_KEY_C_BUTTONFG) == null ? sDefaultButtonFg : Color.parseColor("#" + uri.getQueryParameter(URL_KEY_C_BUTTONFG));
            mSigButtonBg = uri.getQueryParameter(URL_KEY_C_SIGBUTTONBG) == null ? sDefaultSigButtonBg : Color.parseColor("#" + uri.getQueryParameter(URL_KEY_C_SIGBUTTONBG));
            mSigButtonFg = uri.getQueryParameter(URL_KEY_C_SIGBUTTONFG) == null ? sDefaultSigButtonFg : Color.parseColor("#" + uri.getQueryParameter(URL_KEY_C_SIGBUTTONFG));
            mConnectButtonBg = uri.getQueryParameter(URL_KEY_C_CONNECTBUTTONBG) == null ? sDefaultConnectButtonBg : Color.parseColor("#" + uri.getQueryParameter(URL_KEY_C_CONNECTBUTTONBG));
            mConnectButtonFg = uri.getQueryParameter(URL_KEY_C_CONNECTBUTTONFG) == null ? sDefaultConnectButtonFg : Color.parseColor("#" + uri.getQueryParameter(URL_KEY_C_CONNECTBUTTONFG));
            mSeperator = uri.getQueryParameter(URL_KEY_C_SEPERATOR) == null ? sDefaultSeperator : Color.parseColor("#" + uri.getQueryParameter(URL_KEY_C_SEPERATOR));
            mLogoFileName = uri.getQueryParameter(URL_KEY_I_LOGO);
            mMappingVersion = "1.1";
            mLogoVersion = 0;
            mTestEnvironment = false;
            mUseCompletePath = true;
        }
        catch (Exception ex) {
            // Any failure, such as a bad colour string, keeps the fields set so far and leaves the
            // rest at their initializer values, with the object marked invalid.
            mCustomerValid = false;
        }
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; any change to one side must be
     * mirrored on the other.
     */
    public SOPCustomer(Parcel parcel) {

        mCustomerName = parcel.readString();
        mCustomerURL = getCorrectCustomerURL(parcel.readString());
        mBG = parcel.readInt();
        mText = parcel.readInt();
        mButtonBg = parcel.readInt();
        mButtonFg = parcel.readInt();
        mSigButtonBg = parcel.readInt();
        mSigButtonFg = parcel.readInt();
        mConnectButtonBg = parcel.readInt();
        mConnectButtonFg = parcel.readInt();
        mSeperator = parcel.readInt();
        mLogoFileName = parcel.readString();
        mLogoVersion = parcel.readInt();
        mMappingVersion = parcel.readString();
        // mUseCompletePath travels as a single byte, with any non-zero value read as true.
        boolean completePath = parcel.readByte() != 0;

        mUseCompletePath = completePath;

        // mTestEnvironment travels as a one-element boolean array, matching writeBooleanArray in
        // writeToParcel.
        boolean[] mTestEnvironmentTemp = new boolean[1];
        parcel.readBooleanArray(mTestEnvironmentTemp);

        mTestEnvironment = mTestEnvironmentTemp[0];
    }

    /**
     * Returns null unchanged in the enroll app; otherwise appends the service suffix when it is
     * missing. For example, "srv" becomes "srv/jobprocessingservice.asmx".
     */
    private String getCorrectCustomerURL(String url) {

        int step = sFlowState + 37;
        sFlowCounter = step % 128;

        if (!(AppContext.isEnrollApp() && (url == null))) {

            // The check lowercases with Locale.ENGLISH, so "srv/JobProcessingService.ASMX" is left
            // as it is.
            if (!(url.toLowerCase(Locale.ENGLISH).contains(WEBSERVICE_ASMX))) {
                url += WEBSERVICE_ASMX;

                int nextStep = sFlowCounter + 103;
                sFlowState = nextStep % 128;
            }

        }
        return url;
    }

    @Override
    public int describeContents() {

        int step = sFlowCounter + 111;
        sFlowState = step % 128;

        // Zero declares no special objects, such as file descriptors, in the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {

        parcel.writeString(mCustomerName);
        parcel.writeString(mCustomerURL);
        parcel.writeInt(mBG);
        parcel.writeInt(mText);
        parcel.writeInt(mButtonBg);
        parcel.writeInt(mButtonFg);
        parcel.writeInt(mSigButtonBg);
        parcel.writeInt(mSigButtonFg);
        parcel.writeInt(mConnectButtonBg);
        parcel.writeInt(mConnectButtonFg);
        parcel.writeInt(mSeperator);
        parcel.writeString(mLogoFileName);
        parcel.writeInt(mLogoVersion);
        parcel.writeString(mMappingVersion);

        int completePathByte;

        if (!mUseCompletePath) {

            int step = sFlowCounter + 7;
            sFlowState = step % 128;

            // The flag is written as 1 for true and 0 for false.
            completePathByte = 0;
        } else {
            completePathByte = 1;
        }

        parcel.writeByte((byte) completePathByte);

        parcel.writeBooleanArray(new boolean[] {mTestEnvironment});

        int guard = sFlowState + 109;
        sFlowCounter = guard % 128;

        if (guard % 2 == 0) {
            throw null;
        }
    }

    /**
     * Stream order must match readObject: name and URL objects, nine colour ints, logo name and
     * version, mapping version, then two booleans.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {

        int step = sFlowCounter + 111;
        sFlowState = step % 128;

        stream.writeObject(mCustomerName);
        stream.writeObject(mCustomerURL);
        stream.writeInt(mBG);
        stream.writeInt(mText);
        stream.writeInt(mButtonBg);
        stream.writeInt(mButtonFg);
        stream.writeInt(mSigButtonBg);
        stream.writeInt(mSigButtonFg);
        stream.writeInt(mConnectButtonBg);
        stream.writeInt(mConnectButtonFg);
        stream.writeInt(mSeperator);
        stream.writeObject(mLogoFileName);
        stream.writeInt(mLogoVersion);
        stream.writeObject(mMappingVersion);
        stream.writeBoolean(mUseCompletePath);
        stream.writeBoolean(mTestEnvironment);

        int guard = sFlowCounter + 15;
        sFlowState = guard % 128;

        if (guard % 2 != 0) {
            int quotient = 76 / 0;
        }
    }

    /**
     * Rebuilds fields from the stream in writeObject's order and sends the URL through
     * getCorrectCustomerURL again.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {

        int step = sFlowState + 5;
        sFlowCounter = step % 128;

        try {

            mCustomerName = (String) stream.readObject();
            // URLs read from a stream are normalized again, so one stored without the suffix comes
            // back with it.
            mCustomerURL = getCorrectCustomerURL(((String) stream.readObject()));
            mBG = stream.readInt();
            mText = stream.readInt();
            mButtonBg = stream.readInt();
            mButtonFg = stream.readInt();
            mSigButtonBg = stream.readInt();
            mSigButtonFg = stream.readInt();
            mConnectButtonBg = stream.readInt();
            mConnectButtonFg = stream.readInt();
            mSeperator = stream.readInt();
            mLogoFileName = (String) stream.readObject();
            mLogoVersion = stream.readInt();
            mMappingVersion = (String) stream.readObject();
            mUseCompletePath = stream.readBoolean();
            try {
                mTestEnvironment = stream.readBoolean();
            } catch (EOFException ignored) {
                // A stream that ends right before the test flag yields false and a fully read
                // object otherwise.
                mTestEnvironment = false;
                return;
            }

        } catch (EOFException x) {
            // When the stream ends earlier, this handler reads a logo name and version, sets the
            // connect-button colours and separator to defaults, and clears both flags.
            mLogoFileName = (String) stream.readObject();
            mLogoVersion = stream.readInt();
            mConnectButtonBg = sDefaultConnectButtonBg;
            mConnectButtonFg = sDefaultConnectButtonFg;
            mSeperator = sDefaultSeperator;
            mUseCompletePath = false;
            mTestEnvironment = false;
            return;
        }

        int guard = sFlowCounter + 121;
        sFlowState = guard % 128;

        if (guard % 2 != 0) {
            throw null;
        }
    }

    /**
     * Constant names are compared with the XML colour id attribute; logo has no branch in the
     * colour loop.
     */
    enum ID {
        bg,
        text,
        buttonbg,
        buttonfg,
        sigbuttonbg,
        sigbuttonfg,
        connectbuttonbg,
        connectbuttonfg,
        seperator,
        logo
    }


    /**
     * Lets Android rebuild instances from a parcel through the Parcel constructor and allocate
     * typed arrays.
     */
    public static final Parcelable.Creator<SOPCustomer> CREATOR
            = new Parcelable.Creator<SOPCustomer>() {
        @Override
        public SOPCustomer createFromParcel(Parcel in) {
            return new SOPCustomer(in);
        }

        @Override
        public SOPCustomer[] newArray(int size) {
            return new SOPCustomer[size];
        }

    };
}
