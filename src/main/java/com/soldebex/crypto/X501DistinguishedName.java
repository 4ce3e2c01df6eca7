package com.soldebex.crypto;

import com.soldebex.common.PDFNetException;

/**
 * Owns a native handle; destroy() or the finalizer releases it once and sets it to 0.
 */
public class X501DistinguishedName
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

	 
	public X501DistinguishedName(long handle)
	{
		this.handle = handle;
	}
	/**
	 @param oid An object identifier being searched for in this X.501 name.
	 @return True if 'oid' is present in this X.501 name. False otherwise.
	 */
	public boolean hasAttribute(ObjectIdentifier oid) throws PDFNetException
	{
		return HasAttribute(this.handle, oid.__GetHandle());
	}
	/**
	 @param oid An object identifier being searched for in this X.501 name.
	 @return Returns an array of Strings (a single OID may be associated with multiple string values). Each string is a string representation of the value associated with 'oid'.
	 */
	public String[] getStringValuesForAttribute(ObjectIdentifier oid) throws PDFNetException
	{
		return GetStringValuesForAttribute(this.handle, oid.__GetHandle());
	}
	/**
	 @return Returns an array of all attributes and values contained in this X.501 name.
	 */
	public X501AttributeTypeAndValue[] getAllAttributesAndValues() throws PDFNetException
	{
		long[] retV = GetAllAttributesAndValues(this.handle);
		X501AttributeTypeAndValue[] outV = new X501AttributeTypeAndValue[retV.length];
		// The output array matches the native array index for index.
		for ( int e = 0; e < retV.length; ++e ) {
			outV[e] = new X501AttributeTypeAndValue(retV[e]);
		}
		return 	outV;
	}
	public long __GetHandle()
	{
		return this.handle;
	}
		static native boolean HasAttribute(long inHandle, long oid);
	static native String[] GetStringValuesForAttribute(long inHandle, long oid);
	static native long[] GetAllAttributesAndValues(long inHandle);
	static native void Destroy(long inHandle);
}
