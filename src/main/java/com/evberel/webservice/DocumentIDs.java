/*
 * A growable list of string document IDs that ksoap2 treats as one indexed property per element,
 * each described as a string named string.
 */
package com.evberel.webservice;

import com.evberel.helper.SIGNificantLog;

import java.util.Hashtable;
import java.util.Vector;

import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.PropertyInfo;

public class DocumentIDs extends Vector<String> implements KvmSerializable {

	private static final long serialVersionUID = -1166006770093411055L;

	public DocumentIDs() {
		super();
	}

	@Override
	public Object getProperty(int index) {
		return get(index);
	}

	@Override
	public int getPropertyCount() {
		return size();
	}

	@Override
	public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable table,
			PropertyInfo info) {
		info.name = "string";
		info.type = PropertyInfo.STRING_CLASS;
	}

	@Override
	public void setProperty(int index, Object value) {
		SIGNificantLog.d("DocumentIDs, setProperty index: " + String.valueOf(index));
		// Writing past the end grows the list first: on an empty list, index 2 sets the size to 3
		// and leaves slots 0 and 1 null.
		if (index >= size())
			setSize(index + 1);
		set(index, value.toString());
	}

}
