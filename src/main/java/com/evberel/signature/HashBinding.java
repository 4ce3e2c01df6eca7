package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import com.stringdecoder.support.CharCodec;
import com.stringdecoder.support.IndexHolder;
import com.htc.provider.ContactsContract;
import com.evberel.enums.DigestAlgorithms;
import com.evberel.pdf.PdfNetUtils;
import com.evberel.webservice.GenericWorkstep_v1Response;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Document;
import org.jdom2.Element;
import org.kobjects.base64.Base64;

public class HashBinding implements Parcelable, IBinding, Serializable {
    private static final long serialVersionUID = -1117706550322373890L;

    private String _transactionIdentifier;
    private byte[] _hash;
    private DigestAlgorithms _digestAlgorithm;
    private long _offset;
    private long _count;

    public HashBinding() {
    }

    @Override
    public Document toJDomDocument() throws ParserConfigurationException,
            FactoryConfigurationError  {
        return new Document(this.toElement());
    }

    @Override
    public Element toElement() throws ParserConfigurationException,
            FactoryConfigurationError   {
        Element bindingElement = new Element(
                "HashBinding");
        int[] versionConfig = {0, 7, 0, 4};
        Object[] decoded = new Object[1];
        decodeString("\u0001\u0001\u0001\u0001\0\u0001\0", versionConfig, true, decoded);
        bindingElement.setAttribute(((String) decoded[0]).intern(), "1.0");

        Element hashElement = new Element("Hash");
        hashElement.setAttribute("encoding", "Base64");
        hashElement.setText(Base64.encode(this._hash));
        bindingElement.addContent(hashElement);

        Element hashAlgorithmElement = new Element(
                "DigestAlgorithm");
        hashAlgorithmElement.setText(this._digestAlgorithm.toString());
        bindingElement.addContent(hashAlgorithmElement);

        Element offsetElement = new Element("Offset");
        offsetElement.setText(String.valueOf(this._offset));
        bindingElement.addContent(offsetElement);

        Element countElement = new Element("Count");
        countElement.setText(String.valueOf(this._count));
        bindingElement.addContent(countElement);

        if (this._transactionIdentifier != null && this._transactionIdentifier.length() > 0) {
            Element transactionIdentifier = new Element("TransactionIdentifier");
            transactionIdentifier.setText(this._transactionIdentifier);
            bindingElement.addContent(transactionIdentifier);
        }

        return bindingElement;
    }

    public static HashBinding fromHash(byte[] hash, DigestAlgorithms digestAlgorithm, int offset, int count) {
        HashBinding hashBinding = new HashBinding();
        hashBinding.setCount(count);
        hashBinding.setDigestAlgorithm(digestAlgorithm);
        hashBinding.setHash(hash);
        hashBinding.setOffset(offset);
        return hashBinding;
    }

    public String getTransactionIdentifier() {
        return this._transactionIdentifier;
    }

    public void setTransactionIdentifier(String transactionIdentifier) {
        this._transactionIdentifier = transactionIdentifier;
    }

    public byte[] getHash() {
        return this._hash;
    }

    public void setHash(byte[] hash) {
        this._hash = hash;
    }

    public DigestAlgorithms getDigestAlgorithm() {
        return this._digestAlgorithm;
    }

    public void setDigestAlgorithm(DigestAlgorithms digestAlgorithm) {
        this._digestAlgorithm = digestAlgorithm;
    }

    public long getOffset() {
        return this._offset;
    }

    public void setOffset(long offset) {
        this._offset = offset;
    }

    public long getCount() {
        return this._count;
    }

    public void setCount(long count) {
        this._count = count;
    }

    public static HashBinding fromData(byte[] data, DigestAlgorithms digestAlgorithm, int offset, int count) throws NoSuchAlgorithmException {
        if(data == null) {
            throw new IllegalArgumentException("data must not be null");
        }
        if(offset < 0 || count < 0 || offset + count > data.length) {
            throw new IllegalArgumentException("dataOffset/dataRange must specify an area within the bounds of data");
        }
        byte[] dataRegion = new byte[count];
        System.arraycopy(data, offset, dataRegion, 0, count);
        return fromHash(digestAlgorithm.getDigester().digest(dataRegion), digestAlgorithm, offset, count);
    }

    public static HashBinding fromData(byte[] data, DigestAlgorithms digestAlgorithm) throws NoSuchAlgorithmException {
        if(data == null) {
            throw new IllegalArgumentException("data must not be null");
        }
        return fromData(data, digestAlgorithm, 0, data.length);
    }

    public static final Parcelable.Creator<HashBinding> CREATOR = new Parcelable.Creator<HashBinding>() {
        public HashBinding createFromParcel(Parcel in) {
            return new HashBinding(in);
        }

        public HashBinding[] newArray(int size) {
            return new HashBinding[size];
        }
    };

    public HashBinding(Parcel in) {
        _transactionIdentifier = in.readString();
        _hash = in.createByteArray();
        _digestAlgorithm = DigestAlgorithms.fromString(in.readString());
        _offset = in.readLong();
        _count = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_transactionIdentifier);
        dest.writeByteArray(_hash);
        dest.writeString(_digestAlgorithm.toString());
        dest.writeLong(_offset);
        dest.writeLong(_count);
    }

    private static char[] decodeTable;

    static {
        initDecodeTable();
    }

    static void initDecodeTable() {
        decodeTable = new char[]{'\u5445', '\u540e', '\u5417', '\u5411', '\u540e', '\u5412', '\u5410'};
    }

    // Rebuilds an encoded string from decodeTable; config holds start, length, shift and rotation.
    private static void decodeString(String flags, int[] config, boolean reverse, Object[] out) {
        try {
            byte[] flagBytes = null;
            if (flags != null) {
                flagBytes = flags.getBytes("ISO-8859-1");
            }
            IndexHolder holder = new IndexHolder();
            int start = config[0];
            int length = config[1];
            int shift = config[2];
            int rotation = config[3];
            char[] table = decodeTable;
            if (table != null) {
                char[] mapped = new char[table.length];
                for (int i = 0; i < table.length; i++) {
                    mapped[i] = ContactsContract.Intents.Update.q(table[i]);
                }
                table = mapped;
            }
            char[] buffer = new char[length];
            System.arraycopy(table, start, buffer, 0, length);
            if (flagBytes != null) {
                char[] swap = new char[length];
                holder.index = 0;
                char previous = '\0';
                while (holder.index < length) {
                    if (flagBytes[holder.index] == 1) {
                        swap[holder.index] = GenericWorkstep_v1Response.decodeChar(buffer[holder.index], previous);
                    } else {
                        swap[holder.index] = CharCodec.transform(buffer[holder.index], previous);
                    }
                    previous = swap[holder.index];
                    PdfNetUtils.advance(holder, holder);
                }
                buffer = swap;
            }
            if (rotation > 0) {
                char[] temp = new char[length];
                System.arraycopy(buffer, 0, temp, 0, length);
                int rest = length - rotation;
                System.arraycopy(temp, 0, buffer, rest, rotation);
                System.arraycopy(temp, rotation, buffer, 0, rest);
            }
            if (reverse) {
                char[] swap = new char[length];
                holder.index = 0;
                while (holder.index < length) {
                    swap[holder.index] = buffer[length - holder.index - 1];
                    holder.index++;
                }
                buffer = swap;
            }
            if (shift > 0) {
                holder.index = 0;
                while (holder.index < length) {
                    buffer[holder.index] = (char) (buffer[holder.index] - config[2]);
                    holder.index++;
                }
            }
            out[0] = new String(buffer);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable unchanged without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
