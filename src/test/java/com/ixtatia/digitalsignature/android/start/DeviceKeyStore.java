/*
 * The host (Robolectric) has the device's Android KeyStore (the stand-in androidkeystore.AndroidKeyStoreProvider)
 * before the app starts, for the start and every test: the app's settings store keeps its master key there.
 * Registered as a Robolectric plugin in META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
package com.ixtatia.digitalsignature.android.start;

import androidkeystore.AndroidKeyStoreProvider;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public class DeviceKeyStore implements TestEnvironmentLifecyclePlugin
{
	@Override
	public void onSetupApplicationState()
	{
		// Robolectric calls this before it creates the Application in every test environment, so
		// the provider is registered before the settings store first needs its key.
		AndroidKeyStoreProvider.register();
	}
}
