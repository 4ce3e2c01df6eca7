/*
 * Declares pen event constants and static helpers, backed by a native library that the class loads
 * during static initialization. Each helper body throws a RuntimeException, and the compat
 * PenEvent reaches this class by name through reflection.
 */
package com.htc.pen;

import android.app.Activity;
import android.view.MotionEvent;

public class PenEvent {
	 /**
	 * Defines pen source
	 */
	public static final int SOURCE_PEN_TOUCHSCREEN = 0x4002;
	public static final int PEN_MOVE_BUTTON1_DOWN = 0x0105;
	public static final int PEN_MOVE_BUTTON2_DOWN = 0x0205;
	public static final int PEN_MOVE_BUTTON1_UP = 0x0106;
	public static final int PEN_MOVE_BUTTON2_UP = 0x0206;
	
	public static final int PEN_ACTION_DOWN = 30;
	public static final int PEN_ACTION_UP = 31;
	public static final int PEN_ACTION_MOVE = 32;
	
	public static final int PEN_BUTTON_NONE = 40;
    public static final int PEN_BUTTON1 = 41;
    public static final int PEN_BUTTON2 = 42;
    
	static {
		// Loading happens when the class is initialized, for example by a static method call or by
		// Class.forName, but not when the inlined int constants are read. If loading fails, the
		// UnsatisfiedLinkError, which is a LinkageError, propagates.
		System.loadLibrary("bd1ee");		
	}
	
	public PenEvent(){
		throw new RuntimeException("Stub!");
	}
	
	// implemented in the native library
	public static native char a( long i64TweakEvent, long i64PenEvent, long i64Config);	
	
	public static boolean hasPenEvent(Activity context){
		throw new RuntimeException("Stub!");
	}
	
	public static void enablePenEvent( Activity context, boolean enable){
		throw new RuntimeException("Stub!");
	}
	
	public static boolean isPenEvent(MotionEvent e){
		throw new RuntimeException("Stub!");
	}
	
	public static int PenAction(MotionEvent e){
		throw new RuntimeException("Stub!");
	}
	
	public static int PenButton(MotionEvent e){
		throw new RuntimeException("Stub!");
	}
}
