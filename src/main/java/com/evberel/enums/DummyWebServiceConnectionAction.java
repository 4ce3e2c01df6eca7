package com.evberel.enums;

/**
 * What to do once the dummy web service connection returned.
 */
public enum DummyWebServiceConnectionAction
{
	Nothing,
	/**
	 * SignHandler passes ImmediateSign and RemoteSignature to its server connection check.
	 */
	ImmediateSign,
	RemoteSignature
}
