/*
 * Groups several bindings under one "MultiBinding" XML element and converts them to and from XML
 * and a Parcel. toElement writes a version attribute whose name comes from decodeString, then
 * appends each child binding's own element in list order. FromXmlElement walks the children the
 * other way: it builds a SignOnPhoneHashBinding for each "HashBinding" child and a
 * SignOnPhoneTransactionBinding for each TransactionBinding child, and skips any other name. The
 * static counters and decoder state are shared by every instance, and most methods advance them
 * modulo 128.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;

import com.decoder.state.drawUtil;
import com.soldebex.pdf.QuadPoint;
import com.soldebex.pdfnet.PDFNetInitializer;
import com.evberel.kiosk.ui.AdvertisementView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Document;
import org.jdom2.Element;
import org.repackage.ksoap2.serialization.MarshalFloat;

@SuppressWarnings("serial")
public class SignOnPhoneMultiBinding implements Parcelable, IBinding, Serializable {

    /**
     * Element name written by toElement; children are matched by their own names, here
     * "HashBinding" and SignOnPhoneTransactionBinding.XmlRoot.
     */
    public static final String XmlRoot = "MultiBinding";

    private static final long serialVersionUID = -2022983298784354431L;

    // counters that steer the obfuscated control flow
    private static int flowCounter = 1;
    private static int flowRemainder;

    static {
        // Sets the static keys during class initialisation, so they are in place before any
        // toElement call reaches decodeString.
        initKeys();
    }

    public static final Parcelable.Creator<SignOnPhoneMultiBinding> CREATOR = new Parcelable.Creator<SignOnPhoneMultiBinding>()
    {
        @Override
        public SignOnPhoneMultiBinding createFromParcel(Parcel in)
        {
            SignOnPhoneMultiBinding binding = new SignOnPhoneMultiBinding(in);

            return binding;
        }

        @Override
        public SignOnPhoneMultiBinding[] newArray(int size)
        {
            return new SignOnPhoneMultiBinding[size];
        }
    };

    static {
        // Worked value: flowCounter starts at 1, so step is 90 and flowRemainder becomes 90 % 128
        // = 90.
        int step = flowCounter + 89;
        flowRemainder = step % 128;
        int parity = step % 2;
    }

    /**
     * Stays null after the no-argument constructor until FromXmlElement or the Parcel constructor
     * sets it; toElement then writes no children.
     */
    private List<IBinding> mIBindings;

    @Override
    public Document toJDomDocument() throws ParserConfigurationException,
            FactoryConfigurationError {
        Element root = this.toElement();
        Document doc = new Document(root);
        int step = flowCounter + 11;
        flowRemainder = step % 128;
        if (step % 2 == 0) {
            return doc;
        }
        int failure = 92 / 0;
        return doc;
    }

    @Override
    public Element toElement() throws ParserConfigurationException,
            FactoryConfigurationError {
        Element root_ = new Element(XmlRoot);
        // the attribute name is stored encoded
        char keyMask = (char) (TextUtils.lastIndexOf("", '0') + 1);
        long threadTime = SystemClock.currentThreadTimeMillis();
        // currentThreadTimeMillis compared with -1 gives -1, 0 or 1; for any non-negative thread
        // time that is 1, so keyOffset is 600964045.
        int keyOffset = 600964046 - (threadTime < -1L ? -1 : threadTime == -1L ? 0 : 1);
        Object[] decoded = new Object[1];
        decodeString("\u173a\u8882\u7c52\ubda2", keyMask, keyOffset, "\ucd13\ud1fb\ua923\ufbda",
                "\u4787\u74d4\u26b5\u5ecc\u83ae\ueab5\u6d38", decoded);
        // The decoded name is interned and always gets the value "1.0", before any child elements
        // are added.
        root_.setAttribute(((String) decoded[0]).intern(), "1.0");
        if (this.mIBindings != null)
        {
            int step = flowCounter + 117;
            flowRemainder = step % 128;
            int parity = step % 2;
            // Children are appended in list order, so the XML order follows mIBindings; an
            // exception from a child's toElement propagates and no element is returned.
            for(IBinding binding : this.mIBindings)
            {
                Element el = binding.toElement();
                root_.addContent(el);
            }
        }
        int step = flowRemainder + 87;
        flowCounter = step % 128;
        int parity = step % 2;
        return root_;
    }

    public static SignOnPhoneMultiBinding FromXmlElement(Element element) throws IllegalArgumentException, NullPointerException {
        SignOnPhoneMultiBinding binding = new SignOnPhoneMultiBinding();
        binding.mIBindings = new ArrayList<IBinding>();

        // The result always has a non-null list, empty when the element has no children.
        Iterator<Element>  iList= element.getChildren().iterator();
        while (iList.hasNext()) {
            Element element_ = (Element) iList.next();

            if (element_.getName().equals("HashBinding")) {
                int step = flowRemainder + 31;
                flowCounter = step % 128;
            	SignOnPhoneHashBinding hb = SignOnPhoneHashBinding.FromXmlElement(element_);
            	binding.mIBindings.add(hb);
                if (step % 2 == 0) {
                    throw null;
                }
            } else if (element_.getName().equals(SignOnPhoneTransactionBinding.XmlRoot)) {
                int step = flowCounter + 69;
                flowRemainder = step % 128;
                int parity = step % 2;
            	SignOnPhoneTransactionBinding tb = SignOnPhoneTransactionBinding.FromXmlElement(element_);
                binding.mIBindings.add(tb);
            }
        }
        return binding;
    }

    public SignOnPhoneMultiBinding() {
        super();
    }

    @SuppressWarnings("unchecked")
    public SignOnPhoneMultiBinding(Parcel in) {
        super();

        this.mIBindings = new ArrayList<IBinding>();
        // The freshly allocated list is replaced by readArrayList's result; IBinding's class
        // loader lets the Parcel resolve the element classes that writeToParcel wrote with
        // writeList.
        this.mIBindings = in.readArrayList(IBinding.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        int counter = flowCounter;
        int step = counter + 121;
        flowRemainder = step % 128;
        int contents = step % 2 != 0 ? 1 : 0;
        counter += 65;
        flowRemainder = counter % 128;
        int parity = counter % 2;
        return contents;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int step = flowRemainder + 47;
        flowCounter = step % 128;
        int parity = step % 2;
        // Must stay the only payload, written in the same form that the Parcel constructor reads
        // back with readArrayList.
        dest.writeList(this.mIBindings);
        int tailStep = flowRemainder + 33;
        flowCounter = tailStep % 128;
        int tailParity = tailStep % 2;
    }

    private static long keyLong;
    private static char keyChar;
    private static int keyInt;
    private static int stateA;
    private static int stateB = 1;

    /**
     * Copies both key strings to arrays, changes the first mix char with keyMask and the third
     * seed char with keyOffset, then for each encoded char derives two indexes from the shared
     * state and updates one seed and one mix entry. The output char is that mix entry XORed with
     * the encoded char and the three static keys. mixKey and seedKey must be non-null, seedKey
     * needs at least three chars, and mixKey needs four once the text is four or more chars long
     * (mixCopy[index % 4]).
     */
    private static void decodeString(String seedKey, char keyMask, int keyOffset, String mixKey, String encoded, Object[] result) {
        char[] encodedText = null;
        if (encoded != null) {
            encodedText = encoded.toCharArray();
            int step = stateB + 83;
            stateA = step % 128;
            int parity = step % 2;
        }
        char[] mixText = (mixKey != null ? mixKey.toCharArray() : null);
        char[] seedText = null;
        if (seedKey != null) {
            int seedStep = stateB + 55;
            stateA = seedStep % 128;
            if (seedStep % 2 != 0) {
                seedKey.toCharArray();
                throw null;
            }
            seedText = seedKey.toCharArray();
        }
        drawUtil state = new drawUtil();
        int mixLength = mixText.length;
        char[] mixCopy = new char[mixLength];
        int seedLength = seedText.length;
        char[] seedCopy = new char[seedLength];
        System.arraycopy(mixText, 0, mixCopy, 0, mixLength);
        System.arraycopy(seedText, 0, seedCopy, 0, seedLength);
        mixCopy[0] ^= keyMask;
        seedCopy[2] += (char) keyOffset;
        int n = encodedText.length;
        char[] buffer = new char[n];
        state.index = 0;
        while (state.index < n) {
            int k = AdvertisementView.keyIndex(state);
            int l = PDFNetInitializer.l(state);
            QuadPoint.o(state, mixCopy[state.index % 4] * 32718, seedCopy[k]);
            seedCopy[l] = MarshalFloat.m(mixCopy[l] * 32718, seedCopy[k]);
            mixCopy[l] = state.mixed;
            int position = state.index;
            char encodedChar = encodedText[state.index];
            // The XOR is computed in 64 bits, and the cast to char keeps only the low 16 bits.
            buffer[position] = (char) (int) (mixCopy[l] ^ encodedChar ^ (keyLong ^ 0x571c4a07f327d4e8L)
                    ^ (int) (keyInt ^ 0x571c4a07f327d4e8L) ^ (char) (int) (keyChar ^ 0x571c4a07f327d4e8L));
            state.index++;
        }
        String decoded = new String(buffer);
        int endStep = stateA + 117;
        stateB = endStep % 128;
        if (endStep % 2 == 0) {
            throw null;
        }
        // result works as an out parameter; the caller reads the decoded String from result[0].
        result[0] = decoded;
    }

    // keys used by decodeString
    static void initKeys() {
        keyLong = -1531727082484808750L;
        keyChar = (char) 54504;
        keyInt = -215493400;
    }

}
