/*
 * Names the two ways a transaction is carried out: through a code sender plugin or by remote
 * signature.
 */
package com.evberel.enums;

public enum TransactionModeType 
{
	TransactionCodeSenderPlugin,
	
	RemoteSignature
}
