package com.evberel.webservice;

import android.content.SharedPreferences;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.widget.Toast;

import com.evberel.extensions.ContextKt;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.sdk.ApplicationEventListener;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Handles the setup of SSL connections which may include a custom trust manager,
 * a client certificate and validation against a configured SSL server
 * certificate.
 */
public class SSLConnectionManager
{
	/**
	 * Encrypted preferences file and key that persist the chosen keychain alias between calls and
	 * app restarts.
	 */
	private static final String KEYCHAIN_PREF = "keychain";
	private static final String KEYCHAIN_PREF_ALIAS = "alias";

	private KeyManager mKeyManagersWithClientCertificate[];
	/**
	 * Set while the keychain alias chooser is pending and cleared by its callback.
	 * handleSSLConnections waits on it.
	 */
	boolean mStartFetchingClientCertificate;
	/**
	 * Static, so values given through the static setters are shared and only take effect at the
	 * next handleSSLConnections call.
	 */
	private static TrustManager mCustomTrustManager;
	private static KeyStore mClientCertificateKeyStore;
	private static String mClientCertificatePassword;

	/**
	 * Installs a default SSL socket factory if a custom trust manager, a client
	 * certificate or an SSL server certificate is configured.
	 */
	public void handleSSLConnections()
	{
		// Keychain certificates are used only in client apps, and only when the resource flag
		// enables them.
		boolean useClientCertificateFromKeyChainForSSLConnections =
			AppContext.isClientApp() && AppContext.mResources.getBoolean(
				R.bool.pref_default_use_client_certificate_from_keychain_for_ssl_connections);
		boolean useExplicitlyLoadedClientCertificate =
			SSLConnectionManager.mClientCertificateKeyStore != null;
		boolean useClientCertificateAuthentication =
			useClientCertificateFromKeyChainForSSLConnections || useExplicitlyLoadedClientCertificate;
		SSLServerCertificateData serverCertificate =
			SdkManager.sharedInstance().getSSLServerCertificate();

		// If we have no custom trust manager, no client certificate and no server
		// certificate to validate, we won't override the default SSL configuration
		if (SSLConnectionManager.mCustomTrustManager == null && !useClientCertificateAuthentication &&
			serverCertificate == null)
			return;

		try
		{
			KeyManager[] keyManagers = null;
			// Reset so that a failed certificate load leaves no key managers from an earlier call.
			mKeyManagersWithClientCertificate = null;

			// An explicitly set key store wins, and the keychain is not consulted at all.
			if (useExplicitlyLoadedClientCertificate)
			{
				setKeyManagersWithClientCertificateFromKeyStore(SSLConnectionManager.mClientCertificateKeyStore,
					SSLConnectionManager.mClientCertificatePassword);
			} else if (useClientCertificateFromKeyChainForSSLConnections)
			{
				// With no stored alias the system chooser asks the user. Later calls reuse the
				// stored alias without prompting.
				if (getClientCertificateAlias() == null)
				{
					mStartFetchingClientCertificate = true;
					String preselectedAlias = SdkManager.sharedInstance()
						.onPreselectClientCertificateFromKeyChainForSSLConnections();
						// The result arrives asynchronously in the callback, which is why the flag
						// is polled further down.
						KeyChain.choosePrivateKeyAlias(AppContext.mCurrentActivity,
							new KeyChainAliasCallback()
							{
								@Override
								public void alias(final String alias)
								{
									// Stored even when null, which clears an earlier alias so the
									// next call prompts again.
									setClientCertificateAlias(alias);
									if (alias != null)
										setKeyManagersWithClientCertificateFromKeyChain();
									else
									{
										SIGNificantLog.e("Significant",
											"handleSSLConnections, User has denied access to any client certificate" +
												" for SSL connections.", null);
										SdkEventListenerWrapper.sharedInstance().onSDKError(
											ApplicationEventListener.SDKError.SSLClientCertificateWasDeniedByUser,
											null, null);
									}
									// Cleared on both outcomes so that the wait below can end.
									mStartFetchingClientCertificate = false;
								}
							},
							null /* issuers */,
							null /* uri */, null /* host */, -1 /* port */, preselectedAlias /* alias */);
				} else
				{
					setKeyManagersWithClientCertificateFromKeyChain();
				}
			}

			// For this thread operation needs be done synchronously.
			// Hint: don't do it from main thread.
			if (mStartFetchingClientCertificate)
			{
				// Polls every 200 ms until the chooser callback has cleared the flag.
				while (mStartFetchingClientCertificate)
				{
					Thread.sleep(200);
				}
			}

			TrustManager[] trustManager = null;
			if (serverCertificate != null)
			{
				Exception exception = null;
				// The server certificate resource must be a BKS key store protected by
				// mCertificatePassword.
				KeyStore trustStore = KeyStore.getInstance("BKS");

				InputStream inputStream = null;
				try
				{
					inputStream =
						AppContext.mResources.openRawResource(serverCertificate.mCertificateResourceId);
					// A null password throws NullPointerException here, which is caught and
					// reported like any other load failure.
					trustStore.load(inputStream, serverCertificate.mCertificatePassword.toCharArray());
				} catch (Exception e)
				{
					exception = e;
				}
				// Close the stream as required, no matter if reading the SSL
				// server certificate succeeded or not
				finally
				{
					GeneralUtils.closeQuietly(inputStream);
				}

				// Something went wrong
				if (exception != null)
				{
					exception.printStackTrace();
					SIGNificantLog.e("Significant",
						"handleSSLConnections, SSL server certificate cannot be read in. " +
							"Have you configured the wrong resource ID or specified the wrong password?",
						exception);
					SdkEventListenerWrapper.sharedInstance().onSDKError(
						ApplicationEventListener.SDKError.SSLServerCertificateCannotBeLoaded,
						exception, null);
				}
				TrustManagerFactory tmf =
					TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(trustStore);
				trustManager = tmf.getTrustManagers();
			}

			// Precedence: a custom trust manager wins over the server certificate trust store.
			// Client key managers are added only when client authentication is on.
			SSLContext sslContext = SSLContext.getInstance("TLS");

			if (SSLConnectionManager.mCustomTrustManager != null &&
				useClientCertificateAuthentication)
			{
				// If loading the client certificate failed, this is still null, and init then
				// falls back to the installed providers' key managers.
				sslContext.init(mKeyManagersWithClientCertificate,
					new TrustManager[] {SSLConnectionManager.mCustomTrustManager}, new SecureRandom());
			} else if (SSLConnectionManager.mCustomTrustManager != null)
			{
				sslContext.init(keyManagers, new TrustManager[] {SSLConnectionManager.mCustomTrustManager},
					new SecureRandom());
			} else if (useClientCertificateAuthentication)
			{
				// Use the server certificate's trust managers if available,
				// otherwise the default ones
				if (serverCertificate != null && trustManager != null)
				{
					sslContext.init(mKeyManagersWithClientCertificate, trustManager, new SecureRandom());
				} else
				{
					// Null trust managers make init use the platform's default trust.
					sslContext.init(mKeyManagersWithClientCertificate, null, new SecureRandom());
				}
			} else if (serverCertificate != null && trustManager != null)
			{
				sslContext.init(mKeyManagersWithClientCertificate, trustManager, new SecureRandom());
			}

			// Process-wide: every HttpsURLConnection using the default factory from now on goes
			// through this context.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		} catch (Exception e)
		{
			// Any failure leaves the previously installed default factory in place.
			e.printStackTrace();
		}
	}

	/**
	 * Sets a custom trust manager for SSL connections.
	 *
	 * @param customTrustManager The custom trust manager which will be used in SSL
	 * connections.
	 */
	public static void setCustomTrustManager(final TrustManager customTrustManager)
	{
		// Takes effect only at the next handleSSLConnections call.
		SSLConnectionManager.mCustomTrustManager = customTrustManager;
	}

	/**
	 * Sets a client certificate to be used for SSL communications.
	 *
	 * @param keyStore The key store containing the client certificate.
	 * @param clientCertificatePassword The password which protects the private
	 * key in the key store.
	 */
	public static void setClientCertificate(final KeyStore keyStore,
		final String clientCertificatePassword)
	{
		SSLConnectionManager.mClientCertificateKeyStore = keyStore;
		SSLConnectionManager.mClientCertificatePassword = clientCertificatePassword;
	}

	/**
	 * Resets the configured client certificate alias. In particular, there is no client certificate
	 * alias set anymore.
	 */
	public static void resetClientCertificate()
	{
		// With keychain certificates enabled, the next handleSSLConnections shows the chooser
		// again.
		setClientCertificateAlias(null);
		SIGNificantToast.makeText(AppContext.mContext,
			AppContext.mResources.getString(R.string.toast_reset_client_certificate_successful),
			Toast.LENGTH_SHORT).show();
	}

	/**
	 * Obtains a client certificate alias that is used to load the certificate from the AndroidKeyStore.
	 *
	 * @return <b>null</b> if preference hasn't been set yet
	 */
	private static String getClientCertificateAlias()
	{
		SharedPreferences sharedPrefsKeychain =
			ContextKt.getEncryptedSharedPreferences(AppContext.mContext, KEYCHAIN_PREF);
		if (sharedPrefsKeychain != null)
		{
			// Also null when the encrypted preferences cannot be opened.
			return sharedPrefsKeychain.getString(KEYCHAIN_PREF_ALIAS, null);
		}
		return null;
	}

	/**
	 * Saves a client certificate alias that is used to load the certificate from the AndroidKeyStore.
	 */
	static void setClientCertificateAlias(String alias)
	{
		SharedPreferences sharedPrefsKeychain =
			ContextKt.getEncryptedSharedPreferences(AppContext.mContext, KEYCHAIN_PREF);
		if (sharedPrefsKeychain != null)
		{
			SharedPreferences.Editor editor = sharedPrefsKeychain.edit();
			editor.putString(KEYCHAIN_PREF_ALIAS, alias);
			// apply() writes to disk asynchronously, but the next getString already sees the new
			// value.
			editor.apply();
		}
	}

	/**
	 * Sets the key manager using a client certificate and private key from a key store.
	 *
	 * @param clientCertificateKeyStore The key store containing client certificate
	 * @param clientCertificatePassword The password which protects the private key in the key store
	 */
	private void setKeyManagersWithClientCertificateFromKeyStore(
		final KeyStore clientCertificateKeyStore, String clientCertificatePassword)
	{
		try
		{
			// A missing password is treated as empty, because toCharArray below needs a non-null
			// string.
			if (clientCertificatePassword == null)
				clientCertificatePassword = "";

			String alias = null;
			PrivateKey clientCertificatePrivateKey = null;
			Certificate[] certificateChain = null;

			Enumeration<String> aliases = clientCertificateKeyStore.aliases();
			// Uses the first alias that has a private key or a certificate chain; later aliases
			// are ignored. If none matches, no key managers are set.
			while (aliases.hasMoreElements())
			{
				alias = aliases.nextElement();
				// A secret key entry fails this cast with ClassCastException, which is reported
				// through the catch below.
				clientCertificatePrivateKey = (PrivateKey) clientCertificateKeyStore.getKey(alias,
					clientCertificatePassword.toCharArray());
				certificateChain = clientCertificateKeyStore.getCertificateChain(alias);

				if (clientCertificatePrivateKey != null || certificateChain != null)
				{
					setKeyManagersWithClientCertificate(clientCertificatePrivateKey, certificateChain, alias);
					break;
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			SIGNificantLog.e("Significant",
				"setKeyManagersWithClientCertificateFromKeyStore: There was a problem while loading the client certificate", e);
			SdkEventListenerWrapper.sharedInstance().onSDKError(
				ApplicationEventListener.SDKError.SSLClientCertificateCannotBeLoaded,
				e, null);
		}
	}

	/**
	 * Sets the key manager using a client certificate and private key from the Android's keychain.
	 */
	void setKeyManagersWithClientCertificateFromKeyChain()
	{
		String alias = getClientCertificateAlias();
		// Without a stored alias, nothing happens and the key managers stay null.
		if (alias != null)
		{
			try
			{
				// KeyChain lookups block and must not run on the main thread.
				X509Certificate[] certificateChain = KeyChain.getCertificateChain(
					AppContext.mContext, alias);
				PrivateKey clientCertificatePrivateKey = KeyChain.getPrivateKey(
					AppContext.mContext, alias);
				setKeyManagersWithClientCertificate(clientCertificatePrivateKey, certificateChain, alias);
			} catch (Exception e)
			{
				e.printStackTrace();
				SIGNificantLog.e("Significant", "setKeyManagersWithClientCertificateFromKeyChain: " +
						"There was a problem while loading the client certificate from the Android's keychain",
					e);
				SdkEventListenerWrapper.sharedInstance().onSDKError(
					ApplicationEventListener.SDKError.SSLClientCertificateCannotBeLoaded, e, null);
			}
		}
	}

	/**
	 * Sets the key manager using a client certificate and private key.
	 *
	 * @param clientCertificatePrivateKey The private key of the client certificate
	 * @param certificateChain            the certificate chain of the client certificate
	 * @param alias                       the alias for a new key entry in a new keystore.
	 */
	private void setKeyManagersWithClientCertificate(PrivateKey clientCertificatePrivateKey,
		Certificate[] certificateChain, String alias)
	{
		try
		{
			// load(null) creates an empty in-memory store that will hold just this one entry.
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(null);
			// The entry gets no password, matching the null passed to the factory's init below.
			keyStore.setKeyEntry(alias, clientCertificatePrivateKey, null, certificateChain);

			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
			keyManagerFactory.init(keyStore, null);
			mKeyManagersWithClientCertificate = keyManagerFactory.getKeyManagers();
		} catch (Exception e)
		{
			e.printStackTrace();
			SIGNificantLog.e("Significant",
				"setKeyManagersWithClientCertificate: There was a problem while loading the client certificate", e);
			SdkEventListenerWrapper.sharedInstance().onSDKError(
				ApplicationEventListener.SDKError.SSLClientCertificateCannotBeLoaded,
				e, null);
		}
	}
}
