package com.evberel.enums;

/**
 * Ad hoc policies of a workstep. Each name is the name of a child element of the AdhocPolicies element
 * in the workstep information.
 */
public enum AdhocPolicyTypes
{
	/**
	 * The name is looked up as an element name, so renaming breaks that lookup.
	 */
	AllowModificationsAfterSignature
}
