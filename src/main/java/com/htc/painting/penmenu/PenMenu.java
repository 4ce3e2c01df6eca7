/*
 * Declares a FrameLayout subclass for a pen menu, plus public int constants for pen-set types,
 * stroke visibility, action ids and menu ids. Every constructor and method body throws a
 * RuntimeException, so no instance can be built and there is no state, data flow or call order
 * beyond the declared signatures. Callers can still compile against the constants, which Java
 * copies into the calling code as compile-time values.
 */
package com.htc.painting.penmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.htc.painting.engine.IStrokeNotifyPaintingView;

public class PenMenu extends FrameLayout{

	public static final int PENSET_ALL = 0;
	public static final int PENSET_SIMPLE = 1;
	public static final int PENSET_SINGLE = 2;
	public static final int STROKE_VISIBLE = 1;
	public static final int STROKE_INVISIBLE = 0;
	/**
	 * Action ids step by 100 (undo 100, visible 200, clear 300, redo 400), so none of them
	 * collides with the menu ids 1 to 3 declared below.
	 */
	public static final int UNDO_ACTION_ID = 100;
    public static final int VISIBLE_ACTION_ID = 200;
    public static final int CLEAR_ACTION_ID = 300;
    public static final int REDO_ACTION_ID = 400;
    
	public static final int SIZE_MENU_ID = 1;
	public static final int TYPE_MENU_ID = 2;
	public static final int COLOR_MENU_ID = 3;
    
	/**
	 * Java requires the superclass constructor call to come first, and FrameLayout has no
	 * no-argument constructor, so each constructor makes an explicit super call before it throws.
	 */
	public PenMenu(Context context, AttributeSet attrs, int defStyle) {
		super(null,null,0);
		throw new RuntimeException("Stub!");
	}

	public PenMenu(Context context) {
		super(null,null,0);
		throw new RuntimeException("Stub!");
	}

	public PenMenu(Context context, AttributeSet attrs) {
		super(null,null,0);
		throw new RuntimeException("Stub!");
	}
	
	public void show(){
		throw new RuntimeException("Stub!");
	}
	
	public void hide(){
		throw new RuntimeException("Stub!");
	}
	
	public void changeState(){
		throw new RuntimeException("Stub!");
	}
	 
	public void setPenSetType(int type){
		throw new RuntimeException("Stub!");
	}
	
	public boolean handleKeyEvent(int keyCode, KeyEvent kev){
		throw new RuntimeException("Stub!");
	}
	
	public void setStrokeVisibleState(int state){
		throw new RuntimeException("Stub!");
	}
	
	public void saveSetting(){
		throw new RuntimeException("Stub!");
	}
	
	public void restoreSetting(){
		throw new RuntimeException("Stub!");
	}
	
	/**
	 * The capital O means this method neither overrides nor is called by any framework
	 * state-saving callback; it runs only when invoked directly.
	 */
	public void OnSaveInstanceState(Bundle outState){
		throw new RuntimeException("Stub!");
	}
	
	public void OnRestoreInstanceState(Bundle savedInstanceState){
		throw new RuntimeException("Stub!");
	}

	public void setPaintingView(IStrokeNotifyPaintingView paintingView){
		throw new RuntimeException("Stub!");
	}
	
	public void setActionActive(int actionId, boolean isActive){
		throw new RuntimeException("Stub!");
	}

	public void setOnActionPerformListener(OnActionPerformListener listener){
		throw new RuntimeException("Stub!");
	}
	
	/**
	 * Overriding onLayout replaces FrameLayout's own child positioning, so child placement depends
	 * entirely on this body.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		throw new RuntimeException("Stub!");
	}

	public void onDestroy(){
		throw new RuntimeException("Stub!");
	}
	
	public void setEraserMode(boolean isEraserMode){
		throw new RuntimeException("Stub!");
	}
	
	public int forceHideStroke(boolean b){
		throw new RuntimeException("Stub!");
	}
		
    public void hide(boolean animate, boolean client){
		throw new RuntimeException("Stub!");
	}

	public void show(boolean animate, boolean forceMenu){
		throw new RuntimeException("Stub!");
	}

	public void onMenuOpened() {
		throw new RuntimeException("Stub!");
	}

	public void onMenuClosed() {
		throw new RuntimeException("Stub!");
	}
	
	@Override
    protected void dispatchDraw(Canvas canvas){
		throw new RuntimeException("Stub!");
	}
	
	@Override
    protected boolean drawChild (Canvas canvas, View child, long drawingTime){
		throw new RuntimeException("Stub!");
	}
	
	/**
	 * This overrides the framework touch path, while dispatchPenEvent below is a separate public
	 * method that the framework does not call on its own.
	 */
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev){
		throw new RuntimeException("Stub!");
	}

	
	public boolean dispatchPenEvent(MotionEvent ev){
		throw new RuntimeException("Stub!");
	}
	
}
