/*
 * The agreement state of a workstep: not yet read, accepted or declined.
 */
package com.evberel.enums;

public enum WorkstepAgreementEnum
{
	Unread, 
	Accepted, 
	Declined;
}
