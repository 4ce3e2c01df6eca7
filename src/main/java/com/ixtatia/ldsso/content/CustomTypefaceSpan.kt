/*
 * Applies a typeface loaded from the app's fonts asset folder to spanned text, sharing loaded
 * typefaces across all instances through a static LRU cache of 12 entries. On a cache miss the
 * constructor creates the typeface and stores it; measuring and drawing both set it and add
 * subpixel rendering.
 */
package com.ixtatia.ldsso.content

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan
import androidx.collection.LruCache

internal class CustomTypefaceSpan(context: Context, typefaceName: String) :
    MetricAffectingSpan() {

    companion object {
        private val typefaceCache = LruCache<String, Typeface>(12)
    }

    private var typeface: Typeface? = typefaceCache[typefaceName]

    init {
        if (typeface == null) {
            // A name such as "x.ttf" resolves to the asset path "fonts/x.ttf".
            typeface = Typeface.createFromAsset(
                context.applicationContext.assets,
                String.format("fonts/%s", typefaceName)
            )
            typefaceCache.put(typefaceName, typeface!!)
        }
    }

    override fun updateMeasureState(textPaint: TextPaint) {
        textPaint.typeface = typeface
        textPaint.flags = textPaint.flags or Paint.SUBPIXEL_TEXT_FLAG
    }

    override fun updateDrawState(textPaint: TextPaint) {
        textPaint.typeface = typeface
        textPaint.flags = textPaint.flags or Paint.SUBPIXEL_TEXT_FLAG
    }
}
