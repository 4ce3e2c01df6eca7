// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: the digest choice that
// the in-tree crypto.X509Certificate passes on by its handle.
package com.soldebex.crypto;

public enum DigestAlgorithm
{
	e_SHA1(0), e_SHA256(1), e_SHA384(2), e_SHA512(3), e_RIPEMD160(4);

	public static final DigestAlgorithm e_sha1 = e_SHA1;
	public static final DigestAlgorithm e_sha256 = e_SHA256;
	public static final DigestAlgorithm e_sha384 = e_SHA384;
	public static final DigestAlgorithm e_sha512 = e_SHA512;

	public final int handle;

	DigestAlgorithm(int handle)
	{
		this.handle = handle;
	}
}
