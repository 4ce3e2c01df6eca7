/*
 * Works out which license combination the app is in from the app type, a server state pushed in
 * through updateIsServerLicensed, and LicenseHandler.isLicensed. It then turns that combination
 * into feature switches such as demonstration text, powered-by text and reduced time to live.
 * Every query recomputes the combination through getLicenseType before switching on it, so for
 * client and standalone apps the stored value is overwritten before use. One shared instance holds
 * this state until onDestroy clears it.
 */
package com.evberel.handler;

import android.os.Bundle;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;

import java.util.HashMap;

public class LicenseCombinationHandler
{
	/**
	 * Starts as UNKNOWN and changes only through updateIsServerLicensed or a restore.
	 */
	private ServerLicensedState mServerLicensedState;
	/**
	 * Null until the first update; for app types that are neither client nor standalone, it keeps
	 * whatever value a restore gave it.
	 */
	private LicenseCombinationType mLicenseCombinationType;
	private static LicenseCombinationHandler sLicenseCombinationHandler;
	
	public enum ServerLicensedState
	{
		LICENSED,
		NOT_LICENSED,
		UNKNOWN
	};
	
	public enum LicenseCombinationType
	{
		CLIENT_ENTERPRISE_SERVER_LICENSED,
		CLIENT_ENTERPRISE_SERVER_NOT_LICENSED,
		CLIENT_ENTERPRISE_SERVER_LICENSED_UNKNOWN,
		
		CLIENT_INAPP_PAID_SERVER_LICENSED,
		CLIENT_INAPP_PAID_SERVER_NOT_LICENSED,
		CLIENT_INAPP_PAID_SERVER_LICENSED_UNKNOWN,

		CLIENT_INAPP_NOT_PAID_SERVER_LICENSED,
		CLIENT_INAPP_NOT_PAID_SERVER_NOT_LICENSED,
		CLIENT_INAPP_NOT_PAID_SERVER_LICENSED_UNKNOWN,
		
		STANDALONE_ENTERPRISE_LICENSED,
		STANDALONE_ENTERPRISE_NOT_LICENSED,
		STANDALONE_INAPP_PAID,
		STANDALONE_INAPP_NOT_PAID
	}

	private LicenseCombinationHandler()
	{
		this.mServerLicensedState = ServerLicensedState.UNKNOWN;
		this.mLicenseCombinationType = null;
	}
	
	public static LicenseCombinationHandler sharedInstance()
	{
		if ( LicenseCombinationHandler.sLicenseCombinationHandler == null )
			LicenseCombinationHandler.sLicenseCombinationHandler = new LicenseCombinationHandler();
		
		return LicenseCombinationHandler.sLicenseCombinationHandler;
	}
	
	public static void onDestroy()
	{
		LicenseCombinationHandler.sLicenseCombinationHandler = null;
	}
	
	public void updateIsServerLicensed( boolean isServerLicensed )
	{
		if ( isServerLicensed )
			this.mServerLicensedState = ServerLicensedState.LICENSED;
		else 
			this.mServerLicensedState = ServerLicensedState.NOT_LICENSED;
		
		this.updateCombinationType();
	}
	
	/**
	 * Client apps map the server state onto a CLIENT_ENTERPRISE_ value; for example, NOT_LICENSED
	 * gives CLIENT_ENTERPRISE_SERVER_NOT_LICENSED. Standalone apps map LicenseHandler.isLicensed
	 * onto the two STANDALONE_ENTERPRISE_ values. The INAPP values are never produced here.
	 */
	public void updateCombinationType()
	{
		if ( AppContext.isAnyClientApp() )
		{
			switch (this.mServerLicensedState)
			{
				case LICENSED:
				{
					this.mLicenseCombinationType = LicenseCombinationType.CLIENT_ENTERPRISE_SERVER_LICENSED;
				} break;

				case NOT_LICENSED:
				{
					this.mLicenseCombinationType = LicenseCombinationType.CLIENT_ENTERPRISE_SERVER_NOT_LICENSED;
				} break;
				
				case UNKNOWN:
				{
					this.mLicenseCombinationType = LicenseCombinationType.CLIENT_ENTERPRISE_SERVER_LICENSED_UNKNOWN;
				} break;
				
				default:
				{
					
				} break;
			}
		}
		else if ( AppContext.isStandaloneApp() )
		{
			if ( LicenseHandler.isLicensed() )
			{
				this.mLicenseCombinationType = LicenseCombinationType.STANDALONE_ENTERPRISE_LICENSED;
			}
			else
			{
				this.mLicenseCombinationType = LicenseCombinationType.STANDALONE_ENTERPRISE_NOT_LICENSED;
			}
		}
		else
		{
			SIGNificantLog.i("Significant", 
					"Not updating 'mLicenseCombinationType' for app type '" 
							+ AppContext.getAppType() + "'");
		}
		
		SIGNificantLog.i("Significant", 
				"Current license state: " + this.mLicenseCombinationType );
	}
	
	public boolean useDemoCertificate()
	{
		return this.showDemonstrationOnlyText();
	}
	
	/**
	 * Licensed combinations defer to the demo-license preference and its resource default, while
	 * every other combination, such as STANDALONE_ENTERPRISE_NOT_LICENSED, shows the text. A null
	 * combination makes the switch throw NullPointerException.
	 */
	public boolean showDemonstrationOnlyText()
	{
		switch ( this.getLicenseType() )
		{
			case STANDALONE_ENTERPRISE_LICENSED:
			case STANDALONE_INAPP_PAID:
			case STANDALONE_INAPP_NOT_PAID:
			case CLIENT_ENTERPRISE_SERVER_LICENSED:
			case CLIENT_INAPP_PAID_SERVER_LICENSED:
			case CLIENT_INAPP_NOT_PAID_SERVER_LICENSED:
			{
				return AppContext.mPreferences.getBoolean(
						AppContext.mResources.getString(R.string.pref_key_DemoLicense),
						AppContext.mResources.getBoolean(R.bool.pref_default_DemoLicense));
			}
		
			default:
			{
				return true;
			}
		}
	}
	
	// 	Determines whether the powered by text is displayed
	public boolean showPoweredByText()
	{
		// For example, a client app with server state UNKNOWN yields
		// CLIENT_ENTERPRISE_SERVER_LICENSED_UNKNOWN, which hides the text. None of the values
		// updateCombinationType produces reaches the true branch.
		switch (this.getLicenseType())
		{
			case STANDALONE_ENTERPRISE_LICENSED:
			case STANDALONE_INAPP_PAID:
			case STANDALONE_ENTERPRISE_NOT_LICENSED:
			case CLIENT_ENTERPRISE_SERVER_LICENSED:
			case CLIENT_INAPP_PAID_SERVER_LICENSED:
			case CLIENT_INAPP_PAID_SERVER_NOT_LICENSED:
			case CLIENT_ENTERPRISE_SERVER_NOT_LICENSED:
			case CLIENT_ENTERPRISE_SERVER_LICENSED_UNKNOWN:
			case CLIENT_INAPP_PAID_SERVER_LICENSED_UNKNOWN:
				return false;

			case STANDALONE_INAPP_NOT_PAID:
			case CLIENT_INAPP_NOT_PAID_SERVER_LICENSED:
			case CLIENT_INAPP_NOT_PAID_SERVER_LICENSED_UNKNOWN:
			case CLIENT_INAPP_NOT_PAID_SERVER_NOT_LICENSED:
				return true;

			default:
				return true;
		}
	}
	
	// 	Determines whether the time to live during creating a document is reduced
	public boolean reduceTimeToLive()
	{
		// Only the three CLIENT_INAPP_NOT_PAID_ combinations reduce it.
		switch (this.getLicenseType())
		{
			case STANDALONE_ENTERPRISE_LICENSED:
			case STANDALONE_INAPP_PAID:
			case STANDALONE_INAPP_NOT_PAID:
			case STANDALONE_ENTERPRISE_NOT_LICENSED:
			case CLIENT_ENTERPRISE_SERVER_LICENSED:
			case CLIENT_ENTERPRISE_SERVER_NOT_LICENSED:
			case CLIENT_ENTERPRISE_SERVER_LICENSED_UNKNOWN:
			case CLIENT_INAPP_PAID_SERVER_LICENSED:
			case CLIENT_INAPP_PAID_SERVER_NOT_LICENSED:
			case CLIENT_INAPP_PAID_SERVER_LICENSED_UNKNOWN:
				return false;

			case CLIENT_INAPP_NOT_PAID_SERVER_LICENSED:
			case CLIENT_INAPP_NOT_PAID_SERVER_LICENSED_UNKNOWN:
			case CLIENT_INAPP_NOT_PAID_SERVER_NOT_LICENSED:
				return true;

			default:
				return false;
		}
	}
	
	/**
	 * Allowed exactly when the powered-by text is hidden.
	 */
	public boolean allowEmailSubjectAndBodyChanges()
	{
		this.updateCombinationType();
		return !this.showPoweredByText();
	}

	public void onSavedInstanceState(Bundle savedInstanceState)
	{
		// Bundle.get yields null for an absent key, so a bundle without these keys leaves both
		// fields null. A null server state then makes the next client-app update throw in its
		// switch.
		this.mLicenseCombinationType = (LicenseCombinationType) savedInstanceState.get("license_combination_type");
		this.mServerLicensedState = (ServerLicensedState) savedInstanceState.get("server_licensed_state");
	}
	
	public void onLastDocumentViewData(HashMap<String, Object> dataHashMap)
	{
		this.mLicenseCombinationType = (LicenseCombinationType) dataHashMap.get("license_combination_type");
		this.mServerLicensedState = (ServerLicensedState) dataHashMap.get("server_licensed_state");
	}
	
	public ServerLicensedState getServerLicensedState()
	{
		return this.mServerLicensedState;
	}
	
	/**
	 * Recomputes first, so callers see the current app type and server state rather than the
	 * stored value.
	 */
	public LicenseCombinationType getLicenseType()
	{
		this.updateCombinationType();
		
		return this.mLicenseCombinationType;
	}
	
	public String getLicenseTypeString()
	{
		this.updateCombinationType();
		
		// Throws NullPointerException while no combination has been set, as happens for app types
		// that updateCombinationType leaves alone.
		return this.mLicenseCombinationType.toString();
	}
}
