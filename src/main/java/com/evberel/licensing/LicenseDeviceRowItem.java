package com.evberel.licensing;

/**
 * One row of the licensed devices list: the id of a device that uses the licence.
 */
public class LicenseDeviceRowItem
{
	/**
	 * Set once; a row's device never changes.
	 */
	private final String mDeviceId;

	public LicenseDeviceRowItem(String deviceId)
	{
		mDeviceId = deviceId;
	}

	public String getdeviceId()
	{
		return mDeviceId;
	}
}
