/*
 * Draws a fixed red notice across the canvas, rotated -25 degrees about its centre. save and
 * restore wrap the rotation so later drawing on the canvas is not turned.
 */
package com.evberel.helper;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class CanvasHelper {
    public static void drawWatermark(Canvas canvas) {
        int height = canvas.getHeight();
        int width = canvas.getWidth();
        Paint paint = new Paint();
        Rect textBounds = new Rect();
        String text = "For demonstration only!";
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL);
        // The size is a tenth of the shorter side; 1080x1920 gives 108.
        int textSize = Math.min(height, width) / 10;
        paint.setTextSize(textSize);
        paint.getTextBounds(text, 0, text.length(), textBounds);

        int textHeight = textBounds.height();
        int textWidth = textBounds.width();
        canvas.save();
        float degree = -25.0f;
        int middleWidth = width / 2;
        int middleHeight = height / 2;
        canvas.rotate(degree, middleWidth, middleHeight);

        int startX = middleWidth - textWidth / 2;
        // Text wider than the canvas gives a negative start, which is reset to 0.
        if (startX < 0 || (startX > width)) {
            startX = 0;
        }
        int startY = middleHeight - textHeight / 2;
        // A negative baseline is moved to the bottom edge.
        if (startY < 0 || (startY > height)) {
            startY = height;
        }
        canvas.drawText(text, startX, startY, paint);
        canvas.restore();
    }
}
