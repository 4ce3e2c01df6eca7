package com.evberel.webservice.result;

import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.d.e.AbsSerializeDAO;
import com.soldebex.pdf.PDFDraw;
import com.evberel.signonphone.data.SOPCustomer;
import com.evberel.ui.adapters.TouchImageViewPagerAdapter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Representation of result for webservice request getting the customer mapping xml.
 *
 */
public class LoadMappingResult extends AbstractWebServiceResult {
    private static int save = 1;
    private static int stateSlot = 0;
    private static int decodeStateHigh;
    private static int decodeStateLow;
	private static final String ATTRIBUTE_VERSION = "version";
	private static final String ELEMENT_CUST = "cust";
	private static int decodeKey;

    public List<SOPCustomer> mCustomers;
    public String mVersion;
    public String mOriginalMessageString;
    public boolean mErrorOccurred;

    @Override
    public  String toString() {
		int counter = save + 35;
		stateSlot = counter % 128;
		if (counter % 2 != 0) {
			((Object) null).hashCode();
			throw null;
		}
		String message = this.mOriginalMessageString;
		int nextCounter = stateSlot + 115;
		save = nextCounter % 128;
		if (nextCounter % 2 == 0) {
			((Object) null).hashCode();
			throw null;
		}
		return message;
	}

    public LoadMappingResult(String xmlMapping) {
		super();
		this.mErrorOccurred = false;
		this.mVersion = null;
		this.mOriginalMessageString = xmlMapping;
		this.mCustomers = new ArrayList();
		try {
			SAXBuilder sb = new SAXBuilder();
			sb.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document doc = sb.build(new StringReader(xmlMapping));
			if (doc == null) {
				throw new Exception("Load mapping error: Document is null");
			} else if (doc.getRootElement() == null) {
				throw new Exception("Load mapping error: Root ellement is null");
			}
			Element rootElement = doc.getRootElement();
			int length = 6 - (byte) KeyEvent.getModifierMetaStateMask();
			int rotation = 2 - (ViewConfiguration.getScrollDefaultDelay() >> 16);
			int delta = (byte) KeyEvent.getModifierMetaStateMask() + 261;
			Object[] objArr = new Object[1];
			decodeString(true, length, rotation, delta, "\ufff7\b\u0000\u0001\ufffb\u0005\u0004", objArr);
			this.mVersion = rootElement.getAttributeValue(((String) objArr[0]).intern());
			List<Element> children = rootElement.getChildren(ELEMENT_CUST);
			for (int i = 0; i < children.size(); i++) {
				this.mCustomers.add(new SOPCustomer(this.mVersion, children.get(i)));
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.mErrorOccurred = true;
		}
	}

    private static void decodeString(boolean reverse, int length, int rotation, int delta, String encoded, Object[] result) {
		Object source = encoded;
		if (encoded != null) {
			int step = decodeStateLow + 45;
			decodeStateHigh = step % 128;
			if (step % 2 != 0) {
				encoded.toCharArray();
				throw null;
			}
			source = encoded.toCharArray();
			int nextStep = decodeStateHigh + 15;
			decodeStateLow = nextStep % 128;
			int parity = nextStep % 2;
		}
		char[] chars = (char[]) source;
		AbsSerializeDAO state = new AbsSerializeDAO();
		char[] decoded = new char[length];
		state.position = 0;
		while (state.position < length) {
			state.current = chars[state.position];
			decoded[state.position] = (char) (state.current + delta);
			int index = state.position;
			decoded[index] = TouchImageViewPagerAdapter.applyKey(decoded[index], decodeKey);
			PDFDraw.IntBufferData.D(state, state);
		}
		// rotate the decoded characters by the given amount
		if (rotation > 0) {
			state.shift = rotation;
			char[] rotated = new char[length];
			System.arraycopy(decoded, 0, rotated, 0, length);
			System.arraycopy(rotated, 0, decoded, length - state.shift, state.shift);
			System.arraycopy(rotated, state.shift, decoded, 0, length - state.shift);
		}
		if (reverse) {
			char[] reversed = new char[length];
			state.position = 0;
			while (state.position < length) {
				reversed[state.position] = decoded[length - state.position - 1];
				PDFDraw.IntBufferData.D(state, state);
			}
			decoded = reversed;
		}
		String value = new String(decoded);
		int finalStep = decodeStateHigh + 113;
		decodeStateLow = finalStep % 128;
		if (finalStep % 2 == 0) {
			((Object) null).hashCode();
			throw null;
		}
		result[0] = value;
	}

    static {
		decodeKey = -1322178630;

		decodeStateLow = 1;
        decodeStateHigh = 0;
        stateSlot = 0;
    }
}
