package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;

/**
 * This class is a wrapper for the optional PDF2WordModule module.
 */
public class PDF2WordModule {
    static {
        // Runs once when the class loads, so the native library is in place before any native
        // method here is called; if loading fails, class initialization fails.
        System.loadLibrary("bd1ee");
    }

    /**
     * Only static members are used; no instances are created.
     */
    private  PDF2WordModule()
    {
    }
	/// Checks if the module is available.
	/// \return true if the module is available on the system.
    static native boolean IsModuleAvailable();

	/// Checks if the module is available.
	/// \return true if the module is available on the system.
	/// @throws PDFNetException
    public static boolean isModuleAvailable() throws PDFNetException
    {
        return IsModuleAvailable();
    }
	/// Native conversion entry point of the module.
    public static native int B(Object callback_proc, int dpi, Object callback_options, Object object);

}
