/*
 * Wraps a native X.509 extension behind a long handle, reading its critical flag, identifier, data
 * and text form through one native call each. destroy frees the native object once and zeroes the
 * handle, so the finalizer's later call does nothing.
 */
package com.soldebex.crypto;

import com.soldebex.common.PDFNetException;

public class X509Extension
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

	 
	public X509Extension(long handle)
	{
		this.handle = handle;
	}
	public boolean isCritical() throws PDFNetException
	{
		return IsCritical(this.handle);
	}
	/**
	 * Returns the identifier as a raw long from native code rather than as an ObjectIdentifier
	 * wrapper.
	 */
	public long getObjectIdentifier() throws PDFNetException
	{
		return GetObjectIdentifier(this.handle);
	}
	public int[] getData() throws PDFNetException
	{
		return GetData(this.handle);
	}
	public String toString()
	{
		return ToString(this.handle);
	}
	public long __GetHandle()
	{
		return this.handle;
	}
		static native long GetObjectIdentifier(long inHandle);
	static native boolean IsCritical(long inHandle);
	static native int[] GetData(long inHandle);
	static native String ToString(long inHandle);
	static native void Destroy(long inHandle);
}
