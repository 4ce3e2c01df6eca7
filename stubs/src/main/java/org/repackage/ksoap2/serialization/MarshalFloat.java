/*
 * Stand-in for ksoap2's MarshalFloat (repackaged into org.repackage). The app does not marshal floats
 * through it (the envelope writes Double and Float itself); only the helper that its hidden-string
 * decoders call is here. It decodes nothing: the character comes back unchanged.
 */
package org.repackage.ksoap2.serialization;

/**
 * No Marshal here, unlike ksoap2's.
 */
public class MarshalFloat
{
	public static char m(int key, char value)
	{
		return value;
	}
}
