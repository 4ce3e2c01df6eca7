/*
 * Stand-in for ksoap2's KvmSerializable (repackaged into org.repackage): an object that the SOAP envelope
 * writes and fills property by property, in index order.
 */
package org.repackage.ksoap2.serialization;

import java.util.Hashtable;

public interface KvmSerializable
{
	Object getProperty(int index);

	int getPropertyCount();

	void setProperty(int index, Object value);

	@SuppressWarnings("rawtypes")
	void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
