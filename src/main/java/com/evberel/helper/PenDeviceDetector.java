package com.evberel.helper;

import android.os.Build;

import com.htc.pen.compat.PenEvent;
import com.evberel.signature_sdk.R;

import java.io.File;
import java.util.Locale;

/**
 * This Class is used for detecting any kind of device with a pen mode. Currently supported devices are flyer, ThinkPad, Galaxy Note and similar.
 */
public final class PenDeviceDetector
{
	/**
	 * Set only by newPenDetected, for a pen seen at runtime on a device that is not in the known
	 * list; it is not persisted.
	 */
	private static boolean mHasPen = false;
	
    /**
     * Each detector logs the full Build identity, so every check writes one debug line.
     */
    private static void logDeviceInformationForMethod(String methodCall)
    {
        SIGNificantLog.d("PenDeviceDetector: " + methodCall + ", " +
                "manufacturer: " + Build.MANUFACTURER + ", " +
                "brand: " + Build.BRAND + ", " +
                "model: " + Build.MODEL + ", " +
                "device: " + Build.DEVICE + ", " +
                "hardware: " + Build.HARDWARE + ", " +
                "product: " + Build.PRODUCT + ", " +
                "type: " + Build.TYPE
        );
    }
    
	public static boolean isFlyer()
	{
        logDeviceInformationForMethod("isFlyer");

		// Depends on the current activity, so the result can vary with
		// AppContext.mCurrentActivity.
		return (PenEvent.hasPenEvent(AppContext.mCurrentActivity));
	}
	
	public static boolean isThinkPad() {
        logDeviceInformationForMethod("isThinkPad");

		return (Build.MODEL.equalsIgnoreCase("ThinkPad Tablet") &&
				(Build.MANUFACTURER.equalsIgnoreCase("LENOVO") || Build.BRAND.equalsIgnoreCase("Lenovo")) && 
				Build.PRODUCT.equalsIgnoreCase("ThinkPadTablet"));
	}
	
	
	public static boolean isQualcommSnapdragonTablet() {
        logDeviceInformationForMethod("isQualcommSnapdragonTablet");

		// Upper-casing before equalsIgnoreCase does not change the result; the comparison already
		// ignores case.
		boolean isSnapdragon8974 = (Build.MODEL.toUpperCase(Locale.ENGLISH).equalsIgnoreCase("MSM8974") &&
				Build.BRAND.toUpperCase(Locale.ENGLISH).equalsIgnoreCase("QCOM") && 
				Build.PRODUCT.toUpperCase(Locale.ENGLISH).equalsIgnoreCase("MSM8974"));
		
		boolean isHPProSlate8 = (Build.BOARD.toUpperCase(Locale.ENGLISH).equalsIgnoreCase("K4M17UT") ||
				Build.BOARD.toUpperCase(Locale.ENGLISH).equalsIgnoreCase("K4M16UT") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("HP PRO SLATE"));
		
		boolean isSnapDragon = isSnapdragon8974 || isHPProSlate8;
		
		SIGNificantLog.d("PenDeviceDetector, isQualcommSnapdragonTablet: " + isSnapDragon);
		
		return isSnapDragon;
	}
	
	public static boolean isHuaweiMediaPadM2() {
        logDeviceInformationForMethod("isHuaweiMediaPadM2");
		return (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") && Build.MODEL.toUpperCase(Locale.ENGLISH).contains("M2-A01"));
	}
	
	public static boolean isHuaweiMediaPadM5Pro() {
        logDeviceInformationForMethod("isHuaweiMediaPadM5Pro");
        return (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") && Build.MODEL.toUpperCase(Locale.ENGLISH).contains("CMR-AL19"));
    }
	
	public static boolean isGalaxyNote() {
        logDeviceInformationForMethod("isGalaxyNote");
        boolean mIsSPen = (Build.MANUFACTURER.equalsIgnoreCase("samsung") || Build.BRAND.equalsIgnoreCase("samsung")) &&
                !(Build.MODEL.equalsIgnoreCase("google_sdk") || Build.MODEL.equalsIgnoreCase("sdk"));

        // On a Samsung device, the S Pen counts only if this sysfs directory exists; a missing
        // directory clears the flag through the catch below.
        try {
            if (mIsSPen) {
                File directory = new File("/sys/class/sec/sec_epen");

                if (!directory.isDirectory()) {
                    throw new Exception();
                }
            }
        } catch (Exception e) {
            SIGNificantLog.d("PenDeviceDetector, isGalaxyNote, s-pen wurde zwar als true reported, aber das stimmt nicht. es handelt sich um ein " + Build.MODEL);
            mIsSPen = false;
        }

        // Emulators never count as Galaxy Note, even with Samsung build values.
        if (Emulator.DeviceIsEmulator()) {
            SIGNificantLog.d("PenDeviceDetector, isGalaxyNote, habe emulator erkannt. stelle mIsSPen auf false zurück!");
            mIsSPen = false;
        }

        return mIsSPen;
    }
	
	public static boolean isZStylusSupportedDevice() {
		logDeviceInformationForMethod("isZStylusSupportedDevice");
		// True only when the resources forbid finger signing, on the listed Asus models.
		return !AppContext.mResources.getBoolean(R.bool.pref_default_finger_allowed_to_sign) &&
				(Build.MANUFACTURER.equalsIgnoreCase("asus") || Build.BRAND.equalsIgnoreCase("asus")) &&
				(Build.MODEL.equalsIgnoreCase("P023") || Build.MODEL.equalsIgnoreCase("P01MA") ||
				Build.MODEL.equalsIgnoreCase("P021") || Build.MODEL.equalsIgnoreCase("P01T_1") ||
				Build.MODEL.equalsIgnoreCase("P027"));
	}
	
	/**
	 * liest aus, ob der anwender die pen unterstützung auch angeschaltet hat (also ob er stylus events aktiv annehmen möchte)
	 */
	public static boolean isPenEnabledInPrefs()
	{
		// Without a pen device, this is false whatever the preference holds.
		if(isDeviceWithPen()){
			return AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode), AppContext.mResources.getBoolean(R.bool.pref_default_usepenmode));
		}
		else{
			return false;
		}
	}
	
	/**
	 * prüft, ob das gerät ein bekanntes pen gerät ist oder ob ein pen erkannt wurde
	 */
	public static boolean isDeviceWithPen()
    {
        // Same as isDeviceWithKnownPen, plus a pen detected at runtime; mHasPen is checked first,
        // so a runtime pen skips all the device checks.
        return mHasPen ||
                PenDeviceDetector.isGalaxyNote() ||
                PenDeviceDetector.isThinkPad() ||
                PenDeviceDetector.isFlyer() ||
                PenDeviceDetector.isQualcommSnapdragonTablet() ||
                PenDeviceDetector.isHuaweiMediaPadM2() ||
                PenDeviceDetector.isHuaweiMediaPadM5Pro() ||
                PenDeviceDetector.isZStylusSupportedDevice();
	}
	
	/**
	 * prüft, ob das geräte ein formal erkanntes gerät ist
	 */
	public static boolean isDeviceWithKnownPen()
	{
		return PenDeviceDetector.isGalaxyNote() ||
				PenDeviceDetector.isThinkPad() ||
				PenDeviceDetector.isFlyer() ||
				PenDeviceDetector.isQualcommSnapdragonTablet() ||
				PenDeviceDetector.isHuaweiMediaPadM2() ||
				PenDeviceDetector.isHuaweiMediaPadM5Pro() ||
				PenDeviceDetector.isZStylusSupportedDevice();
	}
	
	/**
	 * prüft, ob die pen unterstützung aktuell auf true steht
	 * (unabhängig davon, um welches gerät es sich handelt)
	 */
	public static boolean isPenModeActive(){
		// Unlike isPenEnabledInPrefs, this uses false as the default and ignores the device.
		return AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode), false);
	}

	
	/**
	 * kombiniert isDeviceWithPen und isPenEnabledInPrefs, oder die pen unterstützung ist aktuell aktiv (isPenModeActive)
	 */
	public static boolean isAnyPenActiveAndSupported()
	{
		return (PenDeviceDetector.isDeviceWithPen() && isPenEnabledInPrefs()) || isPenModeActive();
	}
	
	/**
	 * Ein pen event wurde erkannt
	 */
	public static void newPenDetected()
	{
		// Does nothing on known pen devices, so their preference is never forced on here.
		if(!mHasPen && !isDeviceWithPen()){
			mHasPen = true;
			updatePenMode(true);
		}
	}
	
	/**
	 * Pen wurde entfernt
	 */
	public static void penDeleted()
	{		
		penDeleted(true);
	}
	
	/**
	 * Pen wurde entfernt
	 * @param updateSharedPrefs legt fest, ob der preference wert mitgeändert werden soll oder nicht
	 */
	public static void penDeleted(boolean updateSharedPrefs)
	{
		mHasPen = false;
		
		if(updateSharedPrefs)
		{
			updatePenMode(false);
		}
	}
	
	/**
	 * prüft ob ein neuer pen erkannt wurde, der nicht zu einem bekannten pen gerät gehört
	 */
	public static boolean isNewPenDetected()
	{
		return mHasPen;
	}
	
	/**
	 * updated das preference
	 */
	private static void updatePenMode(boolean hasPen)
	{
		AppContext.mPreferences.putBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode), hasPen);			
	}
	
	/**
	 * speichert in den sharedprefs ab, ob er always nachfragen soll. 
	 * @param activePenMode wenn true dann wird der pen mode bei bedarf IMMER nachgefragt
	 */
	public static void updateAskPenAsDefault(boolean activePenMode)
	{
		AppContext.mPreferences.putBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode_default_settings), activePenMode);
	}
	
	
	/**
	 * prüft, ob dauerhaft der pen modus gefragt werden soll
	 * @return wert aus sharedpreferences
	 */
	public static boolean isAskPenAsDefaultSet()
	{
		// Defaults to true when the preference was never written.
		return AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode_default_settings), true);
	}
}
