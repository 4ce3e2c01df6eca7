/*
 * Holds a client name, a close-app flag and a URL, which ksoap2 reads and writes through property
 * indexes 0 to 2. getProperty, getPropertyInfo and setProperty must share the same index-to-field
 * mapping, and getPropertyCount must match it. Indexes outside that range return null or are
 * ignored.
 */
package com.evberel.webservice;

import java.util.Hashtable;

import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.PropertyInfo;

public class ClientFinishAction implements KvmSerializable {

	private String mClientName;
	private boolean mCloseApp;
	private String mURL;

	public String getClientName() {
		return mClientName;
	}

	public void setClientName(String clientName) {
		this.mClientName = clientName;
	}

	public boolean isCloseApp() {
		return mCloseApp;
	}

	public void setCloseApp(boolean closeApp) {
		this.mCloseApp = closeApp;
	}

	public String getURL() {
		return mURL;
	}

	public void setURL(String uRL) {
		this.mURL = uRL;
	}

	@Override
	public Object getProperty(int i) {
		switch (i) {
		case 0:
			return mClientName;
		case 1:
			return mCloseApp;
		case 2:
			return mURL;
		default:
			return null;
		}
	}

	@Override
	public int getPropertyCount() {
		return 3;
	}

	@Override
	public void getPropertyInfo(int i, @SuppressWarnings("rawtypes") Hashtable hashtable, PropertyInfo propertyinfo) {
        switch (i) {
        case 0:
            propertyinfo.type = PropertyInfo.STRING_CLASS;
            propertyinfo.name = "ClientName";
            break;
        case 1:
            propertyinfo.type = PropertyInfo.BOOLEAN_CLASS;
            propertyinfo.name = "CloseApp";
            break;
        case 2:
            propertyinfo.type = PropertyInfo.STRING_CLASS;
            propertyinfo.name = "URL";
            break;
        }
	}

	@Override
	public void setProperty(int i, Object obj) {
        // Every value is converted through toString, so obj must not be null; a value of any type
        // becomes its string form.
        switch (i) {
        case 0:
        	this.mClientName = obj.toString();
            break;
        case 1:
        	// parseBoolean gives true only for the text true in any letter case; any other text,
        	// such as 1, gives false.
        	this.mCloseApp = Boolean.parseBoolean(obj.toString());
            break;
        case 2:
        	this.mURL = obj.toString();
            break;
        }

	}
}
