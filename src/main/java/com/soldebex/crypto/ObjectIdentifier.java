/*
 * Wraps a native object identifier behind a long handle, which is the only state. Instances are
 * built from a predefined enum value, an int array or an existing handle. getRawValue reads the
 * components back through native code, and destroy frees the native object.
 */
package com.soldebex.crypto;

import com.soldebex.common.PDFNetException;

public class ObjectIdentifier
{
	/**
	 * Each constant carries an int equal to the matching e_ constant below. The numbering skips 5,
	 * so for example organization_name has ordinal 5 but value 6, and ordinals cannot stand in for
	 * values.
	 */
	public enum Predefined
	{
		ObjectIdentifier_common_name(0),			// e_common_name
		ObjectIdentifier_surname(1),				// e_surname
		ObjectIdentifier_country_name(2),			// e_country_name
		ObjectIdentifier_locality_name(3),			// e_locality_name
		ObjectIdentifier_state_or_province_name(4),	// e_state_or_province_name
		ObjectIdentifier_organization_name(6),		//	e_organization_name
		ObjectIdentifier_organizational_unit_name(7);	// e_organizational_unit_name
		private final int value;
		Predefined(int value)
		{  
			this.value = value;  
		}
		
		public final int getValue()
		{
			return value;	
		}
	};
	
	public static final int e_common_name = 0;
	public static final int e_surname = 1;
	public static final int e_country_name = 2;
	public static final int e_locality_name = 3;
	public static final int e_state_or_province_name = 4;
	public static final int e_organization_name = 6;
	public static final int e_organizational_unit_name = 7;
	private long handle;
	public void destroy() throws PDFNetException
	{
		// Zeroing the handle after Destroy makes later calls do nothing, so an explicit destroy
		// followed by finalization frees the native object once.
		if ( handle != 0 ) {
			Destroy(handle);
			handle = 0;
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		destroy();
	}

	/**
	 * Takes over the given handle: destroy and the finalizer will free it, so it must not also be
	 * destroyed elsewhere.
	 */
	public ObjectIdentifier(long handle)
	{
		this.handle = handle;
	}
	public ObjectIdentifier(Predefined oid) throws PDFNetException
	{
		this.handle = CreateFromPredefined(oid);
	}
	
	public ObjectIdentifier(int[] digits) throws PDFNetException
	{
			this.handle = CreateFromIntArr(digits);
	}
	 
	public int[] getRawValue() throws PDFNetException
	{
		return GetRawValue(this.handle);
	}
	public long __GetHandle()
	{
		return this.handle;
	}
		static native long CreateFromPredefined(Predefined oid);
	static native long CreateFromIntArr(int[] digits);
	static native int[] GetRawValue(long inHandle);
	static native void Destroy(long inHandle);
}
