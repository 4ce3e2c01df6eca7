package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.widget.ExpandableListView;

import com.d.e.AbsSerializeDAO;
import com.soldebex.pdf.PDFDraw;
import com.evberel.ui.adapters.TouchImageViewPagerAdapter;

import java.io.Serializable;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Document;
import org.jdom2.Element;

@SuppressWarnings("serial")
public class SignOnPhoneTransactionBinding implements Parcelable, IBinding, Serializable {

    private static final String XmlIdentifier = "TransactionIdentifier";

    public static final String XmlRoot = "TransactionBinding";

    private static final long serialVersionUID = -2063138392890153102L;

    // counters that steer the obfuscated control flow
    private static int flowCounter = 1;
    private static int flowRemainder;

    static {
        initKeys();
    }

    public static final Parcelable.Creator<SignOnPhoneTransactionBinding> CREATOR = new Parcelable.Creator<SignOnPhoneTransactionBinding>()
    {
        @Override
        public SignOnPhoneTransactionBinding createFromParcel(Parcel in)
        {
            SignOnPhoneTransactionBinding binding = new SignOnPhoneTransactionBinding(in);
            return binding;
        }

        @Override
        public SignOnPhoneTransactionBinding[] newArray(int size)
        {
            return new SignOnPhoneTransactionBinding[size];
        }
    };

    static {
        int step = flowCounter + 125;
        flowRemainder = step % 128;
        if (step % 2 != 0) {
            throw null;
        }
    }

    private String mTransactionIdentifier;

    @Override
    public Document toJDomDocument() throws ParserConfigurationException,
            FactoryConfigurationError {
        Element root = this.toElement();
        Document doc = new Document(root);
        int step = flowRemainder + 9;
        flowCounter = step % 128;
        int parity = step % 2;

        return doc;
    }

    @Override
    public Element toElement() throws ParserConfigurationException,
            FactoryConfigurationError {
        Element root_ = new Element(XmlRoot);
        // the attribute name is stored encoded
        long threadTime = SystemClock.currentThreadTimeMillis();
        int decodedLength = 8 - (threadTime < -1L ? -1 : threadTime == -1L ? 0 : 1);
        int rotation = 1 - ExpandableListView.getPackedPositionGroup(0L);
        int offset = 265 - (android.os.Process.getThreadPriority(0) + 20 >> 6);
        Object[] decoded = new Object[1];
        decodeString(false, decodedLength, rotation, offset, "\0\b\ufff7\u0004\u0005\ufffb\u0001", decoded);
        root_.setAttribute(((String) decoded[0]).intern(), "1.0");
        if (this.mTransactionIdentifier != null) {
            int step = flowCounter + 89;
            flowRemainder = step % 128;
            int parity = step % 2;
            if (mTransactionIdentifier.length() > 0) {
                Element el = new Element(XmlIdentifier);
                el.setText(this.mTransactionIdentifier);
                root_.addContent(el);
                int tailStep = flowCounter + 123;
                flowRemainder = tailStep % 128;
                int tailParity = tailStep % 2;
            }
        }
        return root_;
    }

    public static SignOnPhoneTransactionBinding FromXmlElement(Element element) throws IllegalArgumentException, NullPointerException {
        SignOnPhoneTransactionBinding binding = new SignOnPhoneTransactionBinding();

        binding.mTransactionIdentifier = element.getChildTextTrim(XmlIdentifier);
        int step = flowRemainder + 113;
        flowCounter = step % 128;
        int parity = step % 2;
        return binding;
    }

    public SignOnPhoneTransactionBinding() {
        super();
    }

    public SignOnPhoneTransactionBinding(String identifier) {
        super();
        this.mTransactionIdentifier = identifier;
    }

    public SignOnPhoneTransactionBinding(Parcel in) {
        super();

        this.mTransactionIdentifier = in.readString();
    }

    @Override
    public int describeContents() {
        int step = flowRemainder + 7;
        flowCounter = step % 128;
        return (step % 2 == 0 ? 0 : 1) ^ 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int step = flowCounter + 33;
        flowRemainder = step % 128;
        int parity = step % 2;
        dest.writeString(this.mTransactionIdentifier);
        int tailStep = flowCounter + 45;
        flowRemainder = tailStep % 128;
        int tailParity = tailStep % 2;
    }

    private static int keyInt;
    private static int stateA;
    private static int stateB = 1;

    private static void decodeString(boolean reverse, int length, int rotation, int offset, String encoded, Object[] result) {
        Object chars = encoded;
        int step = stateA + 5;
        int next = step % 128;
        stateB = next;
        convert: {
            if (step % 2 == 0) {
                int failure = 48 / 0;
                if (encoded == null) {
                    break convert;
                }
            } else if (encoded == null) {
                break convert;
            }
            next += 59;
            stateA = next % 128;
            if (next % 2 != 0) {
                chars = encoded.toCharArray();
                int failure = 9 / 0;
            } else {
                chars = encoded.toCharArray();
            }
        }
        char[] encodedText = (char[]) chars;
        AbsSerializeDAO state = new AbsSerializeDAO();
        char[] buffer = new char[length];
        state.index = 0;
        while (state.index < length) {
            int loopStep = stateB + 79;
            stateA = loopStep % 128;
            int loopParity = loopStep % 2;
            state.current = encodedText[state.index];
            buffer[state.index] = (char) (state.current + offset);
            int position = state.index;
            buffer[position] = TouchImageViewPagerAdapter.mixChar(buffer[position], keyInt);
            PDFDraw.IntBufferData.D(state, state);
            int tailStep = stateB + 43;
            stateA = tailStep % 128;
            int tailParity = tailStep % 2;
        }
        // rotate the decoded characters left by the given amount
        if (rotation > 0) {
            state.shift = rotation;
            char[] copy = new char[length];
            System.arraycopy(buffer, 0, copy, 0, length);
            System.arraycopy(copy, 0, buffer, length - state.shift, state.shift);
            System.arraycopy(copy, state.shift, buffer, 0, length - state.shift);
        }
        if (reverse) {
            char[] reversed = new char[length];
            state.index = 0;
            while (state.index < length) {
                int reverseStep = stateA + 35;
                stateB = reverseStep % 128;
                if (reverseStep % 2 == 0) {
                    reversed[state.index] = buffer[length >>> state.index >> 1];
                } else {
                    reversed[state.index] = buffer[length - state.index - 1];
                }
                PDFDraw.IntBufferData.D(state, state);
            }
            buffer = reversed;
        }
        result[0] = new String(buffer);
    }

    // key used by decodeString
    static void initKeys() {
        keyInt = -1322178633;
    }

}
