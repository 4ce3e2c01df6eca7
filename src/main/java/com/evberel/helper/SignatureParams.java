package com.evberel.helper;

import android.os.Build;
import android.os.Bundle;

import com.evberel.enums.SigPositioningType;
import com.evberel.enums.SigType;
import com.evberel.enums.TransactionModeType;
import com.evberel.workstepcontroller.signature.AllowedSignatureTypes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Some helper methods to read the signature parameters.
 */
public final class SignatureParams
{



    public static SigType getSigType(HashMap<String, String> params)
    {
        final String sSigMode = getGenericParamValue(params, "");
        if (sSigMode == null)
        {
            return SigType.biometricsignature;
        }
        SigType sigType;
        try
        {
            sigType = SigType.valueOf(sSigMode.toLowerCase(Build.VERSION.SDK_INT >= 24
                    ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()));
        }
        catch (Exception e)
        {
            sigType = SigType.UNKNOWN;
        }
        return sigType;
    }

    public static SigType getSigType(Bundle inputParameter, AllowedSignatureTypes allowedSignatureTypes)
    {
        final String sSigMode = getGenericParamValue(inputParameter, "");
        if (sSigMode == null && allowedSignatureTypes == null)
        {
            return SigType.biometricsignature;
        }
        SigType sigType;
        try
        {
            sigType = SigType.valueOf(sSigMode.toLowerCase(Build.VERSION.SDK_INT >= 24
                    ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()));
        }
        catch (Exception e)
        {
            sigType = SigType.UNKNOWN;
        }
        return allowedSignatureTypes != null ? allowedSignatureTypes.mSigType : sigType;
    }

    public static SigPositioningType getSigPositioning(HashMap<String, String> params)
    {
        final String positioning = getGenericParamValue(params, "positioning");
        if (positioning == null)
        {
            return SigPositioningType.onpage;
        }
        SigPositioningType positioningType;
        try
        {
            positioningType = SigPositioningType.valueOf(positioning.toLowerCase(Build.VERSION.SDK_INT >= 24
                    ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()));
        }
        catch (Exception e)
        {
            positioningType = SigPositioningType.UNKNOWN;
        }
        return positioningType;
    }
    /**
     * The signature parameters will be stored at a key-value datatype
     * @return The positioning type for the signature, default it is onpage
     */
    public static SigPositioningType getSigPositioning(Bundle inputParameter)
    {
        final String positioning = getGenericParamValue(inputParameter, "positioning");
        if (positioning == null)
        {
            return SigPositioningType.onpage;
        }
        SigPositioningType positioningType;
        try
        {
            positioningType = SigPositioningType.valueOf(positioning.toLowerCase(Build.VERSION.SDK_INT >= 24
                    ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()));
        }
        catch (Exception e)
        {
            positioningType = SigPositioningType.UNKNOWN;
        }
        return positioningType;
    }

    /*
     * Description:
     *
     * Text to be displayed with the signature.
     * #date# to be replaced by signingdate, #time# to be replaced by signingtime
     *
     * @return The signature field descriptor text, null if there is no parameter
     */
    public static String getSigFieldDescriptorText(Bundle bundle)
    {
        String sigFieldDescriptorText = getGenericParamValue(bundle, "");

        if (sigFieldDescriptorText == null)
        {
            return sigFieldDescriptorText;
        }

        // Check date format param
        final String dateFormat = getGenericParamValue(bundle, "fd_dateformat");
        if (dateFormat != null && sigFieldDescriptorText.contains("#date#")) {
            sigFieldDescriptorText = sigFieldDescriptorText.replaceAll("#date#", new SimpleDateFormat(dateFormat, Locale.US).format(new Date()));
        }

        // Check time format param
        final String timeFormat = getGenericParamValue(bundle, "fd_timeformat");
        if (timeFormat != null && sigFieldDescriptorText.contains("#time#")) {
            sigFieldDescriptorText = sigFieldDescriptorText.replaceAll("#time#", new SimpleDateFormat(timeFormat, Locale.US).format(new Date()));
        }

        return sigFieldDescriptorText;
    }

    private static String getGenericParamValue(final HashMap<String, String> params, final String paramKey)
    {
        if (checkForRightParams(params)) {
            return params.get(paramKey);
        }

        return null;
    }

    private static boolean checkForRightParams(final HashMap<String, String> params)
    {
        if(params == null)
        {
            throw new IllegalArgumentException("Params must not be null");
        }
        return true;
    }

    /**
     * Gets the String value for a given param key
     *
     * @param bundle The bundle with the signing parameters
     * @param paramKey The key String for the param
     * @return The value of the param or null if the param isn't found
     */
    public static String getGenericParamValue(final Bundle bundle, final String paramKey)
    {
        if (checkForRightParams(bundle)) {
            return bundle.getString(paramKey);
        }

        return null;
    }

    /**
     * Gets the boolean value for a given param key
     *
     * @param bundle The bundle with the signing parameters
     * @param paramKey The key String for the param
     * @return  True if the param is "1" or "true", else false
     */
    public static Boolean getGenericBooleanParamValue(final Bundle bundle, final String paramKey)
    {
        if (checkForRightParams(bundle)) {
            final String returnString = bundle.getString(paramKey);
            return "1".equalsIgnoreCase(returnString) || Boolean.parseBoolean(bundle.getString(paramKey));
        }

        return null;
    }

    private static boolean checkForRightParams(final Bundle params)
    {
        if(params == null)
        {
            throw new IllegalArgumentException("Params must not be null");
        }
        return true;
    }

    /**
     * Gets the type of the transaction mode
     * @param bundle The bundle which includes the transaction mode type
     * @return The transaction mode type, Null if there is no valid type
     */
    public static TransactionModeType getTransactionModeType(Bundle bundle)
    {
        String sTransactionModeType = "";
        try
        {
            sTransactionModeType = getGenericParamValue(bundle, "trModType");
            return TransactionModeType.valueOf(sTransactionModeType);
        }
        catch (Exception e)
        {
            SIGNificantLog.w("Significant", "Failed to retrieve 'TransactionModeType'-enum value for 'trModType': " + sTransactionModeType);
        }
        return null;
    }
}
