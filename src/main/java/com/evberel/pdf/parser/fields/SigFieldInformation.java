/*
 * Carries the key/value parameters parsed for a hit, plus width and height fields;
 * FieldInformation extends it.
 */
package com.evberel.pdf.parser.fields;

import com.evberel.pdf.parser.internal.StringUtils;

import java.util.HashMap;

public class SigFieldInformation
{
    public void addParameter(String key, String val, boolean flipString)
    {
        // Creates the map on first use; a repeated key replaces the earlier value.
        if (mParameters == null)
            mParameters = new HashMap<String, String>();
        String newValue = val;
        if (flipString)
            newValue = StringUtils.FlipRtlCharacterSequences(val);
        mParameters.put(key, newValue);
    }

    public double mHeight;
    public double mWidth;
    public HashMap<String, String> mParameters;
}
