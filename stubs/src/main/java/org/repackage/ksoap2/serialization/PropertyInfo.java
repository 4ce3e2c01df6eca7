/*
 * Stand-in for ksoap2's PropertyInfo (repackaged into org.repackage): the name, namespace, type and value
 * of one property of a SOAP object, as the app's KvmSerializable classes fill it.
 */
package org.repackage.ksoap2.serialization;

public class PropertyInfo
{
	public static final Class<?> OBJECT_CLASS = Object.class;
	public static final Class<?> STRING_CLASS = String.class;
	public static final Class<?> BOOLEAN_CLASS = Boolean.class;

	/** Element name of the property. */
	public String name;
	/** Namespace of the element; null means the envelope's default for child elements. */
	public String namespace;
	/** Expected type: a Class (String, Boolean, Double, byte[], a mapped class) or OBJECT_CLASS. */
	public Object type = OBJECT_CLASS;
	public Object value;

	public PropertyInfo()
	{
	}

	public PropertyInfo(String name, Object value)
	{
		this.name = name;
		this.value = value;
		if (value != null)
			this.type = value.getClass();
	}

}
