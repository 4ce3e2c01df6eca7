/*
 * Carries an error identifier and message for a web-service result, plus, when built from an
 * exception, the exception itself. It can be built from explicit values, from a SOAP object, from
 * the child texts of a JDOM element, or by classifying an exception into a WebServiceResult name.
 * The same two strings are exposed to ksoap2 through KvmSerializable as properties 0 and 1 named
 * "error" and "errorMsg", and all three fields travel through an Android Parcel in a fixed order.
 * mErrorID and mErrorMessage are public, so code can change them directly as well as through the
 * setters.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.WebServiceResult;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.exceptions.NoInternetException;
import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.result.AbstractWebServiceResult;

import exceptions.NtlmAuthenticationException;
import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Hashtable;

import org.jdom2.Element;
import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.PropertyInfo;
import org.repackage.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParserException;

public class ErrorInfo extends AbstractWebServiceResult implements Parcelable,
		Serializable, KvmSerializable {

	// ================================= Attributes ===================================

	private static final long serialVersionUID = -2106697399276100717L;
	/**
	 * Name shared by SOAP reading, XML child lookup and getPropertyInfo index 0; ERROR_MESSAGE
	 * plays the same role for index 1.
	 */
	private static final String ERROR_NAME = "error";
	private static final String ERROR_MESSAGE = "errorMsg";

	public String mErrorID;
	public String mErrorMessage;
	/**
	 * Set only by the exception constructor and the Parcel constructor; null after the other
	 * constructors.
	 */
	private Exception mException;

	// ================================ Construction ==================================

	public ErrorInfo() {
		super();
	}

	public ErrorInfo(String errorId, String errorMessage) {
		super();
		mErrorID = errorId;
		mErrorMessage = errorMessage;
	}

	public ErrorInfo(SoapObject errorInfoObject)
			throws IllegalArgumentException {
		// Reads both values by the same property names that getPropertyInfo reports, so a round
		// trip through ksoap2 uses one naming.
		mErrorID = errorInfoObject.getPropertySafelyAsString(ERROR_NAME);
		mErrorMessage = errorInfoObject
				.getPropertySafelyAsString(ERROR_MESSAGE);
	}

	public ErrorInfo(Element errorInfoElement) {
		// getChildText returns null when the child element is missing, so either field may end up
		// null.
		mErrorID = errorInfoElement.getChildText(ERROR_NAME);
		mErrorMessage = errorInfoElement.getChildText(ERROR_MESSAGE);
	}

	/**
	 * CTOR mapping an occurred exception to an error ID.
	 * @param e
	 *            current occured exception
	 * @param parentClassName
	 *            passed by using class name
	 */
	public ErrorInfo(Exception e, String parentClassName) {
		// Kept so getException and the Parcel can pass the original exception on.
		mException = e;
		// Subtypes must be tested before their supertypes: MalformedURLException and
		// UnknownHostException both extend IOException, so they are checked before the general
		// IOException branch; moving them after it would classify them by message text instead.
		if (e instanceof OutOfMemoryException) {
			mErrorID = WebServiceResult.OutOfMemoryError.toString();
			SIGNificantLog.w(parentClassName, WebServiceResult.OutOfMemoryError.toString(), e);
		} else if (e instanceof MalformedURLException) {
			mErrorID = WebServiceResult.MalformedURLError.toString();
			SIGNificantLog.w(parentClassName, WebServiceResult.MalformedURLError.toString(), e);
		} else if (e instanceof UnknownHostException) {
			mErrorID = WebServiceResult.Network_Generic_Error.toString();
			SIGNificantLog.w(parentClassName, WebServiceResult.Network_Generic_Error.toString(), e);
		} else if (e instanceof IOException) {
			// For other IOExceptions the message picks the ID: null gives Network_Generic_Error,
			// text containing "401" gives BadPasswordException, "404" gives MalformedURLError,
			// anything else the generic network error. For example "Server returned HTTP response
			// code: 401" maps to BadPasswordException, and because "401" is tested first, a
			// message containing both codes does too.
			try {
				if (e.getMessage() == null) {
					mErrorID = WebServiceResult.Network_Generic_Error.toString();
					SIGNificantLog.w(parentClassName, WebServiceResult.Network_Generic_Error.toString(), e);
				} else if (e.getMessage().contains("401")) {
					mErrorID = WebServiceResult.BadPasswordException.toString();
					SIGNificantLog.w(parentClassName, WebServiceResult.BadPasswordException.toString(), e);
				} else if (e.getMessage().contains("404")) {
					mErrorID = WebServiceResult.MalformedURLError.toString();
					SIGNificantLog.w(parentClassName, WebServiceResult.MalformedURLError.toString(), e);
				} else {
					mErrorID = WebServiceResult.Network_Generic_Error.toString();
					SIGNificantLog.w(parentClassName, WebServiceResult.Network_Generic_Error.toString(), e);
				}
			} catch (Exception exc) {
				// Any failure while inspecting the message falls back to the generic network
				// error.
				mErrorID = WebServiceResult.Network_Generic_Error.toString();
				SIGNificantLog.w(parentClassName, WebServiceResult.Network_Generic_Error.toString(), e);
			}
		} else if (e instanceof NoInternetException) {
			mErrorID = WebServiceResult.NoInternetConnection.toString();
			SIGNificantLog.w(parentClassName, "NoInternetConnectionException", e);
		} else if (e instanceof WebServiceWrongResultException) {
			mErrorID = WebServiceResult.WebService_Generic_Error.toString();
			SIGNificantLog.w(parentClassName, "WebServiceWrongResultException", e);
		} else if (e instanceof XmlPullParserException) {
			mErrorID = WebServiceResult.WebService_Generic_Error.toString();
			SIGNificantLog.w(parentClassName, "XmlPullParserException", e);
		} else if (e instanceof WebServiceSoapFaultException) {
			mErrorID = WebServiceResult.WebService_Generic_Error.toString();
			SIGNificantLog.w(parentClassName, "WebServiceSoapFaultException", e);
		} else if (e instanceof NtlmAuthenticationException) {
			mErrorID = WebServiceResult.BadPasswordException.toString();
			SIGNificantLog.w(parentClassName, "NtlmAuthenticationException", e);
		} else {
			// Every exception type not matched above gets the generic web-service error and,
			// unlike the other branches, is logged at error level.
			mErrorID = WebServiceResult.WebService_Generic_Error.toString();
			SIGNificantLog.e(parentClassName, "Other error", e);
		}

		// The exception path always leaves an empty, non-null message, so callers must use the ID
		// to tell these errors apart.
		setErrorMessage("");
	}

	// ========================== Accessors and Modifiers =============================

	public String getErrorID() {
		return mErrorID;
	}

	public void setErrorID(String value) {
		mErrorID = value;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public void setErrorMessage(String value) {
		mErrorMessage = value;
	}
	
	public Exception getException() {
		return mException;
	}

	// ========================= Parcelable Interface stuff ===========================

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads in the order writeToParcel writes: ID, message, then the serialized exception.
	 */
	public ErrorInfo(Parcel in) {
		mErrorID = in.readString();
		mErrorMessage = in.readString();
		// A null exception written by writeSerializable comes back as null, so getException may
		// still return null.
		mException = (Exception)in.readSerializable();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mErrorID);
		dest.writeString(mErrorMessage);
		// The exception goes through Java serialization, so the receiver gets a copy and
		// everything the exception references must be serializable.
		dest.writeSerializable(mException);
	}

	public static final Parcelable.Creator<ErrorInfo> CREATOR = new Parcelable.Creator<ErrorInfo>() {
		@Override
		public ErrorInfo createFromParcel(Parcel source) {
			return new ErrorInfo(source);
		}

		@Override
		public ErrorInfo[] newArray(int size) {
			return new ErrorInfo[size];
		}
	};

	// ============== KVMSerializable Interface stuff (used by Ksoap2) ==============

	@Override
	public Object getProperty(int index) {
		// Index 0 is the ID and 1 the message, matching getPropertyCount and getPropertyInfo; any
		// other index gives null.
		switch (index) {
		case 0:
			return mErrorID;
		case 1:
			return mErrorMessage;
		}
		return null;
	}

	@Override
	public int getPropertyCount() {
		return 2;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable hashtable,
			PropertyInfo info) {
		// Indexes other than 0 and 1 leave info unchanged.
		switch (index) {
		case 0:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = ERROR_NAME;
			break;
		case 1:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = ERROR_MESSAGE;
			break;
		}
	}

	@Override
	public void setProperty(int index, Object value) {
		// value must be non-null because toString is called on it; indexes other than 0 and 1 are
		// ignored.
		switch (index) {
		case 0:
			mErrorID = value.toString();
			break;
		case 1:
			mErrorMessage = value.toString();
			break;
		}
	}
}
