/*
 * Carries the single byte-array result of a license request and exposes it to ksoap2 serialization
 * as property 0, named GetLicense_v1Result and typed as a base64 byte array. The envelope fills
 * the field through setProperty when reading and takes it from getProperty when writing. Every
 * index other than 0 is ignored or yields null.
 */
package com.evberel.webservice;

import com.evberel.webservice.result.AbstractWebServiceResult;

import java.util.Hashtable;

import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.MarshalBase64;
import org.repackage.ksoap2.serialization.PropertyInfo;

public class GetLicense_v1Response extends AbstractWebServiceResult implements KvmSerializable {

    public static final String XmlNameGetLicense_v1Result = "GetLicense_v1Result";

    private byte[] mGetLicense_v1Result;

    public byte[] getGetLicense_v1Result() {
        return mGetLicense_v1Result;
    }

    public void setGetLicense_v1Result(byte[] mGetLicense_v1Result) {
        this.mGetLicense_v1Result = mGetLicense_v1Result;
    }

    @Override
    public Object getProperty(int index) {
        switch (index) {
            case 0:
                return mGetLicense_v1Result;
        }
        return null;
    }

    /**
     * Marking the type as MarshalBase64.BYTE_ARRAY_CLASS makes ksoap2 treat the element text as
     * base64 instead of a plain string.
     */
    @Override
    public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable hashtable, PropertyInfo info) {
        switch (index) {
            case 0:
                info.type = MarshalBase64.BYTE_ARRAY_CLASS;
                info.name = XmlNameGetLicense_v1Result;
                break;
            default:
                break;
        }
    }
    
    /**
     * Mirrors the three-argument overload for callers that pass no hashtable.
     */
    public void getPropertyInfo(int index, PropertyInfo info) {
    	switch (index) {
    	case 0:
    		info.type = MarshalBase64.BYTE_ARRAY_CLASS;
    		info.name = XmlNameGetLicense_v1Result;
    		break;
    	default:
    		break;
    	}
    }

    @Override
    public void setProperty(int index, Object value) {
        switch (index) {
            case 0:
                // The cast throws ClassCastException if the envelope hands over anything but a
                // byte array.
                this.mGetLicense_v1Result = (byte[]) value;
                break;
            default:
                break;
        }
    }

    @Override
    public int getPropertyCount() {
        return 1;
    }
}
