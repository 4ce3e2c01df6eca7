/*
 * Stand-in for ksoap2's SoapObject (repackaged into org.repackage): a complex SOAP element, the request
 * that the transport writes and the response that the app's result classes read by property name.
 * Properties keep their order; a name may stand more than once (lists).
 */
package org.repackage.ksoap2.serialization;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SoapObject implements KvmSerializable
{
	protected final String namespace;
	protected final String name;
	protected final List<PropertyInfo> properties = new ArrayList<>();

	public SoapObject(String namespace, String name)
	{
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace()
	{
		return namespace;
	}

	public String getName()
	{
		return name;
	}

	public SoapObject addProperty(String name, Object value)
	{
		return addProperty(new PropertyInfo(name, value));
	}

	public SoapObject addProperty(PropertyInfo info)
	{
		properties.add(info);
		return this;
	}

	private PropertyInfo find(String name)
	{
		for (PropertyInfo info : properties)
		{
			if (name.equals(info.name))
				return info;
		}
		return null;
	}

	public boolean hasProperty(String name)
	{
		return find(name) != null;
	}

	/** The value of the first property with this name; a missing name throws RuntimeException. */
	public Object getProperty(String name)
	{
		PropertyInfo info = find(name);
		if (info == null)
			throw new RuntimeException("illegal property: " + name);
		return info.value;
	}

	public Object getPropertySafely(String name, Object defaultValue)
	{
		PropertyInfo info = find(name);
		return info == null ? defaultValue : info.value;
	}

	/** The value as text; "" for a missing name or a nil value. */
	public String getPropertySafelyAsString(String name)
	{
		PropertyInfo info = find(name);
		return info == null || info.value == null ? "" : info.value.toString();
	}

	/** The value of a simple property; an empty complex one reads as empty text. A missing name throws. */
	public Object getPrimitiveProperty(String name)
	{
		PropertyInfo info = find(name);
		if (info == null)
			throw new RuntimeException("illegal property: " + name);
		if (info.value instanceof SoapObject || info.value == null)
			return new SoapPrimitive("");
		return info.value;
	}

	/** The text of a simple property; "" for a complex or nil one. A missing name throws. */
	public String getPrimitivePropertyAsString(String name)
	{
		PropertyInfo info = find(name);
		if (info == null)
			throw new RuntimeException("illegal property: " + name);
		return primitiveText(info);
	}

	/** The text of a simple property; "" for a missing, complex or nil one. */
	public String getPrimitivePropertySafelyAsString(String name)
	{
		PropertyInfo info = find(name);
		return info == null ? "" : primitiveText(info);
	}

	private static String primitiveText(PropertyInfo info)
	{
		return info.value == null || info.value instanceof SoapObject ? "" : info.value.toString();
	}

	@Override
	public Object getProperty(int index)
	{
		return properties.get(index).value;
	}

	@Override
	public int getPropertyCount()
	{
		return properties.size();
	}

	@Override
	public void setProperty(int index, Object value)
	{
		properties.get(index).value = value;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void getPropertyInfo(int index, Hashtable table, PropertyInfo info)
	{
		PropertyInfo own = properties.get(index);
		info.name = own.name;
		info.namespace = own.namespace;
		info.type = own.type;
		info.value = own.value;
	}

	@Override
	public String toString()
	{
		StringBuilder text = new StringBuilder(name).append('{');
		for (PropertyInfo info : properties)
			text.append(info.name).append('=').append(info.value).append("; ");
		return text.append('}').toString();
	}
}
