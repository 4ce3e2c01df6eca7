package com.soldebex.crypto;

import com.soldebex.common.PDFNetException;

/**
 * Owns a native handle; destroy() or the finalizer releases it once and resets it to 0.
 */
public class X509Certificate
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

	 
	public X509Certificate(long handle)
	{
		this.handle = handle;
	}
	/**
	 @return Returns a structured representation of the X.501 issuer field.
	 */
	public X501DistinguishedName getIssuerField() throws PDFNetException
	{
		return new X501DistinguishedName(GetIssuerField(this.handle));
	}
	/**
	 @return Returns a structured representation of the X.501 subject field.
	 */
	public X501DistinguishedName getSubjectField() throws PDFNetException
	{
		return new X501DistinguishedName(GetSubjectField(this.handle));
	}
	/**
	 @return Returns the starting validity value as an epoch timestamp.
	 */
	public long getNotBeforeEpochTime() throws PDFNetException
	{
		return GetNotBeforeEpochTime(this.handle);
	}
	/**
	 @return Returns the ending validity value as an epoch timestamp.
	 */
	public long getNotAfterEpochTime() throws PDFNetException
	{
		return GetNotAfterEpochTime(this.handle);
	}
	/**
	 @return Returns an integer value extracted from the X.509 version field.
	 */
	public int getRawX509VersionNumber() throws PDFNetException
	{
		return GetRawX509VersionNumber(this.handle);
	}
	/**
	 @return A human-readable summary of the certificate contents.
	 */
	public String toString()
	{
		return ToString(this.handle);
	}
	/**
	 @param dg Secure hash algorithm to use when producing an X.509 fingerprint.
	 @return A hex-encoded secure hash of the complete certificate.
	 */
	public String getFingerprint(DigestAlgorithm dg) throws PDFNetException
	{
		return GetFingerprint(this.handle, dg.handle);
	}
	/**
	 @return A hex-encoded secure hash of the complete certificate. Uses SHA-256 to produce the fingerprint.
	 */
	public String getFingerprint() throws PDFNetException
	{
		return getFingerprint(DigestAlgorithm.e_sha256);
	}
	/**
	 @return Returns the X.509 certificate serial number.
	 */
	public int[] getSerialNumber() throws PDFNetException
	{
		return GetSerialNumber(this.handle);
	}
	/**
	 @return An unstructured array of certificate extensions (possibly empty).
	 */
	public X509Extension[] getExtensions() throws PDFNetException
	{
		long[] retV = GetExtensions(this.handle);
		X509Extension[] outV = new X509Extension[retV.length];
		for ( int e = 0; e < retV.length; ++e ) {
			outV[e] = new X509Extension(retV[e]);
		}
		return 	outV;
	}
	/**
	 @return Returns the complete, unstructured, DER encoding of the X.509 certificate. 
	 */
	public int[] getData() throws PDFNetException
	{
		return GetData(this.handle);
	}
	public long __GetHandle()
	{
		return this.handle;
	}
		static native long GetSubjectField(long inHandle);
	static native int[] GetData(long inHandle);
	static native long GetNotBeforeEpochTime(long inHandle);
	static native String GetFingerprint(long inHandle, int dg);
	static native long[] GetExtensions(long inHandle);
	static native long GetIssuerField(long inHandle);
	static native String ToString(long inHandle);
	static native int[] GetSerialNumber(long inHandle);
	static native int GetRawX509VersionNumber(long inHandle);
	static native long GetNotAfterEpochTime(long inHandle);
	static native void Destroy(long inHandle);
}
