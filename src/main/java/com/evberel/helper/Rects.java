/*
 * Writes and reads Rect and RectF as four raw values in the order left, top, right, bottom, so
 * callers can embed them in custom Java serialization.
 */
package com.evberel.helper;

import android.graphics.Rect;
import android.graphics.RectF;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class Rects {
	public static void writeRectF(ObjectOutputStream out, RectF r) throws IOException {
		out.writeFloat(r.left);
		out.writeFloat(r.top);
        out.writeFloat(r.right);
        out.writeFloat(r.bottom);
	}
	
	public static RectF readRectF(ObjectInputStream in) throws IOException {
		// Java evaluates arguments left to right, so these reads match the write order: left, top,
		// right, bottom.
		return new RectF(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
	}

	public static void writeRect(ObjectOutputStream out, Rect r) throws IOException {
		out.writeInt(r.left);
		out.writeInt(r.top);
        out.writeInt(r.right);
        out.writeInt(r.bottom);
	}

	public static Rect readRect(ObjectInputStream in) throws IOException {
		return new Rect(in.readInt(), in.readInt(), in.readInt(), in.readInt());
	}
}
