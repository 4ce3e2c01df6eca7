package com.htc.painting.tool.pen;

import android.content.Context;

/**
 * Each pen pairs a can-change switch with a default for color, alpha and width, and width also has
 * float bounds.
 */
public abstract class BasePen extends Pen{

	public BasePen(Context context,Integer penType, ReadOnlyPenProps pp){
		super(null, null, null);
		throw new RuntimeException("Stub!");
	}

	// override this method to decide whether users can change the color of the pen
	public boolean canChangeColor(){
		throw new RuntimeException("Stub!");
	}

	// override this method to decide the default color of the pen
	public int getDefaultColor(){
		throw new RuntimeException("Stub!");
	}
	
	// override this method to decide whether users can change the alpha of the pen
	public boolean canChangeAlpha(){
		throw new RuntimeException("Stub!");
	}

	// override this method to decide the default alpha of the pen
	public int getDefaultAlpha(){
		throw new RuntimeException("Stub!");
	}
	
	// override this method to decide whether users can change the size of the pen
	public boolean canChangeSize(){
		throw new RuntimeException("Stub!");
	}

	// override this method to decide the maximum width of the pen
	public float getMaxWidth(){
		throw new RuntimeException("Stub!");
	}

	// override this method to decide the minimum width of the pen
	public float getMinWidth(){
		throw new RuntimeException("Stub!");
	}

	// override this method to decide the default width of the pen
	public float getDefaultWidth(){
		throw new RuntimeException("Stub!");
	}

}
