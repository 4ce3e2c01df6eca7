package com.evberel.webservice;

/**
 * Container class of SSL certificate data which is used for SSL server certificate validation through the SDK.
 */
public class SSLServerCertificateData
{
	/**
	 * resource Id to the SSL server certificate file resource in bks format.
	 */
	public int mCertificateResourceId;
	/**
	 * the password which is needed to read the SSL server certificate in.
	 */
	public String mCertificatePassword;
}
