package com.evberel.enums;

/**
 * Input used to capture a signature.
 */
public enum SignatureModes
{
	/**
	 * Two inputs only; the prefix is part of each stored name.
	 */
	SignatureMode_Touch,
	SignatureMode_Pen
}
