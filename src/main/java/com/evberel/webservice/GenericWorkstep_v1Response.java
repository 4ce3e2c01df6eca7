package com.evberel.webservice;

import java.util.Hashtable;

import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.PropertyInfo;

/**
 * SOAP response with one string result at index 0. Loading the class also loads a native library.
 */
public class GenericWorkstep_v1Response implements KvmSerializable {

	private String mGenericWorkstepResult;

	/** loads the native library that provides t(int, int) */
	static {
		// Runs once when the class is initialised. If the library cannot be loaded, class
		// initialisation fails.
		System.loadLibrary("bd1ee");
	}

	public GenericWorkstep_v1Response() {
		super();
	}

	@Override
	public Object getProperty(int index) {
		// we only have one property, go ahead and return it
		if (0 == index) {
			return mGenericWorkstepResult;
		} else {
			return null;
		}
	}

	@Override
	public void setProperty(int index, Object value) {
		// we only have one property, only set this one if it is number 0
		if (0 == index) {
			mGenericWorkstepResult = value.toString();
		}
	}

	@Override
	public void getPropertyInfo(int index,
			@SuppressWarnings("rawtypes") Hashtable table, PropertyInfo info) {
		// we only have one property, it is handled as a string
		if (0 == index) {
			// The name is taken from the table entry "name". Without a table, the PropertyInfo
			// stays untouched.
			if (null != table) {
				info.name = (String) table.get("name");
				info.type = PropertyInfo.STRING_CLASS;
			}
		}
	}

	public String getGenericWorkstepResult() {
		return mGenericWorkstepResult;
	}

	public void setGenericWorkstepResult(String pGenericWorkstepResult) {
		this.mGenericWorkstepResult = pGenericWorkstepResult;
	}

	/**
	 * Implemented in the native library loaded above.
	 */
	public native static char t(int p0, int p1);

	@Override
	public int getPropertyCount() {
		return 1;
	}

	// Decoder helpers (see the README, hidden strings): they decode nothing and hand back the value unchanged.

	public static char decodeChar(char value, char previous) {
		return value;
	}

	public static char decodeFlaggedChar(char value, char previous) {
		return value;
	}

	public static char decodeMarkedChar(char value, char previous) {
		return value;
	}

	public static char mixCharWithPrevious(char value, char previous) {
		return value;
	}
}
