package com.evberel.enums;

/**
 * Corner of the page that positions are measured from. The name is the server's
 * positionReferenceCorner value.
 */
public enum PositionReferenceCorner
{
	/**
	 * SignHandler sends Upper_Left by name for adhoc fields; names must match server values.
	 */
	Upper_Left,
	Upper_Right,
	Lower_Left,
	Lower_Right
}
