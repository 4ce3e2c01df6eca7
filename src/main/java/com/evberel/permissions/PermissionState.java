/*
 * Lists the states a tracked permission can be in.
 */
package com.evberel.permissions;

public enum PermissionState
{
    GRANTED, 
    GRANTED_BUT_REQUIRES_ADDITIONAL_INFO, 
    DENIED_ALWAYS, 
    DENIED_ONE_TIME, 
    NOT_ASKED;
}
