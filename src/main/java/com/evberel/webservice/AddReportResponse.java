/*
 * Carries the single boolean result of an add-report call through ksoap2, which reads and writes
 * it by property index. Index 0, named AddReportResult, is the only property; other indexes return
 * null or are ignored.
 */
package com.evberel.webservice;

import java.util.Hashtable;

import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.PropertyInfo;

public class AddReportResponse implements KvmSerializable {

	public boolean mAddReportResult;
	
	public AddReportResponse() {
	}
	
	@Override
	public Object getProperty(int index) {
		switch (index) {
		case 0:
			return mAddReportResult;
		default:
			return null;
		}
	}

	@Override
	public int getPropertyCount() {
		return 1;
	}

	@Override
	public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable table,
			PropertyInfo info) {
		switch (index) {
		case 0:
			info.type = PropertyInfo.BOOLEAN_CLASS;
			info.name = "AddReportResult";
			break;
		default:
			break;
		}
		
	}

	@Override
	public void setProperty(int index, Object value) {
		switch (index) {
		case 0:
			// The incoming value must be a Boolean; any other type fails the cast with
			// ClassCastException.
			mAddReportResult = ((Boolean) value).booleanValue();
			break;
		default:
			break;
		}
		
	}

}
