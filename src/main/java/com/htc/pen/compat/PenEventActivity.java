package com.htc.pen.compat;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Without the pen SDK, keys stand in for the pen. Holding P or Q marks pen input, 1 and 2 act as
 * the pen buttons, and M, Scroll Lock or key 209 open the pen menu.
 */
public class PenEventActivity extends Activity{

	private static final int KEYCODE_FUNC1 = 209;
	private boolean legacyPenSupport, noPenSupport;
	private View view;
	/**
	 * This is refreshed in onCreate and on every configuration change, so rotation updates it.
	 */
	private int screen_height;

    /* Set the view that should receive pen events.
	 * Once set, onPenEventReceived dispatches pen events to it.
	*/
	public void registerView( View v ){
		view = v;
	}
	
	/**
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getScreenHeight();
	}
	
	/**
	 * A getScreenHeight function call when Activity Create and Activity onConfigurationChanged
	 */
	@SuppressWarnings("deprecation")
	public void getScreenHeight(){
		WindowManager wm = getWindowManager();
        Display d = wm.getDefaultDisplay();
         
        screen_height = d.getHeight();
	}
	
	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getScreenHeight();
	}
	
	//-- some extra feature
    public void onPenMenuDown() {
        
    }
    
    public void onPenMenuUp() {
        
    }
    
	//-- Pen emulation ~start
    /** @see {@link android.app.Activity#onKeyDown(int, KeyEvent)} */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed on its first press only. Repeats fall through to the switch and to
		// super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	        onBackPressed();
	        return true;
	    }
		switch ( keyCode){
		case KeyEvent.KEYCODE_P: case KeyEvent.KEYCODE_Q:
			PenEvent.setPenEvent(true);
			break;
		case KeyEvent.KEYCODE_2:
			// A button counts only while P or Q is held. Key up clears it regardless, so releasing
			// P first leaves the button flag set.
			if ( PenEvent.isPenEvent())
				PenEvent.setPenButton2(true);
			break;
		case KeyEvent.KEYCODE_1:
			if ( PenEvent.isPenEvent())
				PenEvent.setPenButton1(true);
			break;
		case KeyEvent.KEYCODE_M: case KeyEvent.KEYCODE_SCROLL_LOCK: case KEYCODE_FUNC1:
			// The repeat check makes a held menu key call onPenMenuDown once.
			if ( event.getRepeatCount() == 0)
				onPenMenuDown();
			break;
		default:
			break;
		}
		// Every key still reaches the default handling, which decides the return value.
		return super.onKeyDown(keyCode, event);
	};
	
    /** @see {@link android.app.Activity#onKeyUp(int, KeyEvent)} */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    switch ( keyCode){
		case KeyEvent.KEYCODE_P: case KeyEvent.KEYCODE_Q:
			PenEvent.setPenEvent(false);
			break;
		case KeyEvent.KEYCODE_2:
			PenEvent.setPenButton2(false);
			break;
		case KeyEvent.KEYCODE_1:
			PenEvent.setPenButton1(false);
			break;
		case KeyEvent.KEYCODE_M: case KeyEvent.KEYCODE_SCROLL_LOCK: case KEYCODE_FUNC1:
			if ( event.getRepeatCount() == 0)
				onPenMenuUp();
			break;
		}
		return super.onKeyUp(keyCode, event);
	};	

	/**Shifts the event into the registered view's coordinates and dispatches it to that view */
	public boolean onPenEventReceived(MotionEvent event) {
		if (view !=null) {
			// The view is treated as bottom-aligned. For example, with a screen height of 1920 and
			// a view height of 1800, a raw y of 500 becomes 380. The caller's event is changed in
			// place.
			float yNew = (event.getY()-(screen_height - view.getHeight()));
			event.setLocation(event.getX(),yNew);
			view.dispatchTouchEvent(event);
		}
		// This returns true even when no view is registered.
		return true;
	}
	
    /** @see {@link android.app.Activity#onResume()} */	
    @Override
	public void onResume() {
		super.onResume();
		
		// This must run before the check below, since it is what sets noPenSupport. Once set, the
		// flag is never cleared for this instance.
		enablePenEvent(this, true);

		// With the SDK present, this activity is registered as its handler. Without it, the compat
		// PenEvent switches to key emulation.
		if (!noPenSupport)
    		legacyPenSupport = setPenEventHandler(this);
		else
			PenEvent.setNoPenSupported(noPenSupport);		
	}

	/** Forwards a pen event to onPenEventReceived */
	public boolean dispatchPenEvent(MotionEvent event) {
		return onPenEventReceived(event);
	}

	/**Registers this activity as pen event handler through the pen SDK, if present */
	private boolean setPenEventHandler(Activity context){
		// The result stays true only if the handler call completed. Any reflection failure returns
		// false.
		boolean result = true;
		try{
			Class<?> c = Class.forName("com.htc.pen.PenEvent");
			if( c != null)
				try{
					Method method = c.getMethod( "setPenEventHandler", Activity.class, boolean.class);	        
					if( method != null)
						method.invoke(null, context, true);
				}catch(NoSuchMethodException ex){
					result = false;
				}catch(InvocationTargetException ex){
					result = false;
				}catch(IllegalAccessException ex){
					result = false;
				}
		}catch(ClassNotFoundException ex){
			noPenSupport = true;
			result = false;
		}
		return result;
	}

	/** Only checks whether the pen SDK is present */
	private void enablePenEvent(Activity context, boolean enable){
		try{
			Class.forName("com.htc.pen.PenEvent");
		}catch(ClassNotFoundException ex){
			noPenSupport = true;
		}catch(LinkageError ex){
			noPenSupport = true;
		}
	}

	public boolean isLegacyPenSupport(){
		return legacyPenSupport;
	}

	public boolean isNoPenSupport(){
		return noPenSupport;
	}

	//-- Pen emulation ~end
}
