/*
 * Builds JSON request bodies as strings: a token-based sign-task request, a sign-task result and a
 * cancel request. Each builder assembles org.json objects and returns their text, or prints the
 * stack trace and returns null when a JSONException is thrown; getVersion_V1 always returns null.
 */
package com.evberel.signonphone.json;

import android.graphics.RectF;
import android.text.TextUtils;

import com.evberel.helper.AppContext;
import com.evberel.workstepcontroller.signature.AdditionalInformationConfigValues;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SOPJsonBuilder {

    public static String getVersion_V1() {
        return null;
    }

    /**
     * org.json drops a key whose value is null, so a null token, client identifier or client IP is
     * left out of the body rather than sent as null.
     */
    public static String getSignTaskWithToken_V1(String token, String clientIdentifier,String clientIP, boolean returnDescription) {
        try {
            JSONObject data = new JSONObject();
            data.put("returnDescription", returnDescription);
            data.put("token", token);
            data.put("clientIdentifier", clientIdentifier);
            data.put("clientIp", clientIP);
            return data.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String setSignTaskResultWithToken(String token, long creationTicks, String encryptedSignatureDataContainer, String signatureImage, RectF signaturRect, AdditionalInformationConfigValues additionalInfo) {
        try {
            JSONObject rectJson = new JSONObject();
            // Coordinates are rounded with Math.rint, which sends halves to the even neighbour: a
            // left edge of 10.5 gives X 10 and 11.5 gives 12; signaturRect must be non-null.
            rectJson.put("X", (int) Math.rint(signaturRect.left));
            rectJson.put("Y", (int) Math.rint(signaturRect.top));
            rectJson.put("Width", (int) Math.rint(signaturRect.width()));
            rectJson.put("Height", (int) Math.rint(signaturRect.height()));

            //Create sign task result
            JSONObject data = new JSONObject();

            data.put("EncryptedSignatureDataContainerXml", encryptedSignatureDataContainer);
            data.put("SignatureImage", signatureImage);
            data.put("SignatureRectangleInPixelsFromUpperLeft", rectJson);

            // AdditionalInformation is a one-element array holding a single Key/Value pair, added
            // only when device information is present and non-empty.
            if (additionalInfo != null && !TextUtils.isEmpty(additionalInfo.mDeviceInformation)) {
                JSONObject item = new JSONObject();
                item.put("Key", "deviceInformation");
                item.put("Value", additionalInfo.mDeviceInformation);
                JSONArray items = new JSONArray();
                items.put(item);

                data.put("AdditionalInformation", items);
            }

            JSONObject rootData = new JSONObject();

            // In the enroll app the root carries only signTaskResult; otherwise token and
            // creationTicks are added, with a null token written as explicit JSON null so the key
            // is kept.
            if (!AppContext.isEnrollApp()) {
                rootData.put("token", token == null ? JSONObject.NULL : token);
                rootData.put("creationTicks", creationTicks);
            }

            rootData.put("signTaskResult", data);
            return rootData.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String cancelTask_V1(String token) {
        try {
            JSONObject data = new JSONObject();
            // A null token leaves the key out, producing an empty object.
            data.put("token", token);
            return data.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
