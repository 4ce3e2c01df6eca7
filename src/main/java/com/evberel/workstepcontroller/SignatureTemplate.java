/*
 * Holds a signature template parsed from a signatureTemplate XML element: a version string, a
 * position unit, a reference corner and a list of Sig entries. FromXmlElement checks the root
 * name, reads those children and parses every sig child through Sig.FromXmlElement. getDeepCopy
 * duplicates a template and copies each Sig through its own getDeepCopy. The name of the child
 * element read as the version is built at run time by decodeString from encodedChars and
 * encodedSeed. The static counters are shared by every instance and updated during parsing,
 * copying and decoding.
 */
package com.evberel.workstepcontroller;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;

import com.decoder.support.IndexCounter;
import com.evberel.enums.PositionReferenceCorner;
import com.evberel.enums.PositionUnit;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.forms.PdfFormFieldValueBool;
import com.evberel.ui.AbstractDalnedorSigningActivity;

import exceptions.UnsupportedWorkstepinformationException;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

import org.jdom2.Element;

public class SignatureTemplate implements Serializable 
{
	private static final long serialVersionUID = 3724447056493407315L;
	// Counters stepped alongside parsing, copying and decoding; they never change a result
	private static int parseState = 0;
	private static int parseResidue = 1;
	private static int sequenceCounterA = 0;
	private static int sequenceCounterB = 1;
	
 // XML tag names
    public static final String XmlRootNode = "signatureTemplate";
    public static final String XmlName = XmlRootNode;

    public static final String XmlNameVersion = "version";
    public static final String XmlNamePositionUnits = "positionUnits";
    public static final String XmlNamePositionReferenceCorner = "positionReferenceCorner";
    public static final String XmlNameSignatures = "sig";

    /**
     * Source characters and seed that decodeString turns into a string; startIdx plus length must
     * stay within these seven entries.
     */
    private static char[] encodedChars = new char[] { '\u45d7', '\u1636', '\ue237', '\ube04', '\u0a00', '\ue674', '\ub263' };
    private static long encodedSeed = -6671537896791206317L;
    
    /* component -level members */
    public Vector < Sig > mSignatures;
    public String mVersion;
    public PositionUnit mPositionUnits;
    public PositionReferenceCorner mPositionReferenceCorner;

    public SignatureTemplate()
    {
    }
    
    /**
     * Private copy constructor, used by getDeepCopy().
     *
     * @param signatureTemplate The object to copy
     */
    private SignatureTemplate(SignatureTemplate signatureTemplate)
    {
        /* simple types */
        mVersion = signatureTemplate.mVersion;
        // Strings and enum constants cannot change, so sharing the references is enough; only the
        // Sig list needs real copying.
        mPositionUnits = signatureTemplate.mPositionUnits;
        mPositionReferenceCorner = signatureTemplate.mPositionReferenceCorner;

        if (signatureTemplate.mSignatures != null)
        {
            // A fresh vector, so adding to or removing from the copy's list leaves the original
            // untouched.
            Vector < Sig > newsignatures = new Vector < Sig >();

            for (Sig oldSig : signatureTemplate.mSignatures)
            {
                newsignatures.add(oldSig.getDeepCopy());
            }
            mSignatures = newsignatures;
        }
        else
        {
            mSignatures = null;
        }
    }
    
    /**
     * Construct a SignatureTemplate from the given xml element.
     *
     * @param currentRootElement root to xml holding the signaturetemplate data
     * @return The SignatureTemplate created from the specified xml element
     */
    public static SignatureTemplate FromXmlElement(Element currentRootElement) throws IllegalArgumentException,
            UnsupportedWorkstepinformationException
    {
        SignatureTemplate signatureTemplate = new SignatureTemplate();
        
        // A root with any other name throws IllegalArgumentException that names the element found.
        if (currentRootElement.getName().equals(XmlRootNode))
        {
            // Check whether the element has child elements
            if (currentRootElement.getChildren().isEmpty())
            {
                throw new IllegalArgumentException("Parsing SignatureTemplateElement: No child nodes");
            }

            try
            {
                // Get Version
                float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                // seedChar is the sign of fraction, cast to char: 1, 0 or -1.
                char seedChar = (char) (fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1);
                long threadTime = SystemClock.currentThreadTimeMillis();
                // startIdx is 0 for any non-negative thread time, 1 for exactly -1, and 2 for
                // anything lower.
                int startIdx = 1 - (threadTime < -1L ? -1 : threadTime == -1L ? 0 : 1);
                int length = 7 - TextUtils.getOffsetBefore("", 0);
                Object[] decoded = new Object[1];
                decodeString(seedChar, startIdx, length, decoded);
                // The decoded string names the child element read as the version; intern returns
                // the pooled instance of that name.
                signatureTemplate.mVersion = currentRootElement.getChildTextTrim(((String) decoded[0]).intern());
                // Get Position Units
                signatureTemplate.mPositionUnits =
                        PositionUnit.valueOf(currentRootElement.getChildTextTrim(XmlNamePositionUnits));
                // Get Position Reference Corner
                signatureTemplate.mPositionReferenceCorner =
                        PositionReferenceCorner.valueOf(currentRootElement.getChildTextTrim(XmlNamePositionReferenceCorner));

                // Get all sigs
                signatureTemplate.mSignatures = new Vector < Sig >();

                // Only children named sig are parsed; any other children are ignored.
                List < Element > children = currentRootElement.getChildren(SignatureTemplate.XmlNameSignatures);

                int nrSigs = children.size();

                // The condition is true exactly when j is less than nrSigs, so each sig child is
                // visited once; with three children, j runs 0, 1, 2.
                for (int j = 0; (j < nrSigs ? 7 - 7 + 70 : 42 - 1) == 70; j++)
                {
                    // Worked step: parseState 0 gives parseResidue 77, and then parseState becomes
                    // (77 + 121) % 128 = 70.
                    int step = parseState + 77;
                    parseResidue = step % 128;
                    Sig signature = Sig.FromXmlElement(children.get(j));
                    signatureTemplate.mSignatures.add(signature);
                    step = parseResidue + 121;
                    parseState = step % 128;
                }
            }
            catch (UnsupportedWorkstepinformationException nEx)
            {
                // Rethrown unchanged, so callers can tell an unsupported workstep apart from
                // malformed XML.
                throw (nEx);
            }
            catch (Exception e)
            {
            	
                // Any other failure, such as valueOf getting an unknown or missing constant name,
                // is logged and reported as IllegalArgumentException, and the original exception
                // is not attached.
                SIGNificantLog.d("SignatureTemplate FromXmlElement, error: " + e.getLocalizedMessage());
                throw new IllegalArgumentException("Parsing SignatureTemplateElement: incorrect.");
            }
        }
        else
        {
            throw new IllegalArgumentException("Parsing SignatureTemplateElement: Wrong Root Element found: " +
                    currentRootElement.getName());
        }

        return signatureTemplate;
    }
    
    /**
     * Creates a deepcopy of the SignatureTemplate
     *
     * @return A deepcopy of the SignatureTemplate
     */
    public SignatureTemplate getDeepCopy()
    {
        // The private copy constructor does all of the copying.
        SignatureTemplate ret = new SignatureTemplate(this);
        int step = parseState + 119;
        parseResidue = step % 128;
        if (step % 2 == 0)
        {
            int failure = 68 / 0;
        }
        
        return ret;
    }
    
    // Decodes an encoded string from encodedChars into destination[0]
    private static void decodeString(char seedChar, int startIdx, int length,
			Object[] destination) {
		// The loop index lives in IndexCounter.shortValue and is stepped by
		// WorkstepModification.advance.
		IndexCounter i = new IndexCounter();
		long[] intermediateString = new long[length];
		for (i.shortValue = 0; i.shortValue < length; WorkstepModification.advance(i, i)) {
			// Each entry takes encodedChars at offset startIdx, widens it, and transforms it
			// through decodeCharAt with its position, encodedSeed and seedChar.
			intermediateString[i.shortValue] = AbstractDalnedorSigningActivity
					.decodeCharAt(PdfFormFieldValueBool
							.widenChar(encodedChars[i.shortValue + startIdx]),
							i.shortValue, encodedSeed, seedChar);
		}
		char[] decodedChars = new char[length];
		for (i.shortValue = 0; i.shortValue < length; WorkstepModification.advance(i, i)) {
			int step = sequenceCounterA + 75;
			sequenceCounterB = step % 128;
			// Narrows each long value to a char to form the result.
			decodedChars[i.shortValue] = ((char) (int) intermediateString[i.shortValue]);
		}
		String value = new String(decodedChars);
		int step = sequenceCounterB + 89;
		sequenceCounterA = step % 128;
		if (step % 2 != 0) {
			int failure = 43 / 0;
		}
		// The result is handed back through the one-element array.
		destination[0] = value;
	}

}
