/*
 * Holds four double coordinates, X1, Y1, X2 and Y2, and exposes them to ksoap2 as properties 0 to
 * 3 in that order, with matching names and Double type. The property count and the switch cases in
 * getProperty, getPropertyInfo and setProperty must stay aligned, since the envelope walks indexes
 * from 0 up to getPropertyCount minus one.
 */
package com.evberel.webservice;

import java.util.Hashtable;

import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.PropertyInfo;

public class Rect implements KvmSerializable {
 
	/**
	 * These default to 0.0 when the object is built with the no-argument constructor, which
	 * MarshalRect.readInstance uses.
	 */
	protected double X1; 
	protected double Y1; 
	protected double X2; 
	protected double Y2;
	
	public Rect() {
		super();
	}
	
	public Rect(double mX1, double mY1, double mX2, double mY2) {
        super();
        this.X1 = mX1;
        this.Y1 = mY1;
        this.X2 = mX2;
        this.Y2 = mY2;
    }
 
 
    public double getX1() {
        return X1;
    }
 
    public void setX1(double value) {
        this.X1 = value;
    }
    
    public double getY1() {
        return Y1;
    }
 
    public void setY1(double value) {
        this.Y1 = value;
    }
    
    public double getX2() {
        return X2;
    }
 
    public void setX2(double value) {
        this.X2 = value;
    }
    
    public double getY2() {
        return Y2;
    }
 
    public void setY2(double value) {
        this.Y2 = value;
    }
    
    @Override
    public Object getProperty(int index) {
        // Returns the coordinate autoboxed to Double; an index outside 0 to 3 gives null.
        switch(index){
        case 0:
            return X1;
        case 1:
            return Y1;
        case 2:
        	return X2;
        case 3:
        	return Y2;
        }
        return null;
    }
     
    @Override
    public int getPropertyCount() {
        return 4;
    }
     
    @SuppressWarnings("rawtypes")
	@Override
    public void getPropertyInfo(int index, Hashtable hashtable, PropertyInfo info) {
        switch(index){
        case 0:
            info.type = Double.class;
            info.name = "X1"; 
            break;
        case 1:
            info.type = Double.class;
            info.name = "Y1"; 
            break;
        case 2:
            info.type = Double.class;
            info.name = "X2"; 
            break;
        case 3:
            info.type = Double.class;
            info.name = "Y2"; 
            break;
        default:break;
        }
    }
     
    @Override
    public void setProperty(int index, Object value) {
        // Each value must be a Double: an Integer throws ClassCastException and null throws
        // NullPointerException on unboxing. Other indexes are ignored.
        switch(index){
        case 0:
            X1 = ((Double) value).doubleValue();
            break;
        case 1:
            Y1 = ((Double) value).doubleValue();
            break;
        case 2:
            X2 = ((Double) value).doubleValue();
            break;
        case 3:
            Y2 = ((Double) value).doubleValue();
            break;
        default:
            break;
        }
    }
}
