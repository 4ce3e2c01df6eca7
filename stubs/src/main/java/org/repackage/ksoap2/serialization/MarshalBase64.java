/*
 * Stand-in for ksoap2's MarshalBase64 (repackaged into org.repackage). The app only names its type
 * constant: a property of this type is written and read by the envelope as base64 text.
 */
package org.repackage.ksoap2.serialization;

/**
 * No Marshal here, unlike ksoap2's.
 */
public class MarshalBase64
{
	public static final Class<?> BYTE_ARRAY_CLASS = byte[].class;
}
