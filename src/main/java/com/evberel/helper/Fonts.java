package com.evberel.helper;

import android.content.res.Resources;
import android.graphics.Typeface;

import com.evberel.signature_sdk.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Defines method related to dealing with fonts.
 */
public class Fonts
{
    /**
     * Load a Typeface from the raw resources folder given the res id.
     *
     * @param fontRawResId The raw resource id of the font.
     * @return Typeface for given id.
     */
    private static Typeface getFontFromRes(int fontRawResId)
    {
        // The font is copied to a temporary cache file because Typeface is created here from a
        // file path.
        InputStream is = null;
        BufferedOutputStream bos = null;
        try
        {
            try
            {
                is = AppContext.mResources.openRawResource(fontRawResId);
            }
            catch (Resources.NotFoundException e)
            {
                SIGNificantLog.e("Could not find font in resources!", e);
            }

            // The millisecond timestamp keeps temporary names apart when calls do not share the
            // same millisecond.
            String outPath = AppContext.mContext.getCacheDir() + "/tmp" + System.currentTimeMillis() + ".raw";

            int size;

            byte[] buffer;
            try
            {
                // available() is only used for the buffer size; the loop keeps reading until the
                // stream ends, so a short estimate only means more passes.
                size = is.available();
                buffer = new byte[size];
                bos = new BufferedOutputStream(new FileOutputStream(outPath));
                int read;
                while ((read = is.read(buffer)) > 0) {
                    bos.write(buffer, 0, read);
                }
                bos.flush();
                Typeface tf = Typeface.createFromFile(outPath);
                // Delete tmp file.
                File f = new File(outPath);
                // Deleted right after loading, so the cache does not fill with copies.
                f.delete();
                // Success!
                SIGNificantLog.d("Successfully loaded font.");
                return tf;
            }
            catch (IOException e)
            {
                SIGNificantLog.e("Error reading in font!", e);
            }
        }
        finally
        {
            // Only the output stream is closed here; the resource input stream is left open.
            GeneralUtils.closeQuietly(bos);
        }

        // Fail!
        return null;
    }

    /**
     * Get the font resource for a fontFamilyName and the corresponding style.
     *
     * @param fontFamilyName The name of the font family.
     * @param style The style {@see android.graphics.Typeface#NORMAL} {@see android.graphics.Typeface#BOLD}
     *              {@see android.graphics.Typeface#ITALIC} {@see android.graphics.Typeface#BOLD_ITALIC}.
     * @return The resource id of the font.
     */
    private static int getFontResId(String fontFamilyName, int style)
    {
        // Unknown style values are treated as NORMAL.
        switch (style)
        {
            case Typeface.BOLD:
                return getFontResId(fontFamilyName, true, false);
            case Typeface.ITALIC:
                return getFontResId(fontFamilyName, false, true);
            case Typeface.BOLD_ITALIC:
                return getFontResId(fontFamilyName, true, true);
            case Typeface.NORMAL:
            default:
                return getFontResId(fontFamilyName, false, false);
        }
    }

    /**
     * Get the font resource id for a font family name plus the selected style. Depending if the
     * font is either bold and italic a different font resource id is returned.
     *
     * @param fontFamilyName The name of the font family.
     * @param isBold Whether to get the bold version of the font.
     * @param isItalic Whether to get the italic version of the font.
     * @return Returns the font resource id.
     */
    public static int getFontResId(String fontFamilyName, boolean isBold, boolean isItalic)
    {
        // Entries 0, 1 and 2 of the font family array select Noto Serif, Roboto and Courier Prime,
        // compared case-insensitively; any other name falls back to Roboto regular.
        String[] pdfExpordFontValues = AppContext.mResources.getStringArray(R.array.font_familynameValuesArray);
        if (fontFamilyName.equalsIgnoreCase(pdfExpordFontValues[0]))
        {
            if (isBold)
            {
                if (isItalic)
                {
                    return R.raw.noto_serif_bold_italic;
                } else
                {
                    return R.raw.noto_serif_bold;
                }
            } else
            {
                if (isItalic)
                {
                    return R.raw.noto_serif_italic;
                } else
                {
                    return R.raw.noto_serif_regular;
                }
            }
        } else if (fontFamilyName.equalsIgnoreCase(pdfExpordFontValues[1]))
        {
            if (isBold)
            {
                if (isItalic)
                {
                    return R.raw.roboto_bold_italic;
                } else
                {
                    return R.raw.roboto_bold;
                }
            } else
            {
                if (isItalic)
                {
                    return R.raw.roboto_italic;
                } else
                {
                    return R.raw.roboto_regular;
                }
            }
        } else if (fontFamilyName.equalsIgnoreCase(pdfExpordFontValues[2]))
        {
            if (isBold)
            {
                if (isItalic)
                {
                    return R.raw.courier_prime_bold_italic;
                } else
                {
                    return R.raw.courier_prime_bold;
                }
            } else
            {
                if (isItalic)
                {
                    return R.raw.courier_prime_italic;
                } else
                {
                    return R.raw.courier_prime;
                }
            }
        }
        return R.raw.roboto_regular;
    }

    /**
     * Get the font corresponding to fontFamilyName and bold | italic flags.
     * @param fontFamilyName The font family displayed name (not the pdf specific font name).
     * @param isBold Whether bold font should be used.
     * @param isItalic Whether italic font should be used.
     * @return Typeface object (null if the font could not be read).
     */
    public static Typeface getFontFromFontFamilyName(String fontFamilyName, boolean isBold, boolean isItalic)
    {
        return Fonts.getFontFromRes(Fonts.getFontResId(fontFamilyName, isBold, isItalic));
    }

    /**
     *  Get the font corresponding to the given font name and bold | italic flags.
     * @param fontFamilyName The font family displayed name (not the pdf specific font name).
     * @param boldItalic The style {@see android.graphics.Typeface#NORMAL} {@see android.graphics.Typeface#BOLD}
     *                   {@see android.graphics.Typeface#ITALIC} {@see android.graphics.Typeface#BOLD_ITALIC}.
     * @return Typeface object (null if the font could not be read).
     */
    public static Typeface getFontFromFontFamilyName(String fontFamilyName, int boldItalic)
    {
        return Fonts.getFontFromRes(Fonts.getFontResId(fontFamilyName, boldItalic));
    }
}
