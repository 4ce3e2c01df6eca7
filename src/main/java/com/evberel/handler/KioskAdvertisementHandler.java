/*
 * Keeps one shared holder of the kiosk advertisement screens and drives advertisement mode from
 * it. Configuration flows from file to string to a parsed JDOM root to
 * AdvertisementScreens.FromXmlElement, and the result is stored on the shared instance. The start
 * methods later read that instance to pick the default screen. onDestroy clears the instance, and
 * the next sharedInstance call builds a fresh one whose screens stay null until a load or restore
 * runs. The bundle and retain-map hooks copy the screens out and back under the
 * AdvertisementScreens class name as key. Advertisement mode is shown either as a separate
 * activity or as a dialog fragment on AppContext.mCurrentActivity.
 */
package com.evberel.handler;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.kiosk.AdvertisementScreen;
import com.evberel.kiosk.AdvertisementScreens;
import com.evberel.kiosk.ui.AdvertisementActivity;
import com.evberel.kiosk.ui.AdvertisementDialog;
import com.evberel.pdf.exceptions.ArgumentNullException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.util.HashMap;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class KioskAdvertisementHandler
{
	/**
	 * Null on a fresh instance; only the loaders and the restore hook set it.
	 */
	public AdvertisementScreens mAdvertisementScreens;
	static final String XmlRootNode = "SIGNificantControl";
	/**
	 * Nothing in this class assigns it; while it is set, activity starts are skipped and
	 * endAdvertisementModeActivity finishes that activity.
	 */
	public static AdvertisementActivity sAdvertisementActivity;
	/**
	 * Created on the first dialog start and then kept, because ending the dialog dismisses it
	 * without clearing this field.
	 */
	private static AdvertisementDialog sAdvertisementDialog;
	private static KioskAdvertisementHandler sKioskAdvertisementHandler; 
	
	public static KioskAdvertisementHandler sharedInstance()
	{
		if ( KioskAdvertisementHandler.sKioskAdvertisementHandler == null )
			KioskAdvertisementHandler.sKioskAdvertisementHandler = new KioskAdvertisementHandler();
		
		return KioskAdvertisementHandler.sKioskAdvertisementHandler;
	}
	
	/**
	 * Reads the whole file as text, appending the platform line separator after every line, then
	 * hands the text to the string parser. Returns false for a null file, when opening fails
	 * (outer catch) or when reading fails (inner catch).
	 */
	public static boolean getAdvertisementScreensFromFile(File file)
	{
		if ( file == null )
		{
			SIGNificantLog.e("Significant", "getAdvertisementScreensFromFile, file is null!", null);
			return false;
		}
		
		StringBuilder stringBuilder = new StringBuilder();

		BufferedReader bufferedReader = null;
		
		try
		{
			FileReader fileReader = new FileReader(file);
			bufferedReader = new BufferedReader(fileReader);
			try
			{
				String line;

				while ((line = bufferedReader.readLine()) != null)
				{
					stringBuilder.append(line).append(System.getProperty("line.separator"));
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				return false;
			} finally
			{
				GeneralUtils.closeQuietly(fileReader);
				GeneralUtils.closeQuietly(bufferedReader);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
		String localXml = stringBuilder.toString();
		return KioskAdvertisementHandler.getAdvertisementScreensFromString(localXml);
	}
	
	public static boolean getAdvertisementScreensFromString(String xmlString)
	{
		try
		{
			SAXBuilder saxBuilder = new SAXBuilder();
			// do not resolve external entities
			saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			StringReader stringReader = new StringReader(xmlString);

			Document tempDoc = saxBuilder.build(stringReader);
			
			Element tempRootElement = tempDoc.getRootElement();
			
			return KioskAdvertisementHandler.getAdvertisementScreensFromXML(tempRootElement);
			
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Requires a root named "SIGNificantControl" with at least one child, then replaces the shared
	 * screens. A root whose only child is unrelated passes both checks, and JDOM's getChild then
	 * returns null for the absent AdvertisementScreens element, which is passed to FromXmlElement
	 * as is.
	 */
	public static boolean getAdvertisementScreensFromXML(Element rootElement)
	{
		if ( KioskAdvertisementHandler.sKioskAdvertisementHandler == null )
			KioskAdvertisementHandler.sKioskAdvertisementHandler = KioskAdvertisementHandler.sharedInstance();
		
		if ( !rootElement.getName().equals(XmlRootNode) )
		{
			SIGNificantLog.e("Significant", 
					"getAdvertisementScreensFromXML, wrong root node "	+ rootElement.getName() + "!", null);
			return false;
		}

		// An empty root is rejected before anything is stored, so previously loaded screens stay
		// in effect.
		if ( rootElement.getChildren().isEmpty() )
		{
			SIGNificantLog.e("Significant", 
					"getAdvertisementScreensFromXML, empty root node "	+ rootElement.getName() + "!", null);
			return false;
		}
		
		try
		{
			KioskAdvertisementHandler.sKioskAdvertisementHandler.mAdvertisementScreens = 
					AdvertisementScreens.FromXmlElement(rootElement.getChild("AdvertisementScreens"));
			
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();

			// Reset to an empty set rather than kept, so a failed load also clears screens loaded
			// earlier.
			KioskAdvertisementHandler.sKioskAdvertisementHandler.mAdvertisementScreens = new AdvertisementScreens();
			return false;
		}
	}
	
	/**
	 * Restores from the bundle written by saveInstanceState. With a null bundle, or no entry under
	 * that key, it starts from an empty AdvertisementScreens rather than null.
	 */
	public void onCreateSavedInstanceState(Bundle savedInstanceState)
	{
		this.mAdvertisementScreens = (AdvertisementScreens) ( ( savedInstanceState != null && savedInstanceState.containsKey(AdvertisementScreens.class.getName()) ) ? 
				savedInstanceState.get(AdvertisementScreens.class.getName()) : new AdvertisementScreens() );
	}

	/**
	 * Writes nothing once the shared instance has been cleared, so a later restore falls back to
	 * empty screens.
	 */
	public static void saveInstanceState(Bundle savedInstanceState)
	{
		if (KioskAdvertisementHandler.sKioskAdvertisementHandler != null )
        {
			savedInstanceState.putParcelable(AdvertisementScreens.class.getName(), KioskAdvertisementHandler.sKioskAdvertisementHandler.mAdvertisementScreens);
        }
	}
	
	public static void onRetainCustomNonConfigurationInstance( HashMap<String, Object> objectHashMap)
	{
		if ( KioskAdvertisementHandler.sKioskAdvertisementHandler != null)
			objectHashMap.put(AdvertisementScreens.class.getName(), KioskAdvertisementHandler.sKioskAdvertisementHandler.mAdvertisementScreens);
	}
	
	public static void onDestroy()
	{
		KioskAdvertisementHandler.sKioskAdvertisementHandler = null;
	}
	
	/**
	 * Uses the default screen of the shared instance. If no screens were loaded or restored, the
	 * screen passed on is null and the overload throws ArgumentNullException.
	 */
	public static void startAdvertisementModeActivity() throws ArgumentNullException
	{
		if ( KioskAdvertisementHandler.sKioskAdvertisementHandler == null )
			KioskAdvertisementHandler.sKioskAdvertisementHandler = KioskAdvertisementHandler.sharedInstance();

		if ( KioskAdvertisementHandler.sKioskAdvertisementHandler != null )
		{
			KioskAdvertisementHandler.startAdvertisementModeActivity(
					KioskAdvertisementHandler.sKioskAdvertisementHandler.mAdvertisementScreens != null ? 
						KioskAdvertisementHandler.sKioskAdvertisementHandler.mAdvertisementScreens.getDefault() : null);
		}
	}
	
	public static void startAdvertisementModeActivity( AdvertisementScreen advertisementScreen ) throws ArgumentNullException
	{
		if ( advertisementScreen == null )
		{
			throw new ArgumentNullException("Passed advertisement screen item is null, "
					+ "whereas showing the advertisement mode is not possible!");
		}

		if ( KioskAdvertisementHandler.sAdvertisementActivity == null )
		{
			Intent advertisementModeIntent = new Intent(
					AppContext.mCurrentActivity, AdvertisementActivity.class);

			advertisementModeIntent.setAction("android.intent.action.VIEW");

			// The screen travels as a Parcelable extra keyed by the AdvertisementScreen class
			// name, so this cast throws ClassCastException unless AdvertisementScreen implements
			// Parcelable.
			advertisementModeIntent.putExtra(AdvertisementScreen.class.getName(), (Parcelable) advertisementScreen);

			AppContext.mCurrentActivity.startActivity(advertisementModeIntent);
		}
	}
	
	public static void endAdvertisementModeActivity()
	{
		if ( KioskAdvertisementHandler.sAdvertisementActivity != null )
		{
			KioskAdvertisementHandler.sAdvertisementActivity.finish();
		}
	}
	
	public static void startAdvertisementModeDialog() throws ArgumentNullException
	{
		if ( KioskAdvertisementHandler.sKioskAdvertisementHandler == null )
			KioskAdvertisementHandler.sKioskAdvertisementHandler = KioskAdvertisementHandler.sharedInstance();

		if ( KioskAdvertisementHandler.sKioskAdvertisementHandler != null )
		{
			KioskAdvertisementHandler.startAdvertisementModeDialog(
					KioskAdvertisementHandler.sKioskAdvertisementHandler.mAdvertisementScreens != null ? 
							KioskAdvertisementHandler.sKioskAdvertisementHandler.mAdvertisementScreens.getDefault() : null);
		}
	}
	
	/**
	 * With no dialog yet, it creates one for the screen and adds it through a fragment
	 * transaction; otherwise it only swaps the screen on the kept dialog. Either way, show is then
	 * called on it with the same tag.
	 */
	public static void startAdvertisementModeDialog( AdvertisementScreen advertisementScreen ) throws ArgumentNullException
	{
		if ( advertisementScreen == null )
		{
			throw new ArgumentNullException("Passed advertisement screen item is null, "
					+ "whereas showing the advertisement mode is not possible!");
		}
		
		if ( KioskAdvertisementHandler.sAdvertisementDialog == null )
		{
			KioskAdvertisementHandler.sAdvertisementDialog = AdvertisementDialog.newInstance(advertisementScreen);
			
			FragmentTransaction fragmentTransaction = AppContext.mCurrentActivity.getFragmentManager().beginTransaction();
			
			fragmentTransaction.add(KioskAdvertisementHandler.sAdvertisementDialog, AdvertisementDialog.class.toString());
			
			fragmentTransaction.commit();
		}
		else
		{
			KioskAdvertisementHandler.sAdvertisementDialog.setAdvertisementScreen(advertisementScreen);
		}
		
		if ( KioskAdvertisementHandler.sAdvertisementDialog != null )
		{
			KioskAdvertisementHandler.sAdvertisementDialog.show(AppContext.mCurrentActivity.getFragmentManager(), 
					AdvertisementDialog.class.toString());
		}
	}
	
	/**
	 * dismissAllowingStateLoss lets this run even after the activity state has been saved.
	 */
	public static void endAdvertisementModeDialog()
	{
		if ( KioskAdvertisementHandler.sAdvertisementDialog != null )
		{
			KioskAdvertisementHandler.sAdvertisementDialog.dismissAllowingStateLoss();
		}
	}
}
