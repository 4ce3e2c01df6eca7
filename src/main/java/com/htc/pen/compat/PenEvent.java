/*
 * Answers pen-event queries in one of two modes, selected by shared static flags. With the pen SDK
 * present, enablePenEvent and hasPenEvent reach the SDK class by reflection and isPenEvent tests
 * the event's source bits. Once that class is missing, noPenSupport makes isPenEvent and PenButton
 * read flags that key handlers such as PenEventActivity set.
 */
package com.htc.pen.compat;

import android.app.Activity;
import android.view.MotionEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * For allowing case without PenEvent SDK available on Device, we will have to then to take onKeyDown() to emulate input events.
 * These fields could be only being used when non PEN device to emulate PenEvent which previously on a PEN phone are real.
 */
public class PenEvent {
	/**
	 * Process-wide switch, set true when reflection cannot find the SDK class or through
	 * setNoPenSupported; only setNoPenSupported(false) clears it.
	 */
	private static boolean noPenSupport;
	private static boolean isPenEvent;
	private static boolean isPenButton1;
	private static boolean isPenButton2;
	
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
	
	public static boolean isPenEvent( MotionEvent e){
		// In emulation the event is not read and the key-driven flag alone decides; otherwise both
		// bits of SOURCE_PEN_TOUCHSCREEN must be present in the source.
		if ( noPenSupport){
			if ( isPenEvent())
				return true;
		}else{
			int sourceMask = (e.getSource() & SOURCE_PEN_TOUCHSCREEN);
			return (sourceMask == SOURCE_PEN_TOUCHSCREEN);
		}
		return false;
	}
	
	public static void enablePenEvent(Activity context, boolean enable ){
		try{
			Class<?> c = Class.forName("com.htc.pen.PenEvent");
			if( c != null)
				try{
					Method method = c.getMethod( "enablePenEvent", Activity.class, boolean.class);
					if( method != null)
						method.invoke(null, context, enable);
				}catch(NoSuchMethodException ex){
				}catch(InvocationTargetException ex){
				}catch(IllegalAccessException ex){
				}
		}catch(ClassNotFoundException ex){
			// Only a missing class turns on emulation; a LinkageError, such as the SDK's native
			// library failing during Class.forName, is swallowed and leaves the mode unchanged.
			noPenSupport = true;
		}catch(LinkageError ex){
		}
	}

	public static boolean hasPenEvent(Activity context){
		boolean result = false;
		try{
			Class<?> c = Class.forName("com.htc.pen.PenEvent");
			if( c != null)
				try{
					Method method = c.getMethod( "hasPenEvent", Activity.class);
					if( method != null)
						result = (Boolean) method.invoke(null, context);
				}catch(NoSuchMethodException ex){
				}catch(InvocationTargetException ex){
				}catch(IllegalAccessException ex){
				}
		}catch(ClassNotFoundException ex){
			noPenSupport = true;
		}catch(LinkageError ex){
		}
		return result;
	}
	
	/**
	 * Switches to key-based pen emulation when no pen SDK is present.
	 */
	public static void setNoPenSupported( boolean b){
		noPenSupport = b;
	}
	
	public static int PenAction( MotionEvent e){
		// MotionEvent action values 0, 1 and 2 (down, up, move) give 30, 31 and 32; cancel (3)
		// gives 33, which matches no constant here.
		return (PEN_ACTION_DOWN + e.getAction());
	}
	
    public static int PenButton(MotionEvent e) {
    	// Button 1 is checked first, so with both emulated buttons held this returns PEN_BUTTON1.
    	// With neither held it falls through to the meta-state sum, where meta state 0 gives
    	// PEN_BUTTON_NONE (40).
    	if ( noPenSupport){
    		if ( isPenButton1())
    			return PEN_BUTTON1;
    		else if ( isPenButton2())
    			return PEN_BUTTON2;
    	}
    	return (PEN_BUTTON_NONE + e.getMetaState());
	}
    
    public static void setPenEvent( boolean b){
    	isPenEvent = b;
    }
    
    public static boolean isPenEvent(){
    	return isPenEvent;
    }
    
    public static void setPenButton1( boolean b){
    	isPenButton1 = b;
    }

	public static boolean isPenButton1(){
		return isPenButton1;
	}

	public static void setPenButton2( boolean b){
		isPenButton2 = b;
	}

	public static boolean isPenButton2(){
		return isPenButton2;
	}
}
