/*
 * Wraps a native X.501 attribute type-and-value pair behind a long handle and reads its type and
 * string value through native calls. destroy frees the native object once and zeroes the handle,
 * so the finalizer's later call does nothing.
 */
package com.soldebex.crypto;

import com.soldebex.common.PDFNetException;

public class X501AttributeTypeAndValue
{
	private long handle;
	public void destroy() throws PDFNetException
	{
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

	 
	public X501AttributeTypeAndValue(long handle)
	{
		this.handle = handle;
	}
	/**
	 @return The attribute-type OID.
	 */
	public long getAttributeTypeOID() throws PDFNetException
	{
		// The OID comes back as a raw long from native code, not wrapped in an ObjectIdentifier.
		return GetAttributeTypeOID(this.handle);
	}
	/**
	 @return The attribute-value as a string.
	 */
	public String getStringValue() throws PDFNetException
	{
		return GetStringValue(this.handle);
	}
	public long __GetHandle()
	{
		return this.handle;
	}
		static native String GetStringValue(long inHandle);
	static native long GetAttributeTypeOID(long inHandle);
	static native void Destroy(long inHandle);
}
